/*
 * Background job for the host activity. It does one blocking task and posts the outcome to the
 * channel callback through the main handler. Type 0 writes a diagnostics report, type 1 builds the
 * state JSON, and any other type records that onboarding is complete. If type 0 or type 1 fails, a
 * StatusCallbackTask with code 4 or 0 is posted instead of a result.
 */
package app.account;

import android.content.Context;
import android.os.Handler;

import app.channel.ChannelResult;

import io.mi1980.poc.FlutterHostActivity;

import java.io.File;

public final class HostTask implements Runnable {
    public final int type;
    public final FlutterHostActivity activity;
    public final ChannelResult callback;

    public HostTask(FlutterHostActivity activity, ChannelResult callback, int type) {
        this.type = type;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ChannelResult callback = this.callback;
        FlutterHostActivity ac = this.activity;
        Handler mainHandler = ac.mainHandler;

        switch (this.type) {
            case 0:
                try {
                    File file = CoreConfigs.writeDiagnosticsReport(ac);
                    mainHandler.post(new DispatchTask(ac, file, callback, 3));
                } catch (Exception e) {
                    mainHandler.post(new StatusCallbackTask(callback, 4));
                }
                return;
            case 1:
                try {
                    String state = ac.buildStateJson();
                    mainHandler.post(new MessageCallbackTask(callback, state, 0));
                } catch (Exception e) {
                    mainHandler.post(new StatusCallbackTask(callback, 0));
                }
                return;
            default:
                // commit writes synchronously and returns whether the change was saved. That
                // boolean is handed to DeferredTask, so the callback can reflect the real outcome
                // of the write.
                boolean committed = ac.getSharedPreferences("t0_ui", Context.MODE_PRIVATE).edit().putBoolean("onboardingCompleteV1", true).commit();
                mainHandler.post(new DeferredTask(committed, callback));
                return;
        }
    }
}
