/*
 * Checks three stores that the panel clients keep on the device, using only their public calls,
 * and reads values back, sometimes through a fresh client, to see what persists. The app proxy
 * test installs packages in Robolectric's package manager and checks which ones a saved scope
 * keeps and how the connection mode follows the scope. The latency test backdates the write time
 * of the live cache entries to walk the 30-second rewrite rule and the one-day expiry. The email
 * sign-in test sends malformed payloads and uses the error detail to tell a local refusal from a
 * failed request.
 */
package app.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.AppTestBase;
import app.account.ApiException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The stored settings behind the panel jobs: app proxy scope, latency cache, email sign-in input. */
public class PanelStoresTest extends AppTestBase {
    /**
     * Like Runnable, but may throw checked exceptions, so the calls under test can be passed as
     * lambdas.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Runs the call and returns whatever it threw; a normal return fails the test, so a refusal is
     * required. An AssertionError raised inside the call is caught and returned like any other
     * throwable.
     */
    private static Throwable thrown(Call call) {
        try {
            call.run();
        } catch (Throwable e) {
            return e;
        }
        throw new AssertionError("not refused");
    }

    /**
     * Message of the caught throwable, used to compare the refusal text shown to the user.
     */
    private static String refusal(Call call) {
        return thrown(call).getMessage();
    }

