package app.account;

import android.content.DialogInterface;

import io.mi1980.poc.AccountActivity;

import org.json.JSONException;

/**
 * The confirm button of OrderConfirmTask's dialog: creates the order in the background, then opens
 * its detail, where it can be paid.
 */
public final class CreateOrderTask implements DialogInterface.OnClickListener, ThrowingSupplier, ResultCallback {
    public final AccountActivity activity;
    public final long planId;
    public final String period;
    public final String couponCode;

    /**
     * period is a price key such as "month_price"; couponCode is the coupon text, possibly empty.
     */
    public CreateOrderTask(AccountActivity activity, long planId, String period, String couponCode) {
        this.activity = activity;
        this.planId = planId;
        this.period = period;
        this.couponCode = couponCode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.runRequest("创建订单中（不会自动重试）…", this, this, false);
    }

    @Override
    public final Object run() throws JSONException, ApiException {
        // The panel answers with the new order's trade number.
        return this.activity.auth.createOrder(this.planId, this.period, this.couponCode, true);
    }

    @Override
    public final void onResult(Object tradeNo) {
        this.activity.loadOrderDetail((String) tradeNo);
    }
}
