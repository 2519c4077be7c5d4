/*
 * Fetches the weather observation for a position and shows its icon and temperature on the main
 * screen's obs button. checkForObs takes a one-slot lock, applies the same time and distance
 * throttle as the short-term forecast refresh, records the time and position, and asks ApiClient
 * for the observation. The listener stores the result in currentObs, which the detail panel also
 * reads, and calls updateObsView before freeing the lock.
 */
package com.draveno.android;

import android.location.Location;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public final class WxObsManager {

    /**
     * Holds whatever the listener receives, null included; for null, updateObsView shows the
     * wx_none icon and an empty label.
     */
    static WeatherObservation currentObs;
    static Location lastLocation;
    public static Date lastRefreshTime;
    /**
     * 0 when idle, 1 while a check is running; compareAndSet(0, 1) lets only one caller through.
     */
    static AtomicInteger inProgress = new AtomicInteger(0);

    public static void checkForObs(double lat, double lon, boolean force) {
        try {

            if(!inProgress.compareAndSet(0, 1)) {
                return;
            }
            Location newLocation = new Location("");
            newLocation.setLatitude(lat);
            newLocation.setLongitude(lon);

            // Example: with 300 s and 500 m set, a non-forced call 60 s and 100 m after the last
            // check returns early.
            if(lastRefreshTime != null && lastLocation != null) {
                Date limit = new Date();
                limit.setTime(limit.getTime() - (AppConfig.alertsThrottleSeconds * 1000));
                float distanceInMeters = WxObsManager.lastLocation.distanceTo(newLocation);
                if(!force
                        && limit.before(WxObsManager.lastRefreshTime)
                        && distanceInMeters < AppConfig.alertsMinDistanceMeters)
                {
                    inProgress.compareAndSet(1, 0);
                    return;
                }
            }
            // Recorded before the request, so the throttle counts from when the request was sent.
            lastRefreshTime = new Date();
            lastLocation = newLocation;

            MainActivity.activity.findViewById(R.id.obs_progress_bar).setVisibility(android.view.View.VISIBLE);
            ResultListener<WeatherObservation> listener = new ResultListener<WeatherObservation>() {
                @Override
                public void onResult(WeatherObservation observation) {
                    currentObs = observation;
                    updateObsView();
                    // Freed only after the view update, so the next check starts from a result
                    // that is already shown.
                    inProgress.compareAndSet(1, 0);
                }
            };

            ApiClient<WeatherObservation> api = new ApiClient<>(listener);
            api.getObservation(lat, lon);
        }
        catch (Exception exception)
        {
            inProgress.compareAndSet(1, 0);
            AppLogger.logIfEnabled("WxObsManager CheckForObs error: "+exception.getMessage());
        }
    }

    public static void updateObsView(){

        // The progress bar is hidden first, on both the empty path and the filled path.
        MainActivity.activity.findViewById(R.id.obs_progress_bar).setVisibility(android.view.View.GONE);

        if(currentObs == null){
            MainActivity.activity.findViewById(R.id.btn_obs).setBackgroundResource(R.drawable.wx_none);
            ((TextView) MainActivity.activity.findViewById(R.id.lbl_obs)).setText("");
            return;
        }

        MainActivity.activity.findViewById(R.id.btn_obs).setBackgroundResource(currentObs.getIconResource());

        TextView obsTextView = ((TextView) MainActivity.activity.findViewById(R.id.lbl_obs));
        // Uses tempF for °F and tempC for °C. The int cast truncates, and NaN shows an empty
        // label.
        double dblTemp = currentObs.tempF;
        String lbl_tempUnit = "\u00b0F";
        if(AppSettings.useMetric) {
            dblTemp = currentObs.tempC;
            lbl_tempUnit = "\u00b0C";
        }
        if(!Double.isNaN(dblTemp)) {
            String tempText = String.valueOf((int)dblTemp) + lbl_tempUnit;
            obsTextView.setText(tempText);
        } else {
            obsTextView.setText("");
        }
    }
}
