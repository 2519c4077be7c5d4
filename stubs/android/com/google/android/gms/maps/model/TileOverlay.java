package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for a tile overlay on the map. Nothing is drawn or cached: whoever plays the renderer
 * asks the provider for each tile it needs.
 */
public final class TileOverlay {

    private final List<TileOverlay> overlays;
    public final TileProvider provider;
    public boolean visible;

    public TileOverlay(List<TileOverlay> overlays, TileOverlayOptions options) {
        this.overlays = overlays;
        provider = options.provider;
        visible = options.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void clearTileCache() {
    }

    public void remove() {
        overlays.remove(this);
    }
}
