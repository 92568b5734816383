/*
 * Delivers a fixed message to a ChannelResult: mode 1 reports it as an app_proxy error with no
 * details, while mode 0 and every other mode return it as a success value.
 */
package app.account;

import app.channel.ChannelResult;

/** 消息回调：mode=1 返回 app_proxy 错误，其余返回成功。 */
public final class MessageCallbackTask implements Runnable {
    public final int mode;
    public final ChannelResult callback;
    public final String message;

    public MessageCallbackTask(ChannelResult callback, String message, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String message = this.message;
        ChannelResult callback = this.callback;
        // Case 0 and the default branch behave alike, so only mode 1 changes the outcome.
        switch (mode) {
            case 0:
                callback.success(message);
                return;
            case 1:
                callback.error("app_proxy", message, null);
                return;
            default:
                callback.success(message);
                return;
        }
    }
}
