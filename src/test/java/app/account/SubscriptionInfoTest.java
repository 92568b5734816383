/*
 * Tests SubscriptionInfo.fromJson, which turns user, subscription and plan-list JSON into display
 * strings for plan, traffic, usage, status, reset day and balance. Missing or unparsable values
 * fall back to fixed texts.
 */
package app.account;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SubscriptionInfoTest {
    /**
     * Traffic values are built as whole GiB so their text comes out with two decimals.
     */
    private static final long GIB = 1024L * 1024L * 1024L;

    @Test
    public void summarisesUsageRemainingAndExpiry() throws Exception {
        JSONObject user = new JSONObject().put("email", "a@b.c").put("balance", 1250).put("commission_balance", "300");
        JSONObject sub = new JSONObject().put("u", GIB).put("d", 2 * GIB).put("transfer_enable", 8 * GIB)
                .put("plan_id", 3).put("expired_at", 4102444800L).put("reset_day", 5);
        SubscriptionInfo info = SubscriptionInfo.fromJson(user, sub,
                new JSONArray().put(new JSONObject().put("id", 3).put("name", "Pro")));
        assertEquals("Pro", info.planName);
        // Worked: used = u + d = 1 + 2 = 3 GiB, remaining = 8 − 3 = 5 GiB, and usage = 3/8 = 37.5
        // percent.
        assertEquals("3.00 GiB", info.usedTraffic);
        assertEquals("5.00 GiB", info.remainingTraffic);
        assertEquals("37.5", info.usagePercent);
        assertEquals("active", info.statusCode);
        assertEquals("5", info.resetDay);
        assertEquals("1250", info.balance);
    }

    @Test
    public void overQuotaExpiredAndMissingValues() throws Exception {
        JSONObject sub = new JSONObject().put("u", 9 * GIB).put("d", 0).put("transfer_enable", 8 * GIB)
                .put("plan", new JSONObject().put("name", "Lite")).put("expired_at", 1000);
        SubscriptionInfo info = SubscriptionInfo.fromJson(new JSONObject().put("balance", "-5"), sub, null);
        // 9 GiB used exceeds the 8 GiB quota, so remaining clamps to 0.00 and usage caps at 100.
        // An expired_at of 1000 is long past, giving expired. The negative balance becomes an
        // empty string.
        assertEquals("0.00 GiB", info.remainingTraffic);
        assertEquals("100", info.usagePercent);
        assertEquals("expired", info.statusCode);
        assertEquals("未知", info.email);
        assertEquals("", info.balance);
        assertEquals("未知", info.resetDay);
    }

    @Test
    public void planIdZeroMeansNoPlanAndUnparsableUsageIsUnknown() throws Exception {
        SubscriptionInfo info = SubscriptionInfo.fromJson(new JSONObject(),
                new JSONObject().put("plan_id", 0).put("u", "1.5").put("d", 1).put("transfer_enable", 10), null);
        assertEquals("无套餐", info.planName);
        assertEquals("none", info.statusCode);
        // A u of "1.5" is not accepted, so used traffic and usage fall back to the unknown text
        // though transfer_enable is valid.
        assertEquals("未知", info.usedTraffic);
        assertEquals("未知", info.usagePercent);
    }
}
