package com.draveno.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends Activity {

	private FirebaseAnalytics analytics;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		analytics = FirebaseAnalytics.getInstance(this);

	    setContentView(R.layout.activity_about);

	    // The event is sent only when AppConfig.screenAnalyticsEnabled is set. The category
	    // "screen" plus the class name as item name is the same pattern MainActivity uses.
	    if (AppConfig.screenAnalyticsEnabled) {
			Bundle params = new Bundle();
	        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
	        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "AboutActivity");
	        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
		}
	    
		//Back button
	    ImageView back = (ImageView)findViewById(R.id.settings_button);
	    back.setImageResource(R.drawable.icon_return);
	    // Result code 99 is handed to whichever activity started this one for a result, and then
	    // the screen closes.
	    back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(99);
				finish();
			}
		});

		// versionName is empty when MainActivity.init could not read the package info, and then
		// only the "Version: " prefix shows.
		TextView version = (TextView)findViewById(R.id.about_version);
		// The version text comes from the static MainActivity.versionName field.
		version.setText("Version: " + MainActivity.versionName);

    	// Only the year is formatted, taken from the device clock at the moment the screen opens.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
		TextView copyright = (TextView)findViewById(R.id.about_copyright);
		copyright.setText("\u00A9 " + "Copyright RoadWatch " + sdf.format(new Date()));
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
}
