/*
 * Builds display strings from the panel's user object, subscription object and plan list. Every
 * numeric field goes through parseBigInteger, so negative, decimal or malformed values count as
 * missing. Traffic is shown in GiB, the plan name comes from a fixed chain of fallbacks, and the
 * expiry label and code depend on whether a plan exists and on what expired_at holds. Missing data
 * becomes placeholder text such as 未知 rather than an error.
 */
package app.account;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 已登录订阅资料的 UI 快照。 */
public final class SubscriptionInfo {
    /**
     * Expiry timestamps above this many seconds are shown as unknown instead of being formatted.
     */
    private static final long MAX_VALID_DATE_SECONDS = 253402300799L;
    public final String email, planName, usedTraffic, totalTraffic, remainingTraffic,
            usagePercent, status, statusCode, resetDay, balance, commissionBalance;

    public SubscriptionInfo(String e, String p, String u, String t, String r, String pct,
            String s, String code, String rd, String bal, String commission) {
        email = e; planName = p; usedTraffic = u; totalTraffic = t; remainingTraffic = r;
        usagePercent = pct; status = s; statusCode = code; resetDay = rd; balance = bal;
        commissionBalance = commission;
    }

    public static SubscriptionInfo fromJson(JSONObject userRoot, JSONObject sub, JSONArray plans) {
        // 服务端返回 u/d/transfer_enable。
        BigInteger upload = parseBigInteger(sub.opt("u"));
        BigInteger download = parseBigInteger(sub.opt("d"));
        BigInteger total = parseBigInteger(sub.opt("transfer_enable"));
        // Used traffic needs both u and d. Remaining is clamped at zero, so a total of 10 with 12
        // used gives 0, not -2.
        BigInteger used = upload != null && download != null ? upload.add(download) : null;
        BigInteger remaining = used != null && total != null ? total.subtract(used).max(BigInteger.ZERO) : null;
        BigInteger planId = parseBigInteger(sub.opt("plan_id"));
        if (planId == null) planId = parseBigInteger(userRoot.opt("plan_id"));

        String planName = resolvePlanName(userRoot, sub, plans, planId);
        // Placeholder names such as 未知 or 未命名套餐 do not count as a real plan, but a positive
        // plan_id alone does.
        boolean namedPlan = !isNoPlan(planName) && !"未知".equals(planName) && !"未命名套餐".equals(planName);
        boolean positivePlanId = planId != null && planId.signum() > 0;
        boolean hasPlan = namedPlan || positivePlanId;
        boolean zeroPlanId = planId != null && planId.signum() == 0;
        // No-plan applies only without a real plan, and only when the name is a no-plan label or
        // plan_id is exactly 0.
        boolean noPlan = !hasPlan && (isNoPlan(planName) || zeroPlanId);

        // DeviceInfo serves here as a pair: name is the display text and value is the status code.
        DeviceInfo expiry;
        if (noPlan) {
            expiry = new DeviceInfo("暂无", "none");
        } else if (!hasPlan) {
            expiry = new DeviceInfo("未知", "unknown");
        } else if (!sub.has("expired_at")) {
            expiry = new DeviceInfo("未知", "unknown");
        } else if (sub.isNull("expired_at")) {
            expiry = new DeviceInfo("无固定到期时间", "unlimited");
        } else {
            BigInteger seconds = parseBigInteger(sub.opt("expired_at"));
            if (seconds == null || seconds.compareTo(BigInteger.valueOf(MAX_VALID_DATE_SECONDS)) > 0) {
                expiry = new DeviceInfo("未知", "unknown");
            } else {
                // The bound check above keeps seconds × 1000 within long range. A timestamp at or
                // before the current time is coded expired.
                long expiresAtMillis = seconds.longValue() * 1000L;
                String formatted = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                        .format(new Date(expiresAtMillis));
                String code = expiresAtMillis <= System.currentTimeMillis() ? "expired" : "active";
                expiry = new DeviceInfo(formatted, code);
            }
        }

        String percent;
        // Used 5 GiB of a 20 GiB total gives 25.0, rounded to one decimal place. Overuse is capped
        // to BigDecimal 100, which prints as "100". A zero total gives 未知.
        if (used != null && total != null && total.signum() > 0) {
            percent = new BigDecimal(used)
                    .multiply(BigDecimal.valueOf(100))
                    .divide(new BigDecimal(total), 1, RoundingMode.HALF_UP)
                    .min(BigDecimal.valueOf(100)).max(BigDecimal.ZERO).toPlainString();
        } else {
            percent = "未知";
        }
        String resetDay = "未知";
        // An absent reset_day stays 未知, an explicit null becomes 未设置, and a non-digit value stays
        // 未知.
        if (sub.has("reset_day")) {
            if (sub.isNull("reset_day")) resetDay = "未设置";
            else {
                BigInteger day = parseBigInteger(sub.opt("reset_day"));
                if (day != null) resetDay = day.toString();
            }
        }

        // Balances are passed through as raw integer strings without scaling, and become "" rather
        // than 未知 when missing or invalid.
        BigInteger balance = parseBigInteger(userRoot.opt("balance"));
        BigInteger commission = parseBigInteger(userRoot.opt("commission_balance"));
        return new SubscriptionInfo(optNonEmptyString(userRoot, "email", "未知"), planName,
                formatGiB(used), formatGiB(total), formatGiB(remaining), percent, expiry.name,
                expiry.value, resetDay, balance == null ? "" : balance.toString(),
                commission == null ? "" : commission.toString());
    }

