package app.account;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

import io.mi1980.poc.PaymentRelayActivity;

/**
 * A download started by the payment page is handed to the browser when it is an https URL;
 * anything else is refused with a hint.
 */
public final class RelayDownloadListener implements DownloadListener {
    public final PaymentRelayActivity activity;

    public RelayDownloadListener(PaymentRelayActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (VpnDiagnostics.isValidHttpsUrl(url)) {
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            } catch (Exception ignored) {
            }
        }
        this.activity.showHint("已拦截下载，请在下方页面继续支付");
    }
}
