/*
 * Carries out one account-screen action chosen by the integer action code, applied to a single
 * string value. Code 0 copies the value to the clipboard, 4 checks it as a terms link and asks
 * before opening it, 5 loads payment methods and then continues an order step, and 6 asks the user
 * to confirm cancelling an order. Codes 1, 2, 3, 7 and any unknown code all reload the order
 * detail for the value. Dialog confirmations go to DialogClickListener, with mode 0 opening the
 * link and mode 1 cancelling the order.
 */
package app.account;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;

import app.panel.PanelClient;

import io.mi1980.poc.AccountActivity;

public final class AccountActionRunnable implements Runnable {
    public final int action;
    public final AccountActivity activity;
    public final String value;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            // The value is placed on the clipboard as plain text under the label "payment", and
            // the status line then reports the copy.
            case 0:
                ((ClipboardManager) this.activity.getSystemService("clipboard"))
                        .setPrimaryClip(ClipData.newPlainText("payment", this.value));
                this.activity.statusText.setText("二维码内容已复制");
                return;
            case 1:
                this.activity.loadOrderDetail(this.value);
                return;
            case 2:
                this.activity.loadOrderDetail(this.value);
                return;
            case 3:
                this.activity.loadOrderDetail(this.value);
                return;
            case 4:
                // A value that is not an absolute URI yields a null scheme or host, so it falls
                // into the error branch instead of the dialog.
                Uri uri = Uri.parse(this.value);
                // 只在浏览器打开不带用户信息的 HTTPS 条款地址
                if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null) {
                    // The dialog shows only the host, so the user confirms the domain rather than
                    // the full URL; the browser opens only after a tap on the positive button.
                    new AlertDialog.Builder(this.activity)
                            .setMessage("将在浏览器打开条款：" + uri.getHost())
                            .setNegativeButton("取消", null)
                            .setPositiveButton("打开", new DialogClickListener(this.activity, uri, 0))
                            .show();
                } else {
                    this.activity.statusText.setText("条款地址不是有效 HTTPS 地址，请联系面板管理员");
                }
                return;
            case 5:
                PanelClient panelClient = this.activity.auth;
                // ApiCallTask kind 2 fetches the payment-method list in the background.
                // OrderStepTask step 4 is built with the order number held in value, and the final
                // false is passed through to runRequest.
                this.activity.runRequest("读取支付方式…", new ApiCallTask(panelClient, 2),
                        new OrderStepTask(this.activity, this.value, 4), false);
                return;
            case 6:
                // Nothing is cancelled here: the order number is shown in the question, and only
                // the positive button hands it to DialogClickListener mode 1.
                new AlertDialog.Builder(this.activity)
                        .setMessage("确认取消订单 " + this.value + "？")
                        .setNegativeButton("返回", null)
                        .setPositiveButton("确认取消", new DialogClickListener(this.activity, this.value, 1))
                        .show();
                return;
            case 7:
                this.activity.loadOrderDetail(this.value);
                return;
            // Unknown codes fall back to the same order-detail reload as codes 1, 2, 3 and 7.
            default:
                this.activity.loadOrderDetail(this.value);
                return;
        }
    }

    public AccountActionRunnable(AccountActivity accountActivity, String value, int action) {
        this.action = action;
        this.activity = accountActivity;
        this.value = value;
    }
}
