package app.account;

import android.app.AlertDialog;
import android.widget.EditText;

import io.mi1980.poc.AccountActivity;

/**
 * Asks for confirmation first; only the positive button runs CreateOrderTask.
 */
public final class OrderConfirmTask implements Runnable {
  public final AccountActivity activity;
  public final EditText couponField;
  public final String periodKey;
  public final String planName;
  public final long planId;

  public OrderConfirmTask(
      AccountActivity activity,
      EditText couponField,
      String planName,
      long planId,
      String periodKey) {
    this.activity = activity;
    this.couponField = couponField;
    this.periodKey = periodKey;
    this.planName = planName;
    this.planId = planId;
  }

  @Override
  public void run() {
    // The coupon code is read and trimmed when the dialog opens, so edits made while it is shown
    // are not sent.
    String couponCode = couponField.getText().toString().trim();
    new AlertDialog.Builder(activity)
        .setMessage("确认创建“" + planName + "”订单？创建后请到订单详情完成支付。")
        .setNegativeButton("取消", null)
        .setPositiveButton(
            "确认", new CreateOrderTask(activity, planId, periodKey, couponCode))
        .show();
  }
}
