/*
 * Renders the panel's answer to a payment request. Type 0 shows the QR payload with a copy button.
 * Type 1 checks the gateway address and offers a button to open it. Any other type, including a
 * missing one read as -1, shows an unsupported notice. In every branch, refresh and back buttons
 * keyed by trade number follow.
 */
package app.account;

import android.net.Uri;

import io.mi1980.poc.AccountActivity;

import org.json.JSONObject;

/**
 * 支付发起结果回调；根据面板返回的类型显示二维码内容或支付网关入口。
 */
public final class PaymentResultHandler implements ResultCallback {
    public final AccountActivity activity;
    public final String tradeNo;
    public final String payMethod;

    public PaymentResultHandler(AccountActivity activity, String tradeNo, String payMethod) {
        this.activity = activity;
        this.tradeNo = tradeNo;
        this.payMethod = payMethod;
    }

    @Override
    public final void onResult(Object resultObj) {
        JSONObject paymentPayload = (JSONObject) resultObj;
        AccountActivity activity = this.activity;
        activity.clearMenu();
        int paymentType = paymentPayload.optInt("type", -1);
        // A missing data field becomes an empty string, which type 0 shows as an empty-QR notice.
        String payData = paymentPayload.optString("data", "");
        activity.addTextLine(activity.formLayout, "支付方式：" + this.payMethod);
        if (paymentType == 0) {
            activity.addTextLine(activity.formLayout, "请使用对应支付应用扫描以下二维码内容：");
            activity.addTextLine(activity.formLayout, payData.isEmpty() ? "二维码内容为空" : payData);
            activity.addMenuButton(activity.formLayout, "复制二维码内容", new AccountActionRunnable(activity, payData, 0));
        } else if (paymentType == 1) {
            try {
                Uri gateway = Uri.parse(payData);
                String scheme = gateway.getScheme();
                if (gateway.getHost() == null || !"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
                    throw new IllegalArgumentException("unsupported scheme");
                }
                activity.addTextLine(activity.formLayout, "点击按钮前往支付网关：" + gateway.getHost());
                activity.addMenuButton(activity.formLayout, "打开支付网关", new UiTaskRunnable(0, activity, gateway));
            } catch (Exception e) {
                activity.addTextLine(activity.formLayout, "面板返回的支付地址无效，未打开外部应用");
            }
        } else {
            activity.addTextLine(activity.formLayout, "面板返回了暂不支持的支付响应类型");
        }
        // The buttons below are added after every branch, so the user can always refresh the order
        // or return to it.
        String tradeNo = this.tradeNo;
        activity.addMenuButton(activity.formLayout, "刷新订单状态", new AccountActionRunnable(activity, tradeNo, 1));
        activity.addMenuButton(activity.formLayout, "返回订单详情", new AccountActionRunnable(activity, tradeNo, 2));
        activity.statusText.setText("支付发起结果已返回；请刷新订单确认状态");
    }
}
