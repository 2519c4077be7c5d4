/*
 * Shows one alert from AlertStore.alerts, chosen by the "pos" extra set by the list screen.
 * onCreate looks up the alert, then showAlert fills the text views and hides the instruction label
 * and text when there is no instruction. It also picks a header icon and background by matching
 * the alert type against warning and watch patterns from string resources. A result of 99 from a
 * child screen is passed up with setResult(99) before this screen finishes, so the list screen
 * closes as well.
 */
package com.draveno.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WxAlertDetailActivity extends Activity {

    private FirebaseAnalytics analytics;
    /**
     * Set in onCreate before showAlert runs, and showAlert needs it to be non-null.
     */
    WxAlert alert;

    void showAlert() {
        TextView alertType = (TextView)findViewById(R.id.alert_type);
        alertType.setText(alert.type);

        TextView alertTitle = (TextView)findViewById(R.id.alert_title);
        alertTitle.setText(alert.title);

        TextView alertArea = (TextView)findViewById(R.id.alert_area);
        alertArea.setText(alert.area);

        TextView alertBulletin = (TextView)findViewById(R.id.alert_bulletin);
        alertBulletin.setText(alert.bulletin);

        // For a null or empty instruction, both the label and the value are hidden, so no empty
        // heading is left.
        if(alert.instruction != null && !alert.instruction.isEmpty()) {
            TextView alertInstruction = (TextView) findViewById(R.id.alert_instruction);
            alertInstruction.setText(alert.instruction);
        }
        else{
            ((TextView)findViewById(R.id.lbl_instruction)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.alert_instruction)).setVisibility(View.GONE);
        }

        RelativeLayout header = (RelativeLayout)findViewById(R.id.alert_header);

        ImageView icon = (ImageView)findViewById(R.id.alert_icon);
        // 0 is only a starting value; each branch below assigns a drawable.
        int bg_resource = 0;

        // String.matches must match the whole type, not just part of it. Warning is tested first,
        // so a type matching both patterns shows as a warning; a type matching neither gets the
        // blue default.
        if(alert.type.matches(getString(R.string.nws_warning_pattern))){
            icon.setImageResource(R.drawable.icon_alert_warning);
            bg_resource = R.drawable.container_red;
        }
        else if(alert.type.matches(getString(R.string.nws_watch_pattern))){
            icon.setImageResource(R.drawable.icon_alert_watch);
            bg_resource = R.drawable.container_yellow;
        }
        else{
            icon.setImageResource(R.drawable.icon_alert_default);
            bg_resource = R.drawable.container_blue;
        }

        header.setBackgroundResource(bg_resource);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intentResult) {

        if(resultCode == 99){
            // Forwarding 99 makes WxAlertActivity finish as well, unwinding both screens.
            setResult(99);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_wx_alert_detail);

        if(AppConfig.screenAnalyticsEnabled) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxAlertDetailActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }


        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when "pos" is absent, so a missing extra shows the first alert; a null
        // extras bundle throws.
        int pos = extras.getInt("pos");
        // The alert is read from the shared list when the screen opens. An index past the end
        // makes Vector.get throw ArrayIndexOutOfBoundsException.
        alert = AlertStore.alerts.get(pos);

        showAlert();
    }

    @Override
    protected void onResume() {super.onResume();}

    @Override
    protected void onStart() { super.onStart(); }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
