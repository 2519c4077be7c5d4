/*
 * Keeps user preferences as static fields and mirrors them to the default SharedPreferences under
 * keys prefixed with "s_". load reads the stored values back, using each field's current value as
 * the fallback. It then fills in derived state: a new installation id, the rate-app date, a
 * one-time default weather layer, and DataSync.lastLocation built from the saved coordinates. save
 * writes the fields back through a single editor and commits synchronously.
 */
package com.draveno.android;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class AppSettings {

    /**
     * Empty until load runs; the first load ever replaces it with "wxradar" through the
     * default_layer flag.
     */
    public static String layer = "";
    public static int    mapType = 1;
    public static boolean showBuildings = true;
    public static boolean followMe = false;
    /**
     * Fallback coordinates used when no value is stored. load copies the loaded pair into
     * DataSync.lastLocation.
     */
    public static float lastLat = 40f;
    public static float lastLng = -95f;
    public static boolean showLegends = true;
    public static boolean showZoomControls = true;
    public static boolean isGpsPrompted = false;
    public static boolean useMetric = false;
    public static boolean autoTiltMap = false;
    public static boolean keepMapNorthUp = false;
    public static String tagName = "";
    public static int layerOpacity = 50;
    public static boolean wxobsEnabled = true;
    public static boolean showAgreement = true;
    /**
     * -1 has every bit set in two's complement, so by default every EventFlags bit tests as
     * enabled.
     */
    public static long eventTypes = -1;
    public static String bingEventTypes = "-1";
    public static boolean autoCloseWindows = true;
    /**
     * Null until load runs. save stores null as -1, and load then leaves this field untouched; a
     * stored 0 or a missing value instead means seven days from now.
     */
    public static Date rateAppDate = null;
    /**
     * Starts as true, which is also the fallback when the key is missing, so AdManager shows no
     * ads until a stored false is loaded.
     */
    public static boolean subscribedAdFree = true;
    public static String installationId = "";

    /**
     * MainActivity.appContext must be set first. Every field is overwritten, so unsaved in-memory
     * changes are lost.
     */
    public static void load() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        layer = settings.getString("s_layer", layer);
        mapType = settings.getInt("s_mapType", mapType);
        showBuildings = settings.getBoolean("s_showBuildings", showBuildings);
        followMe = settings.getBoolean("s_followMe", followMe);
        lastLat = settings.getFloat("s_lastLat", lastLat);
        lastLng = settings.getFloat("s_lastLng", lastLng);
        showLegends = settings.getBoolean("s_showLegends", showLegends);
        showZoomControls = settings.getBoolean("s_showZoomControls", showZoomControls);
        isGpsPrompted = settings.getBoolean("s_isGpsPrompted", isGpsPrompted);
        useMetric = settings.getBoolean("s_useMetric", useMetric);
        autoTiltMap = settings.getBoolean("s_autoTiltMap", autoTiltMap);
        keepMapNorthUp = settings.getBoolean("s_keepMapNorthUp", keepMapNorthUp);
        tagName = settings.getString("s_tagName", tagName);
        layerOpacity = settings.getInt("s_layerOpacity", layerOpacity);
        wxobsEnabled = settings.getBoolean("s_wxobsEnabled", wxobsEnabled);
        showAgreement = settings.getBoolean("s_showAgreement", showAgreement);
        eventTypes = settings.getLong("s_eventTypes", eventTypes);
        bingEventTypes = settings.getString("s_bingEventTypes", bingEventTypes);
        autoCloseWindows = settings.getBoolean("s_autoCloseWindows", autoCloseWindows);
        subscribedAdFree = settings.getBoolean("s_subscribedAdFree", subscribedAdFree);
        installationId = settings.getString("s_installationId", installationId);

        // An empty id means none was stored. The generated UUID lives only in memory until save is
        // called.
        if(installationId.equals("")){
            installationId = UUID.randomUUID().toString();
        }

        // A missing key reads as 0. With 0, the date is set one week after the current time. A
        // positive value is used as that instant. A negative value, such as save's -1 for null,
        // leaves rateAppDate as it was.
        long rateAppTime = settings.getLong("s_showRateAppAtMs", 0);

        if(rateAppTime == 0) {
            Date now = new Date();
            now.setTime(now.getTime() + TimeUnit.DAYS.toMillis(7));
            rateAppDate = now;
        }
        else if(rateAppTime > 0){
            rateAppDate = new Date(rateAppTime);
        }

        // default_layer reads as true only until the first load, which forces the radar layer once
        // and clears the flag at once, so later loads keep the user's saved layer.
        boolean useWeatherLayer = settings.getBoolean("default_layer", true);
        if(useWeatherLayer){
            layer = "wxradar";
            // commit writes the preference file on the calling thread before returning.
            settings.edit().putBoolean("default_layer", false).commit();
        }

        // Builds a Location from the saved floats, so AdManager's requests carry a position after
        // load even before any real fix.
        Location lastLoc = new Location("");
        lastLoc.setLatitude(lastLat);
        lastLoc.setLongitude(lastLng);
        DataSync.lastLocation = lastLoc;
    }

    public static void save() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext).edit();
        editor.putString("s_layer", layer);
        editor.putInt("s_mapType", mapType);
        editor.putBoolean("s_showBuildings", showBuildings);
        editor.putBoolean("s_followMe", followMe);
        editor.putFloat("s_lastLat", lastLat);
        editor.putFloat("s_lastLng", lastLng);
        editor.putBoolean("s_showLegends", showLegends);
        editor.putBoolean("s_showZoomControls", showZoomControls);
        editor.putBoolean("s_isGpsPrompted", isGpsPrompted);
        editor.putBoolean("s_useMetric", useMetric);
        editor.putBoolean("s_autoTiltMap", autoTiltMap);
        editor.putBoolean("s_keepMapNorthUp", keepMapNorthUp);
        editor.putString("s_tagName", tagName);
        editor.putInt("s_layerOpacity", layerOpacity);
        editor.putBoolean("s_wxobsEnabled", wxobsEnabled);
        editor.putLong("s_eventTypes", eventTypes);
        editor.putString("s_bingEventTypes", bingEventTypes);
        editor.putBoolean("s_autoCloseWindows", autoCloseWindows);
        editor.putBoolean("s_subscribedAdFree", subscribedAdFree);
        editor.putString("s_installationId", installationId);
        // A null date is written as -1, which load treats as leave-unset, instead of 0, which
        // would schedule a new date.
        editor.putLong("s_showRateAppAtMs", rateAppDate == null ? -1 : rateAppDate.getTime());

        editor.commit();
    }
}
