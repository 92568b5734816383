/*
 * Wraps the account endpoints of the API client. Each public call first checks its inputs locally
 * and throws an ApiException with code 422 before any request is sent. It then attaches the token
 * from requireToken, sends a JSON request and checks the shape of the response. Write calls need
 * an explicit confirmed flag, and an unconfirmed or malformed result is reported as code 0. This
 * lets callers tell input errors (422), missing login (401) and uncertain outcomes apart. The
 * static checkers are shared by the ticket submit and reply calls.
 */
package app.account;

import app.panel.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequests {
    public final int type;
    public final ApiClient session;

    public ApiRequests(ApiClient session, int type) {
        this.type = type;
        this.session = session;
    }

    /**
     * Reads the auth data from the session's first element, cast to SessionStore. A null token
     * becomes a 401. Callers pass this call as a sendRequest argument, so it runs and throws
     * before the request is made.
     */
    public final String requireToken() throws ApiException {
        String token = ((SessionStore) session.first).getAuthData();
        if (token == null) throw new ApiException(401, "请先登录");
        return token;
    }

    public JSONObject fetchAddons() throws ApiException, JSONException {
        JSONObject body = null;
        JSONArray data = null;
        try {
            JSONObject raw = new JSONObject(session.sendRequest("GET", "/user/addon/fetch", null, requireToken()));
            body = raw;
            data = raw.optJSONArray("data");
        } catch (ApiException e) {
            throw e;
        } catch (Exception ignored) {
        }
        // data is still null when the reply was not JSON or had no array under data, because those
        // exceptions were swallowed above. Both cases end in the same code 0 error. Whenever data
        // is set, body is set too, so the opt below never sees null.
        boolean structurallyValid = data != null;
        if (!structurallyValid) throw new ApiException(0, "增值服务响应格式不符合接口约定");
        // 只回传 data 数组和可选的 enabled 标记，不回传原始响应文本
        JSONObject result = new JSONObject().put("data", data);
        // Only a real Boolean is copied; for example, the string "true" under enabled is dropped.
        Object enabled = body.opt("enabled");
        if (enabled instanceof Boolean) result.put("enabled", enabled);
        return result;
    }

    /// 提交支持工单，响应 data 为 true 才算成功。
    public void submitTicket(String subject, int level, String message, boolean confirmed)
            throws ApiException, JSONException {
        if (!confirmed) throw new ApiException(422, "请先确认提交工单");
        // checkText judges the trimmed text, and the trimmed text is also what gets sent.
        checkText(128, subject, "工单主题");
        // Only levels 0, 1 and 2 are accepted.
        if (level < 0 || level > 2) throw new ApiException(422, "工单级别无效");
        checkText(8192, message, "工单内容");
        String body = new JSONObject()
                .put("subject", subject.trim())
                .put("level", level)
                .put("message", message.trim())
                .toString();
        checkSuccess(session.sendRequest("POST", "/user/ticket/save", body, requireToken()),
                "提交工单结果未确认，请刷新工单列表");
    }

    /// 创建增值服务订单，返回服务端给出的订单标识。
    public String createOrder(long addonId, String period, String country, boolean confirmed)
            throws ApiException, JSONException {
        if (!confirmed) throw new ApiException(422, "请先确认创建订单");
        // The id arrives as a long but must fit a positive int, so the accepted range is 1 to
        // Integer.MAX_VALUE.
        if (addonId <= 0 || addonId > Integer.MAX_VALUE) throw new ApiException(422, "商品无效");
        // matches needs the whole string to match, so period must be exactly one of the four
        // names.
        if (!period.matches("(?:month_price|quarter_price|half_year_price|year_price)")) {
            throw new ApiException(422, "付款周期无效");
        }
        // 国家参数可选，非空时须为两位大写字母代码
        JSONObject body = new JSONObject().put("addon_id", addonId).put("period", period);
        if (country != null && !country.isEmpty()) {
            if (!country.matches("[A-Z]{2}")) throw new ApiException(422, "国家参数无效");
            body.put("country", country);
        }
        String response = session.sendRequest("POST", "/user/addon/order", body.toString(), requireToken());
        Object data = new JSONObject(response).opt("data");
        // The order id must be a string of 1 to 64 letters, digits, underscores or hyphens.
        // Anything else, including a numeric id or a missing one, is reported as unconfirmed, and
        // the message tells the user to check the order list before ordering again.
        if (!(data instanceof String) || !((String) data).matches("[0-9A-Za-z_-]{1,64}")) {
            throw new ApiException(0, "创建结果未确认，请先检查订单列表，不要重复下单");
        }
        return (String) data;
    }

    /// 更换住宅 IP，返回校验过的 data 对象。
    public JSONObject replaceDedicatedIp(String country, boolean confirmed) throws ApiException, JSONException {
        if (!confirmed) throw new ApiException(422, "请先确认更换 IP");
        // 国家参数可选，为空时发送 {}；非空时须为两位大写字母代码
        JSONObject body = new JSONObject();
        if (country != null && !country.isEmpty()) {
            if (!country.matches("[A-Z]{2}")) throw new ApiException(422, "国家参数无效");
            body.put("country", country);
        }
        // The reply goes through parseEntitlement, so the caller only ever gets a data object
        // whose entitled field is a boolean.
        String response = session.sendRequest("POST", "/user/dedicatedIp/replace", body.toString(), requireToken());
        return parseEntitlement(response);
    }

    /// 回复支持工单，响应 data 为 true 才算成功。
    public void replyTicket(long ticketId, String message, boolean confirmed) 
            throws ApiException, JSONException {
        if (!confirmed) throw new ApiException(422, "请先确认回复工单");
        checkTicketId(ticketId);
        checkText(8192, message, "回复内容");
        String body = new JSONObject().put("id", ticketId).put("message", message.trim()).toString();
        checkSuccess(session.sendRequest("POST", "/user/ticket/reply", body, requireToken()),
                "回复结果未确认，请刷新工单详情");
    }

    /**
     * Both limits use the trimmed value. With maxLength 128, a subject of 127 letters plus two
     * trailing spaces passes, because it trims to 127. A value made only of spaces counts as
     * empty.
     */
    public static void checkText(int maxLength, String value, String name) throws ApiException {
        if (value == null || value.trim().isEmpty()) throw new ApiException(422, name + "不能为空");
        if (value.trim().length() > maxLength) throw new ApiException(422, name + "过长");
    }

    public static void checkTicketId(long ticketId) throws ApiException {
        if (ticketId <= 0) throw new ApiException(422, "工单编号无效");
    }

    /**
     * Only a JSON boolean true passes; the string "true" or the number 1 fails with the given
     * message. A reply that is not JSON throws JSONException from the constructor instead.
     */
    public static void checkSuccess(String response, String message) throws ApiException, JSONException {
        if (!Boolean.TRUE.equals(new JSONObject(response).opt("data"))) {
            throw new ApiException(0, message);
        }
    }

    /**
     * Any parse failure is turned into the same code 0 error as a wrong shape, so callers see one
     * error for every bad reply. The ApiException raised inside is rethrown unchanged.
     */
    public static JSONObject parseEntitlement(String responseJson) throws ApiException {
        try {
            // data 须为对象，且 entitled 字段须为布尔值
            JSONObject data = new JSONObject(responseJson).optJSONObject("data");
            if (data == null || !(data.opt("entitled") instanceof Boolean)) {
                throw new ApiException(0, "住宅 IP 响应格式不符合接口约定");
            }
            return data;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(0, "住宅 IP 响应格式不符合接口约定");
        }
    }
}
