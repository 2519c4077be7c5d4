package com.google.android.gms.maps.model;

/** Stand-in for the source of an overlay's tiles; NO_TILE means there is none for that place. */
public interface TileProvider {

    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
