/*
 * Hosts a web challenge page inside a popup window as a Flutter platform view. The constructor
 * checks the arguments sent from Flutter (site key, 48-hex nonce, allowed origin, bounded html),
 * builds a WebView with JavaScript and DOM storage on but file and content access off, adds a
 * JavaScript bridge and registers a method channel handler. show places the popup at given pixel
 * coordinates over the activity's decor view and then loads the html under an origin-based base
 * URL. destroy tears all of this down, after which show does nothing.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import app.bridge.Messenger;
import app.channel.ChannelDispatcher;
import app.transport.Channel;
import web.ChallengeWebClient;

import java.util.Map;

public final class TurnstileView implements io.flutter.plugin.platform.PlatformView {
    public final Context context;
    public final WebView webView;
    public final View placeholderView;
    public final Channel challenge;
    public final String nonce;
    public final String baseUrl;
    public final String html;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until show runs; once set, further show calls return early.
     */
    public PopupWindow popup;
    public boolean shown;
    /**
     * Set by destroy; show checks it so a destroyed view is never displayed.
     */
    public boolean destroyed;

    /**
     * Missing or non-string values become empty strings, so the checks below always receive a
     * string rather than null.
     */
    public static String getMapString(String key, Map<?, ?> args) {
        Object value = args.get(key);
        return value instanceof String ? (String) value : "";
    }

    public TurnstileView(Context context, Messenger messenger, Object args) {
        if (!(args instanceof Map<?, ?>)) {
            throw new IllegalArgumentException("安全验证配置缺失");
        }
        Map<?, ?> values = (Map<?, ?>) args;
        String siteKey = getMapString("siteKey", values);
        String origin = getMapString("origin", values);
        nonce = getMapString("nonce", values);
        html = getMapString("html", values);
        // The origin must equal the computed security base URL or the configured allowed origin,
        // and html is limited to 16000 characters.
        if (!siteKey.matches("[A-Za-z0-9_-]{1,256}")
                || !nonce.matches("[a-f0-9]{48}")
                || (!CoreConfigs.buildSecurityBaseUrl(context).equals(origin) && !origin.equals(CoreConfigs.allowedOrigin))
                || html.isEmpty() || html.length() > 16000) {
            throw new IllegalArgumentException("安全验证配置无效");
        }
        // The page name is appended directly to the origin, so any separator has to be part of the
        // origin itself.
        baseUrl = origin.concat("t0-verify.html");
        challenge = new Channel(messenger, "t0/turnstile/-1");
        this.context = context;
        placeholderView = new View(context);
        placeholderView.setBackgroundColor(Color.TRANSPARENT);
        placeholderView.setVisibility(View.GONE);
        webView = new WebView(context);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.setBackgroundColor(Color.rgb(30, 30, 30));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies, including third-party ones, are enabled for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new ChallengeWebClient(1, this));
        // Page script reaches JsBridge under the T0Challenge name; destroy removes it by the same
        // name.
        webView.addJavascriptInterface(new JsBridge(this), "T0Challenge");
        challenge.setMethodCallHandler(new ChannelDispatcher(5, this));
    }

    // Releases the popup, the channel handler and the web view.
    public final void destroy() {
        destroyed = true;
        // Posts still pending on the main handler are dropped first so none of them run against
        // the destroyed view.
        mainHandler.removeCallbacksAndMessages(null);
        challenge.setMethodCallHandler(null);
        if (popup != null) popup.dismiss();
        webView.stopLoading();
        webView.removeJavascriptInterface("T0Challenge");
        webView.destroy();
    }

    public final int toPixels(int dp) {
        // Scales dp by display density and rounds; 100 dp at density 2.75 gives 275 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Position and size are used as pixels. The popup is created non-focusable and runs once per
     * instance: a second call, or any call after destroy, returns at once.
     */
    public final void show(int x, int y, int width, int height) {
        if (destroyed || popup != null) return;
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.TRANSPARENT);
        root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        popup = new PopupWindow(root, width, height, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(false);
        popup.setTouchable(true);
        popup.setClippingEnabled(false);
        // The context must be an Activity here, otherwise the cast throws.
        android.view.Window window = ((Activity) context).getWindow();
        View anchor = window.getDecorView();
        popup.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
        // Content is loaded only after the popup is showing, with baseUrl as both the base and the
        // history URL.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
    }
}
