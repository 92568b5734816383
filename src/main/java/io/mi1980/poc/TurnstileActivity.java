package io.mi1980.poc;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import app.account.TurnstileBridge;

public final class TurnstileActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String siteKey = getIntent().getStringExtra("site_key");
        // A missing or blank site key cancels without building the page.
        if (siteKey == null || siteKey.trim().isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setUserAgentString(settings.getUserAgentString() + " MI1980/0.6.5");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted because the challenge script loads from another origin
        // than the page's base URL.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // The page calls MI1980.done(token) and MI1980.expired() through this bridge.
        webView.addJavascriptInterface(new TurnstileBridge(this), "MI1980");
        setContentView(webView);

        final String key;
        try {
            // quote yields an escaped JS string literal, so ab"c becomes "ab\"c" and cannot break
            // out of the inline script.
            key = JSONObject.quote(siteKey.trim());
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<style>body{font-family:sans-serif;padding:24px;text-align:center}#status{margin:24px 0;color:#555}button{font-size:18px;padding:12px 28px}</style>"
                + "<script src='https://challenges.cloudflare.com/turnstile/v0/api.js?render=explicit' async defer></script>"
                + "</head><body><h2>安全验证</h2><div id='status'>正在加载验证…</div><div id='widget'></div><button id='retry' style='display:none' onclick='render()'>重新验证</button>"
                + "<script>"
                + "var widget;"
                + "function done(t){if(t){document.getElementById('status').innerText='验证完成';MI1980.done(t)}}"
                + "function expired(){document.getElementById('status').innerText='验证已过期';document.getElementById('retry').style.display='inline-block';MI1980.expired()}"
                + "function render(){if(!window.turnstile){setTimeout(render,300);return;}document.getElementById('retry').style.display='none';document.getElementById('status').innerText='请完成验证';"
                + "if(widget)turnstile.reset(widget);else widget=turnstile.render('#widget',{sitekey:" + key + ",callback:done,'expired-callback':expired,'error-callback':expired});}"
                + "window.addEventListener('load',function(){setTimeout(render,300)});"
                + "</script></body></html>";
        // The base URL gives the inline page the challenge host's https origin.
        webView.loadDataWithBaseURL("https://challenges.cloudflare.com/", html, "text/html", "UTF-8", null);
    }
}
