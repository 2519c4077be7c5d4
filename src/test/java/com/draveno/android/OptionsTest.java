/*
 * Robolectric tests of the map options screen. The screen is built from the intent that the main
 * screen's "Options" control starts, then its controls are clicked and the effects are checked on
 * AppSettings, the fake map in DataSync and the main screen's views. Layer, map type and display
 * switches act at once. Event filters are applied only when the screen is left, which leave()
 * imitates by tearing the options screen down and resuming the Harness's main controller.
 */
package com.draveno.android;

import static com.draveno.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * The controller of the last opened options screen, kept so leave() can take it through its
     * lifecycle.
     */
    static ActivityController<MapOptionsActivity> options;

    /** Taps the main screen's Options control and opens the screen it starts. */
    static MapOptionsActivity openOptions() {
        click(byText(MainActivity.activity, "Options"));
        options = Robolectric.buildActivity(MapOptionsActivity.class,
                shadowOf(MainActivity.activity).getNextStartedActivity()).setup();
        return options.get();
    }

    /** Leaves the screens, top first, back to the main screen as the system would. */
    static void leave(ActivityController<?>... screens) {
        // Each screen is paused, stopped and destroyed before the main screen resumes, which is
        // the order the system would use on Back.
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        controller.resume();
        idle();
    }

    static View byText(Activity a, String text) {
        return byText(a.getWindow().getDecorView(), text);
    }

    private static View byText(View v, String text) {
        // Depth-first search in child order: the first TextView whose full text equals the label
        // wins, and null means none was found.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = byText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static TileOverlay layerTiles(String layer, TileOverlay before) {
        // The overlay must be replaced, not added to: exactly one overlay must be present and it
        // must differ from before. The overlay is returned to serve as the next call's before.
        waitFor(layer + " tiles", () -> DataSync.map.tileOverlays.size() == 1 && DataSync.map.tileOverlays.get(0) != before);
        TileOverlay shown = DataSync.map.tileOverlays.get(0);
        assertTrue(shown.visible && shown.provider instanceof LayerTileProvider);
        assertTrue(backend.requests().contains("GET tiles.trafficdata.example /api/layers/" + layer));
        assertEquals(layer, AppSettings.layer);
        return shown;
    }

    @Test
    public void weatherLayerPickOpacityAndUnpick() {
        storedSettings().commit(); // no layer shown yet
        launch();
        MapOptionsActivity o = openOptions();
        ViewGroup radar = o.findViewById(R.id.layer_wxradar), driving = o.findViewById(R.id.layer_drvcnd);
        click(radar);
        TileOverlay radarTiles = layerTiles("wxradar", null);
        click(driving);
        layerTiles("drvcnd", radarTiles);
        // The selected state sits on each layer row's first child.
        assertFalse(radar.getChildAt(0).isSelected());
        assertTrue(driving.getChildAt(0).isSelected());

        // a touch let go without a move keeps the saved 50%; a drag released at 10% is raised to
        // the 25% minimum
        SeekBar bar = o.findViewById(R.id.seek_opacity);
        // The listener comes from the shadow so the drag callbacks can be called directly, without
        // touch events.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        TextView value = o.findViewById(R.id.opacity_value);
        drag.onStartTrackingTouch(bar);
        drag.onStopTrackingTouch(bar);
        assertEquals(50, AppSettings.layerOpacity);
        assertEquals("50%", value.getText().toString());
        // 50% of 255 is 127.5, which is held as 127.
        assertEquals(127, ((Paint) ReflectionHelpers.getField(DataSync.layerTiles, "paint")).getAlpha()); // 50% of 255
        drag.onStartTrackingTouch(bar);
        drag.onProgressChanged(bar, 10, true);
        drag.onStopTrackingTouch(bar);
        assertEquals(25, AppSettings.layerOpacity);
        assertEquals("25%", value.getText().toString());
        // Tapping the value text sets full opacity.
        click(value);
        assertEquals(100, AppSettings.layerOpacity);
        assertEquals("100%", value.getText().toString());

        // Tapping the layer already shown unpicks it, clearing both the setting and the map's
        // overlays.
        click(driving);
        assertEquals("", AppSettings.layer);
        assertTrue(DataSync.map.tileOverlays.isEmpty());
    }

    @Test
    public void mapTypeLegendsBuildingsZoomTiltNorthUp() {
        storedSettings().putString("s_layer", "wxradar").commit();
        launch();
        waitFor("radar tiles", () -> DataSync.layerOverlay != null);
        MapOptionsActivity o = openOptions();
        int[] types = {R.id.map_type_normal, R.id.map_type_satellite, R.id.map_type_terrain, R.id.map_type_hybrid};
        // Going from hybrid down to normal, each type's map value is its index plus 1: normal 1,
        // satellite 2, terrain 3, hybrid 4.
        for (int i = 3; i >= 0; i--) {
            click(o.findViewById(types[i]));
            assertEquals(i + 1, DataSync.map.mapType);
        }
        View legends = MainActivity.activity.findViewById(R.id.legends);
        click(o.findViewById(R.id.show_legends_off));
        // Turning legends off hides both the legend view and the layer overlay.
        assertTrue(legends.getVisibility() == View.GONE && !DataSync.layerOverlay.visible);
        click(o.findViewById(R.id.show_legends_on));
        assertTrue(legends.getVisibility() == View.VISIBLE && DataSync.layerOverlay.visible);
        click(o.findViewById(R.id.show_bldgs_off));
        assertFalse(DataSync.map.buildingsEnabled);
        click(o.findViewById(R.id.zoom_ctrl_off));
        assertEquals(View.GONE, MainActivity.activity.findViewById(R.id.zoom_controls).getVisibility());
        click(o.findViewById(R.id.auto_tilt_on));
        // Auto tilt switches the follow camera between tilt 80 at zoom 18 and tilt 0 at zoom 14.
        assertTrue(DataSync.followTilt == 80 && DataSync.followZoom == 18);
        click(o.findViewById(R.id.auto_tilt_off));
        assertTrue(DataSync.followTilt == 0 && DataSync.followZoom == 14);
        click(o.findViewById(R.id.north_up_on));
        assertTrue(AppSettings.keepMapNorthUp);
    }

    @Test
    public void weatherConditionsOffAndOn() {
        // No stored settings here, so the launch uses first-run defaults.
        launch();
        waitFor("alerts and forecast", () -> WxAlertManager.activeAlerts != null && WxAlertManager.activeAlerts.size() == 2
                && ShortTermForecastManager.cachedForecasts.get().size() > 0);
        MapOptionsActivity o = openOptions();
        View[] controls = {MainActivity.activity.findViewById(R.id.ctrl_obs),
                MainActivity.activity.findViewById(R.id.ctrl_wx_alert), MainActivity.activity.findViewById(R.id.ctrl_short_fcst)};
        click(o.findViewById(R.id.wx_conditions_off));
        for (View c : controls) assertEquals(View.GONE, c.getVisibility());
        // Turning weather off also clears each manager's cached data, not just its control.
        assertTrue(WxObsManager.currentObs == null && WxAlertManager.activeAlerts.isEmpty()
                && ShortTermForecastManager.cachedForecasts.get().isEmpty());

        // Only requests made after the switch back on are checked.
        int before = backend.requests().size();
        click(o.findViewById(R.id.wx_conditions_on));
        assertEquals(View.VISIBLE, controls[0].getVisibility());
        waitFor("the weather again", () -> WxObsManager.currentObs != null && controls[1].getVisibility() == View.VISIBLE
                && controls[2].getVisibility() == View.VISIBLE);
        String sent = backend.requests().subList(before, backend.requests().size()).toString();
        for (String path : new String[] {"/api2/metars/", "/api2/alerts/", "/api2/drvcnd/"}) assertTrue(path, sent.contains(path));
    }

    @Test
    public void eventFiltersReloadOrClearOnLeaving() {
        // shown: accident, heavy traffic and road work, and incidents of those types
        storedSettings().putLong("s_eventTypes", 1 | 4 | 16).putString("s_bingEventTypes", "1,2,9").commit();
        launch();
        waitFor("traffic markers", () -> markers(R.drawable.pin_traffic).size() == 2);
        MapOptionsActivity o = openOptions();
        CheckBox traffic = o.findViewById(R.id.cb_traffic), police = o.findViewById(R.id.cb_police);
        // A checkbox maps to one bit: dropping traffic turns 1 | 4 | 16 = 21 into 1 | 16 = 17, so
        // traffic is bit 4. Type 2 likewise leaves the incident list.
        assertTrue(traffic.isChecked() && !police.isChecked());
        click(traffic);
        leave(options);
        assertEquals(1 | 16, AppSettings.eventTypes);
        assertEquals("1,9", AppSettings.bingEventTypes);
        // one report and one incident each of accident and road work stay
        waitFor("the filtered markers", () -> markers(R.drawable.pin_traffic).isEmpty()
                && markers(R.drawable.pin_accident).size() == 2 && markers(R.drawable.pin_road_work).size() == 2);
        // The report request ends in the new mask, 17.
        assertTrue(backend.requests().stream().anyMatch(r -> r.matches("GET user\\S+ /api2/userincidents/.*/17")));

        o = openOptions();
        click(o.findViewById(R.id.cb_accident));
        click(o.findViewById(R.id.cb_road_work));
        leave(options);
        // With accident (1) and road work (9) also unchecked, no incident type is left and the
        // stored list becomes "0".
        assertEquals("0", AppSettings.bingEventTypes);
        assertTrue(markers(R.drawable.pin_accident).isEmpty() && markers(R.drawable.pin_road_work).isEmpty());
    }
}
