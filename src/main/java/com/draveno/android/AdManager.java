/*
 * Shows and refreshes the banner ad in an activity's layout, gated on the ad-free subscription
 * flag and a global ads switch. showAds makes the ad container visible and loads the existing
 * AdView. rebuildAdView swaps that AdView for a new leaderboard AdView in the same place, then
 * loads it. Both attach DataSync.lastLocation to the request when it is set. Both log and swallow
 * any exception, so a missing view or a failed cast leaves the screen without an ad instead of
 * crashing.
 */
package com.draveno.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class AdManager {

    public static void showAds(Activity activity) {
        // Ads are skipped when the user holds the ad-free subscription or AppConfig switches ads
        // off. AppSettings.subscribedAdFree starts as true until AppSettings.load reads the stored
        // value, so no ad shows before settings are loaded.
        if (!AppSettings.subscribedAdFree && AppConfig.adsEnabled) {
            try {
                AdView mAdView = (AdView) activity.findViewById(R.id.adView);
                activity.findViewById(R.id.ad_container).setVisibility(View.VISIBLE);

                AdRequest mAdRequest;

                // AppSettings.load sets DataSync.lastLocation from the saved coordinates, so after
                // a load the request normally carries a location.
                if (DataSync.lastLocation != null) {
                    mAdRequest = new AdRequest.Builder()
                            .setLocation(DataSync.lastLocation)
                            .build();
                } else {
                    mAdRequest = new AdRequest.Builder()
                            .build();
                }
                mAdView.loadAd(mAdRequest);
            } catch (Exception e) {
                AppLogger.logIfEnabled("Unable to load ads " + TextFormatter.stackTraceOf(e));
            }
        }
    }

    public static void rebuildAdView(Activity activity) {
        if (!AppSettings.subscribedAdFree && AppConfig.adsEnabled) {
            try {
                AdView mAdView = (AdView) activity.findViewById(R.id.adView);
                FrameLayout adContainer = (FrameLayout) activity.findViewById(R.id.ad_container);

                // The cast requires the container's parent to be a RelativeLayout; any other
                // parent throws here, and the catch below leaves the screen without an ad.
                RelativeLayout adParent = (RelativeLayout)adContainer.getParent();
                // Both sets of layout params are captured before anything is removed, so the new
                // view and the re-added container keep their original sizing and layout rules.
                ViewGroup.LayoutParams adParams = adContainer.getLayoutParams();
                ViewGroup.LayoutParams adView_params = mAdView.getLayoutParams();

                // The old view is detached before the container leaves its parent, so both can be
                // re-added, and then destroyed.
                adContainer.removeView(mAdView);
                // The container is taken out of its parent as well, so it can be put back at index
                // 0 with its saved params.
                adParent.removeView(adContainer);
                mAdView.destroy();

                AdView newAdView = new AdView(activity);
                // Reusing R.id.adView lets later findViewById calls, including showAds and the
                // next rebuild, find the replacement view.
                newAdView.setId(R.id.adView);
                newAdView.setAdSize(AdSize.LEADERBOARD);
                newAdView.setAdUnitId(activity.getString(R.string.ad_top_leaderboard));
                adContainer.addView(newAdView, adView_params);
                // Index 0 makes the container the first child of its parent, so it is drawn before
                // its siblings.
                adParent.addView(adContainer, 0, adParams);

                AdRequest mAdRequest;

                if (DataSync.lastLocation != null) {
                    mAdRequest = new AdRequest.Builder()
                            .setLocation(DataSync.lastLocation)
                            .build();
                } else {
                    mAdRequest = new AdRequest.Builder()
                            .build();
                }

                newAdView.loadAd(mAdRequest);
            } catch (Exception e) {
                AppLogger.logIfEnabled("Unable to load ads " + TextFormatter.stackTraceOf(e));
            }
        }
    }
}
