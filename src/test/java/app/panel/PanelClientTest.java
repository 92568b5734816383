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
import app.account.ApiRequests;
import app.account.AppUpdater;
import app.account.CommissionOperations;
import app.account.ProbeResultBridge;
import app.account.SessionStore;
import app.account.SubscriptionInfo;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import panelserver.PanelServer;

/** The panel jobs, called the way the screens and the Flutter host call them. */
public class PanelClientTest extends AppTestBase {
    private PanelClient2 client;
    private PanelClient panel;

    @Before
    public void setUpClients() {
        client = new PanelClient2(context, 7);
        panel = new PanelClient(Robolectric.buildActivity(Activity.class).get(), client);
    }

    private void loginDemo() throws Exception {
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
    }

    /** Registers a fresh account with its email code; it is left logged in. */
    private String registerNewUser(String password) throws Exception {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        panel.sendRegisterCode(email);
        panel.register(email, password, server.emailCodes.get(email), null, true, null);
        return email;
    }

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
        assertEquals(server.apiRoot(), PanelClient2.readApiRoot(context));
        for (String bad : new String[]{"http://localhost:8443/api/v1", "https://localhost/other",
                "https://user@localhost/api/v1", "https://localhost/api/v1?x=1", "ftp://localhost/api/v1"}) {
            try {
                PanelClient2.saveApiRoot(context, bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(server.apiRoot(), PanelClient2.readApiRoot(context));
        // Another panel's root ends the session that belonged to the previous one.
        loginDemo();
        PanelClient2.saveApiRoot(context, "https://localhost:1/api/v1");
        assertFalse(client.isLoggedIn());
        // A stored value that is not a valid root is dropped on read.
        context.getSharedPreferences("mi1980_public_communication", Context.MODE_PRIVATE).edit()
                .putString("verified_panel_api_root", "http://localhost/api/v1").commit();
        try {
            PanelClient2.readApiRoot(context);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(context.getSharedPreferences("mi1980_public_communication", Context.MODE_PRIVATE)
                .contains("verified_panel_api_root"));
    }

    @Test
    public void loginSavesTokenAndProfileAndWrongPasswordIsRefused() throws Exception {
        ApiException wrong = apiError(() -> client.login(PanelServer.DEMO_EMAIL, "not-the-password"));
        assertEquals("邮箱或密码错误", wrong.getMessage());
        assertFalse(client.isLoggedIn());

        loginDemo();
        assertTrue(client.isLoggedIn());
        client.fetchProfile();
        // Readers of the session file see the login under the one name it has.
        assertNotNull(context.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE).getString("auth_data", null));
        JSONObject profile = new JSONObject(client.getSession().getProfileJson());
        assertEquals("香港 01", profile.getJSONObject("data").getJSONArray("nodes").getJSONObject(0).getString("name"));
        assertNull(client.checkProfileError());
    }

    @Test
    public void profileStalenessAndValidation() throws Exception {
        loginDemo();
        assertTrue(client.isProfileStale());
        client.fetchProfile();
        assertFalse(client.isProfileStale());

        SessionStore store = client.getSession();
        long now = System.currentTimeMillis() / 1000L;
        JSONObject body = new JSONObject(store.getProfileJson());
        // Past refresh_after since issued_at: stale, though not yet expired.
        body.getJSONObject("data").put("issued_at", now - 4000).put("refresh_after", 3600);
        store.saveProfile(body.toString(), SessionStore.encrypt(body.toString()));
        assertTrue(client.isProfileStale());
        assertNull(client.checkProfileError());
        // A pending refresh revision makes it stale and reports an error.
        body.getJSONObject("data").put("issued_at", now);
        store.saveProfile(body.toString(), SessionStore.encrypt(body.toString()));
        assertFalse(client.isProfileStale());
        store.putPreference("profile_refresh_revision", "r1");
        assertTrue(client.isProfileStale());
        assertNotNull(client.checkProfileError());

        body.getJSONObject("data").put("expires_at", now - 1);
        assertEquals("Profile 已过期，请刷新", apiError(() -> PanelClient2.validateProfile(body.toString())).getMessage());
        body.getJSONObject("data").put("expires_at", now + 60).put("wire_version", 197);
        assertEquals("Profile 版本不兼容，请升级客户端",
                apiError(() -> PanelClient2.validateProfile(body.toString())).getMessage());
    }

    @Test
    public void registerWithEmailCodeThenChangeAndResetPassword() throws Exception {
        ApiException badCode = apiError(() -> panel.register("nobody@example.com", "password-1", "000000", null, true, null));
        assertEquals("邮箱验证码错误或已过期", badCode.getMessage());

        String email = registerNewUser("password-1");
        assertTrue(client.isLoggedIn());
        panel.changePassword("password-1", "password-2");
        // Logout, then a reset code and the reset.
        client.getSession().clearAll();
        panel.sendResetCode(email);
        panel.resetPassword(email, "password-3", server.emailCodes.get(email));
        assertEquals("邮箱或密码错误", apiError(() -> client.login(email, "password-2")).getMessage());
        client.login(email, "password-3");
        assertTrue(client.isLoggedIn());
    }

    @Test
    public void emailCodeSignInAndEmailFirstCheck() throws Exception {
        String email = PanelServer.DEMO_EMAIL;
        JSONObject prepared = panel.emailAuth("prepare",
                new JSONObject().put("email", email).put("purpose", "auth").put("step", "send"));
        String attempt = prepared.getString("attempt_token");
        JSONObject base = new JSONObject().put("email", email).put("purpose", "auth").put("attempt_token", attempt);
        panel.emailAuth("send", new JSONObject(base.toString()).put("resend", false));
        String flow = panel.emailAuth("verify", new JSONObject(base.toString())
                .put("email_code", server.emailCodes.get(email))).getString("flow_token");
        ApiException unknownKey = apiError(() -> panel.emailAuth("login",
                new JSONObject(base.toString()).put("flow_token", flow).put("password", "x").put("extra", 1)));
        assertEquals("AUTH_INPUT_INVALID", unknownKey.detail);
        panel.emailAuth("login", new JSONObject(base.toString()).put("flow_token", flow)
                .put("password", PanelServer.DEMO_PASSWORD));
        assertTrue(client.isLoggedIn());

        assertEquals(0, apiError(() -> panel.identifyEmail(email)).code);
        server.guestConfig.put("auth_email_first", 1);
        try {
            assertEquals("password", panel.identifyEmail(email).getString("next"));
        } finally {
            server.guestConfig.put("auth_email_first", 0);
        }
    }

    @Test
    public void guestConfigFillsTheRegistrationRules() throws Exception {
        JSONObject config = panel.guestConfig();
        assertEquals(1, config.getInt("email_verify"));
        assertEquals(0, config.getInt("is_invite_force"));
        assertEquals(0, config.getInt("is_turnstile"));
    }

    @Test
    public void accountSummaryCurrentPlanAndPlans() throws Exception {
        loginDemo();
        SubscriptionInfo info = panel.subscriptionInfo();
        assertEquals(PanelServer.DEMO_EMAIL, info.email);
        assertEquals("基础套餐", info.planName);
        assertEquals("active", info.statusCode);
        assertEquals("基础套餐", panel.currentPlan().getJSONObject("plan").getString("name"));
        assertEquals(2, PanelClient.parseDataArray(panel.authorizedGet("/user/plan/fetch")).length());
    }

    @Test
    public void orderCouponCheckoutStaysUnpaidAndCancel() throws Exception {
        loginDemo();
        assertEquals("九折优惠", panel.checkCoupon(1, "SAVE10", "month_price").getString("name"));
        String tradeNo = panel.createOrder(1, "month_price", "SAVE10", true);
        assertEquals(900, panel.orderDetail(tradeNo).getInt("total_amount"));
        JSONObject checkout = panel.checkoutOrder(1, tradeNo, null, true);
        assertEquals(0, checkout.getInt("type"));
        assertEquals(0, panel.orderStatus(tradeNo));
        panel.cancelOrder(tradeNo, true);
        assertEquals(2, panel.orderStatus(tradeNo));
        assertEquals("请先确认创建订单", apiError(() -> panel.createOrder(1, "month_price", null, false)).getMessage());
    }

    @Test
    public void depositCreatesAnUnpaidOrder() throws Exception {
        loginDemo();
        String tradeNo = panel.createDeposit(2500, true);
        JSONObject order = panel.orderDetail(tradeNo);
        assertEquals(2500, order.getInt("total_amount"));
        assertEquals(0, order.getInt("status"));
    }

    @Test
    public void inviteAndCommissionTransferAndWithdraw() throws Exception {
        loginDemo();
        int codes = panel.inviteInfo().getJSONArray("codes").length();
        assertEquals(codes + 1, panel.createInviteCode().getJSONArray("codes").length());
        assertEquals(2, panel.commissionDetails(1, 10).getInt("total"));
        long commission = CommissionOperations.amount("commission_balance",
                PanelClient.parseDataObject(panel.authorizedGet("/user/info")));

        assertEquals("success", panel.transferCommission(100).getString("status"));
        assertEquals("success", panel.withdrawCommission("支付宝", "demo@alipay").getString("status"));
        assertEquals(commission - 100, CommissionOperations.amount("commission_balance",
                PanelClient.parseDataObject(panel.authorizedGet("/user/info"))));
        assertEquals("idle", panel.commissionStatus(false).getString("status"));
        // A panel refusal is final and leaves nothing pending.
        JSONObject refused = panel.withdrawCommission("PayPal", "x");
        assertEquals("failed", refused.getString("status"));
        assertEquals("该提现方式不可用，请重新选择", refused.getString("message"));
        assertEquals("idle", panel.commissionStatus(false).getString("status"));
    }

    @Test
    public void lostTransferAnswerIsReconciled() throws Exception {
        loginDemo();
        CommissionOperations operations = panel.commissionOperations();
        ProbeResultBridge requester = (ProbeResultBridge) operations.api;
        JSONObject user = CommissionOperations.dataObject(requester.fetchWithSession("GET", "/user/info", null));
        JSONArray existing = new JSONArray();
        JSONArray orders = CommissionOperations.dataArray(requester.fetchWithSession("GET", "/user/order/fetch", null));
        for (int i = 0; i < orders.length(); i++) existing.put(orders.getJSONObject(i).getString("trade_no"));
        // The record submit leaves before its POST, then the POST lands but its answer is lost.
        JSONObject pending = new JSONObject().put("kind", "transfer").put("existing", existing)
                .put("startedAt", System.currentTimeMillis() / 1000).put("amount", 50)
                .put("commission", CommissionOperations.amount("commission_balance", user))
                .put("balance", CommissionOperations.amount("balance", user));
        ((SessionStore) operations.store).putPreference(operations.accountFingerprint(user), pending.toString());
        assertEquals("unknown", panel.commissionStatus(true).getString("status"));
        requester.fetchWithSession("POST", "/user/transfer", new JSONObject().put("transfer_amount", 50).toString());

        assertEquals("unknown", panel.commissionStatus(false).getString("status"));
        assertEquals("success", panel.commissionStatus(true).getString("status"));
        assertEquals("idle", panel.commissionStatus(false).getString("status"));
    }

    @Test
    public void noticesAndTrafficLog() throws Exception {
        loginDemo();
        JSONArray notices = panel.notices();
        assertEquals("欢迎使用", notices.getJSONObject(0).getString("title"));
        assertEquals(3, panel.trafficLog().length());
    }

    @Test
    public void ticketCreateListReplyAndClose() throws Exception {
        loginDemo();
        String token = client.getSession().getAuthData();
        ApiRequests requests = new ApiRequests(client, 1);
        String subject = "无法连接 " + UUID.randomUUID();
        requests.submitTicket(subject, 1, "香港节点超时", true);
        JSONArray list = new JSONObject(client.sendRequest("GET", "/user/ticket/fetch", null, token)).getJSONArray("data");
        long id = -1;
        for (int i = 0; i < list.length(); i++) {
            if (subject.equals(list.getJSONObject(i).getString("subject"))) id = list.getJSONObject(i).getLong("id");
        }
        assertTrue(id > 0);
        long ticketId = id;
        requests.replyTicket(ticketId, "补充：日本节点正常", true);
        JSONObject ticket = new JSONObject(client.sendRequest("GET", "/user/ticket/fetch?id=" + ticketId, null, token))
                .getJSONObject("data");
        assertEquals(2, ticket.getJSONArray("message").length());
        ApiRequests.checkSuccess(client.sendRequest("POST", "/user/ticket/close",
                new JSONObject().put("id", ticketId).toString(), token), "close");
        assertEquals(400, apiError(() -> requests.replyTicket(ticketId, "again", true)).code);
    }

    @Test
    public void addonsAndDedicatedIp() throws Exception {
        loginDemo();
        ApiRequests requests = new ApiRequests(client, 0);
        JSONObject addons = requests.fetchAddons();
        assertTrue(addons.getBoolean("enabled"));
        assertEquals(1, addons.getJSONArray("data").getJSONObject(0).getInt("id"));
        String tradeNo = requests.createOrder(1, "month_price", "JP", true);
        assertEquals(3000, panel.orderDetail(tradeNo).getInt("total_amount"));

        JSONObject status = ApiRequests.parseEntitlement(client.sendRequest("GET", "/user/dedicatedIp/status", null,
                client.getSession().getAuthData()));
        assertTrue(status.getBoolean("entitled"));
        JSONObject replaced = requests.replaceDedicatedIp("JP", true);
        assertEquals("JP", replaced.getString("country"));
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
        ApiException noPlan = apiError(() -> AppUpdater.retryProfileWithCheck(client));
        assertEquals(403, noPlan.code);
        assertEquals("NO_SUBSCRIPTION", noPlan.detail);
        assertTrue(client.isLoggedIn());

        // DEVICE_BANNED clears it.
        server.setBanned(email, true);
        ApiException banned = apiError(() -> panel.subscriptionInfo());
        assertTrue(banned.banned);
        assertFalse(client.isLoggedIn());
    }
}
