/*
 * Checks rules that need no screen interaction. Hand-built WxPhenomenon, SkyConditionText and
 * WeatherObservation objects, static TextFormatter helpers and the managers' static lookups are
 * checked on their own. Only the tile fetch launches the app, since it needs the Harness backend
 * to record its request.
 */
package com.draveno.android;

import static com.draveno.android.Harness.*;
import static com.draveno.android.TextFormatter.*;
import static org.junit.Assert.*;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: text formatting, weather condition text and icons, tile region, labels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** A launch with settings stored by an earlier run, so no weather layer (nor its refresh timer) is on. */
    private static void launchNoLayer() {
        storedSettings().commit();
        launch();
    }

    @Test
    public void forecastCodes() {
        // Comma-separated codes are looked up one by one and joined with ", ". Entries that match
        // no known code, here "XX" and " LgA", are left out.
        assertEquals("Gusty Winds, Frequent Lightning", describeHazards("GW,XX,FL"));
        assertEquals("Tornado", describeHazards("TOR, LgA"));
        assertEquals("", describeHazards(""));
        assertEquals("Very Light", intensityText("--"));
        assertEquals("Light", intensityText("-"));
        // Unknown codes give an empty string. Matching is on the code exactly as given, so "sct"
        // maps to nothing.
        assertEquals("", intensityText("x"));
        assertEquals("Slight Chance", coverageText("SChc"));
        assertEquals("", coverageText("sct"));
        assertEquals("Freezing Rain", phenomenonText("ZR"));
        assertEquals("", phenomenonText("Q"));
    }

    @Test
    public void windSectors() {
        // N appears twice because the north sector wraps around 360. from[i] is the start of
        // sector i, checked both at that start and 0.02 below the next start; the last check is
        // 359.99, still N.
        String[] names = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        double[] from = {0, 22.5, 67.5, 112.5, 157.5, 202.5, 247.5, 292.5, 337.5, 360.01};
        for (int i = 0; i < names.length; i++) {
            assertEquals("at " + from[i], names[i], windDirection(from[i], true));
            assertEquals("below " + from[i + 1], names[i], windDirection(from[i + 1] - 0.02, true));
        }
        assertEquals("Northeast", windDirection(45, false));
        assertEquals("North", windDirection(360, false));
        // Anything outside 0 to 360, and NaN, counts as variable wind.
        for (double d : new double[] {-0.01, 360.01, Double.NaN}) {
            assertEquals("Var", windDirection(d, true));
            assertEquals("Variable", windDirection(d, false));
        }
    }

    private static WxPhenomenon wx(String intensity, String phenomenon, String qualifier) {
        // The second argument fills rawDescriptor and the third fills rawPrecipitation; the
        // remaining raw fields are set to empty.
        WxPhenomenon p = new WxPhenomenon();
        p.rawIntensity = intensity;
        p.rawDescriptor = phenomenon;
        p.rawPrecipitation = qualifier;
        p.rawProximity = p.rawObscuration = p.rawOther = "";
        return p;
    }

    private static SkyConditionText sky(String code, int coverage) {
        SkyConditionText s = new SkyConditionText();
        s.skyCode = code;
        s.coverage = coverage;
        return s;
    }

    private static WeatherObservation check(String text, int icon, int localHour, Object... parts) {
        // Parts are sorted by type into phenomena or cloud layers in the order given. The text
        // serves as the message for the icon assertion, and the observation is returned so a
        // caller can change it afterwards.
        WeatherObservation o = new WeatherObservation();
        o.localHour = localHour;
        for (Object p : parts) {
            if (p instanceof WxPhenomenon) o.phenomena.add((WxPhenomenon) p);
            else o.cloudLayers.add((SkyConditionText) p);
        }
        assertEquals(text, o.getConditionText());
        assertEquals(text, icon, o.getIconResource());
        return o;
    }

    @Test
    public void conditionTextAndIcon() {
        // phenomena win over clouds
        check("Light Rain", R.drawable.wx_rain, 12, wx("-", "RA", ""), sky("BKN", 6));
        check("Light Rain, Heavy Snow", R.drawable.wx_snow, 12, wx("-", "RA", ""), wx("+", "SN", ""));
        check("Thunderstorm and Heavy Rain", R.drawable.wx_storm, 12, wx("+", "TS", "RA"));
        check("Thunderstorm and Hail", R.drawable.wx_storm, 12, wx("", "TS", "GR"));
        check("Light Snow Showers", R.drawable.wx_snow, 12, wx("-", "SH", "SN"));
        check("Hail", R.drawable.wx_ice, 12, wx("", "GR", ""));
        // the last period with coverage >= 0 wins; with none, the first
        check("Mostly Cloudy", R.drawable.wx_cloudy, 12, sky("SCT", 3), sky("BKN", 6), sky("OVC", -1));
        check("Overcast", R.drawable.wx_cloudy, 12, sky("OVC", -1), sky("SCT", -1));
        check("Clear", R.drawable.wx_clear, 22, sky("CLR", 0));
        check("Sunny", R.drawable.wx_sun, 12, sky("CLR", 0));
        check("A Few Clouds", R.drawable.wx_pcloudy_night, 22, sky("FEW", 1));
        check("Partly Cloudy", R.drawable.wx_pcloudy_night, 5, sky("SCT", 3));
        check("Partly Cloudy", R.drawable.wx_pcloudy, 6, sky("SCT", 3));
        // nothing reported: by the hour (night is after 18 and before 6)
        check("Sunny", R.drawable.wx_sun, 18);
        check("Clear", R.drawable.wx_clear, 19);
        WeatherObservation o = check("Clear", R.drawable.wx_clear, 5);
        // Changing the hour and adding rain after the first call leaves the text as it was,
        // showing that it is computed once.
        o.localHour = 12;
        o.phenomena.add(wx("-", "RA", ""));
        assertEquals("Clear", o.getConditionText()); // cached
    }

    @Test
    public void tileRegionAndFetch() {
        // At zoom 4 the world is 16 by 16 tiles; zoom 0 is a single tile, which is always fetched.
        assertTrue(LayerTileProvider.shouldFetchTile(4, 5, 4)); // Chicago
        assertFalse(LayerTileProvider.shouldFetchTile(8, 5, 4)); // Paris
        assertTrue(LayerTileProvider.shouldFetchTile(0, 7, 4)); // Hawaii, region two only
        assertFalse(LayerTileProvider.shouldFetchTile(0, 8, 4)); // south of Hawaii
        assertTrue(LayerTileProvider.shouldFetchTile(0, 0, 0));

        launchNoLayer();
        AppSettings.layer = "wxradar";
        LayerTileProvider tiles = new LayerTileProvider("202401010000", 50);
        int before = backend.requests().size();
        // A tile outside the region comes back as NO_TILE without any request being made.
        assertSame(TileProvider.NO_TILE, tiles.getTile(8, 5, 4));
        assertEquals(before, backend.requests().size());
        Tile tile = tiles.getTile(4, 5, 4);
        // The path is layer, timestamp, zoom, x, y, while getTile takes x, y, zoom.
        assertTrue(backend.requests().contains("GET tiles.trafficdata.example /api/layers/wxradar/202401010000/4/4/5"));
        assertEquals(256, tile.width);
        assertEquals(256, tile.height);
        assertTrue(tile.data.length > 0);
    }

    @Test
    public void eventLabelsAndIcons() {
        assertEquals("Ponding", UserEventsManager.getTypeLabel("flooding"));
        assertEquals(R.drawable.menu_flood, UserEventsManager.getMenuIcon("flooding"));
        assertEquals("Wind Gust", UserEventsManager.getTypeLabel("wind"));
        assertEquals(R.drawable.menu_road_work, UserEventsManager.getMenuIcon("road_work"));
        // An unknown report type falls back to the Hazard label and menu icon.
        assertEquals("Hazard", UserEventsManager.getTypeLabel("volcano"));
        assertEquals(R.drawable.menu_hazard, UserEventsManager.getMenuIcon("volcano"));
        assertEquals(R.drawable.pin_road_work, BingEventManager.pinIconFor(9));
        assertEquals(R.drawable.pin_hazard, BingEventManager.pinIconFor(8));
        assertEquals("Congestion", BingEventManager.typeLabel(2));
        assertEquals("Weather", BingEventManager.typeLabel(11));
        assertEquals("Incident", BingEventManager.typeLabel(12));
        assertEquals("Major", BingEventManager.impactLabel(4));
        assertEquals("Low Impact", BingEventManager.impactLabel(1));
    }
}
