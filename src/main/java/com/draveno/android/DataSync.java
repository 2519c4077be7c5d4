/*
 * Keeps the single map, the user's fixes and the weather layer as static state, and drives the
 * data refreshes that follow the camera. startUpdateTask clears the managers' refresh times and
 * runs InitTimerTask every 3 s. initMap, which needs a fix, configures the map once, sets mapReady
 * and cancels that timer. From then on, fixes arriving in onFix move the user's marker and, with
 * follow me on, the camera; each camera change in onCameraMove asks the managers to refresh around
 * the new centre. The weather layer runs apart from this: enableLayer fetches the newest frame
 * into a tile overlay, and resumeData starts a timer that polls for newer frames until pauseData
 * or the next enableLayer stops it.
 */
package com.draveno.android;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.Date;
import java.util.Timer;

/**
 * The map, the user's location and the data that refreshes with them. All state is static, so the
 * app has one map. Work started on a timer thread reaches the views and the map only through the
 * main thread.
 */
public final class DataSync {

    /** The camera's zoom before the user moves it, when follow me is off. */
    static final float START_ZOOM = 11;
    /** Below this zoom the city pins show; from it on they are cleared. */
    static final float CITY_PINS_MAX_ZOOM = 12;
    /**
     * Period in ms between InitTimerTask runs; the first run is scheduled with no delay.
     */
    static final long INIT_PERIOD_MS = 3000;

    public static GoogleMap map;
    public static CameraPosition cameraPosition;
    public static LatLngBounds visibleBounds;
    /**
     * Both are set to every fix by onFix. location stays null until the first fix, which holds
     * back initMap, userLatLng and followCamera.
     */
    public static Location location;
    public static Location lastLocation;
    /**
     * Each turns true on the first fix from its provider, where any provider other than GPS counts
     * as network, and nothing here resets it.
     */
    public static boolean gpsLocated;
    public static boolean networkLocated;
    public static Marker locationMarker;
    /**
     * When set, it is moved to every new camera target in onCameraMove.
     */
    public static Marker cameraMarker;
    /**
     * When true, followCamera uses followZoom; when false, it keeps the zoom of the last camera
     * change.
     */
    public static boolean autoZoom = true;
    /** The follow camera's tilt and zoom, set by the auto-tilt option. */
    public static float followTilt = 0;
    public static float followZoom = 14;
    public static TileOverlay layerOverlay;
    /**
     * Non-null while the initialisation timer runs; initMap cancels it and sets it to null.
     */
    public static Timer updateTask;

    /**
     * Cleared by startUpdateTask and set at the end of the camera setup in initMap. It gates the
     * map work in onFix and the layer timer in resumeData.
     */
    static boolean mapReady;
    /**
     * The provider behind layerOverlay, replaced with every new frame and set to null with it.
     */
    static LayerTileProvider layerTiles;
    /** The weather layer's frame on the map, null when none is. */
    static String layerFrame;
    /**
     * Non-null only while the layer refresh timer runs; resumeData checks it so that two timers
     * never run at once.
     */
    static Timer layerTimer;

