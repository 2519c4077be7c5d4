package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the renderer's map view: an empty view that owns one stand-in GoogleMap. */
public class MapView extends View {

    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoogleMap getMap() {
        // This never gives null, while the library's getMap could return null.
        if (map == null) {
            map = new GoogleMap(this);
        }
        return map;
    }
}
