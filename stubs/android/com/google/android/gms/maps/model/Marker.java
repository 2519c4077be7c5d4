package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** Stand-in for a marker on the map. */
public final class Marker {

    private final GoogleMap map;
    private final String id;
    public final MarkerOptions options;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.markers.remove(this);
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }
}
