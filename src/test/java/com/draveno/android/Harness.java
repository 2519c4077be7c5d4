/*
 * Shared scaffolding for the app's tests. newProcess starts Backend and resets every static field
 * the app keeps, so each test sees the state of a fresh process. start grants the location
 * permissions and launches MainActivity, and launch adds a GPS fix and waits until the first map
 * data is in. Requests run one at a time on AsyncTask's serial executor and post their replies to
 * the main looper. For that reason settle and waitFor alternate real waiting with idling the
 * looper, and every UI helper idles after acting.
 */
package com.draveno.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.Backend;

/**
 * Runs the app as its host and the device would: the backend stand-in answers, the location
 * permissions are granted, MainActivity is launched and the device gives GPS fixes.
 */
final class Harness {

    /**
     * The default fix position: launch places the device here, and tests use it as their reference
     * point.
     */
    static final double LAT = 41.8781;
    static final double LNG = -87.6298;

    static Backend backend;
    /**
     * Counts fixes over the whole JVM and is never reset, so each fix's elapsed-realtime value
     * keeps rising across tests.
     */
    static long fixes;
    /**
     * The controller of the current MainActivity, kept so tests can pause, stop, destroy or
     * rebuild it.
     */
    static ActivityController<MainActivity> controller;

    /**
     * The app keeps its state in static fields, which outlive a test in this JVM: they go back to
     * what a new process starts with, and the backend to its data.
     */
    static void newProcess() {
        backend = Backend.start();
        // The timers are stopped before settle, so it waits only for requests already queued and
        // not for ones a timer would keep adding.
        if (DataSync.updateTask != null) DataSync.updateTask.cancel();
        DataSync.stopLayerRefresh();
        // Replies still on their way from the last test land on the old state first.
        settle();
        // reset comes after settle so that late replies cannot change the restored data. Restoring
        // the seeds is what lets tests expect exactly four reports at start.
        backend.reset();
        DataSync.map = null;
        DataSync.mapReady = false;
        DataSync.cameraPosition = null;
        DataSync.visibleBounds = null;
        DataSync.location = null;
        DataSync.lastLocation = null;
        DataSync.gpsLocated = DataSync.networkLocated = false;
        DataSync.locationMarker = DataSync.cameraMarker = null;
        DataSync.autoZoom = true;
        DataSync.followTilt = 0;
        DataSync.followZoom = 14;
        DataSync.layerOverlay = null;
        DataSync.layerTiles = null;
        DataSync.layerFrame = null;
        DataSync.updateTask = null;
        // Left null, so a test can tell whether the new MainActivity has finished setting itself
        // up.
        MainActivity.activity = null;
        AppConfig.serverHost = null;
        AppSettings.layer = "";
        AppSettings.mapType = 1;
        AppSettings.showBuildings = true;
        AppSettings.followMe = false;
        AppSettings.lastLat = 40f;
        AppSettings.lastLng = -95f;
        AppSettings.showLegends = true;
        AppSettings.showZoomControls = true;
        AppSettings.isGpsPrompted = false;
        AppSettings.useMetric = false;
        AppSettings.autoTiltMap = false;
        AppSettings.keepMapNorthUp = false;
        AppSettings.tagName = "";
        AppSettings.layerOpacity = 50;
        AppSettings.wxobsEnabled = true;
        AppSettings.showAgreement = true;
        AppSettings.eventTypes = -1;
        AppSettings.bingEventTypes = "-1";
        AppSettings.autoCloseWindows = true;
        AppSettings.rateAppDate = null;
        AppSettings.subscribedAdFree = true;
        AppSettings.installationId = "";
        UserEventsManager.selectedEventId = "";
        UserEventsManager.lastUpdateTime = null;
        UserEventsManager.lastLocation = null;
        // The in-progress counters go back to 0. A counter left raised by an unfinished request
        // would make its manager skip every later update.
        UserEventsManager.updateInProgress.set(0);
        // Fresh maps, so marker lookups do not find the previous test's markers.
        UserEventsManager.eventsByMarkerId = new HashMap<>();
        UserEventsManager.zPinMarkers = null;
        BingEventManager.pendingUpdates.set(0);
        BingEventManager.markersByKey = new HashMap<>();
        BingEventManager.lastLocation = null;
        BingEventManager.lastUpdate = null;
        WxObsManager.currentObs = null;
        WxObsManager.lastLocation = null;
        WxObsManager.lastRefreshTime = null;
        WxObsManager.inProgress.set(0);
        WxAlertManager.activeAlerts = null;
        WxAlertManager.lastLocation = null;
        WxAlertManager.lastCheck = null;
        WxAlertManager.checkRunning.set(0);
        ShortTermForecastManager.lastLocation = null;
        ShortTermForecastManager.lastRefreshTime = null;
        ShortTermForecastManager.inProgress.set(0);
        ShortTermForecastManager.cachedForecasts.set(new ArrayList<String>());
        AlertStore.alerts = null;
        BillingManager.billingClient = null;
        BillingManager.purchases.set(new ArrayList<>());
        BillingManager.listeners.get().clear();
    }

