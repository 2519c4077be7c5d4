package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the mobile ads SDK: there is no ad service here, so there is nothing to start. */
public final class MobileAds {

    /**
     * The body is empty here, while the SDK starts its ad service.
     */
    public static void initialize(Context context) {
    }
}