    /**
     * Checks, in order: sub.plan.name, sub.plan_name, sub.plan, sub.plan_info.name, the user's
     * plan_name and plan, sub.group.name, the user's group.name, and finally the plans entry whose
     * id equals planId. A plan value made only of digits is skipped. If nothing matches, plan id 0
     * gives 无套餐 and any other id gives 套餐信息缺失. With no id at all, the result is 无套餐 only when sub
     * holds an explicit null plan_id, and 未知 otherwise.
     */
    private static String resolvePlanName(JSONObject userRoot, JSONObject sub, JSONArray plans, BigInteger planId) {
        JSONObject plan = sub.optJSONObject("plan");
        String name = plan == null ? "" : optNonEmptyString(plan, "name", "");
        if (!name.isEmpty()) return name;
        name = optTrimmedString("plan_name", sub);
        if (!name.isEmpty()) return name;
        name = optTrimmedString("plan", sub);
        if (!name.isEmpty() && !name.matches("[0-9]+")) return name;
        JSONObject info = sub.optJSONObject("plan_info");
        name = info == null ? "" : optNonEmptyString(info, "name", "");
        if (!name.isEmpty()) return name;
        name = optTrimmedString("plan_name", userRoot);
        if (!name.isEmpty()) return name;
        name = optTrimmedString("plan", userRoot);
        if (!name.isEmpty() && !name.matches("[0-9]+")) return name;
        plan = sub.optJSONObject("group");
        name = plan == null ? "" : optNonEmptyString(plan, "name", "");
        if (!name.isEmpty()) return name;
        plan = userRoot.optJSONObject("group");
        name = plan == null ? "" : optNonEmptyString(plan, "name", "");
        if (!name.isEmpty()) return name;
        if (plans != null && planId != null) {
            for (int i = 0; i < plans.length(); i++) {
                JSONObject candidate = plans.optJSONObject(i);
                if (candidate != null && planId.equals(parseBigInteger(candidate.opt("id")))) {
                    name = optNonEmptyString(candidate, "name", "");
                    if (!name.isEmpty()) return name;
                }
            }
        }
        if (planId != null) {
            return BigInteger.ZERO.equals(planId) ? "无套餐" : "套餐信息缺失";
        }
        return sub.has("plan_id") && sub.isNull("plan_id") ? "无套餐" : "未知";
    }

    /**
     * Only non-empty strings pass, and whitespace is not trimmed, so "  " counts as present;
     * numbers and other non-string values fall back.
     */
    public static String optNonEmptyString(JSONObject object, String key, String fallback) {
        Object value = object.opt(key);
        return value instanceof String && !((String) value).isEmpty() ? (String) value : fallback;
    }

    /**
     * Unlike optNonEmptyString, the key comes first and the value is trimmed, and a non-string
     * value gives "".
     */
    public static String optTrimmedString(String key, JSONObject object) {
        Object value = object.opt(key);
        return value instanceof String ? ((String) value).trim() : "";
    }

    public static boolean isNoPlan(String name) {
        return "无套餐".equals(name) || "无订阅".equals(name) || "暂无套餐".equals(name);
    }

    public static BigInteger parseBigInteger(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        String s = value.toString();
        // toString lets JSON numbers pass, so a Long such as 1073741824 parses, while 1.5, -3 or
        // "1e9" return null, as does any string longer than 40 characters.
        if (s.length() > 40 || !s.matches("[0-9]+")) return null;
        try { return new BigInteger(s); } catch (Exception ignored) { return null; }
    }

    public static String formatGiB(BigInteger bytes) {
        if (bytes == null) return "未知";
        // Divides by 1024³ to two decimal places, so 1610612736 bytes gives "1.50 GiB".
        return new BigDecimal(bytes).divide(BigDecimal.valueOf(1024L * 1024L * 1024L), 2,
                RoundingMode.HALF_UP).toPlainString() + " GiB";
    }
}
