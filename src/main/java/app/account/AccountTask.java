/*
 * Runnable that works on an account activity for one id. Type 0 loads that work order's detail
 * directly. Any other type starts a request through runRequest with a fixed status text and the
 * final flag false; two TicketTask instances of types 3 and 4, built for the same activity and id,
 * are passed along with it.
 */
package app.account;

import io.mi1980.poc.AccountActivity;

public final class AccountTask implements Runnable {
    public final int type;
    public final AccountActivity activity;
    public final long value;

    public AccountTask(AccountActivity activity, long value, int type) {
        this.type = type;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        int t = type;
        long j = value;
        AccountActivity ac = activity;
        if (t != 0) {
            ac.runRequest("\u5173\u95ed\u4e2d\uff08\u4e0d\u4f1a\u81ea\u52a8\u91cd\u8bd5\uff09\u2026", new TicketTask(ac, j, 3), new TicketTask(ac, j, 4), false);
        } else {
            ac.loadWorkOrderDetail(j);
        }
    }
}
