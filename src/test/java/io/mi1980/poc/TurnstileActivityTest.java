/*
 * Robolectric tests of TurnstileActivity: each is opened with a site_key extra, its WebView is
 * found as the first child of the content view, and the widget's callbacks are played by calling
 * the TurnstileBridge the page registered as its MI1980 JavaScript interface; the caller's result
 * is read from the activity's shadow.
 */
package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.AppTestBase;
import app.account.TurnstileBridge;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The captcha screen: what it hands back to its caller. */
public class TurnstileActivityTest extends AppTestBase {
    private TurnstileActivity open(String siteKey) {
        Intent intent = new Intent(context, TurnstileActivity.class).putExtra("site_key", siteKey);
        return Robolectric.buildActivity(TurnstileActivity.class, intent).setup().get();
    }

    private static WebView web(TurnstileActivity page) {
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page's JS bridge, as the widget's callbacks reach it. */
    private static TurnstileBridge bridge(TurnstileActivity page) {
        return (TurnstileBridge) shadowOf(web(page)).getJavascriptInterface("MI1980");
    }

    @Test
    public void aBlankSiteKeyIsCancelled() {
        // A key of only spaces counts as blank, so the screen cancels during setup.
        TurnstileActivity page = open("  ");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
    }

    @Test
    public void theWidgetsTokenGoesBackAfterAnExpiry() {
        TurnstileActivity page = open("site-key-1");
        // The key is written into the loaded page as its sitekey option.
        assertTrue(shadowOf(web(page)).getLastLoadDataWithBaseURL().data.contains("sitekey:\"site-key-1\""));
        // An expiry leaves the screen open for another try; the next token is returned with
        // RESULT_OK under turnstile_token.
        bridge(page).expired();
        assertFalse(page.isFinishing());
        bridge(page).done("widget-token");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("widget-token", shadowOf(page).getResultIntent().getStringExtra("turnstile_token"));
    }
}
