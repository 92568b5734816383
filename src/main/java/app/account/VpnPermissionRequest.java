/*
 * Runs one VPN connect step for a specific attempt. It cancels if a newer attempt has started,
 * refuses if a permission request is already pending, and otherwise stores the callback, mode and
 * node, then either asks for consent or starts the VPN.
 */
package app.account;

import android.content.Intent;
import android.net.VpnService;

import app.channel.ChannelResult;

import io.mi1980.poc.FlutterHostActivity;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 连接尝试仍有效时请求 VPN 授权；已授权则直接启动 VPN。
 */
public final class VpnPermissionRequest implements Runnable {
    public final FlutterHostActivity activity;
    public final int requestId;
    public final ChannelResult result;
    public final String pendingKey;
    public final int nodeIndex;

    public VpnPermissionRequest(FlutterHostActivity activity, int requestId, ChannelResult result, String pendingKey, int nodeIndex) {
        this.activity = activity;
        this.requestId = requestId;
        this.result = result;
        this.pendingKey = pendingKey;
        this.nodeIndex = nodeIndex;
    }

    @Override
    public final void run() {
        FlutterHostActivity activity = this.activity;
        AtomicInteger attemptCounter = activity.bridgeAttempt;
        int attempt = attemptCounter.get();
        // Stale when bridgeAttempt has moved on since the request was made. For example, a request
        // made for attempt 3 that runs when the counter is 4 gets "cancelled".
        boolean staleVersion = this.requestId != attempt;
        ChannelResult result = this.result;
        if (staleVersion) {
            result.error("cancelled", "连接已取消", null);
        } else if (activity.vpnPermissionCallback != null) {
            result.error("busy", "正在等待 VPN 授权", null);
        } else {
            // Stored before prepare so that the consent result for code 710, or startVpn, can find
            // the callback, mode and node.
            activity.vpnPermissionCallback = result;
            activity.pendingMode = this.pendingKey;
            activity.nodeIndex = this.nodeIndex;
            activity.setConnectStage(attemptCounter.get(), "permission");
            // prepare returns null when consent has already been granted, in which case the VPN
            // starts at once.
            Intent intent = VpnService.prepare(activity);
            if (intent != null) {
                activity.startActivityForResult(intent, 710);
            } else {
                activity.startVpn();
            }
        }
    }
}
