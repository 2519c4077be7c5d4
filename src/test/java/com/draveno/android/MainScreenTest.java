/*
 * Drives MainActivity through its UI the way a user would. The tests cover launching with and
 * without permissions or network, the map's contents, the follow, locate, zoom and legend
 * controls, reporting events, the event details, layer refresh, stored settings, pin choice and
 * the update throttle. Each test starts from Harness's fresh process and taps views by id or by
 * their visible text. It then checks map markers and overlays, view visibility, toasts, dialogs
 * and what Backend recorded. Effects that depend on a reply are awaited with waitFor, while purely
 * local changes are checked right after the click.
 */
package com.draveno.android;

import static com.draveno.android.Harness.*;
import static com.draveno.android.R.drawable.*;
import static com.draveno.android.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.*;

import backend.Report;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  private static Object service(String name) {
    return RuntimeEnvironment.getApplication().getSystemService(name);
  }

  /** The view showing this text on the main screen (controls without an id). */
  private static View byText(String s) {
    ArrayList<View> todo = new ArrayList<>(List.of(MainActivity.activity.findViewById(root_layout)));
    for (int i = 0; i < todo.size(); i++) {
      View v = todo.get(i);
      if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return v;
      for (int j = 0; v instanceof ViewGroup && j < ((ViewGroup) v).getChildCount(); j++) todo.add(((ViewGroup) v).getChildAt(j));
    }
    throw new AssertionError(s);
  }

  private static long requests(String path) {
    // Counts logged requests whose path ends with the given path or continues with a slash. A
    // longer name that only shares the prefix is not counted.
    return backend.requests().stream().filter(r -> r.endsWith(path) || r.contains(path + "/")).count();
  }

  private static int vis(int id) {
    return MainActivity.activity.findViewById(id).getVisibility();
  }

  /** The user (or the renderer) moves the map. */
  private static void drag(double lat, double lng, float zoom) {
    // moveCamera fires the map's camera listeners, and idle then runs the app's reaction to the
    // move.
    DataSync.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), zoom, 0, 0)));
    idle();
  }

  private static CameraPosition camera() {
    return DataSync.map.getCameraPosition();
  }

  /** Taps the menu button holding the event icon (its container has the onClick). */
  private static void pick(int btn) {
    click((View) MainActivity.activity.findViewById(btn).getParent());
  }

  @Test
  public void startUpAsksForPermissionsThenSetsUpTheScreen() {
    newProcess();
    // GPS is switched off so that, once permissions are granted, the app asks the user to enable
    // it.
    shadowOf((LocationManager) service(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = controller.get();
    PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
    assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        List.of(req.requestedPermissions));
    // Without permissions the activity only requests them and does not finish setting itself up.
    assertNull(MainActivity.activity);
    controller.pause(); // the system's dialog covers the screen, then the answer comes
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
    // Both results are 0, PERMISSION_GRANTED.
    a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {0, 0});
    controller.resume();
    idle();
    assertEquals("Enable GPS Locating", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertEquals(View.VISIBLE, vis(loading_status));
    // Kept so the end of the test can check that this start-up timer was cancelled.
    Timer startUpTimer = DataSync.updateTask;
    fix(LAT, LNG, 0, 0);
    waitFor("the map", () -> DataSync.mapReady);
    assertTrue(requests("/appid") > 0);
    assertEquals(View.GONE, vis(loading_status));
    click(a.findViewById(agreement_accept));
    // Accepting the agreement removes its view from the layout.
    assertNull(a.findViewById(agreement_accept));
    Timer layerTimer = DataSync.layerTimer;
    settle(); // the first map's data is in: its refreshes were a moment ago

    // Back finishes the screen; the process and its static state live on, and a later launch
    // sets up its own map: no agreement, no second GPS prompt.
    controller.pause().stop().destroy();
    // Clears the first launch's dialogs so the null check below sees only dialogs from the second
    // launch.
    ShadowAlertDialog.reset();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity b = controller.get();
    assertNull(b.findViewById(agreement_accept));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    fix(LAT, LNG, 0, 0);
    // Requires the map of b's own MapView, a tile overlay, the forecast control and the four
    // incident markers, so that the second launch is shown to rebuild everything rather than reuse
    // the first map.
    waitFor("the new map and its data", () -> DataSync.map == ((MapView) b.findViewById(map)).getMap()
        && !DataSync.map.tileOverlays.isEmpty() && vis(ctrl_short_fcst) == View.VISIBLE
        && Collections.frequency(DataSync.map.markers.stream().map(m -> m.options.title).toList(), "bng") == 4);
    assertEquals(View.GONE, vis(loading_status));
    assertEquals(1, markers(pin_me).size());
    List<String> tags = DataSync.map.markers.stream().map(m -> String.valueOf(m.options.title)).toList();
    // String.valueOf turns the drivers' untitled markers into "null"; the other markers are tagged
    // "bng" or "zpin".
    assertEquals(4, Collections.frequency(tags, "null")); // the drivers' reports
    assertTrue(Collections.frequency(tags, "zpin") > 40);
    // Only the new layer overlay is present; the first map's overlay was not carried over.
    assertEquals(List.of(DataSync.layerOverlay), DataSync.map.tileOverlays);
    assertEquals("50\u00b0F", text(b.findViewById(root_layout), lbl_obs));
    assertEquals(View.VISIBLE, vis(ctrl_wx_alert));
    assertNotSame(layerTimer, DataSync.layerTimer);
    for (Timer t : List.of(startUpTimer, layerTimer)) { // cancelled: nothing more runs on them
      // Timer.schedule throws IllegalStateException once a timer is cancelled, so this proves the
      // cancellation.
      assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 0));
    }
  }

  @Test
  public void startUpOfflineRestoresFollowMeAndHidesWeather() {
    // The stored settings are read at start: follow-me comes back on with its toast, and the
    // observation control is hidden.
    storedSettings().putBoolean("s_followMe", true).putBoolean("s_wxobsEnabled", false).commit();
    // A null active network means no connection, which brings up the dialog.
    shadowOf((ConnectivityManager) service(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    start();
    assertEquals("No Network Connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertEquals("Follow me is ON.", toast());
    assertTrue(((ViewGroup) MainActivity.activity.findViewById(ctrl_follow)).getChildAt(0).isSelected());
    assertEquals(View.GONE, vis(ctrl_obs));
  }

  @Test
  public void mapShowsUserReportsIncidentsCityPinsLayerAndWeather() {
    launch();
    assertEquals("[(41.8781, -87.6298)]", markers(pin_me).stream().map(m -> m.options.position).toList().toString());
    List<String> reports = new ArrayList<>(), tags = new ArrayList<>();
    for (Marker m : DataSync.map.markers) {
      // An untitled marker is a driver's report, recorded as icon@position in map order. Every
      // other marker's title is a tag.
      if (m.options.title == null) reports.add(m.options.icon.resourceId + "@" + m.options.position);
      else tags.add(m.options.title);
    }
    assertEquals(List.of(pin_accident + "@(41.885, -87.635)", pin_police + "@(41.87, -87.62)",
        pin_road_work + "@(41.89, -87.615)", pin_traffic + "@(41.865, -87.64)"), reports);
    assertEquals(4, tags.stream().filter("bng"::equals).count());
    assertTrue(tags.stream().filter("zpin"::equals).count() > 40);
    waitFor("the radar layer", () -> DataSync.layerOverlay != null);
    TileOverlay overlay = DataSync.layerOverlay;
    assertEquals(List.of(overlay), DataSync.map.tileOverlays);
    assertTrue(overlay.visible && overlay.provider instanceof LayerTileProvider);
    Tile tile = overlay.provider.getTile(65, 95, 8); // the renderer asks for a tile over Chicago
    assertEquals("256x256", tile.width + "x" + tile.height);
    assertEquals("50\u00b0F", ((TextView) MainActivity.activity.findViewById(lbl_obs)).getText().toString());
    // Any background other than wx_none means an observation icon was chosen.
    assertNotEquals(wx_none, shadowOf(MainActivity.activity.findViewById(btn_obs).getBackground()).getCreatedFromResId());
    waitFor("alerts and forecast", () -> vis(ctrl_wx_alert) == View.VISIBLE && vis(ctrl_short_fcst) == View.VISIBLE);
    drag(32.7767, -96.7970, 11); // Dallas: neither
    waitFor("no alerts or forecast", () -> vis(ctrl_wx_alert) == View.GONE && vis(ctrl_short_fcst) == View.GONE);
  }

  @Test
  public void followMeFollowsTheUserAndOffShowsACrosshair() {
    storedSettings().putBoolean("s_autoTiltMap", true).commit();
    launch();
    click(ctrl_follow);
    assertTrue(AppSettings.followMe);
    fix(41.9, LNG, 90, 10);
    // With auto tilt on, following zooms to 18, tilts to 80 and turns the map to the fix's bearing
    // of 90.
    assertEquals("(41.9, -87.6298) 18.0 80.0 90.0", camera().target + " " + camera().zoom + " " + camera().tilt + " " + camera().bearing);
    Marker me = markers(pin_user_loc_green).get(0);
    assertEquals("(41.9, -87.6298) 90.0", me.options.position + " " + me.options.rotation);
    AppSettings.keepMapNorthUp = true;
    fix(LAT, LNG, 90, 10);
    // keepMapNorthUp overrides the fix's bearing even while following.
    assertEquals(0, camera().bearing, 0);

    click(ctrl_follow);
    assertFalse(AppSettings.followMe);
    drag(LAT + 0.05, LNG, 12);
    // Once following is off, a crosshair marks the camera target while the user's own marker
    // stays.
    assertEquals(camera().target.toString(), markers(pin_crosshair).get(0).options.position.toString());
    assertEquals(1, markers(pin_me).size());
  }

  @Test
  public void locateMeReturnsTheCameraToTheUser() {
    start();
    click(byText("Locate"));
    // Before any fix, Locate only shows a toast.
    assertEquals("Locating position...", toast());
    fix(LAT, LNG, 0, 0);
    waitFor("the map", () -> DataSync.mapReady);
    drag(40, -90, 5);
    click(byText("Locate"));
    // From zoom 5, Locate zooms in to 11; from zoom 15 it keeps 15.
    assertEquals("(41.8781, -87.6298) 11.0", camera().target + " " + camera().zoom);
    drag(40, -90, 15);
    click(byText("Locate"));
    assertEquals("(41.8781, -87.6298) 15.0", camera().target + " " + camera().zoom);
  }

  @Test
  public void zoomButtonsZoomOneLevelAndStopAutoZoom() {
    launch();
    float zoom = camera().zoom;
    click(byText("+"));
    assertEquals(zoom + 1, camera().zoom, 0);
    // A manual zoom turns auto zoom off. Then two steps out from zoom + 1 give zoom - 1.
    assertFalse(DataSync.autoZoom);
    click(byText("-"));
    click(byText("-"));
    assertEquals(zoom - 1, camera().zoom, 0);
  }

  @Test
  public void legendButtonShowsAndHidesTheLegends() {
    launch();
    assertEquals(View.VISIBLE, vis(legends));
    click(byText("Legend"));
    assertEquals(View.GONE, vis(legends));
    click(byText("Legend"));
    assertEquals(View.VISIBLE, vis(legends));
  }

  @Test
  public void reportAnEvent() {
    launch();
    // This fix's speed of 20 and bearing of 45 are what the report must carry, along with the fix
    // time read next.
    fix(LAT, LNG, 45, 20);
    long ts = DataSync.location.getTime();
    click(ctrl_report_event);
    click(byText("Send"));
    assertEquals("Please select at least one event.", toast());
    for (int b : new int[] {btn_wind, btn_fog, btn_police, btn_accident, btn_rain}) pick(b);
    // The fifth pick, rain, is refused because four events are already selected.
    assertEquals("Only 4 events may be selected at a time.", toast());
    assertFalse(MainActivity.activity.findViewById(btn_rain).isSelected());
    // Reporting for the other direction is sent as isMyDirection false.
    click(evt_direction_other);
    int pins = markers(pin_accident).size();
    click(byText("Send"));
    // The pin is added locally right away, before Backend stores the report.
    assertEquals(pins + 1, markers(pin_accident).size());
    waitFor("the report", () -> backend.reports().size() == 5);
    Report r = backend.reports().get(4);
    // The events arrive in menu order, not pick order: picks of wind, fog, police and accident are
    // sent as accident,police,fog,wind.
    assertEquals("41.8781 -87.6298 20.0 45.0 " + ts + " accident,police,fog,wind false",
        r.lat + " " + r.lng + " " + r.speed + " " + r.bearing + " " + r.ts + " " + r.events + " " + r.isMyDirection);
    // Exactly one send reached Backend.
    assertEquals(1, requests("/api2/userinput"));
  }

  @Test
  public void reportMenuSendsEventsInMenuOrder() {
    launch();
    int[] picks = {btn_pot_hole, btn_hvy_traffic, btn_police, btn_accident, btn_snow,
        btn_rain, btn_hazard, btn_road_work, btn_wind, btn_fog, btn_flood, btn_hail};
    // The menu opens when i % 4 is 0 and is sent when it is 3. n counts the four seeds plus the
    // groups sent: i = 3 gives 5, i = 7 gives 6 and i = 11 gives 7.
    for (int i = 0; i < 12; i++) {
      if (i % 4 == 0) click(ctrl_report_event);
      pick(picks[i]);
      if (i % 4 < 3) continue;
      click(byText("Send"));
      int n = 5 + i / 4;
      waitFor("the report", () -> backend.reports().size() == n);
    }
    // skip(4) drops the seeds. Each group is in menu order, with btn_flood sent as flooding and
    // btn_hvy_traffic as heavy_traffic.
    assertEquals(List.of("accident,police,heavy_traffic,pot_hole", "road_work,hazard,rain,snow", "hail,flooding,fog,wind"),
        backend.reports().stream().skip(4).map(r -> r.events).toList());
  }

  @Test
  public void driversReportDetailsConfirmAndDismiss() {
    launch();
    Marker m = DataSync.map.markers.stream().filter(k -> k.options.title == null
        && k.options.icon.resourceId == pin_accident).findFirst().get();
    DataSync.map.markerClickListener.onMarkerClick(m);
    idle();
    View w = MainActivity.fragmentManager.findFragmentById(fragment_container).getView();
    Report r = backend.reports().get(0);
    // Joining the six labels with | compares them in one assertion. The empty tag name shows as
    // (Anonymous spotter), and the time is formatted in the default zone.
    assertEquals("E at 27 MPH|0.5 mi away|(Anonymous spotter)|"
        + new SimpleDateFormat("MMM d 'at' h:mm a zzz").format(new Date(r.ts)) + "|1|(Spotted in my direction)",
        String.join("|", text(w, evt_travel), text(w, evt_distance), text(w, evt_tag_name),
            text(w, evt_time), text(w, lbl_confirm_count), text(w, evt_direction)));
    ViewGroup cell = (ViewGroup) ((ViewGroup) w.findViewById(eventDetailGrid)).getChildAt(0);
    assertEquals("Accident", ((TextView) cell.getChildAt(1)).getText().toString());
    click(w.findViewById(evt_confirm));
    // The count changes locally at once, while Backend's score follows when the request lands:
    // confirm raises it from 1 to 2, and dismiss brings it back to 1.
    assertEquals("2", text(w, lbl_confirm_count));
    waitFor("the confirmation", () -> backend.reports().get(0).score == 2);
    click(w.findViewById(evt_dismiss));
    assertEquals("1", text(w, lbl_confirm_count));
    waitFor("the dismissal", () -> backend.reports().get(0).score == 1);
  }

  @Test
  public void weatherLayerFramesRefreshOnATimer() {
    storedSettings().putString("s_layer", "wxradar").commit();
    launch();
    waitFor("the radar layer", () -> DataSync.layerOverlay != null);
    TileOverlay first = DataSync.layerOverlay;
    DataSync.layerFrame = "200001010000"; // the frame on the map is now stale
    // At least two frame requests are needed, and the first overlay must have been replaced.
    waitFor("a new frame", () -> requests("/api/layers/wxradar") >= 2 && DataSync.layerOverlay != first);
    assertEquals(List.of(DataSync.layerOverlay), DataSync.map.tileOverlays);
    assertTrue(DataSync.layerOverlay.visible);
    // The new frame is a 12-digit yyyyMMddHHmm string.
    assertTrue(DataSync.layerFrame.matches("\\d{12}"));
  }

  @Test
  public void settingsPersistAcrossLaunches() {
    storedSettings().commit();
    launch();
    click(ctrl_follow);
    // Only a pause happens before the relaunch. newProcess resets followMe to false, so a true
    // value afterwards must come from what the pause stored.
    controller.pause();
    start();
    assertEquals("Follow me is ON.", toast());
    assertTrue(AppSettings.followMe);
  }

  private static int pin(String items) {
    // Only items is set, since the pin depends only on the event types.
    TrafficEvent e = new TrafficEvent();
    e.items = items;
    return UserEventsManager.getPinIcon(e);
  }

  @Test
  public void pinIconFollowsEventPriority() {
    List<String> types = List.of("accident", "police", "pot_hole", "heavy_traffic", "road_work", "hail",
        "snow", "flooding", "rain", "fog", "wind");
    int[] icons = {pin_accident, pin_police, pin_pot_hole, pin_traffic,
        pin_road_work, pin_hail, pin_snow, pin_flood,
        pin_rain, pin_fog, pin_wind};
    // For each i, the types from position i to the end, in both orders, must give the icon of type
    // i: the highest-priority type wins whatever the order. For example, fog,wind and wind,fog
    // both give pin_fog.
    for (int i = 0; i < icons.length; i++) {
      List<String> lower = new ArrayList<>(types.subList(i, types.size()));
      assertEquals(lower.toString(), icons[i], pin(String.join(",", lower)));
      Collections.reverse(lower);
      assertEquals(lower.toString(), icons[i], pin(String.join(",", lower)));
    }
    // Empty, unknown, wrongly cased or space-led tokens match no type, so they get pin_hazard.
    for (String s : new String[] {"", "hazard", "ice", "Police", " wind"}) assertEquals(s, pin_hazard, pin(s));
    // rain still matches when a later token has a leading space.
    assertEquals(pin_rain, pin("rain, wind"));
  }

  /** The user-event requests one call made, once its in-progress flag is free again. */
  private static long update(double lat, boolean force) {
    // Returns the requests made during one call, measured as the difference in the logged count.
    long before = requests("/api2/userincidents");
    UserEventsManager.updateNearbyEvents(lat, LNG, force);
    // The flag must return to 0 even when no request is made, or this wait times out.
    waitFor("the update to end", () -> UserEventsManager.updateInProgress.get() == 0);
    return requests("/api2/userincidents") - before;
  }

  @Test
  public void nearbyEventsUpdateThrottlesAndAlwaysFreesItsSlot() {
    launch();
    assertEquals(1, update(LAT, true)); // forced
    assertEquals(0, update(LAT, false)); // recent and near
    assertEquals(1, update(LAT + 0.01, false)); // moved 1.1 km
    UserEventsManager.lastUpdateTime = new Date(System.currentTimeMillis() - 6000); // throttle is 5 s
    assertEquals(1, update(LAT + 0.01, false));
    // With no visible bounds, even a forced update sends nothing but must still free its flag.
    DataSync.visibleBounds = null;
    assertEquals(0, update(LAT, true));
    DataSync.visibleBounds = new LatLngBounds(null, null); // fails inside
    assertEquals(0, update(LAT, true));
  }

  @Test
  public void reportsReloadAfterEveryEventTypeWasFilteredOut() {
    launch();
    AppSettings.eventTypes = 0; // every event type filtered out, and the map moves
    drag(LAT + 0.01, LNG, 11);
    AppSettings.eventTypes = -1; // back on: leaving the options screen reloads the reports
    // Once the event types are restored, a forced update at the launch point sends one request
    // again.
    assertEquals(1, update(LAT, true));
  }
}
