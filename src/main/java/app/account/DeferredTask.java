/*
 * Holds one of two deferred jobs, picked by the constructor that ran. Code 0 runs latency probes
 * on a LatencyTracker; code 1 reports a save result to a ChannelResult. For code 0 the boolean
 * says whether to run the first urlTest, and for code 1 it says whether saving worked.
 */
package app.account;

import android.os.SystemClock;

import app.channel.ChannelResult;

public final class DeferredTask implements Runnable {
    public final int action;
    public final boolean flag;
    public final Object target;

    public DeferredTask(LatencyTracker latencyTracker, boolean flag) {
        this.action = 0;
        this.target = latencyTracker;
        this.flag = flag;
    }

    public DeferredTask(boolean flag, ChannelResult channelResult) {
        this.action = 1;
        this.flag = flag;
        this.target = channelResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                LatencyTracker latencyTracker = (LatencyTracker) this.target;
                boolean z = this.flag;
                // A closed tracker skips the probes but still clears probing, so the in-progress
                // flag is never left set.
                if (latencyTracker.closed) {
                    latencyTracker.probing = false;
                    return;
                }
                try {
                    if (z) {
                        latencyTracker.commandClient.urlTest("mi1980-out");
                    }
                    if (latencyTracker.hasUnlisted) {
                        latencyTracker.commandClient.urlTest("mi1980-probe");
                    }
                    // Success stamps the monotonic clock, failure resets the stamp to 0 in the
                    // catch, and the finally clears probing on both paths.
                    latencyTracker.lastProbeElapsed = SystemClock.elapsedRealtime();
                    return;
                } catch (Exception e) {
                    latencyTracker.lastProbeElapsed = 0L;
                    return;
                } finally {
                    latencyTracker.probing = false;
                }
            default:
                ChannelResult channelResult = (ChannelResult) this.target;
                if (this.flag) {
                    channelResult.success(null);
                    return;
                } else {
                    channelResult.error("onboarding", "无法保存引导状态，请重试", null);
                    return;
                }
        }
    }
}
