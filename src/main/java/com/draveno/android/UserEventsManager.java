/*
 * Keeps the map's user-reported traffic event markers in step with the server and serves as their
 * click handler, all through static state shared across calls. updateNearbyEvents guards itself
 * with an atomic flag and a time-and-distance throttle, asks ApiClient for events inside
 * DataSync.visibleBounds, and its listener redraws through displayEvents, clearEventMarkers and
 * addEventMarker. The map from marker id to event lets onEventMarkerClick find the tapped event,
 * remember its key for sendSelectedEvent and open a detail fragment. A separate list holds fixed
 * pins added by populateZPinMarkers. The remaining helpers map category strings to icons and
 * labels, with getPinIcon picking one icon from a comma-separated list by priority.
 */
package com.draveno.android;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All members are static, so one marker set, one throttle state and one selection exist for the
 * whole process, and every method reads or writes that shared state.
 */
public class UserEventsManager
{
    /**
     * Starts empty, so sendSelectedEvent does nothing until onEventMarkerClick has stored a key;
     * nothing in this class resets it afterwards.
     */
    static String selectedEventId = "";  /* if non-empty, identifies the event last opened from the map */
    /**
     * Set by updateNearbyEvents just before a fetch starts, not when results arrive; null until
     * the first update passes the guards, which disables the throttle check.
     */
    static public Date lastUpdateTime;
    /**
     * 0 means free and 1 means an update owns the slot. updateNearbyEvents takes it with
     * compareAndSet(0, 1) and every path releases it with compareAndSet(1, 0): the throttle skip,
     * missing bounds, the listener's onResult, or the catch block.
     */
    static AtomicInteger updateInProgress = new AtomicInteger(0);
    /**
     * Position of the last update that passed the throttle; distanceTo against it decides whether
     * the user has moved far enough to refetch.
     */
    static Location lastLocation;
    /**
     * Keyed by Marker.getId(), filled only by addEventMarker and replaced by an empty map in
     * clearEventMarkers. Fixed pins never enter it, so clicks on them find no event.
     */
    static HashMap<String, TrafficEvent> eventsByMarkerId = new HashMap<String, TrafficEvent>();
    /**
     * Null until populateZPinMarkers runs, and set back to null by clearZPinMarkers so a later
     * populate call rebuilds the pins.
     */
    static List<Marker> zPinMarkers;

    /**
     * Puts a marker for the event on the map at its latitude and longitude, then links the two
     * both ways: event.marker points to the marker, and the map from marker id to event points
     * back. Adding the same event twice leaves the first marker on the map and overwrites nothing,
     * because the new marker gets a new id.
     */
    public static void addEventMarker(TrafficEvent event)
    {
        // Requires DataSync.map to be set. The icon comes from the event's items list, not
        // its key.
        int pinIcon = UserEventsManager.getPinIcon(event);
        GoogleMap map = DataSync.map;
        Marker m = map.addMarker(new MarkerOptions()
                .position(new LatLng(event.latitude, event.longitude))
                .icon(BitmapDescriptorFactory.fromResource(pinIcon)));
        // Must be set before the id is read on the next line, and clearEventMarkers later removes
        // markers through this field, not through the map's keys.
        event.marker = m;
        String id = event.marker.getId();
        eventsByMarkerId.put(id, event);
    }

    public static void clearEventMarkers()
    {
        // An empty map skips both the loop and the reallocation.
        if (eventsByMarkerId.size() > 0)
        {
            // The loop only reads the map; removing entries while iterating keySet would throw
            // ConcurrentModificationException, so the whole map is replaced after the loop
            // instead.
            for (String key : eventsByMarkerId.keySet())
            {
                // Relies on addEventMarker having set event.marker for every entry, since each
                // entry is put there right after its marker is created.
                Marker marker = eventsByMarkerId.get(key).marker;
                marker.remove();
            }
            eventsByMarkerId = new HashMap<String, TrafficEvent>();
        }
    }

    public static void clearZPinMarkers()
    {
        // A null or empty list does nothing, including the case where the pins were never added.
        if (zPinMarkers != null && zPinMarkers.size() > 0)
        {
            for (Marker m : zPinMarkers)
            {
                m.remove();
            }
            zPinMarkers.clear();
            // Nulling the list, not just emptying it, resets the state so populateZPinMarkers'
            // guard lets it add the pins again.
            zPinMarkers = null;
        }
    }


    /**
     * The currentMarkers flag is passed through unchanged. The client is built with a null
     * listener, so this method looks at no response. Because selectedEventId is not cleared here,
     * repeated calls send the same key again.
     */
    public static void sendSelectedEvent(boolean currentMarkers)
    {
        if (selectedEventId.isEmpty())
        {
            return;
        }
        // One client per call; the generic type is Object since no result is consumed here.
        ApiClient<Object> client = new ApiClient<Object>(null);
        client.sendUserIncidentFlag(selectedEventId, currentMarkers);
    }

