/*
 * Shows one map event in a detail window that can close itself. onCreateView fills the icon,
 * title, distance, time span and description from the event. When autoCloseWindows is on, it also
 * builds a countdown whose ticks drain the progress bar and whose end pops the fragment from
 * fragment_container. onPause cancels that countdown and refills the bar, onResume starts it
 * again, and taps on the inner container restart it through restartTimer. The timer and bar exist
 * only if the flag was on during onCreateView, so every other use checks the same flag.
 */
package com.draveno.android;

import android.app.Fragment;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class BingEventDetailFragment extends Fragment {
    /**
     * Set only by newInstance and read directly in onCreateView, so a null event sends it to the
     * catch block with the views left unfilled.
     */
    public MapEvent event;
    public ProgressBar progressBar;
    public CountDownTimer countDownTimer;
    private View rootView;
    private FirebaseAnalytics analytics;
    /**
     * The bar value the next tick will show; restartTimer and onPause put it back at the bar's
     * maximum.
     */
    private int progress;

    // Creates a fragment showing the given event.
    public static BingEventDetailFragment newInstance(MapEvent evt) {
        BingEventDetailFragment xvFragment = new BingEventDetailFragment();
        xvFragment.event = evt;
        return xvFragment;
    }

    /**
     * Cancelling before starting keeps a single countdown running, and refilling the bar gives the
     * window the full countdownMillis again. It uses the timer and bar made in onCreateView, which
     * exist only if autoCloseWindows was on at that time.
     */
    public void restartTimer() {
        if (AppSettings.autoCloseWindows) {
            countDownTimer.cancel();
            progress = progressBar.getMax();
            progressBar.setProgress(progress);
            countDownTimer.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bing_event_detail, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        try {
            if (AppConfig.screenAnalyticsEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BingEventDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }
            if (AppSettings.autoCloseWindows) {
                // Restart the timer on container clicks.
                View bingContainer = rootView.findViewById(R.id.bing_inner_container);
                bingContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        restartTimer();
                    }
                });

                // Set up the progress timer.
                progressBar = (ProgressBar)rootView.findViewById(R.id.time_left);
                progress = progressBar.getMax();
                progressBar.setProgress(progress);
                countDownTimer = new CountDownTimer(MainActivity.countdownMillis, 100) {
                    public void onTick(long millisUntilFinished) {
                        // Post-decrement shows the current value, then lowers it by one for the
                        // next tick, one step every 100 ms.
                        progressBar.setProgress(progress--);
                    }
                    public void onFinish() {
                        // When the countdown runs out, the window in fragment_container is popped.
                        MainActivity.popFragment(R.id.fragment_container);
                    }
                };
            }
            // Both times are formatted in the device's default zone and locale, giving text such
            // as "Jun 5 at 3:07 PM" followed by the zone's short name.
            TimeZone localTimeZone = TimeZone.getDefault();
            final SimpleDateFormat sdf = new SimpleDateFormat("MMM d 'at' h:mm a zzz", Locale.getDefault());
            sdf.setTimeZone(localTimeZone);
            String start = sdf.format(this.event.startTime);
            String end = sdf.format(this.event.endTime);
            Location eventLoc = new Location("event");
            eventLoc.setLatitude(this.event.latitude);
            eventLoc.setLongitude(this.event.longitude);
            // The cap on the shown distance: 200 in miles, raised to 300 when metric.
            int distanceLimit = 200;
            double m_per_unit;
            if (AppSettings.useMetric == true) {
                distanceLimit = 300;
                m_per_unit = 1000.0;
            } else {
                m_per_unit = 1609.34;
            }
            // Calculate and display distance, up to distanceLimit units.
            double distance = (double)DataSync.lastLocation.distanceTo(eventLoc);
            // distanceTo gives metres, so 5000 m becomes 5000 / 1609.34 ≈ 3.1 mi or 5.0 km, shown
            // as "3.1 mi"; 450 mi exceeds the cap and shows as "200+ mi". A null lastLocation
            // throws here and ends in the catch block.
            distance = (distance / m_per_unit);
            ((ImageView)rootView.findViewById(R.id.bing_evt_icon)).setImageResource(BingEventManager.menuIconFor(this.event.reportType));
            ((TextView)rootView.findViewById(R.id.bing_evt_title)).setText(String.format("%s - %s", BingEventManager.typeLabel(this.event.reportType), BingEventManager.impactLabel(this.event.severity)));
            ((TextView)rootView.findViewById(R.id.bing_evt_distance)).setText(String.format("%s %s away", (distance > distanceLimit ? String.valueOf(distanceLimit) + "+" : new DecimalFormat("0.0").format(distance)), (AppSettings.useMetric == true ? "km" : "mi")));
            ((TextView)rootView.findViewById(R.id.bing_evt_time)).setText(String.format("Starts: %s\nEnds: %s", start, end));

            // Build the description.
            StringBuilder description = new StringBuilder();
            // The text is the description, then " <lane>." when a lane is set, then " Road
            // Closed." when the road is closed.
            description.append(this.event.description);
            if (this.event.lane != null) {
                description.append(" ");
                description.append(this.event.lane);
                description.append(".");
            }
            if (this.event.roadClosed) {
                description.append(" Road Closed.");
            }
            ((TextView)rootView.findViewById(R.id.bing_evt_desc)).setText(description.toString());
        } catch (Exception ex) {
            // Any failure above, such as a null event or lastLocation, leaves the remaining views
            // unfilled; the user gets a toast and the stack trace is logged.
            Toast.makeText(MainActivity.activity, "Error while loading event details.", Toast.LENGTH_SHORT).show();
            AppLogger.logIfEnabled("loading bing event details: " + TextFormatter.stackTraceOf(ex));
        }
        // The inflated view is returned even after a failure, so the window still opens.
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (AppSettings.autoCloseWindows) {
            // Stops the countdown and refills the bar, so a paused window never closes itself in
            // the background.
            countDownTimer.cancel();
            progress = progressBar.getMax();
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppSettings.autoCloseWindows) {
            // CountDownTimer.start runs the whole countdownMillis again from the start.
            countDownTimer.start();
        }
    }
}
