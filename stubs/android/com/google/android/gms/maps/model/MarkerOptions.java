package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker's description: L sets its tag, t its anchor, K its rotation and u whether
 * it lies flat on the map.
 */
public final class MarkerOptions {

    public String tag;
    public LatLng position;
    public float anchorU = 0.5f;
    public float anchorV = 1f;
    public float rotation;
    public boolean flat;
    public BitmapDescriptor icon;

    public MarkerOptions L(String tag) {
        this.tag = tag;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions t(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions K(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions u(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
