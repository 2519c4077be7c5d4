/*
 * Timer task that refreshes layer timestamps when a layer is set.
 */
package com.draveno.android;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class TimestampsUpdateTask extends TimerTask {

  AtomicInteger runGuard = new AtomicInteger(0);

  @Override
  public void run() {
    // A run already in progress holds the flag at 1, so an overlapping run returns at once.
    if (!runGuard.compareAndSet(0, 1)) {
      return;
    }

    try {
      String layer = AppSettings.layer;
      if (layer != null && !layer.isEmpty()) {
        DataSync.updateTimestamps(layer, false);
      }
    } finally {
      if (!runGuard.compareAndSet(1, 0)) {
        AppLogger.logIfEnabled("Logic error in sync block : TimestampsUpdateTimerTask!");
      }
    }
  }

}
