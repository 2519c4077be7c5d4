package com.google.android.gms.maps.model;

/**
 * Stand-in for a marker's description: its title, position, anchor, rotation, whether it lies
 * flat on the map, and its icon.
 */
public final class MarkerOptions {

    public String title;
    public LatLng position;
    public float anchorU = 0.5f;
    public float anchorV = 1f;
    public float rotation;
    public boolean flat;
    public BitmapDescriptor icon;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
