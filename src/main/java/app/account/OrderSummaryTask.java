/*
 * Turns the activity's form into an order confirmation screen. It shows the plan name and the
 * period with its price in the activity's currency, then adds an optional coupon field. A confirm
 * button passes that field, plan id and period key to OrderConfirmTask, and a back button runs
 * AccountActionTask 4. The status line says creating an order does not pay it.
 */
package app.account;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.panel.PanelClient;
import io.mi1980.poc.AccountActivity;

public final class OrderSummaryTask implements Runnable {
    public final AccountActivity activity;
    public final long planId;
    public final String planName;
    public final String periodKey;
    public final String periodName;
    public final Object config;

    public OrderSummaryTask(AccountActivity activity, long planId, String planName, String periodKey, String periodName, Object config) {
        this.activity = activity;
        this.planId = planId;
        this.planName = planName;
        this.periodKey = periodKey;
        this.periodName = periodName;
        this.config = config;
    }

    @Override
    public void run() {
        AccountActivity currentActivity = activity;
        String currentPlanName = planName;
        long currentPlanId = planId;
        String currentPeriodKey = periodKey;
        // Clearing first keeps the plan list from staying under the confirmation lines.
        currentActivity.clearMenu();
        currentActivity.addTextLine(currentActivity.formLayout, "套餐：" + currentPlanName);
        currentActivity.addTextLine(
                currentActivity.formLayout,
                "周期：" + periodName + " · " + PanelClient.formatPrice(config, currentActivity.currency));
        // The field itself goes to OrderConfirmTask, not its text, which is still empty at this
        // point.
        EditText couponField = currentActivity.addInputField(InputType.TYPE_CLASS_TEXT, "优惠码（可选）");
        currentActivity.addMenuButton(currentActivity.formLayout, "确认创建订单", new OrderConfirmTask(currentActivity, couponField, currentPlanName, currentPlanId, currentPeriodKey));
        currentActivity.addMenuButton(currentActivity.formLayout, "返回套餐列表", new AccountActionTask(currentActivity, 4));
        currentActivity.statusText.setText("请确认套餐和周期；创建订单不会自动支付");
    }
}
