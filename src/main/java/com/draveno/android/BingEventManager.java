/*
 * Shows road events as map markers and opens a detail fragment when one of them is tapped.
 * refreshMarkers throttles requests by time and distance moved, asks ApiClient for events inside
 * DataSync.visibleBounds, and its callback swaps the whole marker set through clearMarkers and
 * addMarker. The static markersByKey map links each marker id to its MapEvent, and onMarkerClick
 * uses it to find the event for a tapped marker. The pendingUpdates flag lets only one refresh run
 * at a time and is released on every exit path, including the async result and the exception
 * handler.
 */
package com.draveno.android;

import android.app.Fragment;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class BingEventManager {
    /**
     * Acts as a lock: 0 means idle and 1 means a refresh is running. Every return path after a
     * successful compareAndSet(0, 1) must reset it to 0, or no later refresh will ever run.
     */
    static AtomicInteger pendingUpdates = new AtomicInteger(0);
    /**
     * Keyed by Marker.getId() so that a tap, which only supplies the Marker, can be mapped back to
     * its event.
     */
    static HashMap<String, MapEvent> markersByKey = new HashMap<String, MapEvent>();
    static Location lastLocation;
    public static Date lastUpdate;

    /**
     * Only types 1, 2 and 9 have their own pin; every other value, including unknown ones, falls
     * back to the hazard pin.
     */
    public static int pinIconFor(int type) {
        switch (type) {
            case 1:
                return R.drawable.pin_accident;
            case 2:
                return R.drawable.pin_traffic;
            case 9:
                return R.drawable.pin_road_work;
            default:
                return R.drawable.pin_hazard;
        }
    }

    public static int menuIconFor(int type) {
        switch (type) {
            case 1:
                return R.drawable.menu_accident;
            case 2:
                return R.drawable.menu_traffic;
            case 9:
                return R.drawable.menu_road_work;
            default:
                return R.drawable.menu_hazard;
        }
    }

    /**
     * Any value outside 1 to 11 gives the generic "Incident".
     */
    public static String typeLabel(int type) {
        switch (type) {
            case 1:
                return "Accident";
            case 2:
                return "Congestion";
            case 3:
                return "Disabled Vehicle";
            case 4:
                return "Mass Transit";
            case 5:
                return "Miscellaneous";
            case 6:
                return "Other News";
            case 7:
                return "Planned Event";
            case 8:
                return "Road Hazard";
            case 9:
                return "Construction";
            case 10:
                return "Alert";
            case 11:
                return "Weather";
            default:
                return "Incident";
        }
    }

    /**
     * Only 2, 3 and 4 have their own label; 1, 0 and any other value give "Low Impact".
     */
    public static String impactLabel(int impact) {
        switch (impact) {
            case 2:
                return "Minor";
            case 3:
                return "Moderate";
            case 4:
                return "Major";
        }
        return "Low Impact";
    }

    public static void addMarker(MapEvent event) {
        int markerIcon = BingEventManager.pinIconFor(event.reportType);
        // DataSync.map must already be set, or addMarker throws before the event is stored.
        com.google.android.gms.maps.GoogleMap map = DataSync.map;
        com.google.android.gms.maps.model.MarkerOptions mkr = new com.google.android.gms.maps.model.MarkerOptions()
                .title("bng")
                .position(new LatLng(event.latitude, event.longitude))
                .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(markerIcon));
        event.marker = map.addMarker(mkr);
        markersByKey.put(event.marker.getId(), event);
    }

    /**
     * Each marker is removed from the map before the table is replaced, so no pin stays on screen
     * without an entry to resolve its clicks.
     */
    public static void clearMarkers() {
        if (markersByKey.size() > 0) {
            for (String key : markersByKey.keySet()) {
                MapEvent event = markersByKey.get(key);
                event.marker.remove();
            }
            markersByKey = new HashMap<String, MapEvent>();
        }
    }

    public static void onMarkerClick(com.google.android.gms.maps.model.Marker mkr) {
        MapEvent event = markersByKey.get(mkr.getId());
        // A tapped marker that this class did not add has no entry, so it opens nothing.
        if (event == null) {
            return;
        }
        Fragment frag = BingEventDetailFragment.newInstance(event);
        MainActivity.pushFragment(frag, R.id.fragment_container);
    }

    /**
     * Clears the old set first, so the result shows only the latest response and pins from earlier
     * areas do not pile up.
     */
    private static void replaceMarkers(Vector<MapEvent> events) {
        clearMarkers();
        for (MapEvent event : events) {
            addMarker(event);
        }
    }

    public static void refreshMarkers(final double latitude, final double longitude, boolean force) {
        try {
            // A call made while a refresh is running is dropped, not queued.
            if (!pendingUpdates.compareAndSet(0, 1)) {
                return;
            }
            Location newLocation = new Location("");;
            newLocation.setLatitude(latitude);
            newLocation.setLongitude(longitude);

            // Only refresh the data if forced, or at least AppConfig.userEventsThrottleSeconds since the last refresh,
            // or at least AppConfig.userEventsMinDistanceMeters from the previous location.
            if (lastUpdate != null && lastLocation != null) {
                Date limit = new Date();
                // With throttle 30 the limit is now minus 30000 ms; a refresh done 20 s ago is
                // after the limit, so a move of 200 m is skipped while a move of 600 m, above the
                // 500 m default, goes ahead.
                limit.setTime(limit.getTime() - (AppConfig.userEventsThrottleSeconds * 1000));
                float distance = lastLocation.distanceTo(newLocation);
                if (force == false && limit.before(lastUpdate) && distance < AppConfig.userEventsMinDistanceMeters) {
                    pendingUpdates.compareAndSet(1, 0);
                    return;
                }
            }
            // The time and place are stored before the request goes out, so a fetch that returns
            // nothing, or an early return for missing bounds, still counts against the throttle
            // window.
            lastUpdate = new Date();
            lastLocation = newLocation;

            LatLngBounds bounds = DataSync.visibleBounds;
            if (bounds == null) {
                pendingUpdates.compareAndSet(1, 0);
                return;
            }
            // The lock is released only inside this callback, so the next refresh waits for this
            // response. A null result leaves the current markers in place.
            ApiClient client = new ApiClient<Vector<MapEvent>>(new ResultListener<Vector<MapEvent>>() {
                @Override
                public void onResult(Vector<MapEvent> events) {
                    if (events != null) {
                        replaceMarkers(events);
                    }
                    pendingUpdates.compareAndSet(1, 0);
                }
            });
            // Arguments go north latitude, west longitude, south latitude, east longitude, taken
            // from the two corners of the visible bounds.
            client.getBingUserEvents(bounds.northeast.latitude, bounds.southwest.longitude, bounds.southwest.latitude, bounds.northeast.longitude);
        } catch (Exception ex) {
            // Releases the lock so that one failed attempt does not block every later refresh.
            pendingUpdates.compareAndSet(1, 0);
            AppLogger.logIfEnabled("BingEvtMgr UpdateMarkers error: " + ex.getMessage());
        }
    }
}
