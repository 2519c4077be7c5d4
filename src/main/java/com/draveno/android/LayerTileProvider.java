/*
 * Supplies map tiles for one frame of the server layer. getTile skips tiles outside two fixed
 * regions and builds a URL from the server host, layer, frame and tile coordinates. It then
 * downloads the image, redraws it through a Paint whose alpha follows the opacity, and returns it
 * as a 256x256 PNG Tile. Any failure gives NO_TILE. setOpacity changes the alpha used for tiles
 * fetched afterwards.
 */
package com.draveno.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class LayerTileProvider implements TileProvider {

  private String layerFrame;
  private Paint paint = new Paint();

  /**
   * Bounds use the normalized coordinates of shouldFetchTile; each MinY is the upper edge and is
   * larger than MaxY.
   */
  static double regionOneMinX = -0.7090020862437524;
  static double regionOneMaxX = -0.36954409931565574;
  static double regionOneMinY = 0.3252398623305723;
  static double regionOneMaxY = 0.12326178520962115;

  static double regionTwoMinX = -0.9011648759642635;
  static double regionTwoMaxX = -0.8488978194078203;
  static double regionTwoMinY = 0.13981233394706666;
  static double regionTwoMaxY = 0.08683888627527452;

  static boolean shouldFetchTile(int x, int y, int z) {

    // Tile bounds in normalized [-1, 1] map coordinates, y pointing up.
    double xNormMin = x / ( (double) (1 << z) ) * 2.0 - 1.0;
    // Example: z=1, x=0, y=0 gives x from -1.0 to 0.0 and y from 1.0 down to 0.0.
    double yNormMin = 1.0 - y / ( (double) (1 << z) ) * 2.0;
    double xNormMax = (x + 1) / ( (double) (1 << z) ) * 2.0 - 1.0;
    double yNormMax = 1.0 - (y + 1) / ( (double) (1 << z) ) * 2.0;

    // A tile overlaps unless it lies wholly right, left, below or above the region; the z=1, x=0,
    // y=0 tile passes all four tests for region one.
    boolean inRegionOne = !((xNormMin > regionOneMaxX) || (xNormMax < regionOneMinX) || (yNormMin < regionOneMaxY)
        || (yNormMax > regionOneMinY));

    boolean inRegionTwo = !((xNormMin > regionTwoMaxX) || (xNormMax < regionTwoMinX) || (yNormMin < regionTwoMaxY)
        || (yNormMax > regionTwoMinY));

    // Only tiles overlapping one of the two regions are requested.
    return inRegionOne || inRegionTwo;
  }

  private Bitmap drawWithAlpha(Bitmap p) {
    // Drawing into a fresh transparent bitmap applies the paint's alpha to every source pixel.
    Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    c.drawBitmap(p, 0, 0, paint);
    return b;
  }

  private URL buildTileUrl( int x, int y, int z ) {
    URL url = null;
    try {
      // Locale.US keeps the numbers in ASCII digits; the path order is z, x, y.
      url = new URL(
          String.format(
              Locale.US, "https://tiles.%s/api/layers/%s/%s/%d/%d/%d", AppConfig.serverHost,
              AppSettings.layer, layerFrame, z, x, y));
    } catch (Exception ex) {
      // A bad URL is logged and null is returned, which getTile turns into NO_TILE.
      AppLogger.logEvent(ex.toString());
    }
    return url;
  }

  /**
   * Create a new layer tile provider for a frame of the server layer.
   *
   * @param frame frame of AppSettings.layer used in the tile URL
   * @param opacity opacity in percent
   */
  public LayerTileProvider(String frame, int opacity) {
    layerFrame = frame;
    setOpacity(opacity);
  }

  @Override
  public Tile getTile(int x, int y, int z) {

    if (!shouldFetchTile(x, y, z)) {
      return TileProvider.NO_TILE;
    }

    URL url = buildTileUrl(x, y, z);
    if (url == null) {
      return TileProvider.NO_TILE;
    }

    Tile ret = TileProvider.NO_TILE;
    HttpURLConnection conn = null;
    ByteArrayOutputStream bytes = null;

    try {
      conn = (HttpURLConnection) url.openConnection();
      // A response of exactly 120 bytes is not decoded, so the tile stays NO_TILE.
      if (conn.getContentLength() != 120) {
        // Any exception from decoding, redrawing or compressing leaves ret as NO_TILE.
        Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(conn.getInputStream()));
        bmp = drawWithAlpha(bmp);
        bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);

        ret = new Tile(256, 256, bytes.toByteArray());
      }
    } catch (Exception ex) {
      // A failed download leaves the tile empty.
    } finally {
      try {
        if (bytes != null) {
          bytes.close();
        }
      } catch (IOException e) {
      }
      if (conn != null) {
        conn.disconnect();
      }
    }

    return ret;
  }

  public void setOpacity(int value) {
    // Percent to 0–255 alpha: 100 gives about 255 and rounds to 255, and 0 gives 0.
    paint.setAlpha((int)Math.round(value * 2.55));
  }
}
