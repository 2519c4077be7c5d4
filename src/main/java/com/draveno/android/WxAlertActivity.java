/*
 * Lists the weather alerts held in AlertStore.alerts and opens a detail screen for the tapped one,
 * passing its list position as the "pos" extra. The detail screen reads the same shared list by
 * that index, so the list must not change while the detail screen is open. A result code of 99
 * from a screen started here closes this screen as well.
 */
package com.draveno.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class WxAlertActivity extends Activity implements AdapterView.OnItemClickListener {

    private FirebaseAnalytics analytics;
    ListView alertList;

    void setUpList() {
        // The adapter is given the shared AlertStore.alerts Vector itself, so the list shows that
        // Vector's contents.
        WxAlertAdapter adapter = new WxAlertAdapter(this, R.layout.wx_alert_list_item, AlertStore.alerts);
        alertList = (ListView) findViewById(R.id.alert_list);

        alertList.setAdapter(adapter);
        alertList.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intentResult) {
        // 99 is the close signal that WxAlertDetailActivity passes up, so both alert screens
        // unwind together.
        if(resultCode == 99){
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.wx_alert_layout);

        // The screen-view event is logged only when AppConfig.screenAnalyticsEnabled is set.
        if(AppConfig.screenAnalyticsEnabled) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxAlertActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }

        setUpList();
    }

    @Override
    protected void onResume() {super.onResume();}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(this, WxAlertDetailActivity.class);
        // The position is the index into AlertStore.alerts that WxAlertDetailActivity reads back.
        i.putExtra("pos", position);
        startActivityForResult(i, 0);
    }
}
