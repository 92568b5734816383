/*
 * Exercises the Flutter host activity through its app and Turnstile method channels. send()
 * encodes a call with the standard codec and hands it to the host's messenger. call, ok, json and
 * errorCode await the decoded answer, a list whose first element is success, error or
 * notImplemented. Calls that open a system prompt or another activity keep their queue waiting
 * until the test answers the activity started for a result. registerNew gives calls that change an
 * account on the panel server a user of their own.
 */
package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.AppTestBase;
import app.account.CoreConfigs;
import app.account.JsBridge;
import app.account.TurnstileView;
import app.messaging.StandardMethods;
import app.panel.PanelClient;

import base.FlutterHostBase;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import panelserver.PanelServer;

/**
 * The host's jobs, each called from the Dart side's place: a method call encoded with the
 * standard codec, sent through the engine's messenger on the app channel, its answer decoded.
 */
public class FlutterHostActivityTest extends AppTestBase {
    private FlutterHostActivity host;

    @Before
    public void startHost() {
        // A new host is built and resumed before each test, so each test gets its own messenger.
        host = Robolectric.buildActivity(FlutterHostActivity.class).setup().get();
    }

    /** Sends a call as Dart would; the queue gets its decoded answer: kind, then values. */
    private LinkedBlockingQueue<List<Object>> send(String channel, String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // keyValues alternate key and value, so every even position must hold a String.
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        return fromDart(host.messenger, channel, method, arguments);
    }

    private List<Object> call(String method, Object... keyValues) throws Exception {
        // Blocks until the answer on the app channel arrives.
        return await(send(FlutterHostBase.APP_CHANNEL, method, keyValues));
    }

    /** The success value of a call; fails on any other answer. */
    private Object ok(String method, Object... keyValues) throws Exception {
        List<Object> answer = call(method, keyValues);
        // The answer list is the assertion message, so a failed call shows its error code and
        // message.
        assertEquals(method + " " + answer, "success", answer.get(0));
        return answer.get(1);
    }

    private JSONObject json(String method, Object... keyValues) throws Exception {
        // For calls whose success value is JSON text, that text is parsed into an object.
        return new JSONObject((String) ok(method, keyValues));
    }

    private String errorCode(String method, Object... keyValues) throws Exception {
        List<Object> answer = call(method, keyValues);
        assertEquals(method + " " + answer, "error", answer.get(0));
        // Element 1 of an error answer is its code; element 2, when present, is the message.
        return (String) answer.get(1);
    }

    private JSONObject loginDemo() throws Exception {
        return json("login", "email", PanelServer.DEMO_EMAIL, "password", PanelServer.DEMO_PASSWORD);
    }

    private static String newEmail() {
        return "u" + System.nanoTime() + "@example.com";
    }

    /** Answers the system's permission prompt that the host opened for requestCode. */
    private void answerPermission(int requestCode, int grant) {
        // Runs the looper first so that the host's permission request has been started.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult prompt = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(requestCode, prompt.requestCode);
        // The platform's permission request is an activity started for a result; answering it with
        // these two extras delivers the host's permission callback. A grant of 0 is
        // PERMISSION_GRANTED and -1 is PERMISSION_DENIED; a grant also marks the permission as
        // held, so later checks agree.
        String[] names = {"android.permission.POST_NOTIFICATIONS"};
        if (grant == 0) shadowOf((Application) context).grantPermissions(names);
        shadowOf(host).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
    }

