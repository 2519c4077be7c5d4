/*
 * Robolectric tests that drive the main screen's pop-up windows and the weather and incident
 * managers through the shared Harness, which provides the launch, the location fix, the looper
 * idling and a fake backend that records each request. A window is whatever fragment sits in
 * R.id.fragment_container, so win() returning null means nothing is open. Countdowns are tested by
 * moving the paused main looper's clock with later(), not by real waiting. The rule tests at the
 * end treat each manager's AtomicInteger as a lock and its last-refresh Date as a throttle, and
 * they count backend requests by path before and after each call.
 */
package com.draveno.android;

import static com.draveno.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.Marker;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainWindowsTest {

  /**
   * Returns null when no window is open; every open or closed assertion below rests on this
   * lookup.
   */
  static Fragment win() {
    return MainActivity.fragmentManager.findFragmentById(R.id.fragment_container);
  }

  /**
   * Runs every task the main looper has due within the next ms milliseconds and advances its clock
   * by that much.
   */
  static void later(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The road incident's marker with that icon (drivers' reports may share icons). */
  static Marker incident(int icon) {
    // Only a marker whose options title equals that string counts, so a driver's report with the
    // same icon is passed over; returns null when none matches.
    for (Marker m : markers(icon)) if ("bng".equals(m.options.title)) return m;
    return null;
  }

  static void tap(Marker m) {
    // Calls the map's registered click listener directly, then idles so the window it opens is
    // attached before the caller asserts.
    DataSync.map.markerClickListener.onMarkerClick(m);
    idle();
  }

  static long sent(String path) {
    // Counts all matching requests since launch, so callers compare the count before and after a
    // step.
    return backend.requests().stream().filter(r -> r.contains(path)).count();
  }

  static int res(Drawable d) {
    // The shadow remembers which resource built the drawable, which lets backgrounds and icons be
    // compared with R.drawable ids.
    return shadowOf(d).getCreatedFromResId();
  }

  static Date ago(long ms) {
    // A negative ms gives a future time: ago(-120 * 60000) is two hours ahead.
    return new Date(new Date().getTime() - ms);
  }

  static void waitVisible(int id) {
    // Controls that only appear once a reply arrives must be waited for like this before they can
    // be clicked.
    waitFor("view " + id, () -> MainActivity.activity.findViewById(id).getVisibility() == View.VISIBLE);
  }

  /** Launches with stored settings (so no weather layer refreshing in the background). */
  MainActivity go(SharedPreferences.Editor settings) {
    // Committing first means the activity reads these settings while it is created.
    settings.commit();
    return launch();
  }

  MainActivity go() {
    return go(storedSettings());
  }

  void startAt(double lat, double lng) {
    // Unlike go(), this starts the app and then reports a position at lat, lng, so the managers
    // query that place and get its replies.
    storedSettings().commit();
    start();
    fix(lat, lng, 0, 0);
  }

  @Test
  public void incidentMarkerOpensItsDetails() {
    go();
    tap(incident(R.drawable.pin_road_work));
    assertEquals("Roadwork on Wacker Dr between Lake St and Randolph St Road closed. Road Closed.",
        text(win().getView(), R.id.bing_evt_desc));
    // pushed on the back stack, so Back (which Robolectric's shadow turns into finish()) pops it
    assertEquals(1, MainActivity.fragmentManager.getBackStackEntryCount());
    // The pop runs at once, not posted, so win() is already null on the next line.
    MainActivity.fragmentManager.popBackStackImmediate();
    assertNull(win());

    tap(incident(R.drawable.pin_accident));
    View v = win().getView();
    assertEquals("Accident - Moderate", text(v, R.id.bing_evt_title));
    assertEquals("0.6 mi away", text(v, R.id.bing_evt_distance));
    assertEquals("Crash on Congress Pkwy EB at Halsted St Left lane blocked.", text(v, R.id.bing_evt_desc));
    // started 30 min ago, ends in 120 min (the reply may lie in the previous minute)
    SimpleDateFormat f = new SimpleDateFormat("MMM d 'at' h:mm a zzz", Locale.getDefault());
    String t = text(v, R.id.bing_evt_time);
    // One minute in milliseconds.
    long m = 60000;
    assertTrue(t, t.equals("Starts: " + f.format(ago(30 * m)) + "\nEnds: " + f.format(ago(-120 * m)))
        || t.equals("Starts: " + f.format(ago(31 * m)) + "\nEnds: " + f.format(ago(-119 * m))));
  }

  /** Checks the station window's values and returns its feels-like text. */
  static String assertObs(String... expected) {
    View v = win().getView();
    List<String> shown = new ArrayList<>();
    for (int id : new int[] {R.id.obs_temperature, R.id.obs_dew_point, R.id.obs_humidity, R.id.obs_visibility,
        R.id.obs_wind, R.id.obs_wind_gust}) shown.add(text(v, id));
    assertEquals(Arrays.asList(expected), shown);
    return text(v, R.id.obs_feels_like);
  }

  @Test
  public void weatherStationDetails() {
    startAt(45.0, -100.0); // no station in range
    // The control is tapped only after the request has gone out and the lock is free, so the empty
    // result is in place.
    waitFor("the station reply", () -> sent("/metars/") > 0 && WxObsManager.inProgress.get() == 0);
    click(R.id.ctrl_obs);
    assertEquals("Weather Station data is currently unavailable.", toast());
    assertNull(win());

    go();
    ViewGroup zoom = MainActivity.activity.findViewById(R.id.zoom_controls);
    while (DataSync.cameraPosition.zoom >= 5) click(zoom.getChildAt(1));
    click(R.id.ctrl_obs);
    assertEquals("Zoom in for Weather Station reports.", toast());
    assertNull(win());
    click(zoom.getChildAt(0)); // back to zoom 5
    click(R.id.ctrl_obs);
    // KMDW: 10 C, dew point 6 C, wind chill 7 C, visibility 6 mi, wind 270 deg at 15 mph, gust 24
    String feelsF = assertObs("50\u00b0F", "42\u00b0F", "76%", "6 mi", "W at 15 MPH", "24 MPH");

    // The same station in metric. The expectations show values dropped toward zero, not rounded: 6
    // mi = 9.66 km shows 9, 15 mph = 24.1 km/h shows 24, 24 mph = 38.6 km/h shows 38.
    go(storedSettings().putBoolean("s_useMetric", true));
    click(R.id.ctrl_obs);
    String feelsC = assertObs("10\u00b0C", "6\u00b0C", "76%", "9 km", "W at 24 km/h", "38 km/h");
    // feels like: the wind chill, 7 C = 44.6 F
    assertEquals("44\u00b0F / 7\u00b0C", feelsF + " / " + feelsC);
  }

  /** Opens the alert detail the intent starts; checks type, header colour, icon, instruction shown. */
  static View alertDetail(Intent i, int pos, String type, int header, int icon, int instruction) {
    // The intent must target the detail screen and carry the clicked row in "pos"; -1 is read back
    // if the extra is missing.
    assertEquals(WxAlertDetailActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(pos, i.getIntExtra("pos", -1));
    // The detail activity is built from that same intent, so it only sees what the list or main
    // screen put into it.
    View v = Robolectric.buildActivity(WxAlertDetailActivity.class, i).setup().get().findViewById(android.R.id.content);
    assertEquals(type, text(v, R.id.alert_type));
    assertEquals(header, res(v.findViewById(R.id.alert_header).getBackground()));
    assertEquals(icon, res(((ImageView) v.findViewById(R.id.alert_icon)).getDrawable()));
    // Visibility is compared as an int, so callers pass View.VISIBLE (0) or View.GONE.
    assertEquals(instruction, v.findViewById(R.id.alert_instruction).getVisibility());
    return v;
  }

  @Test
  public void weatherAlerts() {
    MainActivity a = go();
    waitVisible(R.id.ctrl_wx_alert);
    click(R.id.ctrl_wx_alert);
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(WxAlertActivity.class.getName(), i.getComponent().getClassName());
    WxAlertActivity list = Robolectric.buildActivity(WxAlertActivity.class, i).setup().get();
    ListView lv = list.findViewById(R.id.alert_list);
    // The default position has two alerts, a Warning and then a Watch.
    assertEquals(2, lv.getChildCount());
    String[] types = {"Severe Thunderstorm Warning", "Flood Watch"};
    int[] colours = {R.drawable.container_red, R.drawable.container_yellow};
    int[] icons = {R.drawable.icon_alert_warning, R.drawable.icon_alert_watch};
    for (int p = 0; p < 2; p++) {
      View row = lv.getChildAt(p);
      assertEquals(types[p], text(row, R.id.alert_type));
      assertEquals(colours[p], res(row.getBackground()));
      // Each item click starts a detail screen; the expected instruction visibility p * View.GONE
      // is 0 (VISIBLE) for p = 0 and GONE for p = 1.
      lv.performItemClick(row, p, p);
      // the Watch has no instruction
      alertDetail(shadowOf(list).getNextStartedActivity(), p, types[p], colours[p], icons[p], p * View.GONE);
    }

    startAt(39.7392, -104.9903); // Denver: its one alert opens the detail at once
    waitVisible(R.id.ctrl_wx_alert);
    click(R.id.ctrl_wx_alert);
    // With a single alert the main screen opens its detail directly, so the position is 0.
    View v = alertDetail(shadowOf(MainActivity.activity).getNextStartedActivity(), 0,
        "Special Weather Statement", R.drawable.container_blue, R.drawable.icon_alert_default, View.GONE);
    assertEquals("Special Weather Statement for Denver Metro", text(v, R.id.alert_title));
    assertEquals("Denver; Arapahoe; Adams, CO", text(v, R.id.alert_area));
    assertEquals("Gusty showers over the Denver metro area.\n\n* Brief gusts to 40 mph and small hail are possible."
        + "\n\n* Slow down and leave extra room on wet roads.", text(v, R.id.alert_bulletin));
  }

  static List<String> forecastRows() {
    // Each forecast row's message text is read in display order.
    ViewGroup rows = win().getView().findViewById(R.id.forecast_container);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < rows.getChildCount(); i++) out.add(text(rows.getChildAt(i), R.id.item_message));
    return out;
  }

  @Test
  public void shortTermForecast() {
    go();
    waitVisible(R.id.ctrl_short_fcst);
    click(R.id.ctrl_short_fcst);
    assertEquals(Arrays.asList("Heavy Thunderstorms (Scattered) with Large Hail, Gusty Winds", "Moderate Fog (Areas)"),
        forecastRows());

    startAt(32.7767, -96.7970); // Dallas: nothing forecast
    waitFor("the forecast reply", () -> sent("/drvcnd/") > 0 && ShortTermForecastManager.inProgress.get() == 0);
    View ctrl = MainActivity.activity.findViewById(R.id.ctrl_short_fcst);
    // With nothing forecast, the control is hidden.
    assertEquals(View.GONE, ctrl.getVisibility());
    click(ctrl); // hidden from the user; the window's own fallback for an empty cache
    assertEquals(Arrays.asList("No weather is forecasted."), forecastRows());
  }

  /** Launches with the rate prompt due; returns its Rate button. */
  View ratePrompt() {
    // A due time one minute in the past makes the prompt show on this launch.
    go(storedSettings().putLong("s_showRateAppAtMs", ago(60000).getTime()));
    assertTrue(win() instanceof RateAppFragment);
    return win().getView().findViewById(R.id.btn_rate_app_ok);
  }

  static void assertWeekAhead() {
    assertNull(win());
    // The next prompt should be seven days away (7 * 86400000 = 604800000 ms) within a one-minute
    // tolerance.
    assertEquals(ago(-7 * 86400000L).getTime(), AppSettings.rateAppDate.getTime(), 60000);
  }

  @Test
  public void rateAppPrompt() {
    go(); // first run: due in a week
    assertNull(win());

    // Rate clears the stored date, so no prompt comes back, and starts a VIEW intent for the app's
    // store page.
    click(ratePrompt());
    assertNull(win());
    assertNull(AppSettings.rateAppDate);
    Intent market = shadowOf(MainActivity.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=com.draveno.android", market.getDataString());

    // Later is found through the Rate button's parent, since both sit in the same group.
    click(((ViewGroup) ratePrompt().getParent()).findViewById(R.id.btn_rate_app_later));
    assertWeekAhead();
    click(((ViewGroup) ratePrompt().getParent()).getChildAt(2)); // Close
    assertWeekAhead();
  }

  static void rotate(Activity a) {
    // Hands the activity a copy of its current configuration, so its own handler runs without the
    // activity being recreated.
    a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
    idle();
  }

  @Test
  public void adBanner() {
    MainActivity a = go(); // subscribed ad-free by default
    rotate(a);
    // With the ad-free default, rotating must not bring an ad view back.
    assertNull(a.findViewById(R.id.adView)); // taken out, nothing loaded
    assertEquals(View.GONE, a.findViewById(R.id.ad_container).getVisibility());

    a = go(storedSettings().putBoolean("s_subscribedAdFree", false));
    View box = a.findViewById(R.id.ad_container);
    assertEquals(View.VISIBLE, box.getVisibility());
    AdView ad = a.findViewById(R.id.adView);
    // The ad request carries the location fix the Harness supplies.
    assertEquals(LAT, ad.loadedRequest.location.getLatitude(), 1e-9);
    assertEquals(LNG, ad.loadedRequest.location.getLongitude(), 1e-9);

    rotate(a);
    AdView rebuilt = a.findViewById(R.id.adView);
    // After rotation a new AdView must sit in the same container, the container must still be
    // root_layout's first child, and the new view must have loaded a request.
    assertNotSame(ad, rebuilt);
    assertSame(box, rebuilt.getParent());
    assertSame(box, ((ViewGroup) a.findViewById(R.id.root_layout)).getChildAt(0));
    assertNotNull(rebuilt.loadedRequest);
  }

  /** The windows by opener (below), with the inner view whose tap restarts the countdown. */
  static final int[] INNER = {R.id.obs_grid_layout, R.id.bing_inner_container, R.id.forecast_details,
      R.id.evt_inner_container, R.id.evt_direction_other};

  static Fragment open(int window) {
    switch (window) {
      case 0: click(R.id.ctrl_obs); break;
      case 1: tap(incident(R.drawable.pin_accident)); break;
      case 2: waitVisible(R.id.ctrl_short_fcst); click(R.id.ctrl_short_fcst); break;
      // Takes whichever report comes first in eventsByMarkerId, so at least one report must be
      // loaded.
      case 3: tap(UserEventsManager.eventsByMarkerId.values().iterator().next().marker); break;
      default: click(R.id.ctrl_report_event); // the report menu
    }
    return win();
  }

  @Test
  public void windowsCloseThemselvesAfterTheirCountdown() {
    go();
    for (int w = 0; w < INNER.length; w++) {
      Fragment f = open(w);
      // Tapping the inner view at 6 s and finding the window still open 6 s later (12 s in total)
      // proves the tap restarted the countdown. Closing by 4.1 s after that puts the countdown
      // between 6 s and 10.1 s from the tap.
      later(6000);
      click(f.getView().findViewById(INNER[w]));
      later(6000);
      assertSame("window " + w, f, win());
      later(4100);
      assertNull("window " + w, win());
    }
  }

  @Test
  public void windowsStayOpenWithAutoCloseOff() {
    go(storedSettings().putBoolean("s_autoCloseWindows", false));
    for (int w = 0; w < INNER.length; w++) {
      Fragment f = open(w);
      // 11 s on each side of the tap is past any countdown the previous test allows.
      later(11000);
      click(f.getView().findViewById(INNER[w]));
      later(11000);
      assertSame("window " + w, f, win());
    }
  }

  // ---- rules: the managers' service areas and throttles ----

  interface Refresh {
    /**
     * Matches the (lat, lng, force) static refresh method of all four managers, so one throttle
     * check serves each.
     */
    void run(double lat, double lng, boolean force);
  }

  /** Server config: 5 s, 100 m. The lock is free after each call. */
  static void assertThrottled(Refresh r, AtomicInteger lock, String path, Runnable sixSecondsLater) {
    // Trace: the two simultaneous forced calls send once because of the lock (1). The unforced
    // call 44 m away soon after is skipped. The forced call at that spot sends (2). The unforced
    // call at LAT + 0.003 is 0.0026 deg, about 290 m, from the last sent spot, past 100 m (3).
    // After the last time is moved 6 s back, past 5 s, the unforced call at the same spot sends
    // (4).
    waitFor("idle", () -> lock.get() == 0);
    long n = sent(path);
    // asked twice at once (the lock), sent once
    r.run(LAT, LNG, true);
    r.run(LAT, LNG, true);
    waitFor("the reply", () -> lock.get() == 0);
    r.run(LAT + 0.0004, LNG, false); // 44 m away, just after: skipped
    // A skipped call never takes the lock, so it is free with no wait.
    assertEquals(0, lock.get());
    r.run(LAT + 0.0004, LNG, true);
    waitFor("the reply", () -> lock.get() == 0);
    r.run(LAT + 0.003, LNG, false); // 290 m away
    waitFor("the reply", () -> lock.get() == 0);
    sixSecondsLater.run();
    r.run(LAT + 0.003, LNG, false);
    waitFor("the reply", () -> lock.get() == 0);
    assertEquals(n + 4, sent(path));
  }

  /** An exception inside a refresh (here: no main screen) frees the lock as well. */
  static void assertFreedOnError(Refresh r, AtomicInteger lock) {
    MainActivity a = MainActivity.activity;
    // Nothing is caught here, so the refresh has to absorb the failure itself. The finally block
    // restores the activity either way, for the steps that follow.
    MainActivity.activity = null;
    try {
      r.run(LAT, LNG, true);
    } finally {
      MainActivity.activity = a;
    }
    assertEquals(0, lock.get());
  }

  @Test
  public void observationRefreshThrottle() {
    go();
    assertThrottled(WxObsManager::checkForObs, WxObsManager.inProgress, "/metars/",
        () -> WxObsManager.lastRefreshTime = ago(6000));
    assertFreedOnError(WxObsManager::checkForObs, WxObsManager.inProgress);
  }

  @Test
  public void alertCheckThrottleAndArea() {
    MainActivity a = go();
    waitVisible(R.id.ctrl_wx_alert);
    assertThrottled(WxAlertManager::checkForAlerts, WxAlertManager.checkRunning, "/alerts/",
        () -> WxAlertManager.lastCheck = ago(6000));
    WxAlertManager.checkForAlerts(61.2, -149.9, false); // Anchorage: out of area, nothing sent
    assertEquals(0, WxAlertManager.checkRunning.get());
    assertEquals(View.GONE, a.findViewById(R.id.ctrl_wx_alert).getVisibility());
    assertTrue(WxAlertManager.activeAlerts.isEmpty());
    assertFreedOnError(WxAlertManager::checkForAlerts, WxAlertManager.checkRunning);
  }

  @Test
  public void forecastRefreshThrottleAndArea() {
    // both managers serve the contiguous US box and Hawaii, bounds inclusive
    double n = WxAlertManager.northBound, s = WxAlertManager.southBound, w = WxAlertManager.westBound,
        e = WxAlertManager.eastBound, hn = WxAlertManager.hawaiiNorth, hs = WxAlertManager.hawaiiSouth,
        hw = WxAlertManager.hawaiiWest, he = WxAlertManager.hawaiiEast, d = 1e-6;
    double[][] in = {{n, w}, {s, e}, {hn, hw}, {hs, he}};
    // Each out point pushes one bound out by 1e-6 and keeps the other coordinate inside the box.
    double[][] out = {{n + d, -100}, {s - d, -100}, {40, w - d}, {40, e + d}, {hn + d, -157}, {hs - d, -157},
        {20, hw - d}, {20, he + d}};
    for (double[][] set : new double[][][] {in, out}) {
      for (double[] p : set) {
        String at = Arrays.toString(p);
        // set == in compares array identity, so it gives true for the in points and false for the
        // out points.
        assertEquals(at, set == in, WxAlertManager.inAlertArea(p[0], p[1]));
        assertEquals(at, set == in, ShortTermForecastManager.isInServiceArea(p[0], p[1]));
      }
    }

    MainActivity a = go();
    waitVisible(R.id.ctrl_short_fcst);
    assertThrottled(ShortTermForecastManager::refreshForecast, ShortTermForecastManager.inProgress, "/drvcnd/",
        () -> ShortTermForecastManager.lastRefreshTime = ago(6000));
    ShortTermForecastManager.refreshForecast(61.2, -149.9, false); // out of area, nothing sent
    assertEquals(0, ShortTermForecastManager.inProgress.get());
    assertEquals(View.GONE, a.findViewById(R.id.ctrl_short_fcst).getVisibility());
    assertTrue(ShortTermForecastManager.cachedForecasts.get().isEmpty());
    assertFreedOnError(ShortTermForecastManager::refreshForecast, ShortTermForecastManager.inProgress);
  }

  @Test
  public void incidentRefreshThrottle() {
    go();
    assertThrottled(BingEventManager::refreshMarkers, BingEventManager.pendingUpdates, "/bingincidents/",
        () -> BingEventManager.lastUpdate = ago(6000));
    // without the map's visible bounds nothing is sent, and the lock is freed
    DataSync.visibleBounds = null;
    BingEventManager.refreshMarkers(LAT, LNG, true);
    assertEquals(0, BingEventManager.pendingUpdates.get());
  }
}
