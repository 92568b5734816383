/*
 * Holds the arguments of one VPN state check, which are the target running state, attempt, request
 * id, uptime deadline and reply callback. When run, it passes them unchanged to the activity's
 * waitForVpnState, so a check can be posted again as a Runnable.
 */
package core;

import app.channel.ChannelResult;

import io.mi1980.poc.FlutterHostActivity;

/** 再次检查 VPN 是否已达到目标状态。 */
public final class VpnStateCheck implements Runnable {
    public final FlutterHostActivity activity;
    public final boolean running;
    public final int attempt;
    public final long requestId;
    public final long uptimeDeadline;
    public final ChannelResult callback;

    public VpnStateCheck(FlutterHostActivity activity, boolean running, int attempt, long requestId,
                         long uptimeDeadline, ChannelResult callback) {
        this.activity = activity;
        this.running = running;
        this.attempt = attempt;
        this.requestId = requestId;
        this.uptimeDeadline = uptimeDeadline;
        this.callback = callback;
    }

    @Override
    public final void run() {
        activity.waitForVpnState(running, attempt, requestId, uptimeDeadline, callback);
    }
}
