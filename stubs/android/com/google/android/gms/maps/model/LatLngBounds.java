package com.google.android.gms.maps.model;

/** Stand-in for the renderer's bounds. */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southWest, LatLng northEast) {
        southwest = southWest;
        northeast = northEast;
    }
}