    /**
     * One listener for both providers, so the single removeUpdates call in pauseLocation stops
     * both.
     */
    private static final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            onFix(fix);
        }
    };

    /**
     * Asks for the server config every few seconds until the map is initialised. A main screen set
     * up again in the same process gets its own map, so what the last map showed is dropped and the
     * refreshes run again at once.
     */
    public static void startUpdateTask() {
        // Cleared first so that onFix stops touching the previous map until initMap runs again.
        mapReady = false;
        UserEventsManager.clearZPinMarkers();
        // Null refresh times make the next camera move refresh every kind of data at once instead
        // of waiting out the throttle.
        UserEventsManager.lastUpdateTime = null;
        BingEventManager.lastUpdate = null;
        WxObsManager.lastRefreshTime = null;
        WxAlertManager.lastCheck = null;
        ShortTermForecastManager.lastRefreshTime = null;
        updateTask = new Timer();
        updateTask.schedule(new InitTimerTask(), 0, INIT_PERIOD_MS);
    }

    /**
     * Sets the map up once, on the first server-config reply after the first fix: settings,
     * listeners, the user's marker, the camera, the weather layer and the rate-app prompt.
     */
    public static void initMap() {
        // Returns without a fix, because the marker and camera need userLatLng, and after setup is
        // done, so the map is configured only once.
        if (location == null || mapReady) {
            return;
        }
        MainActivity activity = MainActivity.activity;
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
        map.setMapType(AppSettings.mapType);
        map.setBuildingsEnabled(AppSettings.showBuildings);
        activity.findViewById(R.id.zoom_controls).setVisibility(AppSettings.showZoomControls ? View.VISIBLE : View.GONE);
        if (AppSettings.showLegends) {
            showLegends();
        } else {
            hideLegends();
        }
        // Auto tilt follows at a tilt of 80 and zoom 18; otherwise the follow camera is flat at
        // zoom 14.
        followTilt = AppSettings.autoTiltMap ? 80 : 0;
        followZoom = AppSettings.autoTiltMap ? 18 : 14;

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Each manager ignores markers that are not its own.
                UserEventsManager.onEventMarkerClick(marker);
                BingEventManager.onMarkerClick(marker);
                // Returning true consumes the click, so the map's default marker behaviour does
                // not run.
                return true;
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                onCameraMove(position);
            }
        });
        // The marker and camera are placed before mapReady is set, so onFix leaves the map alone
        // until both exist.
        placeLocationMarker();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(AppSettings.followMe ? followCamera()
                : new CameraPosition(userLatLng(), START_ZOOM, 0, 0)));
        mapReady = true;

        // Restores the chosen layer, forcing its first frame and starting its refresh timer.
        if (!AppSettings.layer.isEmpty()) {
            enableLayer(AppSettings.layer, true);
        }
        // The rate-app prompt shows once the saved date has passed; a null date never shows it.
        if (AppSettings.rateAppDate != null && AppSettings.rateAppDate.before(new Date())) {
            MainActivity.showFragment(new RateAppFragment(), R.id.fragment_container);
        }
        activity.findViewById(R.id.loading_status).setVisibility(View.GONE);
        // Setup is done, so the repeating initialisation timer is stopped and dropped.
        updateTask.cancel();
        updateTask = null;
    }

    /** Keeps the camera and what the map shows, and refreshes what depends on the map's centre. */
    static void onCameraMove(CameraPosition position) {
        cameraPosition = position;
        // The visible bounds are read from the projection on every move, so they always match the
        // latest camera.
        visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
        if (cameraMarker != null) {
            cameraMarker.setPosition(position.target);
        }
        // For example, zoom 11 shows the city pins and zoom 12 or more clears them.
        if (position.zoom < CITY_PINS_MAX_ZOOM) {
            UserEventsManager.populateZPinMarkers();
        } else {
            UserEventsManager.clearZPinMarkers();
        }

        // Each refresh throttles itself by time and distance. With every report or incident type
        // filtered out there is nothing to ask for, as on leaving the options screen.
        double lat = position.target.latitude;
        double lon = position.target.longitude;
        // An eventTypes value of 0 means every report type is filtered out, so there is nothing to
        // request.
        if (AppSettings.eventTypes != 0) {
            UserEventsManager.updateNearbyEvents(lat, lon, false);
        }
        // bingEventTypes is a string, so the all-off case is compared against "0".
        if (AppConfig.bingEventsEnabled && !AppSettings.bingEventTypes.equals("0")) {
            BingEventManager.refreshMarkers(lat, lon, false);
        }
        if (AppSettings.wxobsEnabled) {
            WxObsManager.checkForObs(lat, lon, false);
            WxAlertManager.checkForAlerts(lat, lon, false);
            ShortTermForecastManager.refreshForecast(lat, lon, false);
        }
    }

    /**
     * Needs location to be non-null; all callers run only after a fix.
     */
    static LatLng userLatLng() {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /** The follow-me camera: on the user, tilted, turned to the bearing unless north stays up. */
    static CameraPosition followCamera() {
        // With autoZoom off it keeps cameraPosition's zoom, so cameraPosition must already be set
        // by a camera change.
        return new CameraPosition(userLatLng(), autoZoom ? followZoom : cameraPosition.zoom, followTilt,
                AppSettings.keepMapNorthUp ? 0 : location.getBearing());
    }

    /** The user's marker: pin_me, or while following the green pin turned to the bearing. */
    static void placeLocationMarker() {
        // The old marker is removed so only one stays on the map. It is rebuilt on every fix
        // because its icon and rotation depend on followMe and the bearing.
        if (locationMarker != null) {
            locationMarker.remove();
        }
        // The anchor at (0.5, 0.5) centres the icon on the position, so the turned green pin spins
        // about the user's spot.
        MarkerOptions options = new MarkerOptions().title("loc").position(userLatLng()).anchor(0.5f, 0.5f);
        if (AppSettings.followMe) {
            options.rotation(location.getBearing()).flat(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_user_loc_green));
        } else {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_me));
        }
        locationMarker = map.addMarker(options);
    }

    static void onFix(Location fix) {
        location = fix;
        lastLocation = fix;
        if (LocationManager.GPS_PROVIDER.equals(fix.getProvider())) {
            gpsLocated = true;
        } else {
            networkLocated = true;
        }
        // The position is saved as floats on every fix, even before the map is ready.
        AppSettings.lastLat = (float) fix.getLatitude();
        AppSettings.lastLng = (float) fix.getLongitude();
        // Before initMap finishes, a fix is only recorded.
        if (!mapReady) {
            return;
        }
        placeLocationMarker();
        if (AppSettings.followMe) {
            // The camera move refreshes the data.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(followCamera()));
        }
    }

    public static void resumeLocation() {
        // Both providers report to the same listener, at most every 1000 ms and with no minimum
        // distance, so every movement produces fixes.
        MainActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        MainActivity.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
    }

    public static void pauseLocation() {
        MainActivity.locationManager.removeUpdates(locationListener);
    }

    /** Starts the weather layer's refresh timer while a layer is chosen and the map is up. */
    public static void resumeData() {
        if (mapReady && !AppSettings.layer.isEmpty() && layerTimer == null) {
            // The period is at least 1 s: timestampUpdateSeconds of 0 gives 1000 ms and 60 gives
            // 60000 ms. The first check waits one period, because enableLayer has already fetched
            // once.
            long periodMs = Math.max(1, AppConfig.timestampUpdateSeconds) * 1000L;
            layerTimer = new Timer();
            layerTimer.schedule(new TimestampsUpdateTask(), periodMs, periodMs);
        }
    }

    public static void pauseData() {
        stopLayerRefresh();
    }

    /**
     * Asks for the layer's newest frame and shows it when it differs from the frame on the map, or
     * when forced. Called from the refresh timer's thread too; the reply comes on the main thread.
     */
    public static void updateTimestamps(final String layer, final boolean force) {
        try {
            new ApiClient<String[]>(new ResultListener<String[]>() {
                @Override
                public void onResult(String[] frames) {
                    // A reply for a layer no longer chosen is dropped.
                    if (!layer.equals(AppSettings.layer) || (!force && frames[0].equals(layerFrame))) {
                        return;
                    }
                    // The old overlay is removed before the new one is added, so frames never
                    // stack on the map.
                    removeLayerTiles();
                    layerFrame = frames[0];
                    createLayerOverlay();
                    // The overlay is created hidden and is made visible only while the legends are
                    // on.
                    if (AppSettings.showLegends) {
                        showLayer(layer);
                    }
                }
            }).getTimestamps(layer, 1);
        } catch (Exception ex) {
            // A failure to send the request is only logged, and the frame already on the map
            // stays.
            AppLogger.logIfEnabled("Layer timestamps error: " + ex.getMessage());
        }
    }

    public static void enableLayer(String name, boolean on) {
        // Any running refresh stops first, so switching layers leaves at most one timer.
        stopLayerRefresh();
        if (on) {
            // Forced, so the new layer's frame is shown even if it matches the one in layerFrame.
            updateTimestamps(name, true);
            resumeData();
        } else {
            // Turning the layer off removes its tiles and frame; the timer was already stopped
            // above.
            removeLayerTiles();
        }
    }

    /** The overlay of the frame in layerFrame, hidden until showLayer; none before a frame is known. */
    public static void createLayerOverlay() {
        if (layerFrame == null) {
            return;
        }
        // The provider takes the frame and the opacity saved in settings.
        layerTiles = new LayerTileProvider(layerFrame, AppSettings.layerOpacity);
        layerOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(layerTiles).visible(false));
    }

    public static void showLayer(String name) {
        if (layerOverlay != null) {
            layerOverlay.setVisible(true);
        }
    }

    public static void hideLayer() {
        if (layerOverlay != null) {
            layerOverlay.setVisible(false);
        }
    }

    public static void removeLayerTiles() {
        if (layerOverlay != null) {
            layerOverlay.remove();
        }
        // These are cleared even with no overlay, so the next reply compares against no frame and
        // always draws.
        layerOverlay = null;
        layerTiles = null;
        layerFrame = null;
    }

    public static void stopLayerRefresh() {
        if (layerTimer != null) {
            layerTimer.cancel();
            layerTimer = null;
        }
    }

    public static void refreshLayerOpacity() {
        if (layerOverlay != null) {
            layerTiles.setOpacity(AppSettings.layerOpacity);
            // The opacity is changed on the provider, then the tile cache is cleared so tiles
            // already drawn are fetched again with it.
            layerOverlay.clearTileCache();
        }
    }

    public static void showLegends() {
        MainActivity.activity.findViewById(R.id.legends).setVisibility(View.VISIBLE);
    }

    /** The weather layer shows only with the legends, so it goes too. */
    public static void hideLegends() {
        MainActivity.activity.findViewById(R.id.legends).setVisibility(View.GONE);
        hideLayer();
    }
}
