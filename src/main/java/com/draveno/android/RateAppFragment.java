/*
 * Shows the rate-the-app layout and, when it leaves the foreground, moves an existing rate prompt
 * date a week ahead.
 */
package com.draveno.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RateAppFragment extends Fragment {

    /**
     * Sets the date to now plus 604800000 ms (seven days), counted from the current time rather
     * than from the old date.
     */
    private void snoozeRatePrompt() {
        Date date = new Date();
        date.setTime(date.getTime() + TimeUnit.DAYS.toMillis(7));
        AppSettings.rateAppDate = date;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_rate_app, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null date is left null.
        if (AppSettings.rateAppDate != null) {
            snoozeRatePrompt();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
