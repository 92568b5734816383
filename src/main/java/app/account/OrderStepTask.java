/*
 * Serves as both steps of an account request: run does the network call and onResult renders the
 * response. Each method maps kind on its own. In run, kinds 0 and 3 send an email verification
 * with different first arguments, 1 fetches order detail, 5 cancels the order and any other kind
 * registers. In onResult, 2 draws the order detail, 4 lists payment methods and any other kind
 * reloads the order detail.
 */
package app.account;

import app.panel.PanelClient;
import app.ui.OptionClickTask;

import io.mi1980.poc.AccountActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrderStepTask implements ThrowingSupplier, ResultCallback {
  /**
   * One kind can mean different work in each method; for example kind 5 cancels in run but falls
   * to the reload default in onResult.
   */
  public final int kind;
  public final AccountActivity activity;
  public final String orderNo;

  public OrderStepTask(AccountActivity activity, String orderNo, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.orderNo = orderNo;
  }

  @Override
  public Object run() throws UnsupportedEncodingException, JSONException, ApiException {
    switch (kind) {
      case 0:
        activity.auth.sendEmailVerify(1, orderNo);
        return null;
      case 1:
        return activity.auth.orderDetail(orderNo);
      case 3:
        activity.auth.sendEmailVerify(0, orderNo);
        return null;
      case 5:
        activity.auth.cancelOrder(orderNo, true);
        return null;
      default:
        // Register reads the form values stored on the activity beforehand; RegisterTask creates
        // this task with kind 7 and a null orderNo.
        activity.auth.register(
            activity.email,
            activity.password,
            activity.emailCode,
            activity.inviteCode,
            activity.agreed,
            orderNo);
        return null;
    }
  }

  @Override
  public void onResult(Object response) throws JSONException {
    AccountActivity activity = this.activity;
    String orderNo = this.orderNo;
    switch (kind) {
      case 2:
        {
          JSONObject order = (JSONObject) response;
          activity.clearMenu();
          JSONObject plan = order.optJSONObject("plan");
          activity.addTextLine(
              activity.formLayout, "订单：" + order.getString("trade_no"));
          activity.addTextLine(
              activity.formLayout, "套餐：" + (plan == null ? "未知" : plan.optString("name", "未知")));
          activity.addTextLine(
              activity.formLayout,
              "状态：" + PanelClient.orderStatusText(order.optInt("status", -1)));
          activity.addTextLine(
              activity.formLayout,
              "应付："
                  + PanelClient.formatPrice(
                      order.opt("total_amount"), activity.currency));
          // isNull is true for absent keys as well as JSON null, so these lines appear only when
          // the amount is present and non-null.
          if (!order.isNull("balance_amount"))
            activity.addTextLine(
                activity.formLayout,
                "余额抵扣：" + PanelClient.formatPrice(order.opt("balance_amount"), activity.currency));
          if (!order.isNull("handling_amount"))
            activity.addTextLine(
                activity.formLayout,
                "手续费：" + PanelClient.formatPrice(order.opt("handling_amount"), activity.currency));
          // Only status 0 gets the pay and cancel buttons; a missing status reads as -1 and gets
          // neither.
          if (order.optInt("status", -1) == 0) {
            activity.addMenuButton(
                activity.formLayout,
                "选择支付方式",
                new AccountActionRunnable(activity, orderNo, 5));
            activity.addMenuButton(
                activity.formLayout,
                "取消订单",
                new AccountActionRunnable(activity, orderNo, 6));
          }
          activity.addMenuButton(
              activity.formLayout,
              "刷新此订单",
              new AccountActionRunnable(activity, orderNo, 7));
          activity.addMenuButton(
              activity.formLayout,
              "返回订单列表",
              new AccountActionTask(activity, 5));
          activity.statusText.setText("以面板状态为准；已支付不等于已开通");
          break;
        }
      case 4:
        {
          JSONArray methods = (JSONArray) response;
          activity.clearMenu();
          activity.addTextLine(activity.formLayout, "订单 " + orderNo + " · 请选择支付方式");
          // With an empty array the notice is the only entry, since the loop below adds nothing.
          if (methods.length() == 0)
            activity.addTextLine(activity.formLayout, "当前没有可用支付方式");
          for (int i = 0; i < methods.length(); ++i) {
            JSONObject method = methods.getJSONObject(i);
            long id = method.optLong("id", 0);
            // Entries whose id is missing or not positive are skipped; the label falls back from
            // name to payment to a default text.
            if (id > 0) {
              String name =
                  method.optString("name", method.optString("payment", "支付方式"));
              activity.addMenuButton(
                  activity.formLayout,
                  name,
                  new OptionClickTask(activity, orderNo, id, name, 2));
            }
          }
          activity.addMenuButton(
              activity.formLayout, "返回订单详情", new AccountActionRunnable(activity, orderNo, 8));
          activity.statusText.setText("仅展示面板提供的支付方式");
          break;
        }
      default:
        {
          // Every other kind reloads the detail for the same order.
          activity.loadOrderDetail(orderNo);
        }
    }
  }
}
