/*
 * Asks the host activity to wait for a VPN state with a deadline 15 seconds from when run()
 * executes; mode 0 passes false as the first argument and any other mode passes true.
 */
package app.account;

import android.os.SystemClock;

import app.channel.ChannelResult;

import io.mi1980.poc.FlutterHostActivity;

/** 以 15 秒期限调用 waitForVpnState，mode 决定首个参数。 */
public final class LatencyStartTask implements Runnable {

  public final int mode;
  public final FlutterHostActivity activity;
  public final int generation;
  /**
   * startTime is passed through unchanged; only the deadline is computed here.
   */
  public final long startTime;
  public final ChannelResult callback;

  public LatencyStartTask(
      FlutterHostActivity activity,
      int generation,
      long startTime,
      ChannelResult callback,
      int mode) {
    this.mode = mode;
    this.activity = activity;
    this.generation = generation;
    this.startTime = startTime;
    this.callback = callback;
  }

  @Override
  public final void run() {
    // The deadline uses uptimeMillis at run time rather than at construction, so a task that
    // waited in a queue still gets the full 15 seconds.
    switch (mode) {
      case 0:
        activity.waitForVpnState(false, generation, startTime, SystemClock.uptimeMillis() + 15000L, callback);
        break;
      default:
        activity.waitForVpnState(true, generation, startTime, SystemClock.uptimeMillis() + 15000L, callback);
        break;
    }
  }
}
