/*
 * Tests ApiClient's parsers and senders end to end. Each test launches the app against Backend,
 * makes one request through a fresh ApiClient whose listener collects the reply, and checks the
 * parsed objects field by field against the data Backend serves. The call helper pumps the main
 * looper until the listener fires, so each test can read the result as if it were synchronous.
 * Senders built with a null listener give no reply, so their effects are read from Backend's
 * stored reports and request log instead.
 */
package com.draveno.android;

import static com.draveno.android.Harness.*;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import backend.Report;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient's parsers and senders, through the real HTTP path with the backend stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * setUp runs before each test. storedSettings also turns off the agreement screen, so nothing
     * keeps launch from reaching the first loaded data. The commit must come before launch because
     * MainActivity reads the stored preferences when it is created.
     */
    @Before
    public void setUp() {
        storedSettings().commit(); // no weather layer, so no layer refresh timer sends requests meanwhile
        launch();
    }

    /** Runs one request and waits for the listener's result (which may be null). */
    private static <T> T call(Consumer<ApiClient<T>> request) {
        // The listener is got::add, so the first reply lands at index 0. A null reply still adds
        // an element, which is why the wait checks isEmpty and not the value. If the listener
        // never runs, waitFor fails after 20 s.
        List<T> got = new ArrayList<>();
        request.accept(new ApiClient<>(got::add));
        waitFor("the reply", () -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void alerts() {
        // Backend answers two alerts at the default point, the warning first and then the watch.
        List<WxAlert> alerts = call(c -> c.getAlerts(LAT, LNG));
        assertEquals(2, alerts.size());
        WxAlert w = alerts.get(0), f = alerts.get(1);
        assertEquals("Severe Thunderstorm Warning", w.type);
        assertEquals("Severe Thunderstorm Warning for Central Cook County", w.title);
        assertEquals("Cook, IL", w.area);
        assertEquals("For your protection move to an interior room on the lowest floor of a building.", w.instruction);
        // Only the head of the bulletin is compared, and the message argument prints the whole
        // bulletin on failure. The expected text keeps the blank lines and the two-space indent,
        // so the parser must keep the bulletin's line breaks.
        assertTrue(w.bulletin, w.bulletin.startsWith("The weather office in Chicago has issued a\n\n* Severe Thunderstorm "
                + "Warning for...\n  Central Cook County in northeastern Illinois...\n\n* Until"));
        assertEquals("Flood Watch", f.type);
        // A watch without an instruction parses to the empty string, not null.
        assertEquals("", f.instruction);
        assertTrue(f.bulletin, f.bulletin.startsWith("* WHAT...Flooding caused by excessive rainfall is possible.\n\n* WHERE"));
        List<WxAlert> dallas = call(c -> c.getAlerts(32.7767, -96.7970));
        // A point with no alerts gives an empty list rather than null.
        assertTrue(dallas.isEmpty());
    }

    /**
     * Puts the thirteen numeric fields in one fixed order so a single assertArrayEquals can
     * compare them. The order must match the comment above the expected arrays. Missing values are
     * NaN, and JUnit's delta comparison treats NaN as equal to NaN.
     */
    private static double[] fields(WeatherObservation o) {
        return new double[] {o.tempF, o.tempC, o.visibilityMi, o.dewPointF, o.dewPointC, o.humidityPct, o.heatIndexF,
                o.windChillF, o.heatIndexC, o.windChillC, o.windDegrees, o.windSpeedMph, o.windGustMph};
    }

    @Test
    public void observation() {
        // The default zone is saved here and restored in the finally block, because it is JVM-wide
        // and would otherwise carry into later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago")); // observation_time must still read as UTC
        WeatherObservation o;
        try {
            o = call(c -> c.getObservation(LAT, LNG));
        } finally {
            TimeZone.setDefault(zone);
        }
        // temp_f, temp_c, visibility_mi, dewpoint_f, dewpoint_c, relative_humidity, heat_index_f, windchill_f,
        // heat_index_c, windchill_c, wind_degrees, wind_mph, wind_gust_mph (no heat index in the cold)
        double nan = Double.NaN;
        // Worked pairs: 50 F is 10 C; dew point 42.8 F is 6 C, since (42.8 - 32) * 5 / 9 = 6; wind
        // chill 44.6 F is 7 C.
        assertArrayEquals(new double[] {50, 10, 6, 42.8, 6, 76, nan, 44.6, nan, 7, 270, 15, 24}, fields(o), 1e-9);
        assertEquals("KMDW", o.stationId);
        long age = System.currentTimeMillis() - o.observedAt.getTime();
        // The observation time must be an exact UTC hour, with milliseconds divisible by 3600000,
        // and at most 61 minutes old. Read as Chicago local time instead, it would be shifted by
        // whole hours and fail the age bound.
        assertTrue("observed " + o.observedAt, o.observedAt.getTime() % 3600000 == 0 && age >= 0 && age < 3660000);
        assertEquals(1, o.phenomena.size());
        assertEquals("-", o.phenomena.get(0).rawIntensity);
        assertEquals("RA", o.phenomena.get(0).rawDescriptor);
        assertEquals(2, o.cloudLayers.size());
        assertEquals("OVC", o.cloudLayers.get(1).skyCode);
        // The OVC layer gives coverage 8, a full sky in eighths.
        assertEquals(8, o.cloudLayers.get(1).coverage);

        // Denver: no heat index, wind chill or gust; the temperatures fall back to temp_f and temp_c
        WeatherObservation d = call(c -> c.getObservation(39.7392, -104.9903));
        assertArrayEquals(new double[] {64.4, 18, 10, 28.4, -2, 26, nan, nan, nan, nan, 200, 8, nan}, fields(d), 1e-9);
        // With neither heat index nor wind chill, the feels-like values fall back to tempF 64.4
        // and tempC 18.
        assertEquals(64.4, d.getFeelsLikeF(), 1e-9);
        assertEquals(18, d.getFeelsLikeC(), 1e-9);
        // In the cold observation the wind chill wins: 44.6 F and 7 C rather than the temperature
        // of 50 F.
        assertEquals(44.6, o.getFeelsLikeF(), 1e-9);
        assertEquals(7, o.getFeelsLikeC(), 1e-9);
        // Dallas: the heat index, 32.5 C
        WeatherObservation h = call(c -> c.getObservation(32.7767, -96.7970));
        // 90.5 F converts to 32.5 C: (90.5 - 32) * 5 / 9 = 32.5.
        assertEquals(90.5, h.heatIndexF, 1e-9);
        assertEquals(32.5, h.heatIndexC, 1e-9);
        assertEquals(90.5, h.getFeelsLikeF(), 1e-9);
        assertEquals(32.5, h.getFeelsLikeC(), 1e-9);

        // A point with no observation still returns from call, because the listener is invoked
        // with null.
        assertNull(call(c -> c.getObservation(45.0, -100.0)));
    }

    @Test
    public void userReports() {
        // the app's argument order: north, west, south, east, then the event-type mask
        List<TrafficEvent> got = call(c -> c.getUserEvents(42.0, -88.0, 41.7, -87.5, -1));
        // The parsed list must keep the order of Backend's four seeded reports. Score maps to
        // confirmCount and isMyDirection to sameDirection.
        List<Report> seeds = backend.reports();
        assertEquals(4, got.size());
        for (int i = 0; i < 4; i++) {
            Report r = seeds.get(i);
            TrafficEvent e = got.get(i);
            assertEquals(r.ts, e.timestamp);
            assertEquals(r.lat, e.latitude, 1e-9);
            assertEquals(r.lng, e.longitude, 1e-9);
            assertEquals(r.events, e.items);
            assertEquals(r.speed, e.speed, 1e-9);
            assertEquals(r.bearing, e.bearing, 1e-9);
            assertEquals(r.tagName, e.tagName);
            assertEquals(r.score, e.confirmCount);
            assertEquals(r.key, e.key);
            assertEquals(r.isMyDirection, e.sameDirection);
        }
        List<Object> never = new ArrayList<>();
        // Mask 0 asks for no event types, so this listener must never run and no request ending in
        // /0 may reach Backend. It is started before the next call so that, with requests running
        // in order, its absence can be observed.
        new ApiClient<>(never::add).getUserEvents(42.0, -88.0, 41.7, -87.5, 0);
        // A mask with only bit 12 set matches none of the seeded reports, and the reply is an
        // empty list rather than no reply.
        List<TrafficEvent> none = call(c -> c.getUserEvents(42.0, -88.0, 41.7, -87.5, 1 << 12));
        assertTrue(none.isEmpty());
        // requests run one after another, so a request for the 0 call would have been answered by now
        assertTrue(never.isEmpty());
        assertFalse(backend.requests().stream().anyMatch(r -> r.contains("userincidents") && r.endsWith("/0")));
    }

    @Test
    public void incidents() {
        // now is read before the request, so the server's clock reading falls at or after it.
        long now = System.currentTimeMillis();
        List<MapEvent> got = call(c -> c.getBingUserEvents(42.0, -88.0, 41.7, -87.5));
        assertEquals(4, got.size());
        // Indices 0 and 2 hold the crash and the road works; the other two entries only count
        // toward the size.
        MapEvent crash = got.get(0), work = got.get(2);
        assertEquals(41.882, crash.latitude, 1e-9);
        assertEquals(-87.64, crash.longitude, 1e-9);
        assertEquals(1, crash.reportType);
        assertEquals(3, crash.severity);
        assertEquals("Crash on Congress Pkwy EB at Halsted St", crash.description);
        assertEquals("Left lane blocked", crash.lane);
        assertFalse(crash.roadClosed);
        // The server gives both ends from one clock reading: their span is exact, the anchor is loose
        // so that a jump of the machine's wall clock during the request does not fail the test.
        assertEquals(now - 30 * 60000, crash.startTime.getTime(), 600000);
        // 150 minutes from start to end: a start 30 minutes ago puts the end 120 minutes ahead.
        assertEquals(150 * 60000, crash.endTime.getTime() - crash.startTime.getTime());
        assertEquals(9, work.reportType);
        assertTrue(work.roadClosed);
        // The road works began one day (1440 minutes) ago and span four days (5760 minutes).
        assertEquals(now - 1440 * 60000, work.startTime.getTime(), 600000);
        assertEquals(5760 * 60000L, work.endTime.getTime() - work.startTime.getTime());
    }

    @Test
    public void serverConfig() {
        // Every field starts from a value different from what the server sends, so each assertion
        // proves loadServerConfig wrote it. A value left over from launch could not pass.
        AppConfig.serverHost = null;
        AppConfig.aesKey = AppConfig.aesIv = null;
        AppConfig.adsEnabled = AppConfig.bingEventsEnabled = AppConfig.logEntriesEnabled = false;
        AppConfig.mapAdEnabled = AppConfig.fragmentAdsEnabled = true;
        AppConfig.timestampUpdateSeconds = AppConfig.userEventsLookBackMinutes = AppConfig.userEventsThrottleSeconds = 0;
        AppConfig.userEventsMinDistanceMeters = AppConfig.alertsThrottleSeconds = AppConfig.alertsMinDistanceMeters = 0;
        // The reply value is ignored: the listener only signals completion, and the results are
        // read from AppConfig's static fields.
        call(c -> c.loadServerConfig());
        assertEquals("trafficdata.example", AppConfig.serverHost);
        // 16 bytes for both the key and the IV match AES with a 128-bit key and block.
        assertEquals(16, AppConfig.aesKey.length);
        assertEquals(16, AppConfig.aesIv.length);
        assertTrue(AppConfig.adsEnabled && AppConfig.bingEventsEnabled && AppConfig.logEntriesEnabled);
        assertFalse(AppConfig.mapAdEnabled || AppConfig.fragmentAdsEnabled);
        // Order: timestamp update seconds, user-event look-back minutes, user-event throttle
        // seconds and minimum distance, then alert throttle seconds and minimum distance.
        assertArrayEquals(new int[] {5, 60, 5, 100, 5, 100}, new int[] {AppConfig.timestampUpdateSeconds, AppConfig.userEventsLookBackMinutes,
                AppConfig.userEventsThrottleSeconds, AppConfig.userEventsMinDistanceMeters, AppConfig.alertsThrottleSeconds,
                AppConfig.alertsMinDistanceMeters});
    }

    @Test
    public void timestampsCappedNewestFirst() throws Exception {
        // nolayer is a layer Backend does not serve, so its listener must never fire. It is queued
        // before the wxradar call, so an answer for it would have arrived before that reply.
        List<Object> never = new ArrayList<>();
        new ApiClient<>(never::add).getTimestamps("nolayer", 3);
        String[] frames = call(c -> c.getTimestamps("wxradar", 3));
        assertTrue(never.isEmpty());
        assertEquals(3, frames.length);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long newest = format.parse(frames[0]).getTime();
        // The newest frame must be under 6 minutes old, and each older one exactly 5 minutes
        // earlier. For example: 1210, then 1205, then 1200, cut at the limit of 3.
        assertTrue(frames[0], System.currentTimeMillis() - newest < 6 * 60000);
        for (int i = 1; i < 3; i++) assertEquals(newest - i * 5 * 60000, format.parse(frames[i]).getTime());
    }

    @Test
    public void reportEncryptedForBackendAndFlagged() {
        // as MainActivity.onUserEventMenuBtnClick stores the fix
        AlertStore.latitude = 41.875;
        AlertStore.longitude = -87.625;
        AlertStore.speed = 12.5;
        AlertStore.altitude = 181;
        AlertStore.bearing = 45;
        AlertStore.fixTimeMs = 1700000000123L;
        AppSettings.tagName = "Tester";
        // The listener is null, so nothing signals completion; the test polls for a fifth report
        // after the four seeds. The false argument arrives as isMyDirection false, and every field
        // must survive Backend's decryption.
        new ApiClient<>(null).submitUserInput("live", "hail,wind", false);
        waitFor("the report", () -> backend.reports().size() == 5);
        Report r = backend.reports().get(4);
        assertEquals("hail,wind", r.events);
        assertArrayEquals(new double[] {41.875, -87.625, 12.5, 181, 45}, new double[] {r.lat, r.lng, r.speed, r.altitude,
                r.bearing}, 1e-9);
        assertEquals(1700000000123L, r.ts);
        assertEquals("Tester", r.tagName);
        assertFalse(r.isMyDirection);
        // A flag of true raises the score from 0 to 1 and false lowers it back. Each step is
        // awaited on Backend's stored score, since these calls have no listener.
        new ApiClient<>(null).sendUserIncidentFlag(r.key, true);
        waitFor("the confirmation", () -> backend.reports().get(4).score == 1);
        new ApiClient<>(null).sendUserIncidentFlag(r.key, false);
        waitFor("the dismissal", () -> backend.reports().get(4).score == 0);
    }
}
