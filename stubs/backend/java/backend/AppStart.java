// The start command (README): runs the app as its host would, here under Robolectric, with the
// backend stand-in answering; it does the host's and the device's part and prints the main screen.
// Not part of the default test run: mvn test -Dtest=AppStart [-Dstart.lat=.. -Dstart.lng=..]
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draveno.android.AppSettings;
import com.draveno.android.DataSync;
import com.draveno.android.MainActivity;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        double lat = Double.parseDouble(System.getProperty("start.lat", "41.8781"));
        double lng = Double.parseDouble(System.getProperty("start.lng", "-87.6298"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // The main looper runs until the map is set up and the first replies are in, at most 30 s.
        long end = System.currentTimeMillis() + 30000;
        long settled = Long.MAX_VALUE;
        int requests = -1;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = backend.requests().size();
            if (DataSync.map == null || now != requests) {
                requests = now;
                settled = System.currentTimeMillis() + 1500;
            } else if (System.currentTimeMillis() > settled) {
                break;
            }
            Thread.sleep(50);
        }

        Resources res = activity.getResources();
        System.out.println("\n=== Main screen at " + lat + ", " + lng + " ===");
        TextView status = activity.findViewById(com.draveno.android.R.id.loading_status);
        System.out.println("Loading status: " + (status.getVisibility() == View.VISIBLE ? status.getText() : "gone"));
        printViews(activity.findViewById(android.R.id.content), res, "");
        if (DataSync.map == null) {
            System.out.println("(the map was not set up)");
            return;
        }
        System.out.println("Camera: " + DataSync.cameraPosition.target + " zoom " + DataSync.cameraPosition.zoom);
        System.out.println("Markers on the map:");
        int cityPins = 0;
        for (Marker m : DataSync.map.markers) {
            if ("zpin".equals(m.options.title)) {
                cityPins++;
                continue;
            }
            System.out.println("  " + (m.options.title == null ? "report" : m.options.title) + " "
                    + res.getResourceEntryName(m.options.icon.resourceId) + " at " + m.options.position);
        }
        System.out.println("  city pins: " + cityPins);
        for (TileOverlay overlay : DataSync.map.tileOverlays) {
            // The renderer's part: one tile of the layer, over the user's position at zoom 8.
            int x = (int) ((lng + 180) / 360 * 256);
            double rad = Math.toRadians(lat);
            int y = (int) ((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * 256);
            Tile tile = overlay.provider.getTile(x, y, 8);
            System.out.println("Weather layer " + AppSettings.layer + (overlay.visible ? " shown" : " hidden")
                    + ", tile 8/" + x + "/" + y + ": " + tile.width + "x" + tile.height);
        }
    }

    /** Each visible view with an id, and its text. */
    private static void printViews(View view, Resources res, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            line = res.getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line = (line == null ? "" : line + ": ") + "\"" + ((TextView) view).getText() + "\"";
        }
        if (line != null) {
            System.out.println(indent + line);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), res, line == null ? indent : indent + "  ");
            }
        }
    }
}
