package app.account;

import app.channel.ChannelResult;

// Reports the outcome of saving the dedicated IP state back to the channel.
public final class DedicatedIpSaver implements Runnable {
    public final boolean success;
    public final ChannelResult result;
    public final String message;

    public DedicatedIpSaver(boolean success, ChannelResult result, String message) {
        this.success = success;
        this.result = result;
        this.message = message;
    }

    @Override
    public final void run() {
        if (success) {
            result.success(message);
        } else {
            // On failure the message is not passed on; the channel gets a fixed error.
            result.error("dedicated_ip", "无法保存住宅 IP 状态", null);
        }
    }
}
