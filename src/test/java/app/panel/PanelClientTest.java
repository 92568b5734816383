/*
 * Integration tests of ApiClient and PanelClient against the test server held in the server field.
 * They use its demo account and the email codes it records. The tests cover saving and reading the
 * API root, profile staleness and validation, reconciling a commission transfer whose answer was
 * lost, and which errors end the session. Each test gets a fresh ApiClient and PanelClient from
 * setUpClients.
 */
package app.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import app.AppTestBase;
import app.account.ApiException;
import app.account.AppUpdater;
import app.account.CommissionOperations;
import app.account.ProbeResultBridge;
import app.account.SessionStore;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import panelserver.PanelServer;

/** The panel client's rules: the API root, profile staleness, a lost answer and the session-clearing errors. */
public class PanelClientTest extends AppTestBase {
    private ApiClient client;
    private PanelClient panel;

    @Before
    public void setUpClients() {
        client = new ApiClient(context, 7);
        // Robolectric's buildActivity(...).get() supplies an Activity without driving it through
        // its lifecycle.
        panel = new PanelClient(Robolectric.buildActivity(Activity.class).get(), client);
    }

    private void loginDemo() throws Exception {
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
    }

    /** Registers a fresh account with its email code; it is left logged in. */
    private String registerNewUser(String password) throws Exception {
        // Eight characters of a random UUID make each registered email new, so one test can create
        // several accounts.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        panel.sendRegisterCode(email);
        // The code is the one the server recorded for this email during sendRegisterCode.
        panel.register(email, password, server.emailCodes.get(email), null, true, null);
        return email;
    }

