/*
 * Shows the settings screen: onCreate restores the units, tag name and auto-close choices from
 * AppSettings, the click handlers write them back, and onPause saves them. The tag name field has
 * its own edit mode, tracked by the view's selected flag, which ends by saving a name with its
 * whitespace normalised. When the user has no ad-free subscription, a listener registered with
 * BillingManager under this class's name fills skuDetailsMap and updates the remove-ads views, and
 * onDestroy removes it. A result code of 99, from the return icon or the about screen, finishes
 * this screen and is passed back to its caller.
 */
package com.draveno.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsActivity extends Activity {

    /**
     * Used only in onCreate, to log one view event when AppConfig.adsEnabled is set.
     */
    private FirebaseAnalytics analytics;
    /**
     * Assigned in onCreate; its selected flag marks whether the tag name is being edited, and
     * hideKeyboard, saveTagName and the tag click handlers all read it.
     */
    private EditText tagNameField;
    /**
     * Holds product details keyed by sd.b() and is replaced as a whole by the billing listener; it
     * stays null until the first onSkuDetails call, a case that onRemoveAdsClick checks.
     */
    private AtomicReference<HashMap<String, SkuDetails>> skuDetailsMap = new AtomicReference<>();

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tagNameField.getWindowToken(), 0);
    }

    /**
     * Leaves edit mode and commits the field. Leading and trailing whitespace is dropped and each
     * inner run of whitespace becomes one space, so "  Road   Runner " is stored as "Road Runner".
     * The edit look is always reset, but AppSettings is saved and a toast shown only when the
     * cleaned name differs from the stored one; an empty result removes the name.
     */
    private void saveTagName() {
        String tagName = tagNameField.getText().toString().trim().replaceAll("\\s+", " ");
        tagNameField.setText(tagName);
        tagNameField.setCursorVisible(false);
        tagNameField.setSelected(false);
        tagNameField.setBackgroundResource(R.drawable.container_trans);
        findViewById(R.id.btn_clear_tag_name).setVisibility(View.INVISIBLE);

        if (AppSettings.tagName.equals(tagName))
            return;

        AppSettings.tagName = tagName;
        AppSettings.save();

        String msg = (AppSettings.tagName.length() == 0) ? "Tag name removed." : "Tag name updated to: " + AppSettings.tagName;
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only empties the field; the stored name changes when saveTagName runs later, through the
     * Enter key or onSettingsActivityClick.
     */
    public void clearTagName(View view) {
        tagNameField.setText("");
    }

    /**
     * The about screen's result comes back through onActivityResult, so a 99 from it closes this
     * screen too.
     */
    public void onAboutClick(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Passes 99 on to the caller before finishing, so one return tap closes every screen in the
     * chain that forwards this code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 99) {
            setResult(resultCode);
            finish();
        }
    }

    public void onContactClick(View view) {
        Uri url = Uri.parse("http://www.mapapp.example/contact");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_settings);

        // analytics event - activity created
        if (AppConfig.adsEnabled) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SettingsActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }

        // Billing is set up only for users without the ad-free subscription; subscribed users have
        // both remove-ads views hidden.
        if (!AppSettings.subscribedAdFree) {

            BillingManager.removeListener(SettingsActivity.class.getName());
            BillingManager.addListener(SettingsActivity.class.getName(), new BillingManager.BillingListener() {
                @Override
                public void onConnected() {
                }

                @Override
                public void onSkuDetails(List<SkuDetails> productSkuDetails) {
                    // A fresh map is built and swapped in whole, so onRemoveAdsClick sees either
                    // the old set or the new one, never a partly filled map.
                    HashMap<String, SkuDetails> newMap = new HashMap<>();
                    for (SkuDetails sd : productSkuDetails) {
                        newMap.put(sd.b(), sd);
                    }
                    skuDetailsMap.set(newMap);
                }

                @Override
                public void onPurchasesUpdated(List<Purchase> purchases) {
                    // A null list is ignored. Only purchases whose e() contains
                    // "ts_ad_free_monthly" change the views: a purchased one thanks the user,
                    // pending and unspecified ones report their state, and all three hide the
                    // remove-ads button.
                    if (purchases == null)
                        return;
                    for (Purchase p : purchases) {
                        if (p.e().contains("ts_ad_free_monthly")) {
                            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                TextView txtRemoveAds = (TextView) findViewById(R.id.txt_remove_ads);
                                txtRemoveAds.setText("Thank you for subscribing. If you continue to see ads please restart the app.");
                                txtRemoveAds.setVisibility(View.VISIBLE);
                                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                            } else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                                TextView txtRemoveAds = (TextView) findViewById(R.id.txt_remove_ads);
                                txtRemoveAds.setText("Ad-free subscription purchase is pending.");
                                txtRemoveAds.setVisibility(View.VISIBLE);
                            } else if (p.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
                                findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                                TextView txtRemoveAds = (TextView) findViewById(R.id.txt_remove_ads);
                                txtRemoveAds.setText("Ad-free subscription purchase state is unknown.");
                                txtRemoveAds.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            // Product details arrive later through onSkuDetails; until then the remove-ads button
            // is visible, but onRemoveAdsClick only shows a toast.
            BillingManager.querySkuDetails();

            findViewById(R.id.btn_remove_ads).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
            findViewById(R.id.txt_remove_ads).setVisibility(View.GONE);
        }

        // Runs whatever the subscription flag says and reflects purchases that BillingManager
        // already holds; it handles only the pending and unspecified states, since the purchased
        // message comes from the listener above.
        for (Purchase p : BillingManager.purchases.get()) {
            if (p.e().contains("ts_ad_free_monthly")) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                    TextView txtRemoveAds = (TextView)findViewById(R.id.txt_remove_ads);
                    txtRemoveAds.setText("Ad-free subscription purchase is pending.");
                    txtRemoveAds.setVisibility(View.VISIBLE);
                } else if (p.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
                    findViewById(R.id.btn_remove_ads).setVisibility(View.GONE);
                    TextView txtRemoveAds = (TextView) findViewById(R.id.txt_remove_ads);
                    txtRemoveAds.setText("Ad-free subscription purchase state is unknown.");
                    txtRemoveAds.setVisibility(View.VISIBLE);
                }
            }
        }

        // The settings icon becomes a return icon here; tapping it finishes with result 99, which
        // the screen that opened this one treats as a request to close as well.
        ImageView btn = (ImageView)findViewById(R.id.settings_button);
        btn.setImageResource(R.drawable.icon_return);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsActivity.this.setResult(99);
                SettingsActivity.this.finish();
            }
        });

        // Metric or English units of measure
        ((RadioButton)findViewById(AppSettings.useMetric ? R.id.metric_units_on : R.id.metric_units_off)).setChecked(true);

        // Restore user's tag name
        tagNameField = (EditText)findViewById(R.id.et_tagName);
        tagNameField.setText(AppSettings.tagName);
        // On key down, Enter or d-pad centre commits the name and hides the keyboard, and the
        // event is consumed; key up and every other key go on to the field as usual.
        tagNameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)))
                {
                    saveTagName();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        // Restore auto-close setting
        ((RadioButton)findViewById(AppSettings.autoCloseWindows ? R.id.auto_close_on : R.id.auto_close_off)).setChecked(true);
    }

    @Override
    public void onDestroy() {
        if (!AppSettings.subscribedAdFree) {
            BillingManager.removeListener(SettingsActivity.class.getName());
        }

        super.onDestroy();
    }

    public void onEnableAutoCloseClick(View view) {
        AppSettings.autoCloseWindows = view.getId() == R.id.auto_close_on;
    }

    /**
     * GPS is not switched here; the dialog only offers the system location settings. By the time
     * the dialog shows, the tapped radio is already checked, so "Not Now" sets the radio back to
     * the provider's real state, and onResume does the same after a visit to the settings.
     */
    public void onGpsLocatingClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Location Settings");
        builder.setMessage("GPS locating is managed in your device location settings. Proceed to settings now?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                view.getContext().startActivity(gpsOptionsIntent);
            }
        });
        builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((RadioButton)SettingsActivity.this.findViewById(MainActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? R.id.gps_location_on : R.id.gps_location_off)).setChecked(true);
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Saves the settings, then, when observations are enabled, has WxObsManager redraw its view;
     * any exception from that call is ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppSettings.save();

        if (AppSettings.wxobsEnabled) {
            try {
                WxObsManager.updateObsView();
            } catch (Exception e) {}
        }
    }

    public void onPrivacyClick(View view) {
        Uri url = Uri.parse("http://www.mapapp.example/appprivacy");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    /**
     * Starts the purchase only once onSkuDetails has supplied details under "ts_ad_free_monthly";
     * before that, or when that product is absent, it shows a toast on MainActivity.activity
     * instead.
     */
    public void onRemoveAdsClick(View view) {
        HashMap<String, SkuDetails> skuMap = skuDetailsMap.get();
        if (skuMap == null || !skuMap.containsKey("ts_ad_free_monthly")) {
            Toast.makeText(MainActivity.activity, "Unable find selected product.", Toast.LENGTH_SHORT).show();
            return;
        }
        BillingManager.launchPurchaseFlow(skuMap.get("ts_ad_free_monthly"));
    }

    /**
     * Sets the GPS radio from the location provider on every resume, which also picks up changes
     * made in the system settings. With GPS off, follow-me is switched off and the follow button
     * on the main screen is reset.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int gpsRadioId;
        if (MainActivity.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsRadioId = R.id.gps_location_on;
        } else {
            // if GPS locating is not enabled, also clear the follow me flag and button state
            if (AppSettings.followMe) {
                AppSettings.followMe = false;
                MainActivity.activity.findViewById(R.id.ctrl_follow).setBackgroundResource(R.drawable.container_blue_trans);
            }
            gpsRadioId = R.id.gps_location_off;
        }
        ((RadioButton)findViewById(gpsRadioId)).setChecked(true);

        if (!AppSettings.subscribedAdFree) {
            BillingManager.loadSubscriptionPurchases();
        }
    }

    /**
     * Commits an edit in progress and hides the keyboard; does nothing when the field is not in
     * edit mode.
     */
    public void onSettingsActivityClick(View view) {
        if (tagNameField.isSelected()) {
            saveTagName();
            hideKeyboard();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Enters edit mode by marking the field selected and showing the cursor, a bordered background
     * and the clear button; a tap while already editing changes nothing, and saveTagName undoes
     * each of these.
     */
    public void onTagNameClick(View view) {
        if (tagNameField.isSelected()) {
            return;
        }

        tagNameField.setSelected(true);
        tagNameField.setCursorVisible(true);
        tagNameField.setBackgroundResource(R.drawable.container_trans_bordered);
        findViewById(R.id.btn_clear_tag_name).setVisibility(View.VISIBLE);
    }

    public void onTermsClick(View view) {
        Uri url = Uri.parse("http://www.mapapp.example/appterms");
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        startActivity(intent);
    }

    public void onUseMetricUnitsClick(View view) {
        AppSettings.useMetric = view.getId() == R.id.metric_units_on;
    }
}
