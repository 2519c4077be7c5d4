/*
 * Shows one user-reported traffic event in a detail window that can close itself. onCreateView
 * fills the travel direction and speed, distance, reporter, time, confirm count and direction
 * label, then lays the reported items out in a two-column grid. With autoCloseWindows on, it
 * builds a countdown whose ticks drain the bar and whose end closes fragment_container. onPause
 * stops the countdown and refills the bar, onResume starts it again, and taps on the inner
 * container restart it. Any failure shows a toast, logs the stack trace and still returns the
 * view.
 */
package com.draveno.android;

import android.app.Fragment;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UserEventDetailFragment extends Fragment {
  public TrafficEvent event;
  /**
   * timer and progressBar are created only when autoCloseWindows is on in onCreateView, and stay
   * null otherwise.
   */
  public CountDownTimer timer;
  public ProgressBar progressBar;
  private View rootView;
  /**
   * The bar value the next tick will show; reset to the bar's maximum on every restart and pause.
   */
  private int remaining;
  private FirebaseAnalytics firebaseAnalytics;

  /**
   * The event is assigned directly. If it is null, onCreateView ends in its catch block.
   */
  public static UserEventDetailFragment newInstance(TrafficEvent event) {
    UserEventDetailFragment f = new UserEventDetailFragment();
    f.event = event;
    return f;
  }

  /**
   * Restarts the auto-close countdown from full. Valid only if autoCloseWindows was on at
   * onCreateView, because timer and progressBar are created only then.
   */
  public void resetCountdown() {
    if (AppSettings.autoCloseWindows) {
      timer.cancel();
      remaining = progressBar.getMax();
      progressBar.setProgress(remaining);
      timer.start();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_user_event_detail, container, false);

    firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

    try {
      // The screen-view event is logged only when AppConfig.adsEnabled is on.
      if (AppConfig.adsEnabled) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "UserEventDetailFragment");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
      }

      if (AppSettings.autoCloseWindows) {
        // Tapping the content restarts the countdown, so the window stays open while in use.
        rootView.findViewById(R.id.evt_inner_container).setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            resetCountdown();
          }
        });

        progressBar = (ProgressBar) rootView.findViewById(R.id.time_left);
        remaining = progressBar.getMax();
        progressBar.setProgress(remaining);

        // Ticks every 100 ms. When the countdown ends, the window in fragment_container closes.
        timer = new CountDownTimer(MainActivity.countdownMillis, 100) {

          public void onTick(long millisUntilFinished) {
            // Post-decrement shows the current value, then lowers it by one for the next tick.
            progressBar.setProgress(remaining--);
          }

          public void onFinish() {
            // Closes the window in fragment_container when the countdown reaches zero.
            MainActivity.closeFragment(R.id.fragment_container);
          }
        };
      }

      // The timestamp is read as milliseconds since the epoch and formatted in the device's zone
      // and locale, e.g. "Jun 5 at 3:07 PM" followed by the zone's short name.
      Date d = new Date(event.timestamp);
      TimeZone tz = TimeZone.getDefault();
      SimpleDateFormat sdf = new SimpleDateFormat("MMM d 'at' h:mm a zzz", Locale.getDefault());
      sdf.setTimeZone(tz);
      String s = sdf.format(d);

      Location eventLocation = new Location("event");
      eventLocation.setLatitude(event.latitude);
      eventLocation.setLongitude(event.longitude);

      // Meters per mile. Metric mode uses meters per kilometer instead.
      double factor = 1609.34;
      if (AppSettings.useMetric) {
        factor = 1000;
      }
      // If lastLocation is null, the exception is caught below and a toast is shown.
      double distNum = DataSync.lastLocation.distanceTo(eventLocation) / factor;
      // Distances beyond this cap are shown as "200+" miles or "300+" km.
      int maxDist = 200;
      if (AppSettings.useMetric) {
        maxDist = 300;
      }
      // Converts meters per second to the display unit: 10 * 3600 / 1000 = 36 km/h, or / 1609.34 =
      // 22 MPH after truncation.
      double speed = event.speed * 3600 / factor;

      // Speed is truncated, not rounded, so 22.4 shows as 22; the text reads like "<direction> at
      // 22 MPH".
      TextView tv = (TextView) rootView.findViewById(R.id.evt_travel);
      tv.setText(String.format("%s at %s %s",
          TextFormatter.windDirection(event.bearing, true),
          String.valueOf((int) speed),
          AppSettings.useMetric ? "km/h" : "MPH"));

      tv = (TextView) rootView.findViewById(R.id.evt_distance);
      // For example, 3.14 mi shows as "3.1 mi", and 450 mi shows as "200+ mi".
      tv.setText(String.format("%s %s away",
          distNum > maxDist ? String.valueOf(maxDist) + "+" : new DecimalFormat("0.0").format(distNum),
          AppSettings.useMetric ? "km" : "mi"));

      // A null or empty tagName shows the anonymous label instead of a name.
      String name = "(Anonymous spotter)";
      if (event.tagName != null && !event.tagName.isEmpty()) {
        name = "By: " + event.tagName;
      }
      tv = (TextView) rootView.findViewById(R.id.evt_tag_name);
      tv.setText(name);

      tv = (TextView) rootView.findViewById(R.id.evt_time);
      tv.setText(s);

      TextView confirm = (TextView) rootView.findViewById(R.id.lbl_confirm_count);
      // The confirm count is shown as a bare number.
      confirm.setText(String.valueOf(event.confirmCount));

      String direction = "(Spotted in my direction)";
      if (!event.sameDirection) {
        direction = "(Spotted in other direction)";
      }

      TextView directionLabel = (TextView) rootView.findViewById(R.id.evt_direction);
      directionLabel.setText(direction);

      // Each comma-separated entry fills one grid cell. An empty string still yields one entry.
      String[] itemsArray = event.items.split(",");
      // The 50 dp icon size and 5 dp padding are converted to pixels once and reused for every
      // cell.
      int size = MainActivity.dpToPx(50);
      int padding = MainActivity.dpToPx(5);

      GridLayout layout = (GridLayout) rootView.findViewById(R.id.eventDetailGrid);
      // Two columns, so 5 items need ceil(5 / 2) = 3 rows.
      int f = 2;
      // The float division keeps the ceiling: 5 items give 2.5, rounded up to 3 rows, and 4 items
      // give 2 rows.
      int rows = (int) Math.ceil((float) itemsArray.length / f);
      // x is the column and y the row of the next cell.
      int x = 0;
      int y = 0;

      layout.setColumnCount(f);
      layout.setRowCount(rows);

      for (String item : itemsArray) {
        // Cells fill left to right and wrap to the next row after every second item.
        if (x == f) {
          // Moving to the next row happens before the cell is placed, so the third item lands at
          // row 1, column 0.
          y++;
          x = 0;
        }

        // The cells are built with MainActivity.activity as their context, not this fragment's
        // activity.
        LinearLayout itemContainer = new LinearLayout(MainActivity.activity);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);
        itemContainer.setPadding(padding, padding, padding, padding);

        ImageView imgView = new ImageView(MainActivity.activity);
        // Each item string gives both the icon here and the label below.
        imgView.setImageResource(UserEventsManager.getMenuIcon(item));
        imgView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        itemContainer.addView(imgView);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        TextView itemNameLabel = new TextView(MainActivity.activity);
        itemNameLabel.setPadding(padding, 0, 0, 0);
        itemNameLabel.setTextColor(getResources().getColor(R.color.white));
        itemNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        itemNameLabel.setTypeface(Typeface.DEFAULT_BOLD);
        itemNameLabel.setGravity(Gravity.CENTER_VERTICAL);
        itemNameLabel.setLayoutParams(lp);
        itemNameLabel.setText(UserEventsManager.getTypeLabel(item));
        itemContainer.addView(itemNameLabel);

        // The explicit row and column specs put each cell exactly where the x and y count says.
        layout.addView(itemContainer, new GridLayout.LayoutParams(GridLayout.spec(y), GridLayout.spec(x)));
        x += 1;
      }
    } catch (Exception ex) {
      // Views filled before the failure keep their content, and the rest stay as inflated.
      Toast.makeText(MainActivity.activity, "Error while loading event details.", Toast.LENGTH_SHORT).show();
      AppLogger.logIfEnabled("loading event details: " + TextFormatter.stackTraceOf(ex));
    }

    return rootView;
  }

  /**
   * Stops the countdown and refills the bar. onResume starts it again for the full duration.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (AppSettings.autoCloseWindows) {
      timer.cancel();
      remaining = progressBar.getMax();
      // The bar is refilled here, so onResume starts from full.
      progressBar.setProgress(remaining);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (AppSettings.autoCloseWindows) {
      // CountDownTimer.start runs the whole countdownMillis again from the start.
      timer.start();
    }
  }
}
