/*
 * Runs one small task chosen by kind, casting target and argument to the types that kind expects;
 * a mismatched pair throws ClassCastException. The kinds open a link in a browser, close tracked
 * connections, and complete or fail a ChannelResult. Others refresh MainActivity or start another
 * screen from it, fetch the profile and hand the outcome to the UI thread, or return a Turnstile
 * token from its activity.
 */
package app.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.channel.ChannelResult;

import app.panel.ApiClient;

import io.mi1980.poc.AccountActivity;
import io.mi1980.poc.MainActivity;

import java.util.ArrayList;

public final class UiTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                AccountActivity accountActivity = (AccountActivity) this.target;
                Uri uri = (Uri) this.argument;
                try {
                    // startActivity throws when no app handles the VIEW intent, and that failure
                    // is shown as no browser being available.
                    accountActivity.startActivity(new Intent("android.intent.action.VIEW", uri));
                    return;
                } catch (Exception e) {
                    accountActivity.statusText.setText("没有可用的浏览器");
                    return;
                }
            case 1:
                LatencyTracker latencyTracker = (LatencyTracker) this.target;
                // The argument must be a list of connection ids. Each close is guarded separately,
                // so one failure does not skip the rest.
                for (String str : (ArrayList<String>) this.argument) {
                    try {
                        latencyTracker.commandClient.closeConnection(str);
                    } catch (Exception e2) {
                    }
                }
                return;
            case 2:
                ChannelResult channelResult = (ChannelResult) this.target;
                // The argument is passed as the success value without conversion.
                channelResult.success(this.argument);
                return;
            case 3:
                ChannelResult channelResult2 = (ChannelResult) this.target;
                IllegalArgumentException illegalArgumentException = (IllegalArgumentException) this.argument;
                // The exception message becomes the error message under code public_update, with
                // null details.
                channelResult2.error("public_update", illegalArgumentException.getMessage(), null);
                return;
            case 4:
                MainActivity mainActivity = (MainActivity) this.target;
                String message = (String) this.argument;
                // The activity may have been closed while the work ran, so its views are left
                // alone in that case.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                // Busy state is cleared first, then the node list is reloaded, before the status
                // line shows the message.
                mainActivity.setBusy(false);
                mainActivity.reloadProfileNodes();
                mainActivity.updateProfileStatus();
                mainActivity.statusView.setText(message);
                return;
            case 5:
                MainActivity mainActivity2 = (MainActivity) this.target;
                Intent intent = (Intent) this.argument;
                // Busy state is cleared before the next screen starts, so the indicator does not
                // stay on after the user returns.
                mainActivity2.setBusy(false);
                mainActivity2.startActivity(intent);
                return;
            case 6:
                MainActivity mainActivity3 = (MainActivity) this.target;
                ApiClient client = (ApiClient) this.argument;
                try {
                    // The profile fetch runs on the calling thread. Success posts MainActivityTask
                    // kind 1 to the UI thread. Failure posts DispatchTask kind 5 with
                    // checkProfileError's ApiException and the original exception.
                    client.fetchProfile();
                    mainActivity3.runOnUiThread(new MainActivityTask(mainActivity3, 1));
                    return;
                } catch (Exception e3) {
                    ApiException apiException = client.checkProfileError();
                    mainActivity3.runOnUiThread(new DispatchTask(mainActivity3, apiException, e3, 5));
                    return;
                }
            case 7:
                TurnstileBridge turnstileBridge = (TurnstileBridge) this.target;
                String token = (String) this.argument;
                Activity activity = turnstileBridge.activity;
                // A null or empty token is ignored and the activity stays open. Otherwise the
                // token is returned with RESULT_OK.
                if (token != null && token.length() != 0) {
                    // The token is stored in the activity's own launch intent, which is then
                    // returned as the result data.
                    activity.getIntent().putExtra("turnstile_token", token);
                    activity.setResult(Activity.RESULT_OK, activity.getIntent());
                    activity.finish();
                    return;
                }
                return;
            // The success value goes to the target's delegate, itself a ChannelResult, not to the
            // target.
            default:
                ((ChannelResult) ((ChannelResult) this.target).delegate).success(this.argument);
                return;
        }
    }

    public UiTaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }
}
