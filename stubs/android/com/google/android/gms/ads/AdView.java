package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Stand-in for the banner view: it keeps what it was asked to load, shows no ad and fetches nothing. */
public class AdView extends View {

    public AdSize adSize;
    public String adUnitId;
    public AdRequest loadedRequest;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        // This only keeps the request, while the SDK would fetch and show an ad.
        loadedRequest = request;
    }

    public void destroy() {
        loadedRequest = null;
    }
}
