/*
 * Handles a dialog button press in one of two ways fixed at construction: mode 0 opens the payload
 * Uri in an external viewer, and any other mode sends a cancel request for the order id held in
 * payload.
 */
package app.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import io.mi1980.poc.AccountActivity;

/** 对话框按钮：mode=0 用浏览器打开链接，其余发起取消请求。 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int mode;
  public final AccountActivity activity;
  /**
   * A Uri in mode 0 and an order id String otherwise; a mismatch makes onClick's cast throw
   * ClassCastException.
   */
  public final Comparable payload;

  public DialogClickListener(
      AccountActivity activity, Comparable uri, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.payload = uri;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    switch (mode) {
      case 0:
        Uri uri = (Uri) payload;
        // startActivity throws when no app handles ACTION_VIEW, so the failure becomes a status
        // message instead of crashing.
        try {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (
            Exception exception) {
          activity.statusText.setText("没有可用的浏览器");
        }
        break;
      default:
        String orderId = (String) payload;
        activity.runRequest(
            "取消中（不会自动重试）…",
            new OrderStepTask(activity, orderId, 5),
            new OrderStepTask(activity, orderId, 6),
            false);
        break;
    }
  }
}
