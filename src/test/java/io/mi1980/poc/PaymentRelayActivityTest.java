/*
 * Robolectric tests of PaymentRelayActivity, started by intents with "url" and "title" extras and
 * judged by its views, its static state and the intents it starts. The wait screen ends either
 * through finishWaitingActivity from the host or by a tap that sets the static abandoned flag, so
 * the test that sets it clears it again. The other tests feed links to the sheet's WebViewClient
 * through navigate and read its verdicts from the shadows.
 */
package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import app.AppTestBase;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The payment sheet: its wait screen, the page it loads, the links it routes and its buttons. */
public class PaymentRelayActivityTest extends AppTestBase {
    /**
     * An https page with no u parameter, so the sheet loads it unchanged and the browser button
     * hands back exactly this string.
     */
    private static final String PAGE = "https://pay.example.com/order/42";

    private ActivityController<PaymentRelayActivity> open(String url) {
        Intent intent = new Intent(context, PaymentRelayActivity.class).putExtra("url", url).putExtra("title", "支付宝");
        return Robolectric.buildActivity(PaymentRelayActivity.class, intent).setup();
    }

    /** A navigation of the page, handed to the sheet's WebViewClient as the WebView would. */
    private static boolean navigate(PaymentRelayActivity relay, String url) {
        // A main-frame GET with a gesture and no redirect, so each URL is judged as a top-level
        // link the user tapped; only the URL varies between calls.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // False lets the WebView load the URL itself; true means the sheet took the link over,
        // whether by loading, launching or blocking it.
        return shadowOf(relay.webView).getWebViewClient().shouldOverrideUrlLoading(relay.webView, request);
    }

    @Test
    public void theWaitScreenOpensTakesTheUrlAndClosesOrIsCancelled() {
        // A bare Activity plays the caller, so the wait-screen intent is only recorded on its
        // shadow and the sheet is then built from it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentRelayActivity.openWaitScreen(caller, "支付宝");
        Intent wait = shadowOf(caller).getNextStartedActivity();
        ActivityController<PaymentRelayActivity> controller =
                Robolectric.buildActivity(PaymentRelayActivity.class, wait).setup();
        assertSame(controller.get(), PaymentRelayActivity.currentActivity);
        PaymentRelayActivity.finishWaitingActivity();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertFalse(PaymentRelayActivity.abandoned);

        PaymentRelayActivity.openWaitScreen(caller, "支付宝");
        controller = Robolectric.buildActivity(PaymentRelayActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        ((View) controller.get().statusText.getParent().getParent()).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertTrue(PaymentRelayActivity.abandoned);
        PaymentRelayActivity.abandoned = false; // the host reports the cancel once, then clears it
    }

    @Test
    public void aPaymentUrlLoadsHiddenAndShowsAfterTheTimeout() {
        String target = "https://openapi.alipay.com/gateway.do?order=42";
        // The target travels as unpadded URL-safe Base64 in the u parameter; the sheet decodes it
        // and loads the target itself.
        String cashier = "https://pay.example.com/cashier/?u="
                + Base64.getUrlEncoder().withoutPadding().encodeToString(target.getBytes(StandardCharsets.UTF_8));
        PaymentRelayActivity relay = open(cashier).get();
        assertEquals(target, shadowOf(relay.webView).getLastLoadedUrl());
        assertEquals(0f, relay.webContainer.getAlpha(), 0f);
        // Idling 15 seconds fires the load timeout, which unhides the page and shows the browser
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("支付页面加载较慢，请在下方页面继续支付", relay.statusText.getText().toString());
        assertEquals(1f, relay.webContainer.getAlpha(), 0f);
        assertEquals(View.VISIBLE, relay.openInBrowserButton.getVisibility());
    }

    @Test
    public void appLinksOpenThePaymentAppAndOtherLinksAreRouted() {
        ActivityController<PaymentRelayActivity> controller = open(PAGE);
        PaymentRelayActivity relay = controller.get();
        // An https link loads in place (false); an http link is rewritten to https and loaded by
        // the sheet; an ftp link is swallowed with a notice.
        assertFalse(navigate(relay, "https://pay.example.com/next"));
        assertTrue(navigate(relay, "http://pay.example.com/plain"));
        assertEquals("https://pay.example.com/plain", shadowOf(relay.webView).getLastLoadedUrl());
        assertTrue(navigate(relay, "ftp://pay.example.com/file"));
        assertEquals("已拦截不支持的跳转，请在下方页面继续支付", relay.statusText.getText().toString());

        // The intent: URL becomes a view intent of its scheme's URL aimed at its package, not its
        // fallback page.
        assertTrue(navigate(relay, "intent://pay?id=42#Intent;scheme=weixin;package=com.tencent.mm;"
                + "S.browser_fallback_url=https%3A%2F%2Fpay.example.com%2Fwx;end"));
        Intent wechat = shadowOf(relay).getNextStartedActivity();
        assertEquals("weixin://pay?id=42", wechat.getDataString());
        assertEquals("com.tencent.mm", wechat.getPackage());
        // A scheme and package the sheet does not accept are consumed without starting anything.
        assertTrue(navigate(relay, "intent://pay#Intent;scheme=evil;package=com.example.evil;end"));
        assertNull(shadowOf(relay).getNextStartedActivity());

        assertTrue(navigate(relay, "alipays://platformapi/startapp?appId=20000067"));
        assertEquals("alipays://platformapi/startapp?appId=20000067", shadowOf(relay).getNextStartedActivity().getDataString());
        assertEquals("支付完成后返回 App", relay.statusText.getText().toString());
        // Coming back from the payment app, a pause then a resume, finishes the sheet.
        controller.pause().resume();
        assertTrue(relay.isFinishing());
    }

    @Test
    public void theButtonsOpenTheBrowserOrClose() {
        PaymentRelayActivity relay = open(PAGE).get();
        relay.openInBrowserButton.performClick();
        Intent browser = shadowOf(relay).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());
        assertTrue(relay.isFinishing());

        relay = open(PAGE).get();
        // Cancel is the parent's second child; its label is checked first so a reordered layout
        // fails here instead of clicking the wrong view.
        TextView cancel = (TextView) ((android.view.ViewGroup) relay.openInBrowserButton.getParent()).getChildAt(1);
        assertEquals("取消", cancel.getText().toString());
        cancel.performClick();
        assertTrue(relay.isFinishing());
        assertNull(shadowOf(relay).getNextStartedActivity());
    }
}
