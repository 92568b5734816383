/*
 * Finishes a background account request on the activity. It drops the result if the activity is
 * finishing or destroyed, then clears busy and shows an error, or rejects the result when the
 * login changed, or hands data to the callback. With the session check on, the encrypted auth_data
 * preference is decrypted and compared with expectedAuth, so a result from a different login is
 * not applied. Buttons are re-enabled on every path past the lifecycle check.
 */
package app.account;

import android.content.Context;
import android.widget.Button;

import io.mi1980.poc.AccountActivity;

import java.util.ArrayList;
import java.util.Objects;

public final class AccountResultTask implements Runnable {
    public final AccountActivity activity;
    public final Exception error;
    public final boolean skipSessionCheck;
    public final String expectedAuth;
    public final ResultCallback callback;
    public final Object data;

    public AccountResultTask(AccountActivity activity, Exception error, boolean skipSessionCheck, String expectedAuth, ResultCallback callback, Object data) {
        this.activity = activity;
        this.error = error;
        this.skipSessionCheck = skipSessionCheck;
        this.expectedAuth = expectedAuth;
        this.callback = callback;
        this.data = data;
    }

    @Override
    public void run() {
        ResultCallback currentCallback = callback;
        AccountActivity currentActivity = activity;
        // Returning here leaves busy set and the buttons disabled, so a gone activity's views are
        // not touched.
        if (currentActivity.isFinishing() || currentActivity.isDestroyed()) {
            return;
        }
        currentActivity.busy = false;
        String storedAuth = null;
        if (error == null && !skipSessionCheck) {
            String authData = currentActivity.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE).getString("auth_data", null);
            storedAuth = authData != null ? SessionStore.decrypt(authData) : null;
        }
        if (error != null) {
            currentActivity.clearMenu();
            // Only ApiException messages are shown as they are. Any other failure gets a fixed
            // text that also warns against submitting a registration twice.
            currentActivity.statusText.setText(
                    error instanceof ApiException ? error.getMessage() : "响应异常，请重新读取。不要重复提交注册。");
        } else if (!skipSessionCheck && !Objects.equals(expectedAuth, storedAuth)) {
            currentActivity.clearMenu();
            currentActivity.statusText.setText("登录状态已变化，请重新读取");
        } else {
            try {
                currentCallback.onResult(data);
            } catch (Exception ex) {
                currentActivity.clearMenu();
                currentActivity.statusText.setText("响应字段不完整，请稍后重试");
            }
        }
        for (Button control : currentActivity.buttons) {
            control.setEnabled(true);
        }
    }
}
