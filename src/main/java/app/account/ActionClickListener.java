package app.account;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.mi1980.poc.PaymentRelayActivity;

/**
 * The payment sheet's taps: 0 the dimmed backdrop and 2 the cancel button close the sheet; 1 opens
 * the page in the browser, then closes. None marks closedManually, so a wait screen closed this way
 * is reported as abandoned.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final PaymentRelayActivity activity;
    public final int action;

    public ActionClickListener(PaymentRelayActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        PaymentRelayActivity activity = this.activity;
        if (this.action == 1) {
            // The page the WebView shows now wins over the URL it was given.
            String url = activity.webView == null ? null : activity.webView.getUrl();
            if (!VpnDiagnostics.isValidHttpsUrl(url)) url = activity.pageUrl;
            if (VpnDiagnostics.isValidHttpsUrl(url)) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception error) {
                    activity.statusText.setText("没有可用的浏览器");
                    return;
                }
            }
        }
        activity.finish();
    }
}
