/*
 * Runs the main map screen and holds static state that other classes read. onCreate installs a
 * process-wide crash handler and starts the ads SDK. It moves on to setupLocationState only when
 * checkPermissions finds both location permissions granted; otherwise onRequestPermissionsResult
 * continues once the user answers. setupLocationState calls init to fill the static references,
 * identifiers, settings, logger and billing. It then prompts for network or GPS, shows the
 * agreement overlay, restores follow-me and starts the update task. After that, a non-null
 * activity is the sign onResume and onPause use to resume or pause DataSync.
 */
package com.draveno.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/******************************************************
 * Main application activity
 ******************************************************/
public class MainActivity extends Activity {

	/**
	 * The event menu that is open, set by onUserEventMenuBtnClick and cleared by removeFragment.
	 * userEventClicked, sendUserEvents and onEventDirectionClick call resetCountdown on it, so
	 * they rely on it being set.
	 */
	private EventMenuFragment userEventFragment;
	/**
	 * Number of event buttons selected in the open menu. It is reset to 0 when the menu opens and
	 * kept at most 4 by userEventClicked.
	 */
	private int selectedEventCount = 0;
	private FirebaseAnalytics analytics;
	/**
	 * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST = 1;

	// The main screen's shared state and helpers. All of it is static and set once by init, which
	// setupLocationState calls when the location permissions are granted.

	public static final String[] requiredPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * How long a detail or menu window stays open when auto-close is on. The time_left bars count
	 * it down in 100 ms ticks, so their max is countdownMillis / 100.
	 */
	public static final long countdownMillis = 10000;

	/**
	 * Null until init runs. onResume, onPause and onRequestPermissionsResult treat null as
	 * "location setup has not happened yet".
	 */
	public static MainActivity activity;
	public static Context appContext;
	public static FragmentManager fragmentManager;
	public static LocationManager locationManager;

	// Sent to the server with every request and report.
	public static String referer;
	/**
	 * Set to an empty string, not left null, when the package lookup in init throws.
	 */
	public static String versionName;
	/**
	 * Manufacturer and model joined by a single space.
	 */
	public static String deviceId;
	public static String androidId;

	/**
	 * Sets every static reference and identifier before calling AppSettings.load, AppLogger.init
	 * and BillingManager.init. Calling it again overwrites all of them with values from the given
	 * activity.
	 */
	public static void init(MainActivity mainActivity) {
		activity = mainActivity;
		appContext = mainActivity.getApplicationContext();
		fragmentManager = mainActivity.getFragmentManager();
		locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);

