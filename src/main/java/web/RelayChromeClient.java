package web;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.mi1980.poc.PaymentRelayActivity;

/**
 * The payment relay's WebChromeClient: a window the page opens gets a hidden WebView whose first
 * URL goes through the relay's routing (ChallengeWebClient kind 3).
 */
public final class RelayChromeClient extends WebChromeClient {
    public final PaymentRelayActivity activity;
    public final int kind;

    public RelayChromeClient(PaymentRelayActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView window = new WebView(this.activity);
        window.setWebViewClient(new ChallengeWebClient(3, this.activity));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        resultMsg.sendToTarget();
        return true;
    }
}
