/*
 * Decides whether weather alerts should be fetched for a location and updates the alert bar and
 * progress bar in MainActivity. checkForAlerts applies the same single-run lock and time and
 * distance throttle as the map event refresh. It then asks ApiClient for alerts only when the
 * point lies inside the mainland or Hawaii bounding box, and stores the result in activeAlerts.
 * Outside those boxes it hides the bar and empties any alerts it holds.
 */
package com.draveno.android;

import android.location.Location;
import android.view.View;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public final class WxAlertManager {
    /**
     * 1 while a check is running; every path after a successful compareAndSet(0, 1) sets it back
     * to 0.
     */
    static AtomicInteger checkRunning = new AtomicInteger(0);
    static Location lastLocation;

    // Bounding boxes for the contiguous United States and for Hawaii.
    static double westBound = -127.62037552387542;
    static double northBound = 50.406626367301044;
    static double eastBound = -66.51793787681802;
    static double southBound = 21.652538062803444;
    static double hawaiiWest = -162.20967767356743;
    static double hawaiiNorth = 24.393984105084186;
    static double hawaiiEast = -152.80160749340763;
    static double hawaiiSouth = 15.440637316965443;

    /**
     * Null until the first response, and it can be set to null if a response has no alerts list.
     */
    public static Vector<WxAlert> activeAlerts;
    public static Date lastCheck;

    /**
     * Edges count as inside. For example, latitude 40 and longitude -100 is inside the mainland
     * box, while latitude 61 is north of both boxes and gives false.
     */
    public static boolean inAlertArea(double lat, double lon) {
        return ((lat <= northBound && lat >= southBound && lon >= westBound && lon <= eastBound) || (lat <= hawaiiNorth && lat >= hawaiiSouth && lon >= hawaiiWest && lon <= hawaiiEast));
    }

    public static void checkForAlerts(double latitude, double longitude, boolean force) {
        try {
            if (!checkRunning.compareAndSet(0, 1)) {
                return;
            }
            Location newLocation = new Location("");;
            newLocation.setLatitude(latitude);
            newLocation.setLongitude(longitude);

            // Only refresh the data if forced, or at least AppConfig.alertsThrottleSeconds since the last refresh,
            // or at least AppConfig.alertsMinDistanceMeters from the previous location.
            if (lastCheck != null && lastLocation != null) {
                Date limit = new Date();
                // With the defaults, a check is skipped unless it is forced, the last one is over
                // 60 s old, or the user has moved at least 3000 m; moving 1 km after 30 s does not
                // trigger a check.
                limit.setTime(limit.getTime() - (AppConfig.alertsThrottleSeconds * 1000));
                float distance = lastLocation.distanceTo(newLocation);
                if (force == false && limit.before(lastCheck) && distance < AppConfig.alertsMinDistanceMeters) {
                    checkRunning.compareAndSet(1, 0);
                    return;
                }
            }
            lastCheck = new Date();
            lastLocation = newLocation;

            View progressBar = MainActivity.activity.findViewById(R.id.wx_alert_progress_bar);
            // The progress bar is shown only while the alert bar is already on screen.
            if (MainActivity.activity.findViewById(R.id.ctrl_wx_alert).getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (WxAlertManager.inAlertArea(latitude, longitude)) {
                ApiClient client = new ApiClient<Vector<WxAlert>>(new ResultListener<Vector<WxAlert>>() {
                    @Override
                    public void onResult(Vector<WxAlert> alerts) {
                        // The callback owns releasing the lock and shows the alert bar only for a
                        // non-empty result.
                        activeAlerts = alerts;
                        MainActivity.activity.findViewById(R.id.wx_alert_progress_bar).setVisibility(View.GONE);
                        View controlBar = MainActivity.activity.findViewById(R.id.ctrl_wx_alert);
                        if (alerts != null && alerts.size() > 0) {
                            controlBar.setVisibility(View.VISIBLE);
                        } else {
                            controlBar.setVisibility(View.GONE);
                        }
                        checkRunning.compareAndSet(1, 0);
                    }
                });
                client.getAlerts(latitude, longitude);
            } else {
                progressBar.setVisibility(View.GONE);
                // Clearing the existing list, not replacing it, empties it for every holder of the
                // same reference.
                if (activeAlerts != null && activeAlerts.size() > 0) {
                    MainActivity.activity.findViewById(R.id.ctrl_wx_alert).setVisibility(View.GONE);
                    activeAlerts.clear();
                }
                checkRunning.compareAndSet(1, 0);
            }
        } catch (Exception ex) {
            // Releases the lock so that one failure does not stop all later checks.
            checkRunning.compareAndSet(1, 0);
            AppLogger.logIfEnabled("WxAlertsMgr CheckForAlerts error: " + ex.getMessage());
        }
    }
}
