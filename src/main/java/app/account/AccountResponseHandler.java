/*
 * Turns the results of background account work into rebuilt forms on the activity. onResult
 * switches on kind, clears the menu and adds text lines, input fields and buttons whose tasks
 * start the next step. run switches on the same field to make two authorized GETs and returns an
 * Object[] of currency and a JSON array, the shape that cases 5 and 8 of onResult read. Because
 * onResult casts the result by kind, a handler must be given the kind that matches what its
 * producer returns.
 */
package app.account;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import app.panel.PanelClient;

import io.mi1980.poc.AccountActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps one numeric kind to one UI update in onResult and, for background fetches, to the
 * request made in run. The kind set here decides which cast on the result succeeds.
 */
public final class AccountResponseHandler implements ResultCallback, ThrowingSupplier {
    /**
     * Selects the branch in both methods. In onResult any kind without its own case, including 4
     * and 7, reaches the default and must carry a String. In run every kind other than 4 fetches
     * orders.
     */
    public final int kind;
    public final AccountActivity activity;

    public AccountResponseHandler(AccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) throws JSONException {
        AccountActivity activity = this.activity;
        switch (this.kind) {
            // Registration finished. Clearing the held password first keeps a later screen
            // from resuming the finished sign-up.
            case 0: {
                activity.password = null;
                activity.clearMenu();
                activity.statusText.setText("注册成功，已登录。可先查看套餐；返回首页后点击刷新 Profile 获取节点。");
                return;
            }
            // The result is the panel config. getInt throws JSONException when is_recaptcha is
            // absent, while case 3 reads the same key with optInt and treats absence as 0. A value
            // of 1 shows only a help line and builds no form.
            case 1: {
                JSONObject config = (JSONObject) result;
                activity.clearMenu();
                if (config.getInt("is_recaptcha") == 1) {
                    activity.addTextLine(activity.formLayout, "当前账号流程无法完成所需的人机验证，请通过应用内客服获取帮助。");
                } else {
                    EditText email = activity.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "注册邮箱");
                    EditText password = activity.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "新密码（至少 8 位）");
                    EditText confirmPassword = activity.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "确认新密码");
                    EditText code = activity.addInputField(InputType.TYPE_CLASS_NUMBER, "找回密码验证码（六位）");
                    // Both buttons hold the same email field, so the code-send task and the reset
                    // job read whatever the user has typed at the moment each is pressed.
                    activity.addMenuButton(activity.formLayout, "发送找回验证码", new SendCodeTask(activity, email, 0));
                    activity.addMenuButton(activity.formLayout, "确认重置密码", new BackgroundJob(activity, password, confirmPassword, email, code, 0));
                }
                return;
            }
            // The new-ticket button is added before the list, so it appears even when the array is
            // empty. For example, {"id":7,"status":1,"subject":"x"} gives "工单 #7 · 已关闭 · x",
            // because only status 0 counts as still in progress.
            case 2: {
                JSONArray tickets = (JSONArray) result;
                activity.clearMenu();
                activity.addMenuButton(activity.formLayout, "新建工单", new AccountActionTask(activity, 2));
                if (tickets.length() == 0) {
                    activity.addTextLine(activity.formLayout, "暂无工单");
                }
                for (int index = 0; index < tickets.length(); index++) {
                    JSONObject ticket = tickets.getJSONObject(index);
                    long ticketId = ticket.optLong("id", 0L);
                    activity.addTextLine(activity.formLayout, new StringBuilder("工单 #").append(ticketId).append(" · ")
                            .append(ticket.optInt("status", 0) == 0 ? "处理中" : "已关闭").append(" · ")
                            .append(ticket.optString("subject", "未命名")).toString());
                    // Each view button captures its own ticket id. A ticket with no id gets 0.
                    activity.addMenuButton(activity.formLayout, "查看工单", new AccountTask(activity, ticketId, 0));
                }
                activity.statusText.setText("工单列表已更新");
                return;
            }
            // The registration form. The email-code hint reads email_verify, falls back to
            // is_email_verify and then to 0, and only the value 1 marks it required. The invite
            // hint uses getInt, so a config without is_invite_force throws.
            case 3: {
                JSONObject config = (JSONObject) result;
                activity.clearMenu();
                if (config.optInt("is_recaptcha", 0) == 1) {
                    activity.addTextLine(activity.formLayout, "当前账号流程无法完成所需的人机验证，请返回客户端重试。");
                } else {
                    activity.addTextLine(activity.formLayout, "注册成功后会保存登录态；没有套餐或节点不代表注册失败。");
                    EditText email = activity.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "邮箱");
                    EditText password = activity.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "密码（至少 8 位）");
                    EditText confirmPassword = activity.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "确认密码");
                    EditText emailCode = activity.addInputField(InputType.TYPE_CLASS_NUMBER, "邮箱验证码"
                            + (config.optInt("email_verify", config.optInt("is_email_verify", 0)) == 1 ? "（必填）" : "（可选）"));
                    EditText inviteCode = activity.addInputField(InputType.TYPE_CLASS_TEXT, "邀请码"
                            + (config.getInt("is_invite_force") == 1 ? "（必填）" : "（可选）"));
                    String tosUrl = config.optString("tos_url", "");
                    // Rejects both the empty fallback and the literal text null. Without a link
                    // the user is told to confirm the terms elsewhere, but the checkbox is still
                    // shown.
                    if (!tosUrl.isEmpty() && !tosUrl.equals("null")) {
                        activity.addMenuButton(activity.formLayout, "查看服务条款", new AccountActionRunnable(activity, tosUrl, 4));
                    } else {
                        activity.addTextLine(activity.formLayout, "面板未提供条款链接，请先向运营方确认条款再注册。");
                    }
                    CheckBox tosBox = new CheckBox(activity);
                    tosBox.setText("我已阅读并同意服务条款");
                    activity.formLayout.addView(tosBox);
                    activity.addMenuButton(activity.formLayout, "发送邮箱验证码", new SendCodeTask(activity, email, 1));
                    // The register task gets the checkbox and the whole config, so it can apply
                    // the same required-field rules that labelled the inputs.
                    activity.addMenuButton(activity.formLayout, "确认注册", new RegisterTask(activity, email, password, confirmPassword, emailCode, inviteCode, tosBox, config));
                }
                return;
            }
            // Expects {currency, plans}, as run returns for kind 4. The currency is stored on the
            // activity so that later price formatting uses it.
            case 5: {
                Object[] fetched = (Object[]) result;
                activity.currency = (String) fetched[0];
                JSONArray plans = (JSONArray) fetched[1];
                activity.clearMenu();
                if (plans.length() == 0) {
                    activity.addTextLine(activity.formLayout, "暂无可购买套餐");
                }
                // The two arrays are parallel by index, and the loop bound of 9 is their shared
                // length.
                String[] priceKeys = new String[]{"week_price", "month_price", "quarter_price", "half_year_price", "year_price", "two_year_price", "three_year_price", "onetime_price", "reset_price"};
                String[] periodLabels = new String[]{"周付", "月付", "季付", "半年", "年付", "两年", "三年", "一次性", "重置流量"};
                for (int index = 0; index < plans.length(); index++) {
                    JSONObject plan = plans.getJSONObject(index);
                    long planId = plan.optLong("id", 0L);
                    String planName = plan.optString("name", "未命名套餐");
                    activity.addTextLine(activity.formLayout, plan.optString("name", "未命名套餐"));
                    activity.addTextLine(activity.formLayout, "套餐流量：" + plan.optString("transfer_enable", "未知") + " GB");
                    for (int period = 0; period < 9; period++) {
                        // A price is listed only when its key exists and is not JSON null. The buy
                        // button also needs a positive id. For example,
                        // {"id":3,"month_price":1000} gives one month line and a "购买月付" button,
                        // while the same plan without an id shows the price with no button.
                        if (plan.has(priceKeys[period]) && !plan.isNull(priceKeys[period])) {
                            activity.addTextLine(activity.formLayout, periodLabels[period] + "：" + PanelClient.formatPrice(plan.opt(priceKeys[period]), activity.currency));
                            if (planId > 0L) {
                                String priceKey = priceKeys[period];
                                String periodLabel = periodLabels[period];
                                // Copies the values for this period into locals so that each
                                // button's task keeps its own key, label and raw JSON price.
                                Object price = plan.opt(priceKey);
                                activity.addMenuButton(activity.formLayout, "购买" + periodLabel, new OrderSummaryTask(activity, planId, planName, priceKey, periodLabel, price));
                            }
                        }
                    }
                }
                activity.statusText.setText("套餐已更新；购买仅在确认后创建订单");
                return;
            }
            // Shows the fields of SubscriptionInfo as given. The expiry line shows info.status.
            case 6: {
                SubscriptionInfo info = (SubscriptionInfo) result;
                activity.clearMenu();
                activity.addTextLine(activity.formLayout, "邮箱：" + info.email);
                activity.addTextLine(activity.formLayout, "当前套餐：" + info.planName);
                activity.addTextLine(activity.formLayout, "已用流量：" + info.usedTraffic + " / " + info.totalTraffic);
                activity.addTextLine(activity.formLayout, "剩余流量：" + info.remainingTraffic);
                activity.addTextLine(activity.formLayout, "到期：" + info.status);
                activity.statusText.setText("账户状态已更新；节点权限以 Profile 为准");
                return;
            }
            // Expects {currency, orders}, as run returns for kinds other than 4. getString throws
            // on an order with no trade_no, and that stops the rest of the rows from being drawn.
            case 8: {
                Object[] fetched = (Object[]) result;
                activity.currency = (String) fetched[0];
                JSONArray orders = (JSONArray) fetched[1];
                activity.clearMenu();
                if (orders.length() == 0) {
                    activity.addTextLine(activity.formLayout, "暂无订单");
                }
                for (int index = 0; index < orders.length(); index++) {
                    JSONObject order = orders.getJSONObject(index);
                    String tradeNo = order.getString("trade_no");
                    // A missing status is passed as -1 to orderStatusText.
                    activity.addTextLine(activity.formLayout, "订单 " + tradeNo + " · " + PanelClient.orderStatusText(order.optInt("status", -1))
                            + " · " + PanelClient.formatPrice(order.opt("total_amount"), activity.currency));
                    // Action 3 of AccountActionRunnable receives the trade number of this row.
                    activity.addMenuButton(activity.formLayout, "查看此订单", new AccountActionRunnable(activity, tradeNo, 3));
                }
                activity.statusText.setText("订单已更新；未支付订单可进入详情选择支付方式");
                return;
            }
            // Cases 9 and 11 show the same code-sent message and leave the form as it is.
            case 9: {
                activity.statusText.setText("验证码已发送，请查收邮箱");
                return;
            }
            // Clears the form so that the finished reset cannot be sent again from this screen.
            case 10: {
                activity.clearMenu();
                activity.statusText.setText("密码已重置，请返回连接页重新登录");
                return;
            }
            case 11: {
                activity.statusText.setText("验证码已发送，请查收邮箱");
                return;
            }
            // Reloads the ticket list right away so that the new ticket appears.
            case 12: {
                activity.statusText.setText("工单已提交");
                activity.loadWorkOrders();
                return;
            }
            // Any kind not handled above treats the result as a status message. A result that is
            // not a String throws ClassCastException.
            default: {
                activity.statusText.setText((String) result);
                return;
            }
        }
    }

    /**
     * The config request runs first and its currency defaults to an empty string. Any ApiException
     * or JSONException from either request propagates to the caller.
     */
    @Override
    public Object run() throws JSONException, ApiException {
        switch (this.kind) {
            case 4: {
                return new Object[]{PanelClient.parseDataObject(this.activity.auth.authorizedGet("/user/comm/config")).optString("currency", ""), PanelClient.parseDataArray(this.activity.auth.authorizedGet("/user/plan/fetch"))};
            }
            default: {
                return new Object[]{PanelClient.parseDataObject(this.activity.auth.authorizedGet("/user/comm/config")).optString("currency", ""), PanelClient.parseDataArray(this.activity.auth.authorizedGet("/user/order/fetch"))};
            }
        }
    }
}
