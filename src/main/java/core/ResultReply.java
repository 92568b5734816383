/*
 * Passes one stored value to a channel result's success callback when run, so the answer can be
 * handed to a handler as a Runnable and delivered on that handler's thread.
 */
package core;

import app.channel.ChannelResult;

/** 在主线程以成功结果回复通道调用。 */
public final class ResultReply implements Runnable {
    public final int mode;
    public final ChannelResult callback;
    public final Object value;

    public ResultReply(ChannelResult callback, Object value, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final void run() {
        callback.success(value);
    }
}
