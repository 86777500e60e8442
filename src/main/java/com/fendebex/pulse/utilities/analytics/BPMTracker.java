/*
 * Turns a burst of BPM changes into one analytics event. The first trackBPM call records the start
 * value and time, and each later call updates the latest value. Every call restarts a timer, so
 * the event fires only after input pauses for the timeout. The event reports the start and end BPM
 * and the duration, then the state is cleared for the next burst.
 */
package com.fendebex.pulse.utilities.analytics;

import android.os.Handler;

public class BPMTracker {
  public static final int UNDEFINED = 0;
  public static final int WHEEL = 1;
  public static final int ARROWS = 2;
  public static final int TAPPING = 3;
  public static final int NUMERICAL = 4;
  public static final int DEVICE_WHEEL = 5;
  public static final int DEVICE_TAP = 6;

  /**
   * Quiet period in milliseconds after the last change before the burst is reported.
   */
  public static final int TRACKING_TIME_OUT = 2000;


  int identifier = UNDEFINED;
  String identifierString = "undefined";

  float startBpm = -1;
  float bpm;


  /**
   * -1 marks "no burst in progress", the same as startBpm.
   */
  long startTimeInMs = -1;

  /**
   * Created on the constructing thread's Looper, so endRunnable runs on that thread.
   */
  private Handler mHandler = new Handler();

  public BPMTracker(int identifier) {
    this.identifier = identifier;

    // Unlisted identifiers keep the "undefined" label.
    switch (identifier) {
      case WHEEL:
        identifierString = "App wheel";
        break;
      case ARROWS:
        identifierString = "App step arrows";
        break;
      case TAPPING:
        identifierString = "App tapping";
        break;
      case NUMERICAL:
        identifierString = "App numerical";
        break;
      case DEVICE_WHEEL:
        identifierString = "Device wheel";
        break;
      case DEVICE_TAP:
        identifierString = "Device tapping";
        break;
    }
  }

  public void trackBPM(float startBpm, float bpm) {
    if (this.startBpm == -1) {
      this.startBpm = startBpm;
      startTimeInMs = System.currentTimeMillis();
    }

    this.bpm = bpm;

    // Removing before posting keeps at most one pending report and pushes it back with every call.
    mHandler.removeCallbacks(endRunnable);
    mHandler.postDelayed(endRunnable, TRACKING_TIME_OUT);
  }

  private void reset() {
    startBpm = -1;
    startTimeInMs = -1;
    bpm = -1;
  }

  Runnable endRunnable = new Runnable() {
    @Override
    public void run() {
      // subtract the time out
      float durationInMs = (System.currentTimeMillis() - startTimeInMs - TRACKING_TIME_OUT);
      float durationInS = durationInMs / 1000;

      // A negative duration is not reported; in either case reset starts a fresh burst.
      if (durationInS >= 0) {
        SBAnalyticsUtils.INSTANCE.trackBPMChange(startBpm, bpm, durationInS, identifierString);
      }
      reset();
    }
  };
}
