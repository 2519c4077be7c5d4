/*
 * Timer task that drives app start-up. Each run posts a request for the server configuration to
 * the UI thread, and the result callback shows ads and initializes the map. The stage counter
 * advances once per run and picks which loading message to show. mapRetries counts map start-up
 * failures and silences those messages after the first one. The running flag keeps two runs of the
 * body from overlapping, though it covers only the posting, not the request or its callback.
 */
package com.draveno.android;

import android.widget.TextView;
import android.widget.Toast;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class InitTimerTask extends TimerTask {

    AtomicInteger running = new AtomicInteger(0);
    int stage = 0;
    int mapRetries = 0;

    @Override
    public void run() {
    // Skips this run if the previous one has not yet reached its finally block.
    if(!this.running.compareAndSet(0, 1)) return;
    try
    {
        // stage is tested before it is incremented. The first run shows nothing, the second run
        // (stage 1) shows the signal message and the fifth run (stage 4) shows the longer tip.
        if(this.stage == 1 && this.mapRetries == 0) {
            MainActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView status = (TextView)MainActivity.activity.findViewById(R.id.loading_status);
                    if(status != null) {
                        status.setText("Acquiring signal, one moment...");
                    }
                }
            });
        } else if(this.stage == 4  && this.mapRetries == 0) {
            MainActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView status = (TextView)MainActivity.activity.findViewById(R.id.loading_status);
                    if(status != null) {
                        status.setText("Still trying to find a signal... Tip: If connected to WI-FI, try driving out of its range. Or, switch to mobile data.");
                    }
                }
            });
        }

        this.stage++;

        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ResultListener<String> result = new ResultListener<String>() {
                    @Override
                    public void onResult(String data) {
                        AdManager.showAds(MainActivity.activity);
                        try {
                            DataSync.initMap();
                        }
                        catch (Exception ex){
                            Toast.makeText(MainActivity.activity, "An error has occurred while initializing the map.", Toast.LENGTH_SHORT).show();
                            AppLogger.logIfEnabled("Map Initialize error: " + TextFormatter.stackTraceOf(ex));

                            // Only the first failure changes the status text; later failures still
                            // toast and log.
                            if(mapRetries == 0) {
                                MainActivity.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView status = (TextView) MainActivity.activity.findViewById(R.id.loading_status);
                                        if (status != null) {
                                            status.setText("An error has occurred while initializing the map. Retrying...");
                                        }
                                    }
                                });
                            }

                            mapRetries++;
                        }
                    }
                };
                ApiClient<String> api = new ApiClient<>(result);
                api.loadServerConfig();
            }
        });

    } catch(Exception initTimerEx) {
        AppLogger.logIfEnabled("Init Config and Map timer: " + initTimerEx.toString());
    }
    finally{
        // Released in finally so an exception in the body does not block later runs.
        this.running.compareAndSet(1, 0);
    }

    }
}
