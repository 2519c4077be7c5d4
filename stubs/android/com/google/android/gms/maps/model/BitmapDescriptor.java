package com.google.android.gms.maps.model;

/** Stand-in for a marker's image: the drawable resource it comes from. */
public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
