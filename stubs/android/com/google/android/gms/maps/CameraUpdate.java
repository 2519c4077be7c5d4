package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for a camera change: a new position, or a zoom step from the current one. */
public final class CameraUpdate {

    private final CameraPosition position;
    private final float zoomBy;

    CameraUpdate(CameraPosition position, float zoomBy) {
        this.position = position;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        float zoom = Math.max(2, Math.min(21, current.zoom + zoomBy));
        return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
    }
}
