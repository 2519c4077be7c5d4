/*
 * Fills a detail panel from the current weather observation when its view is created. It picks
 * imperial or metric values, writes temperature, feels-like, dew point, humidity, visibility and
 * wind, and reports the station, update time and distance. When autoCloseWindows is set it also
 * builds the countdown, which onResume and onPause start and cancel while switching the ctrl_obs
 * background. Values are read once, so the panel shows the observation as it was at creation.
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

/**
 * Detail panel for WxObsManager.currentObs. With autoCloseWindows set, a bar drains and the
 * window closes on finish; taps on the grid restart the countdown.
 */
public class WxObsDetailFragment extends Fragment {

    /**
     * The activity's ctrl_obs view, looked up in onCreateView and recoloured in onResume and
     * onPause.
     */
    private View obsControl;
    /**
     * Set only in onCreateView and only when autoCloseWindows is on; otherwise null.
     */
    public CountDownTimer countdown;
    public ProgressBar timeLeftBar;
    /**
     * Current bar value; onTick shows it and then decrements it.
     */
    private int timeLeft;
    private FirebaseAnalytics analytics;
    private View rootView;

    /**
     * Cancels before starting so that a single countdown runs, then refills the bar and restarts
     * the full length. With autoCloseWindows off it does nothing, since countdown and timeLeftBar
     * stay unset in that case.
     */
    public void restartCountdown()
    {
        if(AppSettings.autoCloseWindows) {
            countdown.cancel();
            this.timeLeft = this.timeLeftBar.getMax();
            this.timeLeftBar.setProgress(this.timeLeft);
            countdown.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wxobs_detail, container, false);

        double windSpeedNum;
        double windGustNum;
        String lbl_distanceUnit;
        String lbl_speedUnit;
        String lbl_tempUnit;
        double tempNum;
        double visibilityNum;
        double feelsLikeNum;

        this.analytics = FirebaseAnalytics.getInstance(getActivity());

        // Any exception in the filling below shows a toast and is logged, and the partly filled
        // view is still returned.
        try {
            if(AppConfig.screenAnalyticsEnabled) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxObsDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
            }

            obsControl = MainActivity.activity.findViewById(R.id.ctrl_obs);
            WeatherObservation obs = WxObsManager.currentObs;

            if (AppSettings.autoCloseWindows) {

                View layout = rootView.findViewById(R.id.obs_grid_layout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        restartCountdown();
                    }
                });