    /**
     * Returns the ApiException the call throws. Any other exception, or no exception, fails the
     * test.
     */
    private static ApiException apiError(ThrowingRunnable call) {
        try {
            call.run();
        } catch (ApiException e) {
            return e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no ApiException");
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void apiRootIsSavedAndBadRootsAreRefused() throws Exception {
        assertEquals(server.apiRoot(), ApiClient.readApiRoot(context));
        // Each bad root fails for one reason: http scheme, wrong path, userinfo, query or ftp.
        // Each is refused with IllegalArgumentException, and the saved root stays as it was.
        for (String bad : new String[]{"http://localhost:8443/api/v1", "https://localhost/other",
                "https://user@localhost/api/v1", "https://localhost/api/v1?x=1", "ftp://localhost/api/v1"}) {
            try {
                ApiClient.saveApiRoot(context, bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(server.apiRoot(), ApiClient.readApiRoot(context));
        // Another panel's root ends the session that belonged to the previous one.
        loginDemo();
        ApiClient.saveApiRoot(context, "https://localhost:1/api/v1");
        assertFalse(client.isLoggedIn());
        // A stored value that is not a valid root is dropped on read.
        context.getSharedPreferences("mi1980_public_communication", Context.MODE_PRIVATE).edit()
                .putString("verified_panel_api_root", "http://localhost/api/v1").commit();
        try {
            // The read throws IllegalStateException, and the check below shows it also removes the
            // key.
            ApiClient.readApiRoot(context);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(context.getSharedPreferences("mi1980_public_communication", Context.MODE_PRIVATE)
                .contains("verified_panel_api_root"));
    }

    @Test
    public void profileStalenessAndValidation() throws Exception {
        loginDemo();
        // After login with no profile fetched the profile is stale, and fetchProfile makes it
        // fresh.
        assertTrue(client.isProfileStale());
        client.fetchProfile();
        assertFalse(client.isProfileStale());

        SessionStore store = client.getSession();
        long now = System.currentTimeMillis() / 1000L;
        JSONObject body = new JSONObject(store.getProfileJson());
        // Past refresh_after since issued_at: stale, though not yet expired.
        body.getJSONObject("data").put("issued_at", now - 4000).put("refresh_after", 3600);
        // saveProfile takes the plain JSON together with its encrypted form.
        store.saveProfile(body.toString(), SessionStore.encrypt(body.toString()));
        assertTrue(client.isProfileStale());
        // Staleness by age alone reports no error from checkProfileError.
        assertNull(client.checkProfileError());
        // A pending refresh revision makes it stale and reports an error.
        body.getJSONObject("data").put("issued_at", now);
        store.saveProfile(body.toString(), SessionStore.encrypt(body.toString()));
        assertFalse(client.isProfileStale());
        store.putPreference("profile_refresh_revision", "r1");
        assertTrue(client.isProfileStale());
        assertNotNull(client.checkProfileError());

        body.getJSONObject("data").put("expires_at", now - 1);
        // An expires_at in the past, then a wire_version the client does not accept, are each
        // refused with their own message.
        assertEquals("Profile 已过期，请刷新", apiError(() -> ApiClient.validateProfile(body.toString())).getMessage());
        body.getJSONObject("data").put("expires_at", now + 60).put("wire_version", 197);
        assertEquals("Profile 版本不兼容，请升级客户端",
                apiError(() -> ApiClient.validateProfile(body.toString())).getMessage());
    }

    @Test
    public void lostTransferAnswerIsReconciled() throws Exception {
        loginDemo();
        CommissionOperations operations = panel.commissionOperations();
        // The cast exposes fetchWithSession for raw authorised requests to the panel.
        ProbeResultBridge requester = (ProbeResultBridge) operations.api;
        JSONObject user = CommissionOperations.dataObject(requester.fetchWithSession("GET", "/user/info", null));
        JSONArray existing = new JSONArray();
        JSONArray orders = CommissionOperations.dataArray(requester.fetchWithSession("GET", "/user/order/fetch", null));
        // Records the trade numbers present before the transfer, to go into the pending record
        // beside the amounts read from user info.
        for (int i = 0; i < orders.length(); i++) existing.put(orders.getJSONObject(i).getString("trade_no"));
        // The record submit leaves before its POST, then the POST lands but its answer is lost.
        JSONObject pending = new JSONObject().put("kind", "transfer").put("existing", existing)
                .put("startedAt", System.currentTimeMillis() / 1000).put("amount", 50)
                .put("commission", CommissionOperations.amount("commission_balance", user))
                .put("balance", CommissionOperations.amount("balance", user));
        ((SessionStore) operations.store).putPreference(operations.accountFingerprint(user), pending.toString());
        // With the record stored but no transfer made on the panel, the status is unknown.
        assertEquals("unknown", panel.commissionStatus(true).getString("status"));
        requester.fetchWithSession("POST", "/user/transfer", new JSONObject().put("transfer_amount", 50).toString());

        assertEquals("unknown", panel.commissionStatus(false).getString("status"));
        // After the POST, the call with false still reports unknown and only the call with true
        // turns it into success. The following idle shows the record is gone.
        assertEquals("success", panel.commissionStatus(true).getString("status"));
        assertEquals("idle", panel.commissionStatus(false).getString("status"));
    }

    @Test
    public void expiredLoginAndBannedDeviceClearTheSessionButOther403DoesNot() throws Exception {
        // 401: a token the panel does not know.
        client.getSession().saveAuthData("Bearer unknown");
        ApiException unknown = apiError(() -> panel.notices());
        assertEquals(401, unknown.code);
        assertFalse(client.isLoggedIn());

        // The exact "login expired" 403: the password change ended this token on the panel.
        registerNewUser("password-1");
        panel.changePassword("password-1", "password-2");
        assertEquals(401, apiError(() -> panel.notices()).code);
        assertFalse(client.isLoggedIn());

        // Any other 403 keeps the session: an account without a subscription gets no profile.
        String email = registerNewUser("password-1");
        // A 403 with detail NO_SUBSCRIPTION comes back as an exception, yet the session survives.
        ApiException noPlan = apiError(() -> AppUpdater.retryProfileWithCheck(client));
        assertEquals(403, noPlan.code);
        assertEquals("NO_SUBSCRIPTION", noPlan.detail);
        assertTrue(client.isLoggedIn());

        // DEVICE_BANNED clears it.
        server.setBanned(email, true);
        // Once the server bans the account, the next call's ApiException has banned set and the
        // session is cleared.
        ApiException banned = apiError(() -> panel.subscriptionInfo());
        assertTrue(banned.banned);
        assertFalse(client.isLoggedIn());
    }
}
