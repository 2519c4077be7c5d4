/*
 * Shows the map options screen: onCreate copies AppSettings into its controls, and each click
 * handler writes its control back into AppSettings, applying most changes at once through DataSync
 * or views of MainActivity.activity. Layer tiles act as a single-choice toggle group, and the
 * opacity bar clamps the value it stores. onCreate snapshots the event mask and type list,
 * onResume records the camera target in AlertStore, and onPause saves the settings and reloads or
 * clears event markers against that snapshot. A result code of 99 from the settings screen closes
 * this screen as well.
 */
package com.draveno.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class MapOptionsActivity extends Activity {

    /**
     * Created in onCreate and used only there, to log one view event when AppConfig.adsEnabled is
     * set.
     */
    private FirebaseAnalytics analytics;

    /**
     * Value of AppSettings.eventTypes when onCreate ran; onPause compares the edited mask with it
     * to decide whether user events need reloading.
     */
    long previousLayerMask;
    /**
     * Value of AppSettings.bingEventTypes when onCreate ran; onCreate ticks the Other box from it,
     * and onPause compares against it in the nonzero-mask branch before refreshing
     * BingEventManager markers.
     */
    String previousEventTypes;

    /**
     * Maps a layer tile's view id to the name stored in AppSettings.layer; any id other than the
     * drvcnd tile yields "wxradar".
     */
    private String layerNameForId(int id) {
        switch (id) {
            case R.id.layer_wxradar: return "wxradar";
            case R.id.layer_drvcnd: return "drvcnd";
            default: return "wxradar";
        }
    }

    /**
     * Inverse of layerNameForId, used by onCreate to find the tile to highlight; an unknown name
     * also falls back to the wxradar tile.
     */
    private int layerIdForName(String layerName) {
        switch (layerName) {
            case "wxradar": return R.id.layer_wxradar;
            case "drvcnd": return R.id.layer_drvcnd;
            default: return R.id.layer_wxradar;
        }
    }

    /**
     * Picks the radio button for a stored map type code, using the same 1 to 4 numbering that
     * onMapTypeClick writes; code 1 and any code outside 2 to 4 select the normal button.
     */
    private int mapTypeIdForCode(int code) {
        switch (code) {
            case 2: return R.id.map_type_satellite;	// MAP_TYPE_SATELLITE
            case 3: return R.id.map_type_terrain;	// MAP_TYPE_TERRAIN
            case 4: return R.id.map_type_hybrid;	// MAP_TYPE_HYBRID
            default: return R.id.map_type_normal;	// MAP_TYPE_NORMAL
        }
    }
    /**
     * Toggles the tapped layer tile. The view must be a RelativeLayout whose first child is the
     * ImageButton that carries the selected state, and the grid below must hold only such tiles.
     * Selecting turns the tile green, stores and enables the layer, creates the overlay when none
     * exists yet and shows the layer when legends are on. Deselecting clears AppSettings.layer and
     * hides the layer, removes its tiles and stops its refresh.
     */
    public void mapLayerClicked(View view) {
        int layerId = view.getId();
        RelativeLayout layerLayout = (RelativeLayout)view;
        ImageButton layerButton = (ImageButton)layerLayout.getChildAt(0);

        layerButton.setSelected(!layerButton.isSelected());
        if (layerButton.isSelected()) {
            view.setBackgroundResource(R.drawable.container_green);
            String layerName = layerNameForId(view.getId());
            AppSettings.layer = layerName;
            DataSync.enableLayer(layerName, true);
            if (DataSync.layerOverlay == null) {
                DataSync.createLayerOverlay();
            }
            if (AppSettings.showLegends) {
                DataSync.showLayer(AppSettings.layer);
            }
        } else {
            view.setBackgroundResource(R.drawable.container_blue_trans);
            AppSettings.layer = "";
            DataSync.hideLayer();
            DataSync.removeLayerTiles();
            DataSync.stopLayerRefresh();
        }

        // Keeps at most one tile selected: every other tile that is still selected gets the
        // unselected look, so picking drvcnd while wxradar is active leaves only drvcnd green.
        GridLayout layersGrid = (GridLayout)findViewById(R.id.layers_grid);
        for (int i = 0; i < layersGrid.getChildCount(); i++) {
            RelativeLayout rl = (RelativeLayout)layersGrid.getChildAt(i);
            ImageButton ib = (ImageButton)rl.getChildAt(0);
            if (rl.getId() != layerId && ib.isSelected()) {
                ib.setSelected(false);
                rl.setBackgroundResource(R.drawable.container_blue_trans);
            }
        }
    }

    /**
     * The settings screen started by onSettingsClick returns 99 when its return icon is tapped,
     * and this screen then finishes as well; other result codes leave it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 99) {
            finish();
        }
    }

    /**
     * On sets DataSync's follow camera to tilt 80 and zoom 18, off sets tilt 0 and zoom 14; the id
     * test means only the auto_tilt_on button turns it on.
     */
    public void onAutoTiltMapClick(View view) {
        AppSettings.autoTiltMap = (view.getId() == R.id.auto_tilt_on);
        if (AppSettings.autoTiltMap) {
            DataSync.followTilt = 80;
            DataSync.followZoom = 18;
        } else {
            DataSync.followTilt = 0;
            DataSync.followZoom = 14;
        }
    }

    /**
     * Restores every control from AppSettings and snapshots the event settings; each findViewById
     * cast assumes the id exists in activity_map_options with that widget type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_map_options);

        // analytics event - activity created
        if (AppConfig.adsEnabled) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "MapOptionsActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }

        // Set currently selected map layer
        if (AppSettings.layer != null && !AppSettings.layer.isEmpty()) {
            int layerId = layerIdForName(AppSettings.layer);
            RelativeLayout layerLayout = (RelativeLayout) findViewById(layerId);
            ImageButton layerButton = (ImageButton) layerLayout.getChildAt(0);
            layerLayout.setBackgroundResource(R.drawable.container_green);
            layerButton.setSelected(true);
        }
        // Map type
        ((RadioButton)findViewById(mapTypeIdForCode(AppSettings.mapType))).setChecked(true);
        // Show legends
        ((RadioButton)findViewById(AppSettings.showLegends ? R.id.show_legends_on : R.id.show_legends_off)).setChecked(true);
        // Show 3D buildings
        ((RadioButton)findViewById(AppSettings.showBuildings ? R.id.show_bldgs_on : R.id.show_bldgs_off)).setChecked(true);
        // Zoom controls
        ((RadioButton)findViewById(AppSettings.showZoomControls ? R.id.zoom_ctrl_on : R.id.zoom_ctrl_off)).setChecked(true);
        // Auto-tilt map
        ((RadioButton)findViewById(AppSettings.autoTiltMap ? R.id.auto_tilt_on : R.id.auto_tilt_off)).setChecked(true);
        // Keep North side up
        ((RadioButton)findViewById(AppSettings.keepMapNorthUp ? R.id.north_up_on : R.id.north_up_off)).setChecked(true);

        // Layer opacity
        final SeekBar opacitySeekBar = (SeekBar)findViewById(R.id.seek_opacity);
        opacitySeekBar.setProgress(AppSettings.layerOpacity);
        final TextView opacityValue = (TextView)findViewById(R.id.opacity_value);
        opacityValue.setText(String.valueOf(AppSettings.layerOpacity) + "%");
        // The listener keeps the last dragged value in currentProgress and commits it only when
        // the drag ends, raising anything under 25 to 25. A drag to 10 shows 10% while moving,
        // then stores 25 and snaps the bar back, which fires onProgressChanged again, so the label
        // reads 25%.
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int currentProgress = AppSettings.layerOpacity;
            int minimumProgress = 25;
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                currentProgress = value;
                opacityValue.setText(String.valueOf(currentProgress) + "%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = currentProgress < minimumProgress ? minimumProgress : currentProgress;
                AppSettings.layerOpacity = progress;
                opacitySeekBar.setProgress(progress);
                // DataSync receives the new opacity only while a layer is active; otherwise the
                // value just waits in AppSettings.
                if (AppSettings.layer != null && !AppSettings.layer.isEmpty())
                    DataSync.refreshLayerOpacity();
            }
        });

        // Enable weather conditions
        ((RadioButton)findViewById(AppSettings.wxobsEnabled ? R.id.wx_conditions_on : R.id.wx_conditions_off)).setChecked(true);
        // Event filters
        previousLayerMask = AppSettings.eventTypes;
        ((CheckBox)findViewById(R.id.cb_accident)).setChecked((previousLayerMask & EventFlags.accident) != 0);
        ((CheckBox)findViewById(R.id.cb_police)).setChecked((previousLayerMask & EventFlags.police) != 0);
        ((CheckBox)findViewById(R.id.cb_traffic)).setChecked((previousLayerMask & EventFlags.traffic) != 0);
        ((CheckBox)findViewById(R.id.cb_pot_hole)).setChecked((previousLayerMask & EventFlags.potHole) != 0);
        ((CheckBox)findViewById(R.id.cb_road_work)).setChecked((previousLayerMask & EventFlags.roadWork) != 0);
        ((CheckBox)findViewById(R.id.cb_hazard)).setChecked((previousLayerMask & EventFlags.hazard) != 0);
        ((CheckBox)findViewById(R.id.cb_rain)).setChecked((previousLayerMask & EventFlags.rain) != 0);
        ((CheckBox)findViewById(R.id.cb_snow)).setChecked((previousLayerMask & EventFlags.snow) != 0);
        ((CheckBox)findViewById(R.id.cb_hail)).setChecked((previousLayerMask & EventFlags.hail) != 0);
        ((CheckBox)findViewById(R.id.cb_flooding)).setChecked((previousLayerMask & EventFlags.flooding) != 0);
        ((CheckBox)findViewById(R.id.cb_fog)).setChecked((previousLayerMask & EventFlags.fog) != 0);
        ((CheckBox)findViewById(R.id.cb_wind)).setChecked((previousLayerMask & EventFlags.wind) != 0);
        // The Other box has no mask bit, so it is ticked from the type list instead: when the list
        // is "-1" or matches the numeric pattern.
        previousEventTypes = AppSettings.bingEventTypes;
        ((CheckBox)findViewById(R.id.cb_other)).setChecked(previousEventTypes.equals("-1") || previousEventTypes.matches(".*([3-8]|10|11]).*"));
    }

    /**
     * On: shows the observations control and fetches observations, alerts and forecast for the map
     * centre. Off: hides all three controls and drops the cached data so nothing stale shows when
     * turned back on. Needs MainActivity.activity and DataSync.cameraPosition set.
     */
    public void onEnableWxClick(View view) {
        AppSettings.wxobsEnabled = (view.getId() == R.id.wx_conditions_on);
        if (AppSettings.wxobsEnabled) {
            MainActivity.activity.findViewById(R.id.ctrl_obs).setVisibility(View.VISIBLE);
            WxObsManager.checkForObs(DataSync.cameraPosition.target.latitude, DataSync.cameraPosition.target.longitude, true);
            WxAlertManager.checkForAlerts(DataSync.cameraPosition.target.latitude, DataSync.cameraPosition.target.longitude, true);
            ShortTermForecastManager.refreshForecast(DataSync.cameraPosition.target.latitude, DataSync.cameraPosition.target.longitude, true);
        } else {
            MainActivity.activity.findViewById(R.id.ctrl_obs).setVisibility(View.GONE);
            MainActivity.activity.findViewById(R.id.ctrl_wx_alert).setVisibility(View.GONE);
            MainActivity.activity.findViewById(R.id.ctrl_short_fcst).setVisibility(View.GONE);
            WxObsManager.currentObs = null;
            // Either alert collection may be null, so each is cleared only when present.
            if (WxAlertManager.activeAlerts != null) {
                WxAlertManager.activeAlerts.clear();
            }
            if (AlertStore.alerts != null) {
                AlertStore.alerts.clear();
            }
            // The forecast cache is replaced by a new empty list rather than cleared in place, and
            // is left alone when already empty.
            if (ShortTermForecastManager.cachedForecasts.get().size() > 0) {
                ArrayList<String> empty = new ArrayList<>();
                ShortTermForecastManager.cachedForecasts.set(empty);
            }
        }
    }

    /**
     * Rebuilds both event settings from every check box on each click, whichever box was tapped.
     * Each ticked box except Other ORs its EventFlags bit into the mask. Accident, traffic, road
     * work and Other also add 1, 2, 9 and 3,4,5,6,7,8,10,11 to a comma-separated list, with a
     * comma before each entry after the first. Ticking accident and road work gives the mask
     * accident|roadWork and the list "1,9". When none of those four is ticked the list becomes
     * "0", which onPause treats as clearing BingEventManager markers.
     */
    public void onEventTypeClick(View view) {
        long mask = 0;
        StringBuffer bingEventTypes = new StringBuffer();

        if (((CheckBox)findViewById(R.id.cb_accident)).isChecked()) {
            mask |= EventFlags.accident;
            bingEventTypes.append("1");
        }
        if (((CheckBox)findViewById(R.id.cb_police)).isChecked())
            mask |= EventFlags.police;
        if (((CheckBox)findViewById(R.id.cb_traffic)).isChecked()) {
            mask |= EventFlags.traffic;
            if (bingEventTypes.length() > 0)
                bingEventTypes.append(',');
            bingEventTypes.append("2");
        }
        if (((CheckBox)findViewById(R.id.cb_pot_hole)).isChecked())
            mask |= EventFlags.potHole;
        if (((CheckBox)findViewById(R.id.cb_road_work)).isChecked()) {
            mask |= EventFlags.roadWork;
            if (bingEventTypes.length() > 0)
                bingEventTypes.append(',');
            bingEventTypes.append("9");
        }
        if (((CheckBox)findViewById(R.id.cb_hazard)).isChecked())
            mask |= EventFlags.hazard;
        if (((CheckBox)findViewById(R.id.cb_rain)).isChecked())
            mask |= EventFlags.rain;
        if (((CheckBox)findViewById(R.id.cb_snow)).isChecked())
            mask |= EventFlags.snow;
        if (((CheckBox)findViewById(R.id.cb_hail)).isChecked())
            mask |= EventFlags.hail;
        if (((CheckBox)findViewById(R.id.cb_flooding)).isChecked())
            mask |= EventFlags.flooding;
        if (((CheckBox)findViewById(R.id.cb_fog)).isChecked())
            mask |= EventFlags.fog;
        if (((CheckBox)findViewById(R.id.cb_wind)).isChecked())
            mask |= EventFlags.wind;
        if (((CheckBox)findViewById(R.id.cb_other)).isChecked()) {
            if (bingEventTypes.length() > 0)
                bingEventTypes.append(',');
            bingEventTypes.append("3,4,5,6,7,8,10,11");
        }
        AppSettings.eventTypes = mask;
        AppSettings.bingEventTypes = (bingEventTypes.length() > 0) ? bingEventTypes.toString() : "0";
    }

    /**
     * Stores the clicked map type as a code from 1 to 4, matching mapTypeIdForCode, and applies it
     * to DataSync.map at once. A click that leaves the button unchecked changes nothing in
     * AppSettings, but setMapType is still called with the current code.
     */
    public void onMapTypeClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.map_type_satellite:
                if (checked)
                    AppSettings.mapType = 2;	// MAP_TYPE_SATELLITE
                break;
            case R.id.map_type_terrain:
                if (checked)
                    AppSettings.mapType = 3;	// MAP_TYPE_TERRAIN
                break;
            case R.id.map_type_hybrid:
                if (checked)
                    AppSettings.mapType = 4;	// MAP_TYPE_HYBRID
                break;
            default:
                if (checked)
                    AppSettings.mapType = 1;	// MAP_TYPE_NORMAL
                break;
        }
        // update the map view
        DataSync.map.setMapType(AppSettings.mapType);
    }

    public void onNorthUpClick(View view) {
        AppSettings.keepMapNorthUp = (view.getId() == R.id.north_up_on);
    }

    /**
     * Tapping the percentage resets opacity to 100; setProgress fires the bar's listener, which
     * sets the label to 100% and its currentProgress to 100.
     */
    public void onOpacityValueClick(View view) {
        AppSettings.layerOpacity = 100;
        SeekBar seekOpacity = (SeekBar)findViewById(R.id.seek_opacity);
        seekOpacity.setProgress(AppSettings.layerOpacity);
        if (AppSettings.layer != null && !AppSettings.layer.isEmpty())
            DataSync.refreshLayerOpacity();
    }

    /**
     * Runs each time this screen loses the foreground, including when the settings screen opens
     * over it, and the snapshot is not updated, so the reload below can run more than once per
     * visit. With the mask at 0, user markers are cleared every time; if
     * AppConfig.bingEventsEnabled is set, BingEventManager markers are cleared for the list "0"
     * and otherwise refreshed even when the list is unchanged. With a nonzero mask, each kind
     * reloads only when it differs from the onCreate snapshot.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving comes first, so the settings are stored even when a branch below returns early.
        AppSettings.save();

        // load new event data based on new layer mask
        if (AppSettings.eventTypes == 0) {
            UserEventsManager.clearEventMarkers();
            // Markers from BingEventManager are only touched when AppConfig.bingEventsEnabled is
            // set.
            if (!AppConfig.bingEventsEnabled)
                return;
            if (AppSettings.bingEventTypes.equals("0")) {
                BingEventManager.clearMarkers();
                return;
            }
        } else {
            // User events reload only when the mask changed. The position comes from AlertStore.latitude
            // and AlertStore.longitude, set in onResume.
            if (AppSettings.eventTypes != previousLayerMask)
                UserEventsManager.updateNearbyEvents(AlertStore.latitude, AlertStore.longitude, true);
            if (!AppConfig.bingEventsEnabled || AppSettings.bingEventTypes.equals(previousEventTypes))
                return;
            if (AppSettings.bingEventTypes.equals("0")) {
                BingEventManager.clearMarkers();
                return;
            }
        }
        // Reached only when AppConfig.bingEventsEnabled is set and the list is not "0"; refreshes
        // around the position that onResume recorded.
        BingEventManager.refreshMarkers(AlertStore.latitude, AlertStore.longitude, true);
    }

    /**
     * Records the camera target as the position that onPause loads events around;
     * DataSync.cameraPosition must be set before this screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AlertStore.latitude = DataSync.cameraPosition.target.latitude;
        AlertStore.longitude = DataSync.cameraPosition.target.longitude;
    }

    /**
     * Request code 0 is never checked; onActivityResult reacts only to result code 99.
     */
    public void onSettingsClick(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 0);
    }

    public void onShowBuildingsClick(View view) {
        AppSettings.showBuildings = view.getId() == R.id.show_bldgs_on;
        DataSync.map.setBuildingsEnabled(AppSettings.showBuildings);
    }

    /**
     * Turning legends on also shows the stored layer again through DataSync.showLayer, the same
     * call mapLayerClicked makes when a layer is picked with legends on; turning them off hides
     * only the legends.
     */
    public void onShowLegendsClick(View view) {
        AppSettings.showLegends = view.getId() == R.id.show_legends_on;
        if (AppSettings.showLegends) {
            DataSync.showLegends();
            DataSync.showLayer(AppSettings.layer);
        } else {
            DataSync.hideLegends();
        }
    }

    /**
     * Shows or hides the zoom controls of MainActivity.activity directly, so that activity must
     * still exist while this screen is open.
     */
    public void onShowZoomControlClick(View view) {
        AppSettings.showZoomControls = view.getId() == R.id.zoom_ctrl_on;
        MainActivity.activity.findViewById(R.id.zoom_controls).setVisibility(AppSettings.showZoomControls ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