    /** Waits for the activity the host starts for a result, running the looper meanwhile. */
    private ShadowActivity.IntentForResult startedForResult() throws Exception {
        // Polls for up to 20 seconds, advancing the main looper 20 ms and sleeping 5 ms each turn,
        // because the start may not come on the first looper pass.
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
            if (next != null) return next;
        }
        throw new AssertionError("nothing started for a result");
    }

    /** Registers and logs in a new user, for calls that change the account on the server. */
    private void registerNew() throws Exception {
        String email = newEmail();
        // sendCode makes the server record a code, which register then reads.
        ok("sendCode", "email", email);
        json("register", "email", email, "password", "new-user-pass", "emailCode", server.emailCodes.get(email),
                "inviteCode", "", "acceptedTerms", true, "token", "");
    }

    /** Runs prepare, send and verify of the email flow; gives the attempt and flow tokens. */
    private String[] emailFlow(String email, String purpose) throws Exception {
        // prepare gives the attempt token that the send and verify steps must carry.
        String attempt = json("emailAuth", "operation", "prepare",
                "body", Map.of("email", email, "purpose", purpose, "step", "send")).getString("attempt_token");
        Map<String, Object> body = new HashMap<>(Map.of("email", email, "purpose", purpose, "attempt_token", attempt));
        // resend false marks this as the first send for the attempt.
        body.put("resend", false);
        assertTrue(json("emailAuth", "operation", "send", "body", body).getBoolean("sent"));
        // verify takes the emailed code in place of the resend flag and answers with the flow
        // token.
        body.remove("resend");
        body.put("email_code", server.emailCodes.get(email));
        return new String[] {attempt, json("emailAuth", "operation", "verify", "body", body).getString("flow_token")};
    }

    /**
     * Body for a final step: both tokens from emailFlow plus the password, for the same email and
     * purpose.
     */
    private Map<String, Object> flowBody(String email, String purpose, String[] tokens, String password) {
        return Map.of("email", email, "purpose", purpose, "attempt_token", tokens[0], "flow_token", tokens[1],
                "password", password);
    }

    @Test
    public void settingsAndOnboarding() throws Exception {
        assertEquals(false, ok("getOnboardingState"));
        // Passing false for complete is refused with code onboarding; true is accepted and then
        // read back.
        assertEquals("onboarding", errorCode("setOnboardingState", "complete", false));
        assertNull(ok("setOnboardingState", "complete", true));
        assertEquals(true, ok("getOnboardingState"));
        // setSetting answers with the settings JSON holding the new value; an unknown key is
        // refused with code settings.
        assertTrue(json("setSetting", "key", "autoReconnect", "value", true).getBoolean("autoReconnect"));
        assertEquals("settings", errorCode("setSetting", "key", "unknown", "value", true));
    }

    @Test
    public void permissionResultsAnswerTheWaitingCalls() throws Exception {
        // Start-on-boot asks for the notification permission first; a denial answers its call.
        LinkedBlockingQueue<List<Object>> boot = send(FlutterHostBase.APP_CHANNEL, "setSetting", "key", "startOnBoot", "value", true);
        // 712 is the request code of the notification prompt; -1 denies it, and the waiting
        // setSetting call ends with notification_permission.
        answerPermission(712, -1);
        assertEquals("notification_permission", await(boot).get(1));

        LinkedBlockingQueue<List<Object>> notify = send(FlutterHostBase.APP_CHANNEL, "requestNotificationPermission");
        // The explicit request uses code 713; once granted, it answers success true.
        answerPermission(713, 0);
        assertEquals(Arrays.asList("success", true), await(notify));

        // A prepare intent makes the VPN request open the consent screen with code 710.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP"));
        LinkedBlockingQueue<List<Object>> vpn = send(FlutterHostBase.APP_CHANNEL, "requestVpnPermission");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(710, consent.requestCode);
        // Cleared before the result, so a later prepare check finds consent given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(host).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("success", true), await(vpn));
    }

    @Test
    public void panelApiRootIsSaved() throws Exception {
        // Clears the saved public settings so that the stored root comes only from this call.
        context.getSharedPreferences("mi1980_public_communication", 0).edit().clear().commit();
        assertNull(ok("setVerifiedPanelApiRoot", "url", server.apiRoot()));
        assertEquals(server.apiRoot(), app.panel.ApiClient.readApiRoot(context));
        // An ftp URL is refused with public_panel.
        assertEquals("public_panel", errorCode("setVerifiedPanelApiRoot", "url", "ftp://localhost/api"));
    }

    @Test
    public void publicEnvironmentAndNetwork() throws Exception {
        Map<?, ?> environment = (Map<?, ?>) ok("publicEnvironment");
        assertTrue(((String) environment.get("storagePath")).endsWith("public-communication"));
        assertNotNull(environment.get("versionCode"));
        // With no network capabilities set, the network does not count as unmetered.
        assertEquals(false, ok("publicNetworkUnmetered"));
        ConnectivityManager connectivity = host.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // With internet, not-VPN, not-metered and validated all set on the active network, the
        // answer turns true.
        for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_VALIDATED}) {
            shadowOf(capabilities).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        assertEquals(true, ok("publicNetworkUnmetered"));
    }

    @Test
    public void publicUrlOpens() throws Exception {
        // An https URL opens as a view intent; a plain http one is refused with public_url.
        assertNull(ok("openPublicUrl", "url", "https://example.com/help"));
        Intent view = shadowOf((Application) context).getNextStartedActivity();
        assertEquals("https://example.com/help", view.getDataString());
        assertEquals("public_url", errorCode("openPublicUrl", "url", "http://example.com/"));
    }

    @Test
    public void stateOfALoggedOutHost() throws Exception {
        JSONObject state = json("state");
        assertFalse(state.getBoolean("authenticated"));
        // Logged out, the state lists no choices, and the limit under deviceLimit is null.
        assertEquals(0, state.getJSONArray("choices").length());
        assertTrue(state.getJSONObject("deviceLimit").isNull("limit"));
    }

    @Test
    public void registrationConfigCarriesTheTurnstileOrigin() throws Exception {
        JSONObject config = json("registrationConfig");
        assertEquals(1, config.getInt("is_email_verify"));
        // The config from the server gains a turnstile_origin that starts with https.
        assertTrue(config.getString("turnstile_origin").startsWith("https://"));
    }

    @Test
    public void diagnosticsAreShared() throws Exception {
        // The export answers shared and opens a chooser to send the file.
        assertEquals(Map.of("status", "shared"), ok("exportDiagnostics"));
        Intent chooser = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void noticesReadIdsAndTrafficLog() throws Exception {
        loginDemo();
        JSONArray notices = new JSONArray((String) ok("notices"));
        // The id is read as text, whether the JSON holds a number or a string.
        String id = String.valueOf(notices.getJSONObject(0).get("id"));
        assertNull(ok("markPanelNoticeRead", "id", id));
        // The read ids come back as a JSON array of those strings.
        assertEquals(new JSONArray().put(id).toString(), ok("getPanelNoticeReadIds"));
        assertEquals(3, new JSONArray((String) ok("trafficLog")).length());
        // A blank id is refused with code notice and a message; an unknown method answers
        // notImplemented alone.
        assertEquals(Arrays.asList("error", "notice", "公告编号无效"), call("markPanelNoticeRead", "id", " "));
        assertEquals(Arrays.asList("notImplemented"), call("noSuchMethod"));
    }

    @Test
    public void connectWithConsentSelectRefreshAndDisconnect() throws Exception {
        loginDemo();
        // After login, refresh lists four choices for the demo account.
        assertEquals(4, json("refresh").getJSONArray("choices").length());
        assertEquals("country:JP", json("select", "key", "country:JP").getString("selected"));
        assertTrue(json("refreshProfileIfIdle").getBoolean("profileRefreshed"));

        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP"));
        // With consent pending, connect waits on the consent screen while the host reports stage
        // permission.
        LinkedBlockingQueue<List<Object>> connect = send(FlutterHostBase.APP_CHANNEL, "connect", "mode", "rule");
        ShadowActivity.IntentForResult consent = startedForResult();
        assertEquals(710, consent.requestCode);
        assertEquals("permission", host.connectStage);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(host).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // After consent, the call answers with the state: running, stage ready, selection kept.
        List<Object> connected = await(connect);
        assertEquals(connected.toString(), "success", connected.get(0));
        JSONObject state = new JSONObject((String) connected.get(1));
        assertTrue(state.getBoolean("running"));
        assertEquals("ready", state.getString("connectionStage"));
        assertEquals("country:JP", state.getString("selected"));

        assertFalse(json("disconnect").getBoolean("running"));
        // disconnect also stops TunService, as its static running flag shows.
        assertFalse(TunService.running);

        // A login ends a connect still in flight as cancelled.
        LinkedBlockingQueue<List<Object>> reconnect = send(FlutterHostBase.APP_CHANNEL, "connect", "mode", "rule");
        loginDemo();
        assertEquals("cancelled", await(reconnect).get(1));
    }

    @Test
    public void measureAndCancel() throws Exception {
        loginDemo();
        json("refresh");
        // measure returns at once; its result shows up later in the state.
        assertNull(ok("measure", "keys", List.of("country:HK"), "auto", false));
        String latency = "";
        // Polls up to 100 times at 20 ms, about two seconds, until choice 1 reports unreachable.
        for (int i = 0; i < 100 && !"unreachable".equals(latency); i++) {
            Thread.sleep(20);
            latency = json("state").getJSONArray("choices").getJSONObject(1).optString("latencyState");
        }
        assertEquals("unreachable", latency);
        assertNull(ok("cancelMeasure"));
        // After cancelMeasure, the state is no longer probing.
        assertFalse(json("state").getBoolean("probing"));
    }

    @Test
    public void passwordAuthCalls() throws Exception {
        String email = newEmail();
        assertNull(ok("sendCode", "email", email));
        assertTrue(json("register", "email", email, "password", "first-pass-1", "emailCode", server.emailCodes.get(email),
                "inviteCode", "", "acceptedTerms", true, "token", "").getBoolean("authenticated"));
        // Changing the password ends the session, so the answer reads not authenticated.
        assertFalse(json("changePassword", "oldPassword", "first-pass-1", "newPassword", "second-pass-2")
                .getBoolean("authenticated"));
        assertTrue(json("login", "email", email, "password", "second-pass-2").getBoolean("authenticated"));
        assertFalse(json("logout").getBoolean("authenticated"));
        assertNull(ok("sendResetCode", "email", email));
        // The reset code is read from the server's record after sendResetCode.
        assertNull(ok("resetPassword", "email", email, "password", "third-pass-3", "emailCode", server.emailCodes.get(email)));
        // The old password is now refused with HTTP_400.
        assertEquals("HTTP_400", errorCode("login", "email", email, "password", "second-pass-2"));
        assertTrue(json("login", "email", email, "password", "third-pass-3").getBoolean("authenticated"));
    }

    @Test
    public void emailAuthCalls() throws Exception {
        String email = newEmail();
        // auth_email_first makes authFlow send an unknown address to register; it is restored in
        // finally for other tests.
        server.guestConfig.put("auth_email_first", 1);
        try {
            assertEquals("register", json("authFlow", "email", email).getString("next"));
        } finally {
            server.guestConfig.put("auth_email_first", 0);
        }
        // Each final step gets its own prepare, send and verify run, with purpose auth or recover
        // to match.
        assertTrue(json("emailRegister", "body", flowBody(email, "auth", emailFlow(email, "auth"), "email-pass-1"),
                "acceptedTerms", true).getBoolean("authenticated"));
        json("logout");
        // Recovery sets a new password without logging in; the login after it uses that password.
        assertEquals(true, ok("emailRecover", "body", flowBody(email, "recover", emailFlow(email, "recover"), "email-pass-2")));
        assertTrue(json("emailLogin", "body", flowBody(email, "auth", emailFlow(email, "auth"), "email-pass-2"))
                .getBoolean("authenticated"));
        // An empty body is refused as AUTH_INPUT_INVALID.
        assertEquals("AUTH_INPUT_INVALID", errorCode("emailAuth", "operation", "login", "body", Map.of()));
    }

    @Test
    public void accountAndSubscriptionChange() throws Exception {
        // subscriptionChanged needs the session revision from login; any other value is refused
        // with session_changed.
        String revision = loginDemo().getString("sessionRevision");
        assertEquals(PanelServer.DEMO_EMAIL, json("account").getString("email"));
        assertEquals("基础套餐", json("refreshAccount").getString("plan"));
        assertEquals("session_changed", errorCode("subscriptionChanged", "sessionRevision", "other"));
        assertNull(ok("subscriptionChanged", "sessionRevision", revision));
        // A matching call marks the state as needing a subscription refresh.
        assertTrue(json("state").getBoolean("subscriptionRefreshNeeded"));
    }

    @Test
    public void shopCalls() throws Exception {
        registerNew();
        // A new user sees two plans and two payment methods.
        assertEquals(2, new JSONArray((String) ok("plans")).length());
        assertEquals(2, new JSONArray((String) ok("paymentMethods")).length());
        assertEquals("CNY", json("currency").getString("currency"));
        assertEquals("SAVE10", json("checkCoupon", "planId", 1, "code", "SAVE10", "period", "month_price").getString("code"));
        String tradeNo = (String) ok("createOrder", "planId", 1, "period", "month_price", "couponCode", "SAVE10", "confirmed", true);
        assertEquals(tradeNo, json("order", "tradeNo", tradeNo).getString("trade_no"));
        assertEquals(tradeNo, new JSONArray((String) ok("orders")).getJSONObject(0).getString("trade_no"));
        assertNotNull(json("checkout", "paymentMethodId", 1, "tradeNo", tradeNo, "stripeToken", "", "confirmed", true));
        // Status 0 after checkout changes to 2 after the cancel.
        assertEquals(0, ok("orderStatus", "tradeNo", tradeNo));
        assertNull(ok("cancelOrder", "tradeNo", tradeNo, "confirmed", true));
        assertEquals(2, ok("orderStatus", "tradeNo", tradeNo));
        assertNotNull(ok("createDepositOrder", "amountCents", 1000, "confirmed", true));
    }

    @Test
    public void addonsAndDedicatedIp() throws Exception {
        registerNew();
        assertEquals(1, json("addons").getJSONArray("data").length());
        // A country given in lowercase with a leading space is accepted for the addon order.
        assertNotNull(ok("createAddonOrder", "addonId", 1, "period", "month_price", "country", " hk", "confirmed", true));
        assertNotNull(json("dedicatedIpStatus"));
        // replaceDedicatedIp is refused with HTTP_400 for this user.
        assertEquals("HTTP_400", errorCode("replaceDedicatedIp", "country", "JP", "confirmed", true));
        // Each swap answers with the address set before it: empty the first time, then the first
        // address.
        assertEquals("", ok("swapDedicatedIp", "ip", "203.0.113.10"));
        assertEquals("203.0.113.10", ok("swapDedicatedIp", "ip", "203.0.113.11"));
    }

    @Test
    public void inviteAndCommission() throws Exception {
        registerNew();
        int codes = json("inviteInfo").getJSONArray("codes").length();
        // Creating a code adds one entry to the list the call returns.
        assertEquals(codes + 1, json("createInviteCode").getJSONArray("codes").length());
        assertNotNull(json("inviteDetails", "current", 1, "pageSize", 10));
        // A new user has no commission: the transfer is refused with HTTP_422 and the withdrawal
        // reports failed.
        assertEquals("HTTP_422", errorCode("transferCommission", "amountCents", 100));
        assertEquals("failed", json("withdrawCommission", "method", "USDT", "account", "T-account").getString("status"));
        assertNotNull(json("commissionOperationStatus", "reconcile", false));
        // The demo user has commission to move and to withdraw.
        loginDemo();
        assertEquals("success", json("transferCommission", "amountCents", 100).getString("status"));
        assertEquals("success", json("withdrawCommission", "method", "支付宝", "account", "demo@alipay").getString("status"));
    }

    @Test
    public void ticketCalls() throws Exception {
        registerNew();
        assertNull(ok("createTicket", "level", 1, "subject", "无法连接", "message", "连接失败", "confirmed", true));
        long id = new JSONArray((String) ok("tickets")).getJSONObject(0).getLong("id");
        assertEquals("无法连接", json("ticket", "id", id).getString("subject"));
        assertNull(ok("replyTicket", "id", id, "message", "补充说明", "confirmed", true));
        // Closing without confirmation is refused with HTTP_422; once confirmed, the ticket's
        // status becomes 1.
        assertEquals("HTTP_422", errorCode("closeTicket", "id", id, "confirmed", false));
        assertNull(ok("closeTicket", "id", id, "confirmed", true));
        assertEquals(1, json("ticket", "id", id).getInt("status"));
    }

    @Test
    public void paymentRelayAndPaymentApp() throws Exception {
        // Preparing the relay starts PaymentRelayActivity before any URL is known.
        assertNull(ok("preparePaymentRelay", "title", "支付宝"));
        Intent wait = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(PaymentRelayActivity.class.getName(), wait.getComponent().getClassName());
        // The URL waits for the relay screen still being launched, which then loads it.
        assertEquals("relay", ok("openPaymentRelay", "url", "https://pay.example.com/order/1", "title", "支付宝"));
        // Built from the started intent, the relay screen picks up the pending URL.
        PaymentRelayActivity relay = Robolectric.buildActivity(PaymentRelayActivity.class, wait).setup().get();
        assertEquals("https://pay.example.com/order/1", relay.pageUrl);
        assertNull(ok("closePaymentRelay"));
        // An https URL is refused as a payment app link; a custom scheme opens and answers app.
        assertEquals("payment_app", errorCode("openPaymentApp", "url", "https://pay.example.com/app"));
        assertEquals("app", ok("openPaymentApp", "url", "alipays://platformapi/startapp?appId=1", "fallback", "", "title", ""));
        assertNull(ok("openPaymentUrl", "url", "https://pay.example.com/order/2"));
        // A URL with user info before the host is refused with payment_url.
        assertEquals("payment_url", errorCode("openPaymentUrl", "url", "https://user@pay.example.com/"));
        // Finished so that the relay screen does not outlive the test.
        relay.finish();
    }

    @Test
    public void lanShareCalls() throws Exception {
        assertFalse(json("lanShareStatus").getBoolean("enabled"));
        assertTrue(json("setLanShare", "enabled", true).getBoolean("enabled"));
        assertTrue(json("markLanShareIntro").getBoolean("introSeen"));
        // Approving a private address adds it to the device list; removing it empties the list
        // again.
        JSONArray devices = json("approveLanDevice", "ip", "192.168.1.20").getJSONArray("devices");
        assertEquals("192.168.1.20", devices.getJSONObject(0).getString("ip"));
        assertEquals(0, json("removeLanDevice", "ip", "192.168.1.20").getJSONArray("devices").length());
        // A public address is not approved; the answer carries a message instead.
        assertEquals("设备地址无效", json("approveLanDevice", "ip", "8.8.8.8").getString("message"));
        assertNotNull(json("denyLanDevice", "ip", "192.168.1.21"));
        assertNotNull(json("lanShareRefresh"));
        assertNull(ok("openHotspotSettings"));
    }

    @Test
    public void challengeAndTurnstileOverlay() throws Exception {
        // An empty site key is refused with config before any screen opens.
        assertEquals("config", errorCode("challenge", "siteKey", ""));
        LinkedBlockingQueue<List<Object>> challenge = send(FlutterHostBase.APP_CHANNEL, "challenge", "siteKey", "site-key-1");
        ShadowActivity.IntentForResult page = startedForResult();
        assertEquals(711, page.requestCode);
        // The challenge screen gets the site key as an extra; its turnstile_token result answers
        // the waiting call.
        assertEquals("site-key-1", page.intent.getStringExtra("site_key"));
        shadowOf(host).receiveResult(page.intent, Activity.RESULT_OK, new Intent().putExtra("turnstile_token", "token-1"));
        assertEquals(Arrays.asList("success", "token-1"), await(challenge));

        String origin = CoreConfigs.buildSecurityBaseUrl(host);
        // show with a nonce, origin, html and placement creates the overlay held in
        // CoreConfigs.securityOverlay; the nonce is 48 hex characters.
        assertEquals(Arrays.asList("success", null), await(send(FlutterHostBase.TURNSTILE_CHANNEL, "show", "siteKey", "site-key-1",
                "nonce", "ab".repeat(24), "origin", origin, "html", "<div id=w></div>", "x", 10, "y", 20, "width", 300, "height", 80)));
        TurnstileView view = CoreConfigs.securityOverlay;
        // The overlay's own channel is t0/turnstile/-1, and load on it answers success with null.
        assertEquals(Arrays.asList("success", null), await(send("t0/turnstile/-1", "load")));
        // The widget's page reports through the JS bridge; the view hands the event on to Dart.
        ((JsBridge) shadowOf(view.webView).getJavascriptInterface("T0Challenge")).postMessage(
                new JSONObject().put("nonce", "ab".repeat(24)).put("type", "verified").put("token", "token-2").toString());
        shadowOf(Looper.getMainLooper()).idle();
        // The last message sent to Dart is a pair of channel and encoded call; decoding the call
        // gives the token argument.
        Object[] event = host.messenger.toDart.get(host.messenger.toDart.size() - 1);
        PanelClient call = StandardMethods.INSTANCE.decodeMethodCall((ByteBuffer) event[1]);
        assertEquals("t0/turnstile/-1", event[0]);
        assertEquals("token-2", call.argument("token"));
        assertEquals(Arrays.asList("success", null), await(send(FlutterHostBase.TURNSTILE_CHANNEL, "hide")));
        // hide clears the overlay.
        assertNull(CoreConfigs.securityOverlay);
    }

    @Test
    public void installPublicUpdateChecksTheArchive() throws Exception {
        // The archive is placed in the app's public-communication/updates folder, and that path is
        // passed to the install call.
        File updates = new File(context.getFilesDir(), "public-communication/updates");
        updates.mkdirs();
        File apk = new File(updates, "update.apk");
        Files.write(apk.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        StringBuilder sha256 = new StringBuilder();
        // Lowercase hex SHA-256 of the file, the form of hash that the call accepts as a match.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) {
            sha256.append(String.format("%02x", b));
        }
        // The hash matches, so the archive itself is read, and it is not this app.
        assertEquals(Arrays.asList("error", "public_update", "更新安装包与当前应用不匹配"), call("installPublicUpdate",
                "versionCode", 9999, "path", apk.getPath(), "sha256", sha256.toString(), "requestPermission", false));
        // A hash of 00 fails the check with a message saying the verification data is invalid.
        assertEquals("更新校验信息无效", call("installPublicUpdate", "versionCode", 9999, "path", apk.getPath(),
                "sha256", "00").get(2));
        // A versionCode given as a string, with no path or hash, is refused with public_update.
        assertEquals("public_update", errorCode("installPublicUpdate", "versionCode", "9999"));
    }

    @Test
    public void appProxyAndConnectionMode() throws Exception {
        // The default app proxy mode is all, and listProxyApps answers a list.
        assertEquals("all", ((Map<?, ?>) ok("getAppProxyConfig")).get("mode"));
        assertTrue(ok("listProxyApps") instanceof List);
        // Apps mode is refused with app_proxy until a scope is saved.
        assertEquals("app_proxy", errorCode("setMode", "mode", "apps"));
        // Saving an exclude scope with empty lists and activate true switches the mode to apps.
        JSONObject state = json("setAppProxyConfig", "mode", "exclude", "excludedPackages", List.of(),
                "includedPackages", List.of(), "activate", true);
        assertEquals("apps", state.getString("mode"));
        assertEquals("exclude", state.getString("appProxyMode"));
        // Global can then be chosen directly.
        assertEquals("global", json("setMode", "mode", "global").getString("mode"));
    }
}
