/*
 * Requests a verification code for the typed email. Both modes share the activity's cooldown and
 * show a wait message until it passes. Mode 0 runs OrderStepTask step 0 with response handler 9,
 * and any other mode runs step 3 with handler 11.
 */
package app.account;

import android.os.SystemClock;
import android.widget.EditText;

import io.mi1980.poc.AccountActivity;

/**
 * codeCooldownUntil holds a cooldown deadline in elapsedRealtime milliseconds. That clock is
 * monotonic, so changing the wall clock does not bypass it.
 */
public final class SendCodeTask implements Runnable {
    public final int mode;
    public final AccountActivity activity;
    public final EditText emailInput;

    public SendCodeTask(AccountActivity activity, EditText emailInput, int mode) {
        this.activity = activity;
        this.emailInput = emailInput;
        this.mode = mode;
    }

    @Override
    public void run() {
        EditText emailInput = this.emailInput;
        switch (mode) {
            case 0:
                if (SystemClock.elapsedRealtime() < activity.codeCooldownUntil) {
                    activity.statusText.setText("验证码请求间隔至少 60 秒，请稍后再试");
                } else {
                    // The cooldown starts before the request, so a slow or failed send still
                    // blocks another request for 60 seconds.
                    activity.codeCooldownUntil = SystemClock.elapsedRealtime() + 60000L;
                    String email2 = emailInput.getText().toString();
                    activity.runRequest("发送中（不会自动重试）…", new OrderStepTask(activity, email2, 0), new AccountResponseHandler(activity, 9), false);
                }
                break;
            default:
                if (SystemClock.elapsedRealtime() < activity.codeCooldownUntil) {
                    activity.statusText.setText("验证码请求间隔至少 60 秒，请稍后再试");
                } else {
                    String email = emailInput.getText().toString();
                    // Here the email is read before the cooldown is set, which has the same effect
                    // as in mode 0.
                    activity.codeCooldownUntil = SystemClock.elapsedRealtime() + 60000L;
                    activity.runRequest(
                            "发送中（不会自动重试）…",
                            new OrderStepTask(activity, email, 3),
                            new AccountResponseHandler(activity, 11),
                            false);
                }
                break;
        }
    }
}