    /**
     * Registers a package with Robolectric's package manager; the requested permissions decide
     * whether the app counts as using the network, and only INTERNET is used here.
     */
    private void install(String packageName, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.requestedPermissions = permissions;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void appProxyScopeAndConnectionMode() throws Exception {
        install("com.example.browser", "android.permission.INTERNET");
        install("com.example.notes");
        ApiClient proxy = new ApiClient(context, 6);
        // Nothing saved: the main screen's mode counts, an unknown one reads as rule.
        context.getSharedPreferences("t0_ui", Context.MODE_PRIVATE).edit().putString("mode", "weird").commit();
        assertEquals("rule", proxy.getConnectionMode());
        // With no scope saved yet, switching to apps mode is refused with a message asking for the
        // scope first.
        assertEquals("请先设置应用代理范围", refusal(() -> proxy.setConnectionMode("apps")));
        // This app, apps without network access and unknown packages do not count.
        assertEquals("请至少选择一个需要代理的应用", refusal(() -> proxy.saveAppProxy("include", List.of(),
                List.of(context.getPackageName(), "com.example.notes", "com.example.gone"), false)));

        proxy.saveAppProxy("exclude", List.of("com.example.browser", "com.example.notes"), List.of(), false);
        // Both apps were listed for exclusion, but only browser is kept, because notes requests no
        // INTERNET permission.
        assertEquals(List.of("com.example.browser"), proxy.loadAppProxy().getTargetList());
        // A saved scope with no saved connection mode means apps mode.
        assertEquals("apps", proxy.getConnectionMode());
        proxy.setConnectionMode("global");
        // Switching to global changes the displayed mode to all but keeps the saved app list in
        // place.
        assertEquals("all", proxy.loadAppProxyForDisplay().mode);
        assertEquals(List.of("com.example.browser"), proxy.loadAppProxyForDisplay().api);
        // An app removed later drops out of the loaded scope.
        shadowOf(context.getPackageManager()).deletePackage("com.example.browser");
        assertEquals(List.of(), proxy.loadAppProxy().getTargetList());
    }

    /**
     * A successful measurement for display node 1; the delay is taken as Object so a test can pass
     * an Integer or a Long.
     */
    private static JSONObject measured(Object delay) throws Exception {
        return new JSONObject().put("latencyState", "ok").put("delayMs", delay).put("displayNodeId", 1);
    }

    @Test
    public void latencyCacheKeepsMeasuredDelaysForADayWhileTheNodeIsListed() throws Exception {
        String key = "country:HK";
        JSONArray nodes = new JSONArray().put(new JSONObject().put("id", 1).put("latency_factor_v2", 1.5));
        PanelClient cache = new PanelClient(context, 18);
        // A timeout result and then a delay boxed as Long are saved; after either one the cache
        // hands back nothing.
        cache.saveChoice(key, measured(80).put("latencyState", "timeout"));
        cache.saveChoice(key, measured(80L));
        assertNull(cache.cachedChoice(key, nodes));

        cache.saveChoice(key, measured(80));
        // A fresh client on the same context reads the entry, so it outlives the instance that
        // wrote it.
        JSONObject cached = new PanelClient(context, 18).cachedChoice(key, nodes);
        // The returned copy is marked cached and takes its factor from the listed node: 80 ms with
        // latency_factor_v2 1.5 reads back as "cached 80 1.5".
        assertEquals("cached 80 1.5", cached.getString("latencyState") + " " + cached.get("delayMs") + " " + cached.get("latencyFactor"));
        // The write time is exposed as cachedAtMs, not under its stored key at.
        assertTrue(cached.getLong("cachedAtMs") > 0 && !cached.has("at"));
        // With only node 2 listed, the entry for node 1 is not served.
        assertNull(cache.cachedChoice(key, new JSONArray().put(new JSONObject().put("id", 2))));

        // The same delay is written again only after 30 s; another delay at once.
        JSONObject entries = cache.choices();
        // choices() returns the live entries, so the next save sees a time backdated here; 29 s is
        // just inside the 30 s window.
        long at = System.currentTimeMillis() - 29_000;
        entries.getJSONObject(key).put("at", at);
        cache.saveChoice(key, measured(80));
        // Same delay within 30 s: the backdated write time stays.
        assertEquals(at, entries.getJSONObject(key).getLong("at"));
        cache.saveChoice(key, measured(81));
        // A different delay is stored at once, even inside the window.
        assertEquals(81, entries.getJSONObject(key).getInt("delayMs"));
        // At 31 s old, the same delay of 81 is written again and at moves to about now; the 5 s
        // margin covers the test's own run time.
        entries.getJSONObject(key).put("at", System.currentTimeMillis() - 31_000);
        cache.saveChoice(key, measured(81));
        assertTrue(entries.getJSONObject(key).getLong("at") > System.currentTimeMillis() - 5_000);

        // Expiry is one day, 86 400 000 ms: an entry 86 000 000 ms old is still served, and one 86
        // 401 000 ms old, a second past the day, is not.
        entries.getJSONObject(key).put("at", System.currentTimeMillis() - 86_000_000L);
        assertNotNull(cache.cachedChoice(key, nodes));
        entries.getJSONObject(key).put("at", System.currentTimeMillis() - 86_401_000L);
        assertNull(cache.cachedChoice(key, nodes));

        cache.saveChoice(key, measured(90));
        // The cleared entry is gone for this client and for a new one, so the stored copy is
        // cleared too.
        cache.clearChoices();
        assertNull(cache.cachedChoice(key, nodes));
        assertNull(new PanelClient(context, 18).cachedChoice(key, nodes));
    }

    /**
     * Copies base through its JSON text so the shared payload stays unchanged, then applies the
     * key and value pairs; a null value removes the key, as JSONObject.put does.
     */
    private static JSONObject with(JSONObject base, Object... keyValues) throws Exception {
        JSONObject copy = new JSONObject(base.toString());
        for (int i = 0; i < keyValues.length; i += 2) copy.put((String) keyValues[i], keyValues[i + 1]);
        return copy;
    }

    /**
     * Expects emailAuth to throw and casts the throwable to ApiException, whose detail and code
     * the assertions read.
     */
    private static ApiException authError(PanelClient panel, String action, JSONObject payload) {
        return (ApiException) thrown(() -> panel.emailAuth(action, payload));
    }

    @Test
    public void emailAuthRefusesMalformedInputBeforeSending() throws Exception {
        // Nothing listens at this root: input that passes the checks ends as AUTH_UNAVAILABLE.
        ApiClient.saveApiRoot(context, "https://localhost:1/api/v1");
        ApiClient client = new ApiClient(context, 7);
        // The panel client wraps this ApiClient, so the session saved on the ApiClient later
        // applies to the panel's calls.
        PanelClient panel = new PanelClient(Robolectric.buildActivity(Activity.class).get(), client);
        // 64 lowercase hex characters, the token form that passes the checks.
        String hex = "ab".repeat(32);
        JSONObject login = new JSONObject().put("email", "a@example.com").put("purpose", "auth")
                .put("attempt_token", hex).put("flow_token", hex).put("password", "password-1");
        assertEquals("AUTH_UNAVAILABLE", authError(panel, "login", login).detail);
        // An uppercase token, 22 code points in 66 bytes, a lone cf_intent, another purpose, an old contract.
        for (JSONObject payload : new JSONObject[]{with(login, "attempt_token", hex.toUpperCase()),
                with(login, "password", "密".repeat(22)), with(login, "cf_intent", hex), with(login, "purpose", "recover"),
                with(login, "contract_version", "auth-email-routing/v1")}) {
            // The payload text is the assertion message, so a failure names the input that got
            // through.
            assertEquals(payload.toString(), "AUTH_INPUT_INVALID", authError(panel, "login", payload).detail);
        }
        JSONObject send = new JSONObject().put("email", "a@example.com").put("purpose", "auth").put("attempt_token", hex)
                .put("contract_version", "auth-email-routing/v2").put("resend", true);
        // With resend true, this v2 send passes the checks and fails only when the request goes
        // out.
        assertEquals("AUTH_UNAVAILABLE", authError(panel, "send", send).detail);
        // A first v2 send needs its routing token; identify needs the v2 contract.
        assertEquals("AUTH_INPUT_INVALID", authError(panel, "send", with(send, "resend", false)).detail);
        // Passing null for contract_version and resend removes both keys, so identify has no v2
        // contract.
        assertEquals("AUTH_INPUT_INVALID", authError(panel, "identify", with(send, "contract_version", null, "resend", null)).detail);
        client.getSession().saveAuthData("Bearer x");
        // Once a session is saved, the login is refused with code 409; nothing answers at the
        // root, so the refusal comes before any request.
        assertEquals(409, authError(panel, "login", login).code);
    }
}
