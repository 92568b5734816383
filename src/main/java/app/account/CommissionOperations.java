/*
 * Holds one of three unrelated configurations, chosen by constructor, in the untyped api, store
 * and mode fields: an app proxy package filter, a commission submission workflow backed by shared
 * preferences, or two DNS endpoints with a string array. The submit path fetches the user, derives
 * a fingerprint key, saves a pending record before posting a transfer or withdrawal, then clears
 * it on a definite outcome. A leftover record blocks later submissions, and isWithdrawalConfirmed
 * can match it against new server records. Methods cast the fields to the type their constructor
 * stored, so they only work on instances built by the matching constructor.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommissionOperations {
    /**
     * Static, so submissions from all instances run one at a time.
     */
    public static final Object LOCK = new Object();
    // Depending on the constructor: the excluded app list, the API client, or a DNS endpoint.
    public final Object api;
    // Depending on the constructor: the included app list, the session store, or a DNS endpoint.
    public final Object store;
    // Depending on the constructor: the proxy mode string or a string array.
    public final Serializable mode;

    /**
     * Rejects any mode other than all, exclude or include, and normalizes both lists through
     * packageList, which also drops the app's own package.
     */
    public CommissionOperations(String mode, Collection<?> excluded, Collection<?> included, String selfPackage) {
        if (!"all".equals(mode) && !"exclude".equals(mode) && !"include".equals(mode)) {
            throw new IllegalArgumentException("应用代理模式无效");
        }
        this.mode = mode;
        api = packageList(excluded, selfPackage);
        store = packageList(included, selfPackage);
    }

    /**
     * The session store works on the private preferences file named here; mode becomes part of
     * every fingerprint key, so records are kept apart per mode value.
     */
    public CommissionOperations(Context context, ProbeResultBridge api, String mode) {
        SharedPreferences preferences = context.getSharedPreferences("t0_commission_operations", Context.MODE_PRIVATE);
        SessionStore sessionStore = new SessionStore(preferences);
        this.api = api;
        store = sessionStore;
        this.mode = mode;
    }

    public CommissionOperations(DnsEndpoint api, DnsEndpoint store, String[] mode) {
        this.api = api;
        this.store = store;
        this.mode = mode;
    }

    @SuppressWarnings("unchecked")
    public List<String> getTargetList() {
        String currentMode = (String) mode;
        if ("include".equals(currentMode)) {
            return (List<String>) store;
        }
        if ("exclude".equals(currentMode)) {
            return (List<String>) api;
        }
        return Collections.emptyList();
    }

    public void validateInclude() {
        // Include mode with nothing selected is rejected; exclude and all modes accept empty
        // lists.
        if ("include".equals(mode) && ((List<?>) store).isEmpty()) {
            throw new IllegalArgumentException("请至少选择一个需要代理的应用");
        }
    }

    // Validates package names, drops the app's own package and returns them sorted and unique.
    public static List<String> packageList(Collection<?> packages, String selfPackage) {
        // A null collection or more than 2048 entries fails before any item is examined.
        if (packages == null || packages.size() > 2048) {
            throw new IllegalArgumentException("应用列表无效");
        }
        // The TreeSet removes duplicates after trimming and keeps natural order, so " b.a ",
        // "a.b", "b.a" yields a.b, b.a.
        TreeSet<String> sorted = new TreeSet<>();
        for (Object item : packages) {
            if (!(item instanceof String)) {
                throw new IllegalArgumentException("应用列表无效");
            }
            String name = ((String) item).trim();
            // Names are dot-separated runs of letters, digits and underscores, at most 255
            // characters; "a..b" or ".a" fail the pattern.
            if (name.isEmpty() || name.length() > 255 || !name.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*")) {
                throw new IllegalArgumentException("应用包名无效");
            }
            // The app's own package is dropped silently rather than rejected.
            if (!name.equals(selfPackage)) {
                sorted.add(name);
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(sorted));
    }

    /**
     * Performs one commission transfer or withdrawal and returns a status object of success,
     * failed or unknown; any kind other than transfer takes the withdrawal path.
     */
    public JSONObject submit(String kind, long transferAmount, String withdrawMethod, String withdrawAccount) throws NoSuchAlgorithmException, JSONException, ApiException {
        synchronized (LOCK) {
            JSONObject user = dataObject(((ProbeResultBridge) api).fetchWithSession("GET", "/user/info", null));
            // The key hashes mode, email and creation time, so pending state is kept per account
            // and per mode.
            String key = accountFingerprint(user);
            // A pending record means an earlier submission was never confirmed.
            String saved = ((SharedPreferences) ((SessionStore) store).prefs).getString(key, "");
            // The returned status uses the kind stored in the record, not the one requested now.
            if (!saved.isEmpty()) return unknownResult(new JSONObject(saved).optString("kind"));
            boolean transfer = "transfer".equals(kind);
            // Ids present before posting are captured so confirmation can ignore them and look
            // only at records created afterwards.
            JSONArray before = dataArray(((ProbeResultBridge) api).fetchWithSession("GET", transfer ? "/user/order/fetch" : "/user/ticket/fetch", null));
            JSONArray existing = new JSONArray();
            for (int i = 0; i < before.length(); i++) {
                JSONObject item = before.optJSONObject(i);
                if (item != null) existing.put(item.optString(transfer ? "trade_no" : "id"));
            }
            // startedAt is in epoch seconds, matching the created_at comparisons in
            // isWithdrawalConfirmed.
            JSONObject pending = new JSONObject().put("kind", kind).put("existing", existing).put("startedAt", System.currentTimeMillis() / 1000);
            JSONObject body = new JSONObject();
            if (transfer) {
                long commission = amount("commission_balance", user);
                long balance = amount("balance", user);
                // The amount must be positive, not exceed the commission, and keep balance plus
                // amount within a long; commission 500 with transferAmount 600 fails with 422.
                if (transferAmount <= 0 || transferAmount > commission || balance > Long.MAX_VALUE - transferAmount) throw new ApiException(422, "可用佣金不足，请核对转入金额");
                body.put("transfer_amount", transferAmount);
                // Commission and balance are kept so confirmation can check that commission fell
                // and balance rose by exactly the amount.
                pending.put("amount", transferAmount).put("commission", commission).put("balance", balance);
            } else {
                // Only a hash of the trimmed method and account joined by a newline is stored, the
                // same form the ticket check recomputes.
                pending.put("target", sha256Hex(withdrawMethod.trim() + "\n" + withdrawAccount.trim()));
                body.put("withdraw_method", withdrawMethod.trim()).put("withdraw_account", withdrawAccount.trim());
            }
            // The pending record is written before the POST; if it cannot be saved nothing is
            // sent, so every sent request has a record.
            if (!((SessionStore) store).putPreference(key, pending.toString())) throw new ApiException(0, "无法安全保存提交状态，本次尚未提交，请稍后重试");
            try {
                JSONObject result = new JSONObject(((ProbeResultBridge) api).fetchWithSession("POST", transfer ? "/user/transfer" : "/user/ticket/withdraw", body.toString()));
                // Anything but a literal true in data leaves the record in place and reports
                // unknown.
                if (!Boolean.TRUE.equals(result.opt("data"))) return unknownResult(kind);
            } catch (ApiException e) {
                // These status codes or the explicit rejection detail are taken to mean the
                // request was not applied, so the record is cleared and failed is returned; if
                // clearing fails, or any other error occurs, the outcome stays unknown and the
                // record keeps blocking.
                if ((e.code == 400 || e.code == 401 || e.code == 403 || e.code == 404 || e.code == 405 || e.code == 422 || e.code == 429) || "COMMISSION_REJECTED".equals(e.detail)) {
                    if (((SessionStore) store).putPreference(key, "")) return result("failed", kind, e.getMessage());
                }
                return unknownResult(kind);
            } catch (Exception ignored) {
                return unknownResult(kind);
            }
            // Success is reported even when clearing fails; blocked then marks the leftover
            // record.
            boolean cleared = ((SessionStore) store).putPreference(key, "");
            JSONObject result = result("success", kind, transfer ? "已转入账户余额" : "提现申请已提交");
            result.put("blocked", !cleared);
            if (!cleared) result.put("message", "提交已成功，本机状态暂未保存，请先核对，勿重复提交");
            // Invite info is an optional extra; a failure here never changes the success result.
            try {
                JSONObject inviteInfo = dataObject(((ProbeResultBridge) api).fetchWithSession("GET", "/user/invite/fetch", null));
                if (inviteInfo.optJSONArray("stat") != null) {
                    result.put("inviteInfo", inviteInfo);
                }
            } catch (Exception ignored) {}
            return result;
        }
    }

    /**
     * Throws when email or created_at is missing, because the key could not identify the account;
     * email is trimmed and lowercased so case differences give the same key.
     */
    public String accountFingerprint(JSONObject user) throws NoSuchAlgorithmException, JSONException, ApiException {
        String email = user.optString("email", "").trim().toLowerCase(Locale.ROOT);
        if (email.isEmpty() || !user.has("created_at") || user.isNull("created_at")) {
            throw new ApiException(0, "账号信息不完整，本次尚未提交，请重新登录后重试");
        }
        return sha256Hex(mode + "\n" + email + "\n" + user.getString("created_at"));
    }

    // Looks for a record created after the pending submission started that matches it.
    public boolean isWithdrawalConfirmed(JSONObject pending, JSONObject user) throws NoSuchAlgorithmException, JSONException, ApiException {
        ProbeResultBridge client = (ProbeResultBridge) api;
        HashSet<String> existing = new HashSet<>();
        JSONArray older = pending.getJSONArray("existing");
        for (int i = 0; i < older.length(); i++) existing.add(older.getString(i));
        // Records up to 300 seconds older than startedAt still count; startedAt 1000 accepts
        // created_at 700 or later.
        long startedAt = pending.getLong("startedAt");
        if ("transfer".equals(pending.getString("kind"))) {
            long amount = pending.getLong("amount");
            // Balances must show exactly the transfer: with commission 500, balance 100 and amount
            // 200, the user must now show 300 and 300, or false is returned without fetching
            // orders.
            if (amount("commission_balance", user) != pending.getLong("commission") - amount
                    || amount("balance", user) != pending.getLong("balance") + amount) return false;
            JSONArray orders = dataArray(client.fetchWithSession("GET", "/user/order/fetch", null));
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                // A match must be a new order with the commission transfer callback text, status
                // 3, period deposit, a recent enough created_at and surplus_amount equal to the
                // amount.
                if (order != null && !existing.contains(order.optString("trade_no")) && "佣金划转 Commission transfer".equals(order.optString("callback_no")) && order.optInt("status", -1) == 3 && "deposit".equals(order.optString("period")) && order.optLong("created_at", 0) >= startedAt - 300 && amount("surplus_amount", order) == amount) return true;
            }
            return false;
        }
        JSONArray tickets = dataArray(client.fetchWithSession("GET", "/user/ticket/fetch", null));
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            if (ticket == null || existing.contains(ticket.optString("id")) || ticket.optLong("created_at", 0) < startedAt - 300) continue;
            String subject = ticket.optString("subject");
            // Only system-generated withdrawal tickets, in either language, are examined.
            if (!"[提现申请] 本工单由系统发出".equals(subject) && !"[Commission Withdrawal Request] This ticket is opened by the system".equals(subject)) continue;
            String id = ticket.optString("id");
            // The id must be a positive decimal of up to 19 digits before it goes into the query
            // string.
            if (!id.matches("[1-9][0-9]{0,18}")) continue;
            JSONObject detail = dataObject(client.fetchWithSession("GET", "/user/ticket/fetch?id=" + id, null));
            JSONArray messages = detail.optJSONArray("message");
            if (messages == null) continue;
            for (int j = 0; j < messages.length(); j++) {
                JSONObject message = messages.optJSONObject(j);
                if (message == null || !message.optBoolean("is_me")) continue;
                // The user's own message must have exactly two lines after carriage returns are
                // removed; a trailing newline gives a third empty line and fails.
                String[] lines = message.optString("message").replace("\r", "").split("\n", -1);
                if (lines.length != 2) continue;
                String method = stripPrefix(lines[0], "提现方式", "Withdrawal method");
                String account = stripPrefix(lines[1], "提现账号", "Withdrawal account");
                // Both labelled values are trimmed and hashed the same way as at submit time, so
                // matching needs no plain account data on the device.
                if (method != null && account != null && sha256Hex(method + "\n" + account).equals(pending.getString("target"))) return true;
            }
        }
        return false;
    }

    public static JSONArray dataArray(String body) throws JSONException, ApiException {
        // Missing or non-array data throws instead of returning an empty array, so a malformed
        // response is never read as having no records.
        JSONArray array = new JSONObject(body).optJSONArray("data");
        if (array == null) throw new ApiException(0, "记录读取结果不完整");
        return array;
    }

    public static JSONObject dataObject(String body) throws JSONException, ApiException {
        JSONObject object = new JSONObject(body).optJSONObject("data");
        if (object == null) throw new ApiException(0, "账户读取结果不完整");
        return object;
    }

    public static long amount(String key, JSONObject object) throws ApiException {
        Object value = object.opt(key);
        // Accepts only unsigned integers of 1 to 18 digits, so parsing cannot overflow; values
        // such as 12.5 or -3 throw.
        if (value == null || value == JSONObject.NULL || !value.toString().matches("[0-9]{1,18}")) throw new ApiException(0, "金额信息不完整，请先核对账户");
        return Long.parseLong(value.toString());
    }

    public static String stripPrefix(String line, String prefix, String englishPrefix) {
        for (String value : new String[]{prefix, englishPrefix}) {
            // Labels end with a full-width colon; the remainder is trimmed, and null means neither
            // label matched.
            String labelPrefix = value + "：";
            if (line.startsWith(labelPrefix)) return line.substring(labelPrefix.length()).trim();
        }
        return null;
    }

    public static String sha256Hex(String input) throws NoSuchAlgorithmException {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
        // characters.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return builder.toString();
    }

    public static JSONObject result(String status, String kind, String message) throws JSONException {
        // blocked is true only for unknown; submit later sets it for a success whose record could
        // not be cleared.
        return new JSONObject().put("status", status).put("kind", kind).put("message", message).put("blocked", "unknown".equals(status));
    }

    public static JSONObject unknownResult(String kind) throws JSONException {
        return result("unknown", kind, "提交结果暂未确认，请先核对，勿重复提交；仍无法确认时请联系客服");
    }
}
