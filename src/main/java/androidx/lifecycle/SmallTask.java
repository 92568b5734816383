package androidx.lifecycle;

import android.app.Activity;
import android.util.Log;

import app.account.LatencyTracker;
import app.account.TurnstileBridge;

import io.mi1980.poc.PaymentRelayActivity;

/** The app's own small Runnables, chosen by kind. */
public final class SmallTask implements Runnable {
    public final int kind;
    public final Object target;

    public SmallTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 3:
                // Connects the tracker's command client; the core answers with connected().
                try {
                    ((LatencyTracker) this.target).commandClient.connect();
                } catch (Exception e) {
                    Log.w("MI1980Poc", "command client connect failed", e);
                }
                return;
            case 6:
                // The 15 s load timer: a page that has not handed over to a payment app by now is
                // shown so that the payment can go on in it.
                PaymentRelayActivity activity = (PaymentRelayActivity) this.target;
                if (!activity.externalAppLaunched && !activity.isFinishing()) {
                    activity.showHint("支付页面加载较慢，请在下方页面继续支付");
                }
                return;
            default:
                // An expired token is no result; the page shows its own retry button.
                ((TurnstileBridge) this.target).activity.setResult(Activity.RESULT_CANCELED);
        }
    }
}
