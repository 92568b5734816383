/*
 * Receives page callbacks from a WebView on its bridge thread and reposts them to the UI thread;
 * done carries the token, expired carries none.
 */
package app.account;

import android.webkit.JavascriptInterface;

import io.mi1980.poc.TurnstileActivity;

public final class TurnstileBridge {
    public final TurnstileActivity activity;

    public TurnstileBridge(TurnstileActivity turnstileActivity) {
        activity = turnstileActivity;
    }

    @JavascriptInterface
    public void done(String token) {
        activity.runOnUiThread(new UiTaskRunnable(7, this, token));
    }

    @JavascriptInterface
    public void expired() {
        activity.runOnUiThread(new androidx.lifecycle.SmallTask(8, this));
    }
}
