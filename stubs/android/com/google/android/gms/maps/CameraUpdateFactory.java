package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for the renderer's camera updates; b() zooms in one level, c() zooms out one level. */
public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, 0);
    }

    public static CameraUpdate b() {
        return new CameraUpdate(null, 1);
    }

    public static CameraUpdate c() {
        return new CameraUpdate(null, -1);
    }
}
