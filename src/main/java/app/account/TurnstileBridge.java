package app.account;

import android.webkit.JavascriptInterface;

import io.mi1980.poc.TurnstileActivity;

public final class TurnstileBridge {
    public final TurnstileActivity activity;

    public TurnstileBridge(TurnstileActivity turnstileActivity) {
        activity = turnstileActivity;
    }

    /**
     * JavaScript interface calls arrive off the UI thread, so all work is posted with
     * runOnUiThread.
     */
    @JavascriptInterface
    public void done(String token) {
        Runnable postTask = new UiTaskRunnable(7, this, token);
        activity.runOnUiThread(postTask);
    }

    @JavascriptInterface
    public void expired() {
        androidx.lifecycle.SmallTask task = new androidx.lifecycle.SmallTask(8, this);
        activity.runOnUiThread(task);
    }
}
