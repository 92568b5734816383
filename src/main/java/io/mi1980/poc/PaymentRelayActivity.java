package io.mi1980.poc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.SmallTask;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Locale;

import web.ChallengeWebClient;
import web.RelayChromeClient;

import route.RouteKind;

import app.account.CoreConfigs;
import app.account.VpnDiagnostics;
import app.account.ActionClickListener;
import app.account.RelayDownloadListener;

/**
 * Bottom-sheet WebView host for a payment page. Its static fields coordinate a wait screen that
 * can open before the payment URL exists.
 */
public final class PaymentRelayActivity extends Activity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_WAIT = "wait";

    public static boolean launching;
    public static boolean closeWhenReady;
    public static boolean abandoned;
    public static PaymentRelayActivity currentActivity;
    public static String pendingUrl;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public WebView webView;
    public FrameLayout webContainer;
    public TextView statusText;
    public TextView openInBrowserButton;
    public String pageUrl;
    public int retryCount;
    public boolean externalAppLaunched;
    public boolean finishOnResume;
    public boolean navigating;
    public boolean closedManually;
    public boolean sheetResized;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // A wait launch ignores the "url" extra and takes pendingUrl instead. A direct launch must
        // carry a valid https URL or it closes at once.
        super.onCreate(savedInstanceState);
        boolean waiting = getIntent().getBooleanExtra(EXTRA_WAIT, false);
        String rawUrl = waiting ? null : getIntent().getStringExtra(EXTRA_URL);
        if (waiting) {
            launching = false;
            // finishWaitingActivity ran while this launch was still in flight, so the screen
            // closes as soon as it appears. Marking it closedManually keeps onDestroy from
            // flagging it abandoned.
            if (closeWhenReady) {
                closeWhenReady = false;
                closedManually = true;
                finish();
                return;
            }
            currentActivity = this;
            rawUrl = pendingUrl;
            pendingUrl = null;
        }
        else if (!VpnDiagnostics.isValidHttpsUrl(rawUrl)) {
            finish();
            return;
        }
        final String pageTitle = getIntent().getStringExtra("title");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0x99000000);
        root.setOnClickListener(new ActionClickListener(this, 0));
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // Consumes taps on the sheet so only taps on the dimmed backdrop reach the root's
        // listener.
        sheet.setClickable(true);
        int padding = dp(24);
        sheet.setPadding(padding, dp(22), padding, dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF161616);
        // Corner radii are ordered top-left, top-right, bottom-right, bottom-left, so only the two
        // top corners are rounded.
        bg.setCornerRadii(new float[] { dp(20), dp(20), dp(20), dp(20), 0, 0, 0, 0 });
        sheet.setBackground(bg);
        TextView title = new TextView(this);
        title.setText(pageTitle == null || pageTitle.isEmpty() ? "正在打开支付页面…" : pageTitle);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18f);
        sheet.addView(title);
        statusText = new TextView(this);
        statusText.setText("请稍候");
        statusText.setTextColor(0xFF8A8A8A);
        statusText.setTextSize(13f);
        statusText.setPadding(0, dp(8), 0, dp(12));
        sheet.addView(statusText);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String ua = settings.getUserAgentString();
        // Strips the WebView markers from the user agent. For example, "...; wv)
        // AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/..." becomes "...)
        // AppleWebKit/537.36 (KHTML, like Gecko) Chrome/...".
        settings.setUserAgentString(ua == null ? null : ua
                .replace("; wv)", ")")
                .replace(" Version/4.0", ""));
        webView.setWebViewClient(new ChallengeWebClient(2, this));
        webView.setWebChromeClient(new RelayChromeClient(this, 1));
        webView.setDownloadListener(new RelayDownloadListener(this));
        webContainer = new FrameLayout(this);
        webContainer.setAlpha(0f);
        // The WebView gets its full 62% height while its container stays 1px tall and transparent,
        // so the page lays out at full size but stays hidden until showHint.
        webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (getResources().getDisplayMetrics().heightPixels * 0.62f)));
        sheet.addView(webContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        LinearLayout actionBar = new LinearLayout(this);
        actionBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        actionBar.setPadding(0, dp(10), 0, 0);
        openInBrowserButton = createButton("在浏览器中打开");
        openInBrowserButton.setVisibility(View.GONE);
        openInBrowserButton.setOnClickListener(new ActionClickListener(this, 1));
        actionBar.addView(openInBrowserButton);
        TextView cancel = createButton("取消");
        cancel.setOnClickListener(new ActionClickListener(this, 2));
        actionBar.addView(cancel);
        sheet.addView(actionBar);
        root.addView(sheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        if (rawUrl != null) {
            loadPaymentUrl(rawUrl);
            return;
        }
        // A wait screen with no pending URL shows a blank page.
        webView.loadUrl("about:blank");
    }

    public final TextView createButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(0xFFEDEDED);
        button.setTextSize(14f);
        button.setPadding(dp(14), dp(10), dp(4), dp(10));
        return button;
    }

    public final int dp(int value) {
        // With a density of 2.75, dp(24) gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void loadPaymentUrl(String url) {
        pageUrl = url;
        // A 15 s timer starts on each load. onDestroy clears it with the handler's other
        // callbacks.
        mainHandler.postDelayed(new SmallTask(6,this), 15000);
        String cashierUrl = VpnDiagnostics.extractCashierUrl(url);
        if (cashierUrl != null) {
            // Once navigating is set, loadFallbackUrl and the cashier rewrite in handleUrl do
            // nothing.
            navigating = true;
            webView.loadUrl(cashierUrl);
        }
        else {
            webView.loadUrl(url);
        }
    }

    // Loads a fallback page only while nothing else has been navigated or launched yet.
    public final void loadFallbackUrl(String url) {
        if (!navigating && !externalAppLaunched && webView != null && VpnDiagnostics.isValidHttpsUrl(url)) {
            navigating = true;
            webView.loadUrl(url);
        }
    }

    public final void launchExternal(Intent target, String fallbackUrl, String sourceUrl) {
        try {
            startActivity(target);
            // Set only after startActivity succeeds. onPause reads it to decide whether to close
            // when the user returns.
            externalAppLaunched = true;
            statusText.setText("支付完成后返回 App");
        }
        catch (ActivityNotFoundException error) {
            if (fallbackUrl != null) {
                webView.loadUrl(fallbackUrl);
            }
            // sourceUrl must not be null here. The hint names WeChat for weixin: links or a WeChat
            // package, and Alipay otherwise.
            boolean wechat = sourceUrl.toLowerCase(Locale.ROOT).startsWith("weixin:")
                    || sourceUrl.contains("package=com.tencent.mm");
            showHint(wechat ? "未检测到微信，请在下方页面继续支付" : "未检测到支付宝，请在下方页面继续支付");
        }
        catch (Exception error) {
            showHint("未能自动打开，请在下方页面继续支付");
        }
    }

    // Classifies the URL into a route kind, then handles it; true means the WebView must not load it itself.
    public static boolean handleUrl(PaymentRelayActivity activity, String url, boolean mainFrame) {
        // A URL that fails isSafeToken, or matches no branch, keeps kind 5.
        int kind = 5;
        if (VpnDiagnostics.isSafeToken(url)) {
            String lower = url.toLowerCase(Locale.ROOT);
            if (CoreConfigs.isPaymentUrl(url)) {
                kind = 1;
            } else if (lower.startsWith("intent:")) {
                String intentPackage = VpnDiagnostics.parseIntentField(url, "package=");
                if ("com.eg.android.AlipayGphone".equals(intentPackage) || "com.tencent.mm".equals(intentPackage)) {
                    kind = 2;
                }
            } else if (!VpnDiagnostics.isValidHttpsUrl(url) && !lower.equals("about:blank")) {
                if (VpnDiagnostics.normalizeToHttps(url) != null) {
                    kind = 4;
                }
            } else {
                kind = 3;
            }
        }
        switch (RouteKind.ordinalOf(kind)) {
            case 0:
                // The raw URL goes straight into an ACTION_VIEW intent.
                activity.launchExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null, url);
                return true;
            case 1: {
                String intentPackage = VpnDiagnostics.parseIntentField(url, "package=");
                Intent intent;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException error) {
                    activity.showHint("已拦截不支持的跳转，请在下方页面继续支付");
                    return true;
                }
                String packageName = intent.getPackage();
                boolean knownPaymentApp = "com.eg.android.AlipayGphone".equals(packageName)
                        || "com.tencent.mm".equals(packageName);
                // knownPaymentApp is false for a null package, so getPackage().equals only runs on
                // a non-null value. The parsed package must also match the "package=" field read
                // from the raw text.
                if (!knownPaymentApp || !intent.getPackage().equals(intentPackage) || intent.getData() == null) {
                    activity.showHint("已拦截不支持的跳转，请在下方页面继续支付");
                    return true;
                }
                // A fresh intent carries only the data and package. Component, extras and flags
                // from the intent: URI are dropped.
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, intent.getData());
                viewIntent.setPackage(intentPackage);
                viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                String fallback = null;
                String browserFallback = VpnDiagnostics.parseIntentField(url, "S.browser_fallback_url=");
                if (browserFallback != null) {
                    try {
                        // The fallback is kept only if it decodes to a valid https URL. A decode
                        // failure just leaves no fallback.
                        String decoded = URLDecoder.decode(browserFallback, "UTF-8");
                        if (VpnDiagnostics.isValidHttpsUrl(decoded)) fallback = decoded;
                    } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {}
                }
                activity.launchExternal(viewIntent, fallback, url);
                return true;
            }
            case 2: {
                String cashierUrl = mainFrame && !activity.navigating ? VpnDiagnostics.extractCashierUrl(url) : null;
                if (cashierUrl == null) {
                    // Returning false lets the WebView load the URL itself.
                    return false;
                }
                activity.navigating = true;
                activity.webView.loadUrl(cashierUrl);
                return true;
            }
            case 3:
                if (mainFrame && activity.webView != null) {
                    // Returns true even when nothing is loaded, so the WebView never loads the
                    // original form.
                    activity.webView.loadUrl(VpnDiagnostics.normalizeToHttps(url));
                }
                return true;
            default:
                if (mainFrame) {
                    activity.showHint("已拦截不支持的跳转，请在下方页面继续支付");
                }
                return true;
        }
    }

    public final void showHint(String text) {
        statusText.setText(text);
        openInBrowserButton.setVisibility(View.VISIBLE);
        if (!sheetResized && webView != null) {
            sheetResized = true;
            ViewGroup.LayoutParams params = webContainer.getLayoutParams();
            // Runs once, and only while the WebView exists. It grows the container to the same 62%
            // height as the WebView and makes it visible.
            params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.62f);
            webContainer.setLayoutParams(params);
            webContainer.setAlpha(1f);
        }
    }

    public static void openWaitScreen(Activity caller, String title) {
        // An unfinished wait screen that is still waiting for a URL, or a launch already in
        // flight, makes this a no-op.
        if (currentActivity != null && !currentActivity.isFinishing() && currentActivity.pageUrl == null) return;
        if (launching) return;
        launching = true;
        closeWhenReady = false;
        abandoned = false;
        pendingUrl = null;
        caller.startActivity(new Intent(caller, PaymentRelayActivity.class)
                .putExtra(EXTRA_WAIT, true)
                .putExtra("title", title));
        caller.overridePendingTransition(0,0);
    }

    public static void finishWaitingActivity() {
        // The activity may not exist yet, so closeWhenReady tells its onCreate to close at once.
        if (launching && pendingUrl == null) closeWhenReady = true;
        if (currentActivity != null && currentActivity.pageUrl == null) {
            currentActivity.closedManually = true;
            currentActivity.finish();
        }
        abandoned = false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (externalAppLaunched) {
            // Leaving for the payment app arms a close on return.
            finishOnResume = true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (finishOnResume) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        if (currentActivity == this) {
            currentActivity = null;
            // A wait screen destroyed without a URL and without an explicit close is marked
            // abandoned.
            if (pageUrl == null && !closedManually) abandoned = true;
        }
        mainHandler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
            // A plain client replaces ChallengeWebClient, which was built with this activity,
            // before destroy.
            webView.setWebViewClient(new WebViewClient());
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
