package app.ui;

import app.account.AccountRequest;
import app.account.PaymentResultHandler;

import io.mi1980.poc.AccountActivity;

/**
 * A payment method button on the order screen: checks the order out with that method
 * (AccountRequest mode 0) and shows what the panel returns (PaymentResultHandler).
 */
public final class OptionClickTask implements Runnable {
    public final int kind;
    public final AccountActivity activity;
    public final String orderNo;
    public final long methodId;
    public final String methodName;

    public OptionClickTask(AccountActivity activity, String orderNo, long methodId, String methodName, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.orderNo = orderNo;
        this.methodId = methodId;
        this.methodName = methodName;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AccountActivity activity = this.activity;
        activity.runRequest("发起支付中（不会自动重试）…", new AccountRequest(activity, this.orderNo, this.methodId),
                new PaymentResultHandler(activity, this.orderNo, this.methodName), false);
    }
}
