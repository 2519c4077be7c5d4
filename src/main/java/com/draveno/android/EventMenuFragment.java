/*
 * Shows the user event menu and, when AppSettings.autoCloseWindows is on, runs a countdown that
 * drains a progress bar and closes the window in fragment_container when it ends. onCreateView
 * builds the timer and finds the report control in MainActivity's activity. onResume starts the
 * timer and turns that control green; onPause cancels the timer, refills the bar and turns the
 * control blue.
 */
package com.draveno.android;

import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class EventMenuFragment extends Fragment {
  public CountDownTimer timer;
  public ProgressBar progressBar;
  private int remaining;
  private View reportControl;

  /**
   * Restarts the countdown from a full bar; this needs onCreateView to have built the timer with
   * the setting on.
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
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The report control lives in the activity layout, not in this fragment's view, so it is
    // looked up through MainActivity.activity.
    reportControl = MainActivity.activity.findViewById(R.id.ctrl_report_event);
    View view = inflater.inflate(R.layout.fragment_user_event_menu, container, false);

    view.findViewById(R.id.btn_direction_my).setSelected(true);

    if (AppSettings.autoCloseWindows) {
      progressBar = (ProgressBar) view.findViewById(R.id.time_left);
      remaining = progressBar.getMax();
      progressBar.setProgress(remaining);

      // Same countdown as the event detail view: 100 ms ticks, closing the window in
      // fragment_container when time runs out.
      timer = new CountDownTimer(MainActivity.countdownMillis, 100) {

        public void onTick(long millisUntilFinished) {
          // Post-decrement sets the bar to the current value, then lowers it by one for the next
          // 100 ms tick.
          progressBar.setProgress(remaining--);
        }

        public void onFinish() {
          MainActivity.closeFragment(R.id.fragment_container);
        }
      };
    }

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    if (AppSettings.autoCloseWindows) {
      // Cancelling and refilling here means the next onResume starts a full countdown again.
      timer.cancel();
      remaining = progressBar.getMax();
      progressBar.setProgress(remaining);
    }
    reportControl.setBackgroundResource(R.drawable.container_blue_trans);
  }

  @Override
  public void onResume() {
    super.onResume();
    reportControl.setBackgroundResource(R.drawable.container_green_trans);
    if (AppSettings.autoCloseWindows) {
      timer.start();
    }
  }
}
