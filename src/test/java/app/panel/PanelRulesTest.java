/*
 * Unit tests of static rules in PanelClient and ApiClient that need no server. They cover how
 * panel messages and HTTP statuses become user texts and which error code a JSON body yields. They
 * also check API-root and connection-mode normalisation, the email, password and trade-number
 * checks, price and order-status texts, and how checkoutOrder checks a payment answer.
 */
package app.panel;

import static app.panel.PanelClient.formatPrice;
import static app.panel.PanelClient.requirePassword;
import static app.panel.ApiClient.describeError;
import static app.panel.ApiClient.extractErrorCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.account.ApiException;

import org.json.JSONObject;
import org.junit.Test;

/** The panel client's rules for error texts, error codes, API roots and inputs. */
public class PanelRulesTest {
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Returns the message of the ApiException or IllegalArgumentException the call throws. Any
     * other exception, or none at all, fails the test.
     */
    private static String refused(Call call) {
        try {
            call.run();
        } catch (ApiException | IllegalArgumentException e) {
            return e.getMessage();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("not refused");
    }

    /**
     * The text is inserted without escaping, so it must contain no quotes or backslashes.
     */
    private static String message(String text) {
        return "{\"message\":\"" + text + "\"}";
    }

    @Test
    public void panelMessagesBecomeUserTexts() {
        assertEquals("可用佣金不足，请核对金额", describeError(400, message("Insufficient commission balance")));
        // A minimum of 100.50 keeps its two decimals. The same message with 1.005 has three
        // decimals, and describeCommissionError returns null for it.
        assertEquals("最低提现金额为 ¥ 100.50", describeError(400, message("The current required minimum withdrawal commission is 100.50")));
        assertNull(ApiClient.describeCommissionError("The current required minimum withdrawal commission is 1.005"));
        assertEquals("密码错误次数过多，请 5 分钟后再试",
                describeError(400, message("There are too many password errors, please try again after 5 minutes.")));
        // Spaces around the message are ignored when matching it.
        assertEquals("优惠码已过期", describeError(400, message(" Coupon has expired ")));
        // Unknown or missing messages fall back on the status.
        assertEquals("请求过于频繁，请稍后重试", describeError(429, message("slow down")));
        assertEquals("面板地址发生重定向，请检查接口地址", describeError(302, ""));
        assertEquals("面板接口错误 HTTP 400", describeError(400, message("boom")));
    }

    @Test
    public void errorCodePrecedence() {
        // Worked precedence: a message body here gives COMMISSION_REJECTED over code
        // DEVICE_BANNED. A data.error of device_banned, trimmed and upper-cased, beats top-level
        // E1. A blank code falls through to error. A top code beats data.code. The message
        // AUTH_LIMITED is taken as a code but AUTH_x is not, so data.error_code applies. Non-JSON
        // gives null.
        assertEquals("COMMISSION_REJECTED", extractErrorCode("{\"message\":\"划转失败\",\"code\":\"DEVICE_BANNED\"}"));
        assertEquals("DEVICE_BANNED", extractErrorCode("{\"code\":\"E1\",\"data\":{\"error\":\" device_banned \"}}"));
        assertEquals("X", extractErrorCode("{\"code\":\" \",\"error\":\"X\"}"));
        assertEquals("TOP", extractErrorCode("{\"code\":\"TOP\",\"data\":{\"code\":\"N\"}}"));
        assertEquals("AUTH_LIMITED", extractErrorCode("{\"message\":\"AUTH_LIMITED\",\"data\":{\"code\":\"N\"}}"));
        assertEquals("N", extractErrorCode("{\"message\":\"AUTH_x\",\"data\":{\"error_code\":\"N\"}}"));
        assertNull(extractErrorCode("<html>"));
    }

    @Test
    public void apiRootAndConnectionModeRules() {
        // Only the scheme is lowercased; trailing slashes go.
        assertEquals("https://P.Example.com:8443/api/v1", ApiClient.normalizeApiRoot(" HTTPS://P.Example.com:8443/api/v1// "));
        // An eight-character lower-case alphanumeric path is accepted. Seven characters, upper
        // case, or port 0 are refused with the same text.
        assertEquals("https://p.example.com/abcd1234", ApiClient.normalizeApiRoot("https://p.example.com/abcd1234"));
        for (String bad : new String[]{"https://p.example.com/abc1234", "https://p.example.com/ABCD1234", "https://p.example.com:0/api/v1"}) {
            assertEquals(bad, "签名面板 API 地址无效", refused(() -> ApiClient.normalizeApiRoot(bad)));
        }
        // The core runs apps mode as global.
        assertEquals("global", ApiClient.normalizeConnectionMode("apps"));
        assertEquals("rule", ApiClient.normalizeConnectionMode("rule"));
        // An unknown mode such as auto is refused rather than mapped.
        assertEquals("连接模式无效", refused(() -> ApiClient.normalizeConnectionMode("auto")));
    }

    @Test
    public void emailPasswordAndTradeNumberChecks() throws Exception {
        // Surrounding spaces are accepted, but a domain without a dot is refused.
        PanelClient.requireEmail(" user@example.com ");
        assertEquals("请输入有效邮箱", refused(() -> PanelClient.requireEmail("user@example")));
        // Code points count: four characters outside the BMP are four, not eight.
        assertEquals("密码至少需要 8 个字符", refused(() -> requirePassword("😀".repeat(4), false)));
        // With true the limit is 64 code points, while with false 65 passes, so the upper bound
        // applies only when the flag is true.
        requirePassword("a".repeat(64), true);
        requirePassword("a".repeat(65), false);
        assertEquals("密码需要 8–64 个字符", refused(() -> requirePassword("a".repeat(65), true)));
        // A blank trade number passes, 128 characters pass and 129 are refused.
        PanelClient.requireTradeNo("   ");
        PanelClient.requireTradeNo("x".repeat(128));
        assertEquals("订单号无效", refused(() -> PanelClient.requireTradeNo("x".repeat(129))));
    }

    @Test
    public void pricesAndOrderStatuses() {
        // Amounts are in cents: 1234 gives 12.34 and 5 gives 0.05, where an empty label becomes
        // the default amount label. A whole double 1200.0 gives 12.00. A fractional 12.5 or a
        // negative value gives the error text, and JSON null gives not purchasable.
        assertEquals("月付 12.34", formatPrice(1234, "月付"));
        assertEquals("金额 0.05", formatPrice(5L, ""));
        assertEquals("x 12.00", formatPrice(1200.0, "x"));
        assertEquals("x 0.00", formatPrice("0.00", "x"));
        assertEquals("金额异常", formatPrice(12.5, "x"));
        assertEquals("金额异常", formatPrice(-1, "x"));
        assertEquals("不可购买", formatPrice(JSONObject.NULL, "x"));
        String[] texts = {"待支付", "已支付，等待开通", "已取消", "已完成", "折抵关联订单", "未知状态（5）"};
        // Statuses 0 to 4 have fixed texts. Status 5 falls to the unknown text with the number in
        // brackets.
        for (int status = 0; status < texts.length; status++) assertEquals(texts[status], PanelClient.orderStatusText(status));
    }

    /** Checks out order T1 with the method; the panel gives the answer. */
    private static JSONObject checkout(long method, String answer) throws Exception {
        // The anonymous subclass returns the given answer from authorizedPost, so checkoutOrder
        // can be tested without a server.
        return new PanelClient(17, null, null) {
            @Override
            public String authorizedPost(String path, String body) {
                return answer;
            }
        }.checkoutOrder(method, "T1", null, true);
    }

    @Test
    public void checkoutAnswerChecks() throws Exception {
        // Type -1 keeps an alipays app_url and the open_in_browser flag.
        JSONObject app = checkout(1, "{\"type\":-1,\"data\":\"d\",\"app_url\":\"alipays://platformapi/startapp\",\"open_in_browser\":true}");
        assertEquals("-1 alipays://platformapi/startapp true", app.getInt("type") + " " + app.getString("app_url")
                + " " + app.getBoolean("open_in_browser"));
        // Only payment-app schemes pass as app_url.
        assertFalse(checkout(1, "{\"type\":10,\"data\":\"d\",\"app_url\":\"https://pay.example.com/\"}").has("app_url"));
        // Type 11 is an unknown format and a type given as a string counts as missing. Method -1
        // is refused with the invalid-method text.
        assertEquals("支付响应格式未知，请刷新订单状态", refused(() -> checkout(1, "{\"type\":11,\"data\":\"d\"}")));
        assertEquals("支付响应缺少类型，请刷新订单状态", refused(() -> checkout(1, "{\"type\":\"0\",\"data\":\"d\"}")));
        assertEquals("支付方式无效", refused(() -> checkout(-1, "{}")));
    }
}