		// The package name doubles as the referer and as the key for the package info lookup
		// below.
		referer = appContext.getPackageName();
		try {
			versionName = appContext.getPackageManager().getPackageInfo(referer, 0).versionName;
		} catch (Exception ex) {
			versionName = "";
		}
		deviceId = Build.MANUFACTURER + " " + Build.MODEL;
		androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		AppSettings.load();
		AppLogger.init(mainActivity);
		BillingManager.init();
	}

	/**
	 * Returns true only when there is an active network and it reports connected; no active
	 * network gives false. It needs appContext, so init must have run.
	 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int dpToPx(int dp) {
		// Scales by display density and rounds to the nearest pixel. For example 16 dp at density
		// 2.75 gives 44.0, so 44; 10 dp at 1.5 gives 15.
		return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
	}

	/** Puts the fragment in the container in place of any other. */
	public static void showFragment(Fragment fragment, int containerId) {
		// commit schedules the transaction, which runs on a later pass of the main thread rather
		// than inside this call.
		fragmentManager.beginTransaction().replace(containerId, fragment).commit();
	}

	/** Removes the fragment in the container, if there is one. */
	public static void closeFragment(int containerId) {
		Fragment fragment = fragmentManager.findFragmentById(containerId);
		if (fragment != null) {
			fragmentManager.beginTransaction().remove(fragment).commit();
		}
	}

	/** As showFragment, through the back stack, so popFragment restores what was there. */
	public static void pushFragment(Fragment fragment, int containerId) {
		// The back-stack entry has no name, so it can only be undone by popping in order.
		fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
	}

	public static void popFragment(int containerId) {
		// Pops the most recent back-stack entry, whichever container it touched; containerId plays
		// no part in the choice.
		fragmentManager.popBackStack();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		analytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.activity_main);

		// Replaces the default handler for every thread. The stack trace is written into a string,
		// logged through AppLogger, and then the process ends with status 0.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				final Writer writer = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				AppLogger.log("GLOBAL UNCAUGHT EXCEPTION :" + writer.toString());
				System.exit(0);
			}
		});

		//Google Mobile Ads
		try{
			// A failure here is logged and onCreate carries on, so the screen still starts without
			// ads.
			MobileAds.initialize(this);
		}catch(Exception ex){
			AppLogger.logIfEnabled("Error MobileAds.initialize: " + TextFormatter.stackTraceOf(ex));
		}

		// When a permission is missing, checkPermissions has already asked for it, and setup waits
		// for onRequestPermissionsResult.
		if(checkPermissions()) {
			setupLocationState();
		}
	}

	/***************************************************
	 * Requests any missing permissions. Returns true when all are granted.
	 ***************************************************/
	public boolean checkPermissions() {
		// Collects only the permissions not yet granted. Returning false means a request is now
		// pending, not that the user refused.
		ArrayList<String> perms = new ArrayList<>();

		for (String permission : requiredPermissions) {
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				perms.add(permission);
			}
		}
		if(perms.size() > 0) {
			ActivityCompat.requestPermissions(this,
					perms.toArray(new String[perms.size()]),
					MY_PERMISSIONS_REQUEST);
			return false;
		}

		return true;
	}

	/***************************************************
	 * Initial setup of GPS-related features
	 ***************************************************/
	public void setupLocationState(){

		// Must come first: locationManager and the AppSettings values read below are set by init.
		init(this);

		if (AppConfig.screenAnalyticsEnabled) {
			Bundle params = new Bundle();
	        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
	        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "MainActivity");
	        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
		}

		//prompt for network connectivity
		boolean gpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// No network shows only the network dialog. With network and GPS off, the GPS dialog
		// appears once ever, because isGpsPrompted is saved as true before it shows.
		if(!isNetworkAvailable()){
			showNoNetworkDialog();
		}else if(gpsOn){
			//GPS is already on
		}else if(!AppSettings.isGpsPrompted){
			AppSettings.isGpsPrompted = true;
			AppSettings.save();
			String msg = "GPS locating is required for some features to work. Proceed to settings to enable high accuracy mode now?";
			showGpsDialog(msg);
		}

		//show user agreement if needed
		if(AppSettings.showAgreement){
			final RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.root_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			// Inflated with the root as parent so its layout params resolve, but not attached
			// until addView below.
			final View agreementView = inflater.inflate(R.layout.end_user_agreement, rootLayout, false);
			TextView agreeText = (TextView)agreementView.findViewById(R.id.agree_text);
			Linkify.addLinks(agreeText, Linkify.WEB_URLS);

			//click listener for the agreement button
			agreementView.findViewById(R.id.agreement_accept).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppSettings.showAgreement = false;
					// The preference is written directly with a synchronous commit, as well as
					// clearing the in-memory flag, so the overlay does not come back on the next
					// load.
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
					ed.putBoolean("s_showAgreement", false).commit();
					rootLayout.removeView(agreementView);
				}
			});
			rootLayout.addView(agreementView);
		}

		//show follow me state
		RelativeLayout container = (RelativeLayout)findViewById(R.id.ctrl_follow);
		// A saved follow-me with GPS off is switched off and saved. The button then stays
		// unselected. Child 0 of ctrl_follow is the toggle button.
		if(AppSettings.followMe){
			if(gpsOn){
				ImageButton button = (ImageButton)container.getChildAt(0);
				button.setSelected(AppSettings.followMe);
				container.setBackgroundResource(R.drawable.container_green_trans);
				Toast.makeText(this, "Follow me is ON.", Toast.LENGTH_SHORT).show();
			}else{
				AppSettings.followMe = false;
				AppSettings.save();
			}
		}

		if(!AppSettings.wxobsEnabled){
			activity.findViewById(R.id.ctrl_obs).setVisibility(View.GONE);
		}

		//Start the update task if it isn't running yet
		if(DataSync.updateTask == null){
			DataSync.startUpdateTask();
		}
	}

	/***************************************************
	 * Reloads settings and refreshes map data.
	 ***************************************************/
	public void refreshMap(){
		// Settings are reloaded before location and data updates resume in DataSync.
		AppSettings.load();
		DataSync.resumeLocation();
		DataSync.resumeData();
	}

	/***************************************************
	 * Show GPS dialog
	 ***************************************************/
	public void showGpsDialog(String msg) {
		// Built on the static activity, which equals this once init has run.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
	 
		// set title
		alertDialogBuilder.setTitle("Enable GPS Locating");
	 
		// set dialog message
		alertDialogBuilder
			.setMessage(msg)
			.setPositiveButton("Settings",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					// Opens the system location settings. No result is checked, and the prompt
					// does not repeat because isGpsPrompted is already saved.
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    		activity.startActivity(myIntent);
				}
			})
			.setNegativeButton("Not Now",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				}
			});
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
	 
		// show it
		alertDialog.show();
	}

	void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick Settings or Exit; Exit finishes the activity.
        builder.setMessage("RoadWatch requires an internet connection. Please go to settings and enable your mobile network or Wi-Fi.")
               .setTitle("No Network Connection")
               .setCancelable(false)
               .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int id) {
            			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            			startActivity(intent);  
            		}
               })
               .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            	   @Override
            	   public void onClick(DialogInterface dialog, int id) {
            	        activity.finish();
            	   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/***************************************************
	 * Click handler for weather obs button click.
	 ***************************************************/
	public void obsButtonClick(View view){
		if(WxObsManager.currentObs == null){
			Toast.makeText(this, "Weather Station data is currently unavailable.", Toast.LENGTH_SHORT).show();
			return;
		}
		// Needs a zoom of at least 5: 4.5 is refused with a toast, 5 opens the detail.
		if(DataSync.cameraPosition.zoom < 5){
			Toast.makeText(this, "Zoom in for Weather Station reports.", Toast.LENGTH_SHORT).show();
			return;
		}
		WxObsDetailFragment frag = new WxObsDetailFragment();
		showFragment(frag, R.id.fragment_container);
	}
	
	/***************************************************
	 * Click handler for alerts button click. Several alerts open the alert list, a single alert opens its details.
	 ***************************************************/
	public void onClickAlert(View view){
		Vector<WxAlert> alerts = WxAlertManager.activeAlerts;
		// A null or empty list does nothing. The list is placed in AlertStore for the started
		// activity to read. Two or more alerts open the list; exactly one opens its detail at
		// position 0.
		if (alerts == null || alerts.size() == 0) {return;}
		AlertStore.alerts = alerts;
		Intent i;
		if (alerts.size() > 1) {
			i = new Intent(this, WxAlertActivity.class);
		} else {
			i = new Intent(this, WxAlertDetailActivity.class);
			i.putExtra("pos", 0);
		}
		startActivity(i);
	}

	/***************************************************
	 * Click handler for shortTermForecastButton.
	 ***************************************************/
	public void shortTermForecastButtonClick(View view){
		ShortTermForecastFragment frag = new ShortTermForecastFragment();
		showFragment(frag, R.id.fragment_container);
	}

	/***************************************************
	 * Handles configuration changes, ex surface rotate
	 ***************************************************/
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		AdManager.rebuildAdView(this);
	}

	/***************************************************
	 * Click handler for follow me button click.
	 ***************************************************/
	public void toggleFollowMe(View view){
		// The clicked view is the container and child 0 is the button. The button is toggled
		// first, and the branch follows its new state.
		RelativeLayout container = (RelativeLayout)view;
		ImageButton button = (ImageButton)container.getChildAt(0);
		button.setSelected(!button.isSelected());
		String msg;
		if(button.isSelected()){
			// Target is the current location, at the follow zoom and tilt. Bearing is 0 when the
			// map stays north-up, otherwise the location's bearing.
			CameraPosition pos = new CameraPosition(
					new LatLng(DataSync.location.getLatitude(),DataSync.location.getLongitude()),
					DataSync.followZoom,
					DataSync.followTilt,
					AppSettings.keepMapNorthUp ? 0 : DataSync.location.getBearing())
					;
			// followMe becomes true only when the animation ends, whether it finishes or is
			// cancelled, so it is still false while the camera moves.
			DataSync.map.animateCamera(CameraUpdateFactory.newCameraPosition(pos),new GoogleMap.CancelableCallback(){
					@Override
					public void onFinish() {
						AppSettings.followMe = true;
					}
					@Override
					public void onCancel() {
						AppSettings.followMe = true;
					}
			});
			view.setBackgroundResource(R.drawable.container_green_trans);
			msg = "Follow me is now ON";
			
			// The crosshair pin is removed and the location pin is swapped for a green, flat one.
			// Any exception is swallowed, and the button state and message stay as set.
			try{

				//Remove the cam pin
				if(DataSync.cameraMarker != null){
					DataSync.cameraMarker.remove();
					
				}
				
				//Remove the loc pin
				DataSync.locationMarker.remove();
				
				/* Set new loc pin */
				GoogleMap map = DataSync.map;
    	    	
    	    	// Centered and flat, and rotated to the travel bearing, so the green pin lies on
    	    	// the map pointing the way of travel.
    	    	MarkerOptions markerOptions = new MarkerOptions();
    	    	markerOptions.title("loc");
    	    	markerOptions.position(new LatLng(DataSync.location.getLatitude(), DataSync.location.getLongitude()));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.rotation(DataSync.location.getBearing());
    	    	markerOptions.flat(true);
    	    	markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user_loc_green));
    	    	DataSync.locationMarker = map.addMarker(markerOptions);
				
	      }catch(Exception ex){}
		}else{
			// Turning off takes effect at once, with no animation.
			AppSettings.followMe = false;
			view.setBackgroundResource(R.drawable.container_blue_trans);
			msg = "Follow me is now OFF";
			
			try{
	      
	      //remove cam pin
	      if(DataSync.cameraMarker != null){
	    	  DataSync.cameraMarker.remove();
	      }
	      
	      //add cam pin
	      GoogleMap map = DataSync.map;
    	    	
    	    	// A crosshair pin marks the current camera target while follow-me is off.
    	    	MarkerOptions markerOptions = new MarkerOptions();
    	    	markerOptions.title("cam");
    	    	markerOptions.position(DataSync.cameraPosition.target);
    	    	markerOptions.anchor(0.5f,0.5f);
    	    	markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_crosshair));
    	    	
    	    	DataSync.cameraMarker = map.addMarker(markerOptions);
	      
	      //reset loc pin
    	  DataSync.locationMarker.remove();
    	  
  	    	
  	    	// The location pin comes back with the plain icon and without rotation or flat mode.
  	    	markerOptions = new MarkerOptions();
  	    	markerOptions.title("loc");
  	    	markerOptions.position(new LatLng(DataSync.location.getLatitude(), DataSync.location.getLongitude()));
  	    	markerOptions.anchor(0.5f,0.5f);
  	    	markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_me));
  	    	DataSync.locationMarker = map.addMarker(markerOptions);
	      	  
	      }catch(Exception ex){}
		}
		// Settings are saved right after the toast, before the camera animation reports back.
		Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
		AppSettings.save();
	}
	
	/***************************************************
	 * Click handler for list button click. Starts event menu.
	 ***************************************************/
	public void onUserEventMenuBtnClick(View view){
		// Without a GPS or network fix it only shows a toast. Otherwise the current fix is copied
		// into AlertStore, so a report uses the position from when the menu opened, not from when
		// it is sent.
		if(!DataSync.gpsLocated && !DataSync.networkLocated){
			Toast.makeText(this, "Locating position...", Toast.LENGTH_LONG).show();
			return;
		}
		selectedEventCount = 0;
		AlertStore.latitude = DataSync.location.getLatitude();
		AlertStore.longitude = DataSync.location.getLongitude();
		AlertStore.speed = DataSync.location.getSpeed();
		AlertStore.altitude = DataSync.location.getAltitude();
		AlertStore.bearing = DataSync.location.getBearing();
		// A fix time of 0 is replaced by the current clock.
		AlertStore.fixTimeMs = DataSync.location.getTime() == 0 ? System.currentTimeMillis() : DataSync.location.getTime();
		
		userEventFragment = new EventMenuFragment();
		showFragment(userEventFragment, R.id.fragment_container);
	}

	/***************************************************
	 * Click handler for user event item click. Updates button state.
	 ***************************************************/
	public void userEventClicked(View view){
		// Toggles first, then checks. Selecting a fifth button while 4 are selected reverts it and
		// leaves the count at 4. Deselecting decrements the count.
		userEventFragment.resetCountdown();
		RelativeLayout container = (RelativeLayout)view;
		ImageButton button = (ImageButton)container.getChildAt(0);
		button.setSelected(!button.isSelected());
		int res;
		if(button.isSelected()){
			if(selectedEventCount == 4){
				button.setSelected(false);
				Toast.makeText(this, "Only 4 events may be selected at a time.", Toast.LENGTH_SHORT).show();
				return;
			}
			selectedEventCount++;
			res = R.drawable.container_green;
		}else{
			selectedEventCount--;
			res = R.drawable.container_blue_trans;
		}
		view.setBackgroundResource(res);
	}

	/***************************************************
	 * Click handler for sending user events back to the server. Sends current state of all user action elements.
	 ***************************************************/
	public void sendUserEvents(View view){
		//disable so we don't send it twice
		view.setClickable(false);
		userEventFragment.resetCountdown();

		// Names are joined with commas in a fixed order, with a comma only before a name that is
		// not first. For example, police and fog selected give "police,fog".
		StringBuffer items = new StringBuffer();

		if(findViewById(R.id.btn_accident).isSelected()){
			items.append("accident");
		}
		if(findViewById(R.id.btn_police).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("police");
		}
		if(findViewById(R.id.btn_hvy_traffic).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("heavy_traffic");
		}
		if(findViewById(R.id.btn_pot_hole).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("pot_hole");
		}
		if(findViewById(R.id.btn_road_work).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("road_work");
		}
		if(findViewById(R.id.btn_hazard).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("hazard");
		}

		if(findViewById(R.id.btn_rain).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("rain");
		}
		if(findViewById(R.id.btn_snow).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("snow");
		}
		if(findViewById(R.id.btn_hail).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("hail");
		}
		if(findViewById(R.id.btn_flood).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("flooding");
		}
		if(findViewById(R.id.btn_fog).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("fog");
		}
		if(findViewById(R.id.btn_wind).isSelected()){
			if(items.length() > 0)items.append(',');
			items.append("wind");
		}

		// An empty selection shows a toast and makes the send button clickable again.
		if(items.length() > 0){
			String list = items.toString();
			TrafficEvent event = new TrafficEvent();
			event.items = list;
			event.tagName = AppSettings.tagName;
			event.latitude = AlertStore.latitude;
			event.longitude = AlertStore.longitude;
			event.timestamp = AlertStore.fixTimeMs;
			event.bearing = AlertStore.bearing;
			event.speed = AlertStore.speed;
			// The report counts as same-direction when the "my direction" button is selected.
			event.sameDirection = findViewById(R.id.btn_direction_my).isSelected();

			//send to server
			(new ApiClient<>(null)).submitUserInput("live", list,event.sameDirection);

			//add to local list so user can see immediately
			UserEventsManager.addEventMarker(event);

			//close the fragment
			removeFragment(view);

			//Display toast
			Toast.makeText(this,"Thank you! Your report has been sent!",Toast.LENGTH_SHORT).show();

			//send user back to their location without changing zoom
			CameraPosition pos = new CameraPosition(
					new LatLng(DataSync.location.getLatitude(),DataSync.location.getLongitude()),
					DataSync.cameraPosition.zoom,
					DataSync.cameraPosition.tilt,
					AppSettings.keepMapNorthUp ? 0 : DataSync.location.getBearing())
					;
			// Recenters on the user but keeps the current zoom and tilt.
			DataSync.map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));

		}else{
			Toast.makeText(this, "Please select at least one event.", Toast.LENGTH_SHORT).show();
			view.setClickable(true);
		}
	}

	/***************************************************
	 * Click handler for toggle legends button click. Shows or hides the legend display.
	 ***************************************************/
	public void toggleLegends(View view){
		RelativeLayout legends = (RelativeLayout)findViewById(R.id.legends);
		// Anything other than VISIBLE, including INVISIBLE, becomes VISIBLE.
		int vis = legends.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		legends.setVisibility(vis);
	}

	/***************************************************
	 * Click handler for options button click. Starts settings menu.
	 ***************************************************/
	public void onOptionsBtnClick(View view){
		Intent i = new Intent(this, MapOptionsActivity.class);
		// Request code 0. Settings changed there take effect when onResume runs refreshMap on
		// return.
		startActivityForResult(i, 0);
	}

	/***************************************************
	 * Click handler for event direction item click. Updates button state.
	 ***************************************************/
	public void onEventDirectionClick(View view){
		
		// evt_direction_my and evt_direction_other act as a radio pair. Clicking the selected one
		// only re-greens it; otherwise this one is selected and the other is cleared. Errors are
		// logged.
		try{
			userEventFragment.resetCountdown();
			//container
			RelativeLayout container = (RelativeLayout)view;
			container.setBackgroundResource(R.drawable.container_green);
	
			//button
			View button = container.getChildAt(0);
			if(button.isSelected()){
				return;
			}
			button.setSelected(true);
			
			if(container.getId() == R.id.evt_direction_my){
				container = (RelativeLayout)findViewById(R.id.evt_direction_other);
				Toast.makeText(MainActivity.this, "Event is in my direction", Toast.LENGTH_SHORT).show();
			}else{
				container = (RelativeLayout)findViewById(R.id.evt_direction_my);
				Toast.makeText(MainActivity.this, "Event is in the opposite direction", Toast.LENGTH_SHORT).show();
			}
			button = container.getChildAt(0);
			button.setSelected(false);
			container.setBackgroundResource(R.drawable.container_blue_trans);
	
		}catch(Exception ex){
			AppLogger.logIfEnabled("Error confirming evt: " + ex.getMessage());
		}
	}
	
	/***************************************************
	 * Click handler for confirm button.
	 ***************************************************/
	public void onConfirmEventClick(View view){
		
		
		try{
			
			// This assumes the fragment in fragment_container is an UserEventDetailFragment. Any
			// other fragment makes the cast throw, which the catch below logs.
			UserEventDetailFragment evtDetFragment = ((UserEventDetailFragment)fragmentManager.findFragmentById(R.id.fragment_container));
			evtDetFragment.resetCountdown();
			//container
			RelativeLayout container = (RelativeLayout)view;
			
			//button
			View button = container.getChildAt(0);
			// A second tap on an already-selected confirm returns here, so the event is not sent
			// again.
			if(button.isSelected()){
				return;
			}
			
			button.setSelected(true);
			
			//Dismiss is now no longer selected (if it was)
			RelativeLayout otherContainer = (RelativeLayout)findViewById(R.id.evt_dismiss);
			otherContainer.getChildAt(0).setSelected(false);
			otherContainer.setBackgroundResource(R.drawable.container_blue_trans);
			
			view.setBackgroundResource(R.drawable.container_green);
			
			// Sends the confirmation, then bumps the count shown in child 1 of the same container.
			UserEventsManager.sendSelectedEvent(true);
			
			//Update event total
			TextView tv = (TextView)container.getChildAt(1);
			// An empty label is left as it is; otherwise it is parsed and increased, for example
			// "3" becomes "4". Non-numeric text throws and lands in the catch below.
			if(tv.getText().length() != 0){
				tv.setText(String.valueOf(Integer.parseInt(tv.getText().toString()) + 1));
			}
			
			Toast.makeText(this, "Event confirmed.", Toast.LENGTH_SHORT).show();
	
		}catch(Exception ex){
			AppLogger.logIfEnabled("Error confirming evt: " + TextFormatter.stackTraceOf(ex));
		}
	}
	
	/***************************************************
	 * Click handler for dismissal item click. Updates button state.
	 ***************************************************/
	public void onDismissEventClick(View view){
		try{
			
			// As in onConfirmEventClick, the fragment is cast to UserEventDetailFragment, and any
			// other kind throws into the catch.
			UserEventDetailFragment evtDetFragment = ((UserEventDetailFragment)fragmentManager.findFragmentById(R.id.fragment_container));
			evtDetFragment.resetCountdown();
	
			//container
			RelativeLayout container = (RelativeLayout)view;
			
	
			//button
			View button = container.getChildAt(0);
			if(button.isSelected()){
				return;
			}
			button.setSelected(true);
			
			//Confirm is now no longer selected (if it was)
			RelativeLayout otherContainer = (RelativeLayout)findViewById(R.id.evt_confirm);
			otherContainer.getChildAt(0).setSelected(false);
			otherContainer.setBackgroundResource(R.drawable.container_blue_trans);
			
			container.setBackgroundResource(R.drawable.container_green);
			
			UserEventsManager.sendSelectedEvent(false);
			
			//Update event total
			TextView tv = (TextView)otherContainer.getChildAt(1);
			if(tv.getText().length() != 0){
				tv.setText(String.valueOf(Integer.parseInt(tv.getText().toString()) - 1));
			}
			
			Toast.makeText(this, "Event dismissed.", Toast.LENGTH_SHORT).show();
	
		}catch(Exception ex){
			AppLogger.logIfEnabled("Error dismissing evt: " + TextFormatter.stackTraceOf(ex));
		}
	}
	
	/***************************************************
	 * Click handler for zoom in button click.
	 ***************************************************/
	public void onZoomInClick(View view){
		// A manual zoom turns off automatic zooming before the camera moves.
		if(DataSync.autoZoom){
			DataSync.autoZoom = false;
		}
		DataSync.map.moveCamera(CameraUpdateFactory.zoomIn());
	}

	/***************************************************
	 * Click handler for zoom out button click.
	 ***************************************************/
	public void onZoomOutClick(View view){
		if(DataSync.autoZoom){
			DataSync.autoZoom = false;
		}
		DataSync.map.moveCamera(CameraUpdateFactory.zoomOut());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0) {

					// Starts from the number of permissions and subtracts one for each grant. With
					// two permissions both granted it reaches 0; with one refused it stays at 1.
					int denied = permissions.length;
					for (int r : grantResults) {
						if (r == PackageManager.PERMISSION_GRANTED) {
							denied--;
						}
					}
					if (denied == 0) {
						// setupLocationState is used while activity is null. Once it
						// is set, only refreshMap runs, which matches the guards in onResume and
						// onPause.
						if (activity == null) {
							setupLocationState();
						} else {
							refreshMap();
						}
						return;
					}
				}
				// A refusal or a cancelled request, where the result arrays are empty, leads
				// straight to a new request for whatever is still missing.
				checkPermissions();
				return;
			}
		}
	}

	/***************************************************
	 * Click handler for the rate app buttons.
	 ***************************************************/
	public void onRateAppClick(View view){
		if(view.getId() == R.id.btn_rate_app_ok){
			AppSettings.rateAppDate = null;
			// The date is cleared and the market: link is tried first. If no app handles it,
			// startActivity throws and the web listing URL opens instead.
			Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			i.addFlags(
					Intent.FLAG_ACTIVITY_NO_HISTORY |
							Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			try {
				startActivity(i);
			} catch (Exception e) {
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName()));
				startActivity(i);
			}
		}else if(view.getId() == R.id.btn_rate_app_later){
			// "Later" sets the date to seven days from now; any other button clears it.
			Date dt = new Date();
			long ms = dt.getTime();
			ms += TimeUnit.DAYS.toMillis(7);
			dt.setTime(ms);
			AppSettings.rateAppDate = dt;
		}else{
			AppSettings.rateAppDate = null;
		}

		closeFragment(R.id.fragment_container);
	}
	
	/***************************************************
	 * Closes show rate app fragment
	 ***************************************************/
	public void removeRateAppFragment(View view){
		// Only a date that is already set is pushed to seven days from now; a null date stays
		// null.
		if(AppSettings.rateAppDate != null){
			Date dt = new Date();
			long ms = dt.getTime();
			ms += TimeUnit.DAYS.toMillis(7);
			dt.setTime(ms);
			AppSettings.rateAppDate = dt;
		}
		closeFragment(R.id.fragment_container);
	}
	
	/***************************************************
	 * Removes user event fragment.
	 ***************************************************/
	public void removeFragment(View view){
		// Drops the menu reference, then closes whatever fragment is in fragment_container.
		if(userEventFragment != null){
			userEventFragment = null;
		}
		closeFragment(R.id.fragment_container);
	}
	
	/***************************************************
	 * Click handler for locate me button click.
	 ***************************************************/
	public void onLocateMeClick(View view){
		if (!DataSync.gpsLocated && !DataSync.networkLocated) {
			Toast.makeText(this, "Locating position...", Toast.LENGTH_SHORT).show();
		} else {
			// Zoom is at least 11, so 8 becomes 11 and 14 stays 14. The bearing is reset to north.
			CameraPosition pos = new CameraPosition(
					new LatLng(DataSync.location.getLatitude(), DataSync.location.getLongitude()),
					DataSync.cameraPosition.zoom > 11 ? DataSync.cameraPosition.zoom : 11,
					DataSync.cameraPosition.tilt,
					0
					);
			DataSync.map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
	}
	@Override
	protected void onRestart(){
		super.onRestart();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Nothing is refreshed until location setup has run, as shown by activity
		// being set.
		if(activity != null){
			// Permissions are checked again, since they can be revoked while the app is away.
			// Without them a new request starts instead of a refresh.
			if(checkPermissions()) {
				refreshMap();
			}
			
			//Remove the ad container if the user subscribed ad free
			if(AppSettings.subscribedAdFree){
				FrameLayout adContainer = (FrameLayout)findViewById(R.id.ad_container);
				if(adContainer != null){
					adContainer.removeAllViews();
					adContainer.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only after setup are location and data updates paused and settings saved.
		if(activity != null){
			DataSync.pauseLocation();
			DataSync.pauseData();
			AppSettings.save();
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
	}
}
