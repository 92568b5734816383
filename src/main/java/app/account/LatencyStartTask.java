package app.account;

import android.os.SystemClock;

import app.channel.ChannelResult;

import io.mi1980.poc.FlutterHostActivity;

/** 以 15 秒期限调用 waitForVpnState，mode 决定首个参数。 */
public final class LatencyStartTask implements Runnable {

  public final int mode;
  public final FlutterHostActivity activity;
  public final int generation;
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
    // Mode 0 waits with false. Every other mode waits with true.
    switch (mode) {
      case 0:
        FlutterHostActivity s0 = activity;
        // The deadline is 15 s on the uptime clock from when this task runs, not from startTime.
        // For example, running at uptime 50000 gives 65000.
        long d0 = SystemClock.uptimeMillis() + 15000L;
        s0.waitForVpnState(false, generation, startTime, d0, callback);
        break;
      default:
        FlutterHostActivity s1 = activity;
        long d1 = SystemClock.uptimeMillis() + 15000L;
        s1.waitForVpnState(true, generation, startTime, d1, callback);
        break;
    }
  }
}
