/*
 * Shows the cached short-term forecast strings as one inflated row each, or a single placeholder
 * row when the cache is empty. When auto-close is on, a countdown drains a progress bar every 100
 * ms and closes the fragment container when it ends, and taps on the details view restart it.
 * Pausing cancels the countdown and refills the bar, and resuming starts it again. The fragment
 * also recolours a control in the main activity: green while resumed, red-transparent once paused.
 */
package com.draveno.android;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class ShortTermForecastFragment extends Fragment {
    private View rootView;
    private View shortFcstControl;
    public CountDownTimer countDownTimer;
    public ProgressBar timeLeftBar;
    /**
     * Holds progress-bar units rather than seconds; each 100 ms tick removes one unit.
     */
    private int secondsLeft;
    private FirebaseAnalytics analytics;

    public ShortTermForecastFragment() {
    }

    /**
     * Cancels before refilling so the old run stops ticking into the reset bar; start() then runs
     * the full countdownMillis again. It depends on countDownTimer and timeLeftBar, which
     * onCreateView sets only under the same auto-close setting.
     */
    public void restartTimer(){
        if (AppSettings.autoCloseWindows) {
            countDownTimer.cancel();
            secondsLeft = timeLeftBar.getMax();
            timeLeftBar.setProgress(secondsLeft);
            countDownTimer.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_short_term_forecast, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());

        try {
            if (AppConfig.screenAnalyticsEnabled) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ShortFcstFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
            }

            // Found in the activity's view hierarchy through the static activity reference, not in
            // rootView; onPause and onResume recolour it.
            shortFcstControl = MainActivity.activity.findViewById(R.id.ctrl_short_fcst);
            if (AppSettings.autoCloseWindows) {
                // touching the forecast restarts the auto-close countdown
                rootView.findViewById(R.id.forecast_details).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restartTimer();
                    }
                });

                timeLeftBar = ((ProgressBar) rootView.findViewById(R.id.time_left));
                secondsLeft = timeLeftBar.getMax();
                timeLeftBar.setProgress(secondsLeft);
                // Each tick is 100 ms and takes one unit off the bar, so the bar drains 10 units
                // per second. A max of 300 reaches zero after 30 s. It only matches the timeout
                // when the max equals countdownMillis / 100.
                countDownTimer = new CountDownTimer(MainActivity.countdownMillis, 100) {
                    public void onFinish() {
                        MainActivity.closeFragment(R.id.fragment_container);
                    }
                    public void onTick(long millisUntilFinished) {
                        // The post-decrement shows the current value, then lowers it, so with a
                        // max of 300 the ticks show 300, 299, 298, and so on.
                        timeLeftBar.setProgress(secondsLeft--);
                    }
                };
            }

            ArrayList<String> shortTermForecasts = ShortTermForecastManager.cachedForecasts.get();
            LinearLayout lstForecasts = (LinearLayout) rootView.findViewById(R.id.forecast_container);

            // An empty cache still yields one row, carrying the placeholder text.
            if (shortTermForecasts.size() > 0){
                for (String forecast : shortTermForecasts) {
                    // attachToRoot is false so the row takes layout params from lstForecasts
                    // without being attached twice; addView attaches it.
                    View view = inflater.inflate(R.layout.forecast_info_item, lstForecasts, false);
                    TextView msgTxt = (TextView)view.findViewById(R.id.item_message);
                    msgTxt.setText(forecast);

                    // add the complete view to parent view
                    lstForecasts.addView(view);
                }
            }
            else {
                View view = inflater.inflate(R.layout.forecast_info_item, lstForecasts, false);
                TextView msgTxt = (TextView) view.findViewById(R.id.item_message);
                msgTxt.setText("No weather is forecasted.");

                // add the complete view to parent view
                lstForecasts.addView(view);
            }
        }
        catch (Exception ex){

        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (AppSettings.autoCloseWindows) {
            // The refilled bar and the timer's restart in onResume make a resumed fragment count
            // down from full time again.
            countDownTimer.cancel();
            secondsLeft = timeLeftBar.getMax();
            timeLeftBar.setProgress(secondsLeft);
        }

        // Marks the control as inactive while this fragment is not in the foreground.
        shortFcstControl.setBackgroundResource(R.drawable.container_red_trans);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Paired with onPause, so the control is green only while the forecast is showing.
        shortFcstControl.setBackgroundResource(R.drawable.container_green);

        if (AppSettings.autoCloseWindows) {
            countDownTimer.start();
        }
    }
}
