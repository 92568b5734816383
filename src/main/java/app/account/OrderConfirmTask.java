package app.account;

import android.app.AlertDialog;
import android.widget.EditText;

import io.mi1980.poc.AccountActivity;

/**
 * Asks for confirmation first; only the positive button runs CreateOrderTask.
 */
public final class OrderConfirmTask implements Runnable {
  public final AccountActivity activity;
  public final EditText remarkField;
  public final String couponCode;
  public final String planName;
  public final long planId;

  public OrderConfirmTask(
      AccountActivity activity,
      EditText remarkField,
      String planName,
      long planId,
      String couponCode) {
    this.activity = activity;
    this.remarkField = remarkField;
    this.couponCode = couponCode;
    this.planName = planName;
    this.planId = planId;
  }

  @Override
  public void run() {
    // The remark is read and trimmed when the dialog opens, so edits made while it is shown are
    // not sent.
    String remarks = remarkField.getText().toString().trim();
    new AlertDialog.Builder(activity)
        .setMessage("确认创建“" + planName + "”订单？创建后请到订单详情完成支付。")
        .setNegativeButton("取消", null)
        .setPositiveButton(
            "确认", new CreateOrderTask(activity, planId, couponCode, remarks))
        .show();
  }
}
