/*
 * Acts as both the request and the result handler for a single ticket. run() either GETs the
 * ticket and returns its data object, or POSTs a close and returns null after checking the
 * response. onResult either redraws the form with the subject, messages and, for an open ticket,
 * reply and close buttons, or reloads the detail. Each run() branch checks the id with
 * ApiRequests.checkTicketId before sending and passes the token from requireToken().
 */
package app.account;

import android.text.InputType;
import android.widget.EditText;

import io.mi1980.poc.AccountActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 工单请求与回调：run() 中 mode=0 加载详情、其余关闭工单；onResult 中 mode=1 显示详情、其余重新加载。 */
public final class TicketTask implements ThrowingSupplier, ResultCallback {
    /**
     * In run(), mode 0 fetches details and any other mode closes the ticket. In onResult(),
     * mode 1 renders the details and any other mode reloads them.
     */
    public final int mode;
    public final AccountActivity activity;
    /**
     * Put straight into the fetch URL or the close body once checkTicketId has accepted it.
     */
    public final long ticketId;

    public TicketTask(AccountActivity activity, long ticketId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.ticketId = ticketId;
    }

    @Override
    public void onResult(Object result) throws JSONException {
        int mode = this.mode;
        long id = this.ticketId;
        AccountActivity activity = this.activity;
        switch (mode) {
            case 1:
                JSONObject detail = (JSONObject) result;
                // The menu is cleared first, so the detail view replaces the previous screen
                // rather than adding to it.
                activity.clearMenu();
                activity.addTextLine(
                    activity.formLayout,
                    "工单 #" + id + " · " + detail.optString("subject", "未命名"));
                // A missing or non-array message key leaves only the header and the buttons.
                JSONArray messages = detail.optJSONArray("message");
                if (messages != null) {
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        // A message without is_me is shown as coming from support.
                        boolean fromMe = message.optBoolean("is_me", false);
                        activity.addTextLine(
                            activity.formLayout,
                            (fromMe ? "我：" : "客服：") + message.optString("message", ""));
                    }
                }
                // Only status 0 offers reply and close, and a missing status also reads as 0; for
                // example, status 1 shows only the back button.
                if (detail.optInt("status", 0) == 0) {
                    EditText input = activity.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "回复内容");
                    activity.addMenuButton(
                        activity.formLayout,
                        "提交回复",
                        new SubmitReplyTask(activity, input, id));
                    activity.addMenuButton(
                        activity.formLayout,
                        "关闭工单",
                        new AccountTask(activity, id, 1));
                }
                // The back button appears for every status.
                activity.addMenuButton(activity.formLayout, "返回工单列表", new AccountActionTask(activity, 6));
                activity.statusText.setText("以面板状态为准");
                return;
            // Case 2 and default are the same, so every mode except 1 reloads; SubmitReplyTask
            // uses mode 2 after a reply.
            case 2:
                activity.loadWorkOrderDetail(id);
                return;
            default:
                activity.loadWorkOrderDetail(id);
                return;
        }
    }

    @Override
    public Object run() throws JSONException, ApiException {
        int mode = this.mode;
        long id = this.ticketId;
        AccountActivity activity = this.activity;
        switch (mode) {
            case 0:
                ApiRequests orderApi = activity.orderApi;
                ApiRequests.checkTicketId(id);
                String detailJson =
                    orderApi.session.sendRequest("GET", "/user/ticket/fetch?id=" + id, null, orderApi.requireToken());
                JSONObject root = new JSONObject(detailJson);
                JSONObject data = root.optJSONObject("data");
                // A missing or non-object "data" becomes ApiException code 0, so onResult
                // never receives null in mode 1.
                if (data == null) {
                    throw new ApiException(0, "工单响应格式不符合接口约定");
                }
                return data;
            default:
                ApiRequests orderApi2 = activity.orderApi;
                ApiRequests.checkTicketId(id);
                // The close body carries only the id, for example {"id":42}.
                JSONObject body = new JSONObject().put("id", id);
                String closeJson = orderApi2.session.sendRequest(
                    "POST", "/user/ticket/close", body.toString(), orderApi2.requireToken());
                // checkSuccess receives the message to use when the close cannot be confirmed.
                ApiRequests.checkSuccess(closeJson, "关闭结果未确认，请刷新工单详情");
                return null;
        }
    }
}
