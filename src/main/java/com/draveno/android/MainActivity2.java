package com.draveno.android;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * The main screen's shared state and helpers. All of it is static and set once by init, which
 * MainActivity.setupLocationState calls when the location permissions are granted.
 */
public final class MainActivity2 {

    public static final String[] requiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * How long a detail or menu window stays open when auto-close is on. The time_left bars count
     * it down in 100 ms ticks, so their max is countdownMillis / 100.
     */
    public static final long countdownMillis = 10000;

    public static MainActivity activity;
    public static Context appContext;
    public static FragmentManager fragmentManager;
    public static LocationManager locationManager;

    // Sent to the server with every request and report.
    public static String referer;
    public static String versionName;
    public static String deviceId;
    public static String androidId;

    public static void init(MainActivity mainActivity) {
        activity = mainActivity;
        appContext = mainActivity.getApplicationContext();
        fragmentManager = mainActivity.getFragmentManager();
        locationManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);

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

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }

    /** Puts the fragment in the container in place of any other. */
    public static void showFragment(Fragment fragment, int containerId) {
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
        fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
    }

    public static void popFragment(int containerId) {
        fragmentManager.popBackStack();
    }
}