    /**
     * Markers missing from eventsByMarkerId return without any change: fixed pins, and event
     * markers dropped by a later clearEventMarkers.
     */
    public static void onEventMarkerClick(Marker m)
    {
        String id = m.getId();
        TrafficEvent event = eventsByMarkerId.get(id);
        if (event == null)
            return;

        // Stores the event's key, which sendSelectedEvent later passes on unchanged.
        selectedEventId = event.key;

        // Hands the event object itself to the fragment factory and shows it in
        // R.id.fragment_container.
        MainActivity.showFragment(
                UserEventDetailFragment.newInstance(event),
                R.id.fragment_container);
    }

    /**
     * Called only from the result listener in updateNearbyEvents. Clearing first replaces the
     * whole set, so events missing from the new result disappear, and an empty vector leaves no
     * event markers at all.
     */
    private static void displayEvents(Vector<TrafficEvent> events)
    {
        clearEventMarkers();
        for (TrafficEvent event : events)
            addEventMarker(event);
    }

    // Adds the fixed city pins, unless they are already on the map
    public static void populateZPinMarkers()
    {
        // Only a non-null, non-empty list counts as already populated; a non-null empty list is
        // replaced by a fresh one below.
        if (zPinMarkers != null && zPinMarkers.size() > 0)
            return;
        zPinMarkers = new ArrayList<Marker>();

        // Each pin uses the title "zpin" and the pin_traffic_light icon and needs DataSync.map to
        // be non-null. These markers stay out of eventsByMarkerId, so onEventMarkerClick ignores
        // them, and only clearZPinMarkers removes them.
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(33.75, -84.39)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));    // Atlanta
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(42.36, -71.06)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));    // Boston
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(41.88, -87.63)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));    // Chicago
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(32.78, -96.79)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));    // Dallas
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(39.74, -104.99)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));  // Denver
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(42.33, -83.05)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Detroit
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(39.77, -86.15)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Indianapolis
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(39.1, -94.58)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));    // Kansas City
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(34.05, -118.24)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));  // Los Angeles
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(25.77, -80.19)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Miami
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(43.04, -87.91)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Milwaukee
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(36.11, -86.68)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Nashville
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(29.95, -90.08)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // New Orleans
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(40.71, -74.01)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // New York
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(28.54, -81.38)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Orlando
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(39.95, -75.16)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Philadelphia
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(33.45, -112.08)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Phoenix
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(40.44, -80.0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Pittsburgh
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(45.51, -122.67)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Portland OR
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(38.63, -90.24)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // St Louis
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(40.76, -111.88)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Salt Lake City
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(37.78, -122.42)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // San Francisco
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(47.6, -122.32)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Seattle
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(38.89, -77.03)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Washington DC
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(35.22, -80.84)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Charlotte

        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(44.98, -93.26)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Minneapolis
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(37.54, -77.43)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Richmond
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(32.72, -117.16)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // San Diego
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(29.76, -95.37)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Houston
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(29.42, -98.49)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // San Antonio
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(41.50, -81.69)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Cleveland
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(27.95, -82.46)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Tampa
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(36.17, -115.13)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Las Vegas
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(35.15, -90.05)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Memphis
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(42.89, -78.88)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Buffalo
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(35.08, -106.63)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Albuquerque


        // Canada
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(45.50, -73.55)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Montreal
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(43.65, -79.38)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Toronto
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(51.04, -114.05)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Calgary
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(39.96, -82.99)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Columbus OH


        // International
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(35.685, 139.751)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Tokyo
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(55.7522, 37.6156)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Moscow
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(19.4342, -99.1386)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Mexico City
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(51.5141, -0.093689)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // London
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-33.8615, 151.205)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Sydney
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(1.29306, 103.856)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));  // Singapore
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(52.5167, 13.4)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));     // Berlin
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(41.9, 12.4833)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));    // Rome
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(48.8667, 2.33333)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Paris
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-31.9522, 115.861)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Perth
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(40.4086, -3.69222)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Madrid
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-22.9, -43.2333)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Rio de Janeiro
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(28.6, 77.2)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));     // New Delhi
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(22.278, 114.174)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));     // Hong Kong
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(21.3, -157.85)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));     // Honolulu
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(50.8333, 4.33333)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Brussels
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(50.1167, 8.68333)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Frankfurt
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(52.35, 4.91667)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Amsterdam
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(48.15, 11.5833)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Munich
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(25.2582, 55.3047)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Dubai
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(59.9167, 10.75)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Oslo
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(53.5, -2.21667)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Manchester
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(13.754, 100.501)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Bangkok
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-34.6033, -58.3817)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Buenos Aires
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-12.05, -77.05)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Lima
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(4.64918, -74.0628)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Bogota
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-43.5333, 172.633)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Christchurch
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-33.45, -70.6667)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Santiago
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-26.2052, 28.0498)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Johannesburg
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(-33.9258, 18.4232)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Cape Town
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(31.0456, 121.4)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Shanghai
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(53.3331, -6.24889)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Dublin
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(59.3333, 18.05)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light))));   // Stockholm
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(39.9167, 116.3833)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Beijing
        zPinMarkers.add(DataSync.map.addMarker(new MarkerOptions().title("zpin").position(new LatLng(25.0392, 121.525)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_traffic_light)))); // Taipei
    }

    /**
     * Refreshes event markers for the visible map area unless another update is running or the
     * throttle says the data is still fresh; forceUpdate skips the throttle only. The HTTP result
     * arrives later in the listener, which is where markers are redrawn and the flag is released.
     */
    public static void updateNearbyEvents(double latitude, double longitude, boolean forceUpdate)
    {
        try
        {
            // Only the caller that flips 0 to 1 continues; a losing caller must return without
            // touching the flag, because the flag belongs to the update already under way.
            if (!updateInProgress.compareAndSet(0, 1))
                return; // another event update is in progress, don't run another update now

            // Wrapped in a Location so distanceTo can measure the move in meters from
            // lastLocation.
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            // Both fields are set together further down, so after the first accepted update both
            // are non-null and the throttle applies from then on.
            if (lastUpdateTime != null && lastLocation != null)
            {
                Date referenceDate = new Date(); // Current time
                // Cut-off time for the throttle. If userEventsThrottleSeconds were 60, referenceDate is
                // now minus 60,000 ms, and an update stamped after that counts as recent.
                long referenceMillisecs = referenceDate.getTime() - (AppConfig.userEventsThrottleSeconds * 1000);
                referenceDate.setTime(referenceMillisecs);

                // bail out if user events were updated recently and we're close to the last update position
                float meters = lastLocation.distanceTo(location);
                // All three must hold to skip: not forced, updated within the interval, and moved
                // less than userEventsMinDistanceMeters. A first call never reaches here, because
                // lastUpdateTime and lastLocation start null.
                if (!forceUpdate && referenceDate.before(lastUpdateTime) && (meters < AppConfig.userEventsMinDistanceMeters))
                {
                    // The skip path must release the flag itself, since it returns before any
                    // listener is created.
                    updateInProgress.compareAndSet(1,0); /* user events not updated, free for next attempt */
                    return;
                }
            }

            // The time and place are recorded before the request is sent. A fetch that later
            // fails, returns null, or is never made because bounds are missing still counts as
            // recent for the throttle.
            lastUpdateTime = new Date();
            lastLocation = location;

            // Visible bounds are read from DataSync; the coordinates passed in here serve only the
            // throttle and are not sent to the server.
            LatLngBounds bounds = DataSync.visibleBounds;
            if (bounds != null)
            {
                // Splits the bounds into edges: north and east from the northeast corner, south
                // and west from the southwest corner.
                double neLat = bounds.northeast.latitude;
                double sLat = bounds.southwest.latitude;
                double neLon = bounds.northeast.longitude;
                double wLon = bounds.southwest.longitude;

                ApiClient<Vector<TrafficEvent>> client = new ApiClient<>(new ResultListener<Vector<TrafficEvent>>()
                {
                    @Override
                    public void onResult(Vector<TrafficEvent> result)
                    {
                        // A null result keeps the markers already on the map rather than clearing
                        // them.
                        if (result != null)
                            displayEvents(result);
                        // Released after the redraw, so a new update cannot start while
                        // displayEvents is still replacing markers.
                        updateInProgress.compareAndSet(1,0); /* user events updated, free for next attempt */
                    }
                });

                // Argument order is north, west, south, east, with the user's event type filter
                // from AppSettings added at the end.
                client.getUserEvents(neLat, wLon, sLat, neLon, AppSettings.eventTypes);
            }
            else
            {
                // With no visible bounds nothing is fetched, but lastUpdateTime and lastLocation
                // have already been set above.
                updateInProgress.compareAndSet(1,0); /* no map bounds yet, free for next attempt */
            }
        }
        catch (Exception ex)
        {
            // Any exception from the steps above lands here, releasing the flag and logging the
            // message so the next call can try again.
            updateInProgress.compareAndSet(1,0); /* user events not updated, free for next attempt */
            AppLogger.logIfEnabled("UserEventsMgr UpdateMarkers error: " + ex.getMessage());
        }
    }

    /**
     * Matches the category exactly, so it must not be null (a String switch on null throws
     * NullPointerException); any unknown value, including the empty string, gets menu_hazard.
     */
    public static int getMenuIcon(String category)
    {
        switch (category)
        {
            case "accident":      return R.drawable.menu_accident;
            case "flooding":      return R.drawable.menu_flood;
            case "heavy_traffic": return R.drawable.menu_traffic;
            case "pot_hole":      return R.drawable.menu_pot_hole;
            case "police":        return R.drawable.menu_police;
            case "rain":          return R.drawable.menu_rain;
            case "snow":          return R.drawable.menu_snow;
            case "wind":          return R.drawable.menu_wind;
            case "hail":          return R.drawable.menu_hail;
            case "road_work":     return R.drawable.menu_road_work;
            case "fog":           return R.drawable.menu_fog;
        }
        return R.drawable.menu_hazard;
    }

    /**
     * Picks one pin for an event that may list several categories. Each known category has a fixed
     * rank, from wind at 2 up to police at 11, and a category replaces the current icon only if
     * its rank beats the current one, so list order does not matter, except that accident wins at
     * once.
     */
    public static int getPinIcon(TrafficEvent event)
    {
        // Rank 1 with pin_hazard is the fallback when nothing in items matches.
        int resultPriority = 1;
        int resultIcon = R.drawable.pin_hazard;

        // items must be non-null. Split example: "rain,wind,police" gives three entries; rain sets
        // rank 4, wind (2) is lower and ignored, police (11) replaces it, so the result is
        // pin_police. Entries must match exactly, so " rain" with a space does not count as rain.
        String[] eventTypes = event.items.split(",");
        for (String category : eventTypes)
        {
            switch (category)
            {
                case "wind":
                    // Every case below uses the same pattern: take this category only if its rank
                    // is higher than the best found so far.
                    if (resultPriority < 2)
                    {
                        resultPriority = 2;
                        resultIcon = R.drawable.pin_wind;
                    }
                    break;
                case "fog":
                    if (resultPriority < 3)
                    {
                        resultPriority = 3;
                        resultIcon = R.drawable.pin_fog;
                    }
                    break;
                case "rain":
                    if (resultPriority < 4)
                    {
                        resultPriority = 4;
                        resultIcon = R.drawable.pin_rain;
                    }
                    break;
                case "flooding":
                    if (resultPriority < 5)
                    {
                        resultPriority = 5;
                        resultIcon = R.drawable.pin_flood;
                    }
                    break;
                case "snow":
                    if (resultPriority < 6)
                    {
                        resultPriority = 6;
                        resultIcon = R.drawable.pin_snow;
                    }
                    break;
                case "hail":
                    if (resultPriority < 7)
                    {
                        resultPriority = 7;
                        resultIcon = R.drawable.pin_hail;
                    }
                    break;
                case "road_work":
                    if (resultPriority < 8)
                    {
                        resultPriority = 8;
                        resultIcon = R.drawable.pin_road_work;
                    }
                    break;
                case "heavy_traffic":
                    if (resultPriority < 9)
                    {
                        resultPriority = 9;
                        resultIcon = R.drawable.pin_traffic;
                    }
                    break;
                case "pot_hole":
                    if (resultPriority < 10)
                    {
                        resultPriority = 10;
                        resultIcon = R.drawable.pin_pot_hole;
                    }
                    break;
                case "police":
                    if (resultPriority < 11)
                    {
                        resultPriority = 11;
                        resultIcon = R.drawable.pin_police;
                    }
                    break;
                case "accident":
                    // Returns inside the loop, so "fog,accident" yields pin_accident without
                    // looking at any later entries.
                    return R.drawable.pin_accident;  // highest priority, no need to check the remaining types
            }
        }
        // For an empty items string, split yields one empty entry, which matches no case, so
        // pin_hazard is returned.
        return resultIcon;
    }

    /**
     * Turns a category key into display text by exact match, with the same null rule as
     * getMenuIcon; unknown keys give "Hazard".
     */
    public static String getTypeLabel(String category)
    {
        switch (category)
        {
            case "accident":      return "Accident";
            // The label is not derived from the key: "flooding" is shown as "Ponding", so this
            // text can't be used to find the key again.
            case "flooding":      return "Ponding";
            case "heavy_traffic": return "Heavy Traffic";
            case "pot_hole":      return "Pot Hole";
            case "police":        return "Police";
            case "rain":          return "Rain";
            case "snow":          return "Snow";
            case "wind":          return "Wind Gust";
            case "hail":          return "Hail";
            case "road_work":     return "Road Work";
            case "fog":           return "Fog";
        }
        return "Hazard";
    }

}