    /** Settings stored by an earlier launch, as AppSettings.save would have stored them. */
    static SharedPreferences.Editor storedSettings() {
        // Returns the editor uncommitted, so callers can add their own keys; nothing is stored
        // until they call commit.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("s_showAgreement", false).putBoolean("default_layer", false);
    }

    /**
     * Waits until the requests sent so far are answered and their replies delivered. Requests run
     * one by one, so when a task queued last has run, all before it have.
     */
    static void settle() {
        // Each round queues a marker task behind every request sent so far and waits for it.
        // waitFor also idles the main looper, so replies that queue further requests are caught in
        // the next round, up to three generations deep.
        for (int i = 0; i < 3; i++) {
            AtomicBoolean done = new AtomicBoolean();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            waitFor("the replies", done::get);
        }
        // Delivers the replies of the last round.
        idle();
    }

    /** A new process launches MainActivity with the permissions granted; no fix yet. */
    static MainActivity start() {
        // Resetting first keeps the new activity from reading the previous test's statics.
        newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup runs create, start and resume. With the permissions already granted, no permission
        // request interrupts the launch.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** As start, then a fix at (LAT, LNG) and the main looper until the first data is in. */
    static MainActivity launch() {
        MainActivity activity = start();
        fix(LAT, LNG, 0, 0);
        // Waits until every seeded source has answered: the map is ready and user events,
        // incidents and the observation have all arrived.
        waitFor("the map and its first data", () -> DataSync.mapReady && UserEventsManager.eventsByMarkerId.size() > 0
                && BingEventManager.markersByKey.size() > 0 && WxObsManager.currentObs != null);
        return activity;
    }

    /** A GPS fix from the device, now: 2 s after the last, as the app asks for one a second at most. */
    static void fix(double lat, double lng, float bearing, float speed) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The first fix gets 2 s of elapsed realtime and the third 6 s, so fixes stay in order and
        // two seconds apart even across tests.
        fix.setElapsedRealtimeNanos(++fixes * 2_000_000_000L);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        // Delivers the location callbacks queued on the main looper.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies come on real threads), at most 20 s. */
    static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Idling first lets a condition already met by pending main-thread work return
                // without sleeping.
                idle();
                if (condition.call()) return;
                // fail throws AssertionError, which is not an Exception, so it passes through the
                // catch below unchanged.
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Wraps checked exceptions from the condition or an interrupted sleep.
            throw new AssertionError(e);
        }
    }

    /** A tap on the view, as a user's. */
    static View click(View view) {
        view.performClick();
        idle();
        return view;
    }

    static View click(int id) {
        // Looks the id up in MainActivity.activity, which is set only once the current activity
        // has finished setting up.
        return click(MainActivity.activity.findViewById(id));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The markers on the map with the given icon. */
    static List<Marker> markers(int icon) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : DataSync.map.markers) {
            // Markers are matched by the resource id of their icon, so a test can count pins of
            // one kind.
            if (m.options.icon.resourceId == icon) found.add(m);
        }
        return found;
    }
}
