package com.google.android.gms.maps.model;

/** Stand-in for a tile overlay's description. */
public final class TileOverlayOptions {

    TileProvider provider;
    boolean visible = true;

    public TileOverlayOptions tileProvider(TileProvider provider) {
        this.provider = provider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
