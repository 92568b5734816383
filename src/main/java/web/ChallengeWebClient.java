package web;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.account.TurnstileView;

import io.mi1980.poc.PaymentRelayActivity;

/**
 * One WebViewClient for the app's web pages, chosen by kind: 1 keeps the verification popup on its
 * page, 2 routes the payment relay's navigations, 3 is a window the payment page opened, whose
 * first URL is routed like a link on the page.
 */
public final class ChallengeWebClient extends WebViewClient {
    public final int kind;
    public final Object owner;

    public ChallengeWebClient(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        switch (this.kind) {
            case 1:
                // The verification page never leaves its own base URL; sub-frames load freely.
                return request.isForMainFrame() && !((TurnstileView) this.owner).baseUrl.equals(url);
            case 2:
                return PaymentRelayActivity.handleUrl((PaymentRelayActivity) this.owner, url, request.isForMainFrame());
            default:
                openInRelay(url);
                return true;
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new window that loads without asking shouldOverrideUrlLoading is stopped here and
        // its URL handed to the relay instead.
        if (this.kind == 3) {
            view.stopLoading();
            openInRelay(url);
        }
    }

    public final void openInRelay(String url) {
        PaymentRelayActivity activity = (PaymentRelayActivity) this.owner;
        if (!PaymentRelayActivity.handleUrl(activity, url, true)) {
            activity.loadFallbackUrl(url);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (this.kind != 2 || !request.isForMainFrame()) return;
        PaymentRelayActivity activity = (PaymentRelayActivity) this.owner;
        // The payment page gets one reload; a second failure shows the page and the browser button.
        if (activity.retryCount < 1) {
            activity.retryCount++;
            view.reload();
        } else {
            activity.showHint("支付页面加载失败，可在浏览器中打开");
        }
    }
}
