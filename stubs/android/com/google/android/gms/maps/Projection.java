package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Stand-in for the map's projection: what the map view shows, from the camera and the view's size. */
public class Projection {

    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    /** A 256 dp tile spans 360 / 2^zoom degrees of longitude; latitude shrinks by cos(latitude). */
    public VisibleRegion getVisibleRegion() {
        // This is a flat estimate around the target that ignores tilt and bearing, while the
        // library projects the drawn map. A view that has not been measured gives a region of zero
        // size.
        CameraPosition camera = map.getCameraPosition();
        float density = map.view.getResources().getDisplayMetrics().density;
        double degreesPerPx = 360.0 / (256 * density * Math.pow(2, camera.zoom));
        double halfWidth = map.view.getWidth() * degreesPerPx / 2;
        double halfHeight = map.view.getHeight() * degreesPerPx / 2 * Math.cos(Math.toRadians(camera.target.latitude));
        LatLng southWest = new LatLng(camera.target.latitude - halfHeight, camera.target.longitude - halfWidth);
        LatLng northEast = new LatLng(camera.target.latitude + halfHeight, camera.target.longitude + halfWidth);
        return new VisibleRegion(new LatLngBounds(southWest, northEast));
    }
}
