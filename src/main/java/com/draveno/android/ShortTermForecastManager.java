/*
 * Fetches road forecast lines for the map's camera target, turns them into display text and shows
 * or hides the forecast panel. refreshForecast holds a one-slot lock, applies a time and distance
 * throttle from AppConfig and records the time and position. It then either clears everything
 * outside the service boxes or sends the request through ApiClient. The response listener parses
 * the text, swaps the result into cachedForecasts and releases the lock in its finally block.
 */
package com.draveno.android;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ShortTermForecastManager {

    /**
     * Position and time of the last refresh that passed the throttle; the next call compares
     * against them.
     */
    static Location lastLocation;
    public static Date lastRefreshTime;
    /**
     * 0 when idle, 1 while a refresh runs. It is taken with compareAndSet(0, 1) and given back
     * with compareAndSet(1, 0) on each early return, in the listener and in the outer catch.
     */
    static AtomicInteger inProgress = new AtomicInteger(0);
    /**
     * Replaced by a new list rather than edited in place, so a reader sees either the whole old
     * set or the whole new set.
     */
    public static AtomicReference<ArrayList<String>> cachedForecasts = new AtomicReference<>();

    // Bounding boxes of the two areas in which short-term forecasts are requested
    static double usMinLon = -127.62037552387542;
    static double usMaxLat = 50.406626367301044;
    static double usMaxLon = -66.51793787681802;
    static double usMinLat = 21.652538062803444;
    static double hawaiiMinLon = -162.20967767356743;
    static double hawaiiMaxLat = 24.393984105084186;
    static double hawaiiMaxLon = -152.80160749340763;
    static double hawaiiMinLat = 15.440637316965443;

    /**
     * Starts with an empty list so the size check in refreshForecast works before any response has
     * arrived.
     */
    static
    {
        ArrayList<String> emptyList = new ArrayList<>();
        cachedForecasts.set(emptyList);
    }

    /**
     * Bounds are inclusive. Example: lat 21.3, lon -157.8 fails the first box because 21.3 is
     * below usMinLat, then passes the second box.
     */
    public static boolean isInServiceArea(double lat, double lon)
    {

        return (lat <= usMaxLat && lat >= usMinLat && lon >= usMinLon && lon <= usMaxLon)
            || (lat <= hawaiiMaxLat && lat >= hawaiiMinLat && lon >= hawaiiMinLon && lon <= hawaiiMaxLon);
    }

    /**
     * Returns at once while another refresh runs. When force is false, it also skips a
     * refresh that is newer than alertsThrottleSeconds and closer than alertsMinDistanceMeters. When
     * force is true, it always refreshes once the lock is free.
     */
    public static void refreshForecast(double lat, double lon, boolean force)
    {
        try
        {
            if(!inProgress.compareAndSet(0, 1)) {
                return;
            }
            Location newLocation = new Location("");
            newLocation.setLatitude(lat);
            newLocation.setLongitude(lon);
            // No throttle applies before the first recorded refresh.
            if(lastRefreshTime != null && lastLocation != null) {
                Date limit = new Date();

                // With alertsThrottleSeconds = 300, limit is now minus 300000 ms.
                limit.setTime(limit.getTime() - (AppConfig.alertsThrottleSeconds * 1000));
                float distanceInMeters = lastLocation.distanceTo(newLocation);
                // Example: with 300 s and 500 m set, a call 100 s and 200 m after the last refresh
                // returns here. A 600 m move, or force set to true, goes on.
                if(!force
                        && limit.before(ShortTermForecastManager.lastRefreshTime)
                        && distanceInMeters < AppConfig.alertsMinDistanceMeters)
                {
                    inProgress.compareAndSet(1, 0);
                    return;
                }
            }
            // Recorded before the request is sent, so the throttle counts from the request, not
            // from the response.
            ShortTermForecastManager.lastRefreshTime = new Date();
            ShortTermForecastManager.lastLocation = newLocation;

            View ctrlShortFcst = MainActivity.activity.findViewById(R.id.ctrl_short_fcst);
            if(ctrlShortFcst.getVisibility() == View.VISIBLE) {
                MainActivity.activity.findViewById(R.id.short_fcst_progress_bar).setVisibility(View.VISIBLE);
            }
            // Outside both boxes no request is made. A non-empty cache is emptied and the panel
            // hidden, so lines from an earlier area do not linger.
            if(!ShortTermForecastManager.isInServiceArea(lat, lon)) {
                MainActivity.activity.findViewById(R.id.short_fcst_progress_bar).setVisibility(View.GONE);
                if(ShortTermForecastManager.cachedForecasts.get().size() > 0) {
                    MainActivity.activity.findViewById(R.id.ctrl_short_fcst).setVisibility(View.GONE);
                    ArrayList<String> emptyList = new ArrayList<>();
                    ShortTermForecastManager.cachedForecasts.set(emptyList);
                }
                inProgress.compareAndSet(1, 0);
                return;
            }

            ResultListener<String> listener = new ResultListener<String>() {
                @Override
                public void onResult(String driveCondResponse) {
                    try {
                        MainActivity.activity.findViewById(R.id.short_fcst_progress_bar).setVisibility(View.GONE);
                        ArrayList<String> processedRoadConditions = new ArrayList<>();
                        // Entries are separated by '^'. An empty response, or entries that
                        // formatForecastLine rejects, leave the list shorter or empty, and an
                        // empty list hides the panel below.
                        if(!driveCondResponse.isEmpty()) {
                            String[] forecastData = driveCondResponse.split("\\^");
                            for (String line : forecastData) {
                                String processed = formatForecastLine(line);
                                if(processed != null)
                                {
                                    processedRoadConditions.add(processed);
                                }
                            }
                        }

                        cachedForecasts.set(processedRoadConditions);

                        View ctrlShortFcst = MainActivity.activity.findViewById(R.id.ctrl_short_fcst);
                        if(processedRoadConditions.size() > 0) {
                            ctrlShortFcst.setVisibility(View.VISIBLE);
                        }
                        else {
                            ctrlShortFcst.setVisibility(View.GONE);
                        }
                    }
                    catch(Exception ex)
                    {
                        AppLogger.logIfEnabled("getShortTermForecast process error: " + ex.getMessage());
                    }
                    finally {
                        // In finally so a parse or view error still frees the lock.
                        inProgress.compareAndSet(1, 0);
                    }
                }
            };

            ApiClient<String> api = new ApiClient<>(listener);
            // The request uses DataSync.cameraPosition.target, while the area and distance checks above use
            // lat and lon.
            LatLng center = DataSync.cameraPosition.target;
            api.getDrivingConditions(center.latitude, center.longitude);
        }
        catch (Exception ex)
        {
            inProgress.compareAndSet(1, 0);
            AppLogger.logIfEnabled("getShortTermForecast error: " + ex.getMessage());
        }
    }

    /**
     * Fields are split on ':' as coverage, phenomenon, intensity, an unread fourth field and, only
     * when there are exactly five, hazards. Returns null when the phenomenon text is empty.
     * Example: if the formatters return 'Heavy', 'Snow', 'I-80' and 'ice', the line becomes 'Heavy
     * Snow (I-80) with ice'.
     */
    private static String formatForecastLine(String forecastLine)
    {
        String finalText = null;
        String[] forecastData = forecastLine.split(":");
        String trafficAffected = TextFormatter.phenomenonText(forecastData[1]);
        if(!trafficAffected.isEmpty()) {
            String geographicLocations = TextFormatter.coverageText(forecastData[0]);

            String intensity = TextFormatter.intensityText(forecastData[2]);
            String impact = "";
            if (forecastData.length == 5) {
                impact = TextFormatter.describeHazards(forecastData[4]);
            }
            StringBuilder str = new StringBuilder();

            if (!intensity.isEmpty()) str.append(intensity);
            if (str.length() > 0) str.append(" ");
            str.append(trafficAffected);
            if(!geographicLocations.isEmpty()) {
                str.append(" (").append(geographicLocations).append(")");
            }
            if (!impact.isEmpty()) str.append(" with ").append(impact);
            finalText = str.toString();
        }
        return finalText;
    }
}
