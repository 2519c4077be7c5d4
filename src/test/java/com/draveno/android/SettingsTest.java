/*
 * Robolectric tests of the settings screen, which is opened from the options screen's Settings
 * button. They cover editing and clearing the tag name, the unit, auto-close and GPS switches, the
 * about links, the result code that closes the whole screen stack, the cancelled remove-ads
 * purchase, and the AppSettings save/load round trip. Helpers such as launch, click, toast, leave,
 * waitFor, storedSettings, newProcess, backend and options come from the static imports of Harness
 * and OptionsTest. openSettings keeps its controller and intent in fields so that later steps can
 * close the screen or feed results back to options.
 */
package com.draveno.android;

import static com.draveno.android.Harness.*;
import static com.draveno.android.OptionsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Year;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept so that leave(settings, options) can later take down the screen that openSettings
     * built.
     */
    private ActivityController<SettingsActivity> settings;
    /**
     * The intent that options started; it is passed back to options with receiveResult so the
     * result matches the request that opened Settings.
     */
    private Intent toSettings;

    /** The options screen, then its Settings button. */
    private SettingsActivity openSettings() {
        MapOptionsActivity o = openOptions();
        click(byText(o, "Settings"));
        // Robolectric only records the started intent, so the settings activity is built from it
        // by hand and taken through setup().
        toSettings = shadowOf(o).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup();
        return settings.get();
    }

    /**
     * The same default preferences that AppSettings writes its "s_" keys to, so tests can check
     * what was actually stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tagNameEditClearSaveAndReportsCarryIt() {
        // Seeded before launch so that the field opens showing "Old".
        storedSettings().putString("s_tagName", "Old").commit();
        launch();
        SettingsActivity s = openSettings();
        EditText field = s.findViewById(R.id.et_tagName);
        View clear = s.findViewById(R.id.btn_clear_tag_name);
        assertEquals("Old", field.getText().toString());
        click(field);
        assertEquals(View.VISIBLE, clear.getVisibility());
        click(clear);
        // Tapping the field's grandparent moves focus off the field; the clear only takes effect,
        // with its toast, after this.
        click((View) field.getParent().getParent()); // a tap elsewhere on the screen
        assertEquals("Tag name removed.", toast());
        // The name is stored as an empty string, not removed; a removed key would give the null
        // default here.
        assertEquals("", prefs().getString("s_tagName", null));

        click(field);
        // Leading, trailing and repeated spaces are expected to collapse: "  Road   Runner " is
        // saved and shown as "Road Runner".
        field.setText("  Road   Runner ");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("Tag name updated to: Road Runner", toast());
        assertEquals("Road Runner", field.getText().toString());
        // After Enter the edit ends, so the clear button is hidden again.
        assertEquals(View.INVISIBLE, clear.getVisibility());
        leave(settings, options);

        // a report sent afterwards carries the name
        click(R.id.ctrl_report_event);
        View menu = MainActivity.fragmentManager.findFragmentById(R.id.fragment_container).getView();
        // The click goes to the accident icon's parent, the row that takes the tap.
        click((View) menu.findViewById(R.id.btn_accident).getParent());
        click(byText(MainActivity.activity, "Send"));
        // The report reaches the backend later, so the test waits for one that carries the new
        // name rather than checking at once.
        waitFor("the report", () -> backend.reports().stream().anyMatch(r -> "Road Runner".equals(r.tagName)));
    }

    @Test
    public void metricUnitsAutoCloseAndGpsLocating() {
        launch();
        SettingsActivity s = openSettings();
        click(s.findViewById(R.id.metric_units_on));
        click(s.findViewById(R.id.auto_close_off));
        // Turning GPS locating off raises the Location Settings dialog, and its positive button
        // must open the system location settings.
        click(s.findViewById(R.id.gps_location_off));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Settings", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        leave(settings, options);
        // Both the in-memory flag and the stored key must agree; the default for each key is the
        // opposite of the expected value, so a key that was never written fails.
        assertTrue(AppSettings.useMetric && prefs().getBoolean("s_useMetric", false));
        assertFalse(AppSettings.autoCloseWindows || prefs().getBoolean("s_autoCloseWindows", true));
    }

    @Test
    public void aboutLinksAndReturnClosesTheOptionsStack() {
        launch();
        SettingsActivity s = openSettings();
        // subscribed ad-free by default: no offer
        assertEquals(View.GONE, s.findViewById(R.id.btn_remove_ads).getVisibility());
        // Each pair is a button label and the path expected after the site's base address.
        String[][] links = {{"Contact us", "contact"}, {"Privacy policy", "appprivacy"}, {"Terms of use", "appterms"}};
        for (String[] link : links) {
            click(byText(s, link[0]));
            Intent view = shadowOf(s).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://www.mapapp.example/" + link[1], view.getDataString());
        }
        click(byText(s, "About"));
        Intent toAbout = shadowOf(s).getNextStartedActivity();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, toAbout).setup().get();
        assertEquals("Version: 1.0", ((TextView) a.findViewById(R.id.about_version)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.about_copyright)).getText().toString().endsWith(" " + Year.now()));
        // Both Settings and About show the return icon in the settings_button slot.
        for (Activity screen : new Activity[] {s, a}) {
            ImageView ret = screen.findViewById(R.id.settings_button);
            assertEquals(R.drawable.icon_return, shadowOf(ret.getDrawable()).getCreatedFromResId());
        }
        click(a.findViewById(R.id.settings_button));
        assertTrue(a.isFinishing());
        // Result code 99 closes the stack: About finishes with 99, Settings finishes with 99 when
        // it gets it, and options finishes in turn. Results are delivered by hand with the intents
        // that started each screen.
        assertEquals(99, shadowOf(a).getResultCode());
        shadowOf(s).receiveResult(toAbout, 99, null);
        assertTrue(s.isFinishing());
        assertEquals(99, shadowOf(s).getResultCode());
        shadowOf(options.get()).receiveResult(toSettings, 99, null);
        assertTrue(options.get().isFinishing());
    }

    @Test
    public void removeAdsOfferEndsUnpaidWhenCancelled() {
        // Not subscribed, so the remove-ads offer is shown and can be tapped.
        storedSettings().putBoolean("s_subscribedAdFree", false).commit();
        launch();
        SettingsActivity s = openSettings();
        View removeAds = click(s.findViewById(R.id.btn_remove_ads));
        // the purchase flow ran (no "Unable find selected product." nor an error code) and was cancelled
        assertNull(toast());
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.txt_remove_ads).getVisibility());
        // The billing client in the test build reports no purchases and cancels the flow, so
        // nothing is recorded.
        assertTrue(BillingManager.purchases.get().isEmpty());
    }

    /** Every saved field comes back on load; only the first load forces the radar layer. */
    @Test
    public void settingsSaveLoadRoundTripAndFirstLoadLayer() throws Exception {
        newProcess();
        // No MainActivity is launched here, so appContext is set by hand before load.
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        AppSettings.load();
        // The first load after a fresh process gives the "wxradar" layer.
        assertEquals("wxradar", AppSettings.layer);
        // Pairs of public static field name and value. Each boxed type must match its field (41.5f
        // for a float, 17L for a long), because assertEquals compares the boxed values read back.
        Object[] saved = {"layer", "drvcnd", "mapType", 3, "showBuildings", false, "followMe", true, "lastLat", 41.5f,
                "lastLng", -87.5f, "showLegends", false, "showZoomControls", false, "isGpsPrompted", true, "useMetric", true,
                "autoTiltMap", true, "keepMapNorthUp", true, "tagName", "T", "layerOpacity", 30, "wxobsEnabled", false,
                "eventTypes", 17L, "bingEventTypes", "1,9", "autoCloseWindows", false, "subscribedAdFree", false,
                "installationId", "id-1"};
        for (int i = 0; i < saved.length; i += 2) AppSettings.class.getField((String) saved[i]).set(null, saved[i + 1]);
        AppSettings.save();
        // A second fresh process means load reads the stored values. "drvcnd" coming back shows
        // that only the first load forces the radar layer.
        newProcess();
        AppSettings.load();
        for (int i = 0; i < saved.length; i += 2) {
            assertEquals((String) saved[i], saved[i + 1], AppSettings.class.getField((String) saved[i]).get(null));
        }
    }

    /** Stored 0 (never set): in 7 days; saved null (-1): the value in memory stays; else the stored date. */
    @Test
    public void rateAppDateOnLoad() {
        newProcess();
        MainActivity.appContext = RuntimeEnvironment.getApplication();
        prefs().edit().putLong("s_showRateAppAtMs", 0).commit();
        AppSettings.load();
        // A stored 0 gives now plus 7 days, checked to within 5000 ms.
        assertEquals(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7), AppSettings.rateAppDate.getTime(), 5000);
        AppSettings.rateAppDate = null;
        AppSettings.save();
        Date inMemory = AppSettings.rateAppDate = new Date(42);
        AppSettings.load();
        // Saving null and then loading keeps the very Date object already in memory.
        assertSame(inMemory, AppSettings.rateAppDate);
        AppSettings.rateAppDate = new Date(1700000000000L);
        AppSettings.save();
        AppSettings.rateAppDate = null;
        AppSettings.load();
        assertEquals(1700000000000L, AppSettings.rateAppDate.getTime());
    }
}