                this.timeLeftBar = rootView.findViewById(R.id.time_left);
                this.timeLeft = this.timeLeftBar.getMax();
                this.timeLeftBar.setProgress(this.timeLeft);
                // Ticks about every 100 ms and lowers the bar by one per tick. With countdownMillis =
                // 10000, that gives roughly 100 ticks, matching a bar max of 100.
                this.countdown = new CountDownTimer(MainActivity.countdownMillis, 100) {
                    @Override
                    public void onTick(long timeLeftMs) {
                        // Post-decrement: the first tick shows the max, and each later tick shows
                        // one less.
                        timeLeftBar.setProgress(timeLeft--);
                    }

                    @Override
                    public void onFinish() {
                        // Closing goes through MainActivity on the shared fragment_container.
                        MainActivity.closeFragment(R.id.fragment_container);
                    }
                };
            }

            ImageView icon = rootView.findViewById(R.id.obs_icon);
            icon.setBackgroundResource(obs.getIconResource());

            TextView conditions = rootView.findViewById(R.id.obs_weather_text);
            conditions.setText(obs.getConditionText());

            // Imperial values are read first. For metric, temperatures come from the observation's
            // own Celsius fields, while visibility and speeds are multiplied by 1.60934. Example:
            // 10 mi visibility becomes 16.09 and shows as 16 km.
            tempNum = obs.tempF;
            feelsLikeNum = obs.getFeelsLikeF();
            visibilityNum = obs.visibilityMi;
            windSpeedNum = obs.windSpeedMph;
            windGustNum = obs.windGustMph;
            double dewPointNum = obs.dewPointF;

            if (AppSettings.useMetric) {
                lbl_distanceUnit = "km";
                lbl_speedUnit = "km/h";
                lbl_tempUnit = "\u00b0C";
                tempNum = obs.tempC;
                dewPointNum = obs.dewPointC;
                feelsLikeNum = obs.getFeelsLikeC();
                if(!Double.isNaN(visibilityNum)) visibilityNum = visibilityNum * 1.60934;
                if(!Double.isNaN(windSpeedNum)) windSpeedNum = (windSpeedNum * 1.60934);
                if(!Double.isNaN(windGustNum)) windGustNum = windGustNum * 1.60934;
            } else {
                lbl_distanceUnit = "mi";
                lbl_speedUnit = "MPH";
                lbl_tempUnit = "\u00b0F";
            }

            TextView temperature = rootView.findViewById(R.id.obs_temperature);
            if (!Double.isNaN(tempNum)) {
                // The int cast truncates toward zero: 72.9 shows as 72 and -3.7 as -3.
                temperature.setText(String.valueOf((int) tempNum) + lbl_tempUnit);
            } else {
                temperature.setText("-");
            }

            TextView feelsLike = rootView.findViewById(R.id.obs_feels_like);
            if (!Double.isNaN(feelsLikeNum)) {
                feelsLike.setText(String.valueOf((int) feelsLikeNum) + lbl_tempUnit);
            } else {
                feelsLike.setText("-");
            }

            TextView dewPoint = rootView.findViewById(R.id.obs_dew_point);
            if (!Double.isNaN(dewPointNum)) {
                dewPoint.setText(String.valueOf((int) dewPointNum) + lbl_tempUnit);
            } else {
                dewPoint.setText("-");
            }

            TextView humidity = rootView.findViewById(R.id.obs_humidity);
            if (!Double.isNaN(obs.humidityPct)) {
                humidity.setText(String.valueOf((int) obs.humidityPct) + "%");
            } else {
                humidity.setText("-");
            }

            TextView visibility = rootView.findViewById(R.id.obs_visibility);
            // Zero or negative visibility shows '-', the same as a missing value.
            if (!Double.isNaN(visibilityNum) && visibilityNum > 0) {
                visibility.setText(String.valueOf((int) visibilityNum) + " " + lbl_distanceUnit);
            } else {
                visibility.setText("-");
            }


            TextView windInfo = rootView.findViewById(R.id.obs_wind);
            StringBuilder windVal = new StringBuilder();
            // A NaN speed gives '-', zero or less gives 'Calm', and otherwise the text is the
            // direction plus the whole speed. Example: if windDirection returns 'NW', 15.9 mph
            // gives 'NW at 15 MPH'.
            if (!Double.isNaN(windSpeedNum)) {
                if (windSpeedNum > 0) {
                    windVal.append(TextFormatter.windDirection(obs.windDegrees, true)).append(" at ").append((int) windSpeedNum).append(" ").append(lbl_speedUnit);
                } else {
                    windVal.append("Calm");
                }
            } else {
                windVal.append("-");
            }
            windInfo.setText(windVal.toString());
            // The gust label and value are made visible only for a positive gust; otherwise they
            // keep their layout visibility.
            if (!Double.isNaN(windGustNum) && windGustNum > 0) {

                TextView wx_obs_wind_gust_lbl = rootView.findViewById(R.id.lbl_obs_wind_gust);
                wx_obs_wind_gust_lbl.setVisibility(View.VISIBLE);

                TextView wx_obs_wind_gust = rootView.findViewById(R.id.obs_wind_gust);
                wx_obs_wind_gust.setText((int) windGustNum + " " + lbl_speedUnit);
                wx_obs_wind_gust.setVisibility(View.VISIBLE);
            }


            Location obsLocation = new Location("obsstn");
            obsLocation.setLatitude(obs.latitude);
            obsLocation.setLongitude(obs.longitude);

            TimeZone timeZone = TimeZone.getDefault();
            String pattern = "MMM d 'at' h:mm a zzz";
            // The pattern gives month, day, 12-hour time with AM/PM and the zone name, in the
            // device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            sdf.setTimeZone(timeZone);

            String lastUpdate = sdf.format(obs.observedAt);
            // Distance from the station to DataSync.lastLocation, in km (metres / 1000) or miles
            // (metres / 1609.34), with one decimal. Example: 8046.7 m gives '5.0' in miles or
            // '8.0' in km.
            String distance = new DecimalFormat("0.0").format(obsLocation.distanceTo(DataSync.lastLocation)/(AppSettings.useMetric ? 1000 : 1609.34f));
            // The distance unit reuses lbl_distanceUnit, so it always matches the visibility unit.
            String obsStation = String.format("Updated %s by %s\nreporting station (%s %s away)", lastUpdate, obs.stationId, distance, lbl_distanceUnit);

            TextView reportedBy = rootView.findViewById(R.id.lbl_reportedBy);
            reportedBy.setText(obsStation);
        } catch (Exception ex) {

            Toast.makeText(MainActivity.activity, "Error while loading weather details.", Toast.LENGTH_SHORT).show();
            AppLogger.logIfEnabled("obs Fragment: " + TextFormatter.stackTraceOf(ex));
        }
        return rootView;
    }

    /**
     * Stopping the countdown and refilling the bar here means a panel in the background never
     * closes itself; onResume then starts a fresh countdown.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(AppSettings.autoCloseWindows)
        {
            countdown.cancel();
            this.timeLeft = this.timeLeftBar.getMax();
            this.timeLeftBar.setProgress(this.timeLeft);
        }
        // Blue while the panel is not in front; onResume sets green while it is shown.
        obsControl.setBackgroundResource(R.drawable.container_blue_trans);
    }

    /**
     * CountDownTimer.start runs the full countdownMillis again, not the time that was left.
     */
    @Override
    public void onResume() {
        super.onResume();
        obsControl.setBackgroundResource(R.drawable.container_green);

        if (AppSettings.autoCloseWindows) {
            this.countdown.start();
        }
    }
}
