/*
 * Builds the state JSON on whatever thread runs this task, then posts the outcome to the
 * activity's main handler. On success the JSON goes to a ProbeCallbackTask along with the attempt
 * number. Any exception becomes a StatusCallbackTask with code 0.
 */
package tasks;

import app.account.ProbeCallbackTask;
import app.account.StatusCallbackTask;
import app.channel.ChannelResult;

import io.mi1980.poc.FlutterHostActivity;

/** 在后台生成状态 JSON，再在主线程按连接尝试回复。 */
public final class StateReplyTask implements Runnable {
    public final int attempt;
    public final int mode;
    public final FlutterHostActivity activity;
    public final ChannelResult callback;

    public StateReplyTask(int attempt, int mode, FlutterHostActivity activity, ChannelResult callback) {
        this.attempt = attempt;
        this.mode = mode;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            String state = activity.buildStateJson();
            // The reply checks the attempt again, so a superseded connect or disconnect ends as
            // cancelled.
            activity.mainHandler.post(new ProbeCallbackTask(attempt, callback, activity, state));
        } catch (Exception e) {
            // Catching every Exception means a failed build still answers the channel call instead
            // of leaving it pending.
            activity.mainHandler.post(new StatusCallbackTask(callback, 0));
        }
    }
}
