/*
 * Wraps a click action so that a click is dropped, not queued, while the activity's busy flag is
 * set. The flag is read at click time, so the same listener works again once busy clears.
 */
package app.account;

import android.view.View;

import io.mi1980.poc.AccountActivity;

public final class GuardedClickListener implements View.OnClickListener {
    public final AccountActivity activity;
    public final Runnable action;

    public GuardedClickListener(AccountActivity accountActivity, Runnable runnable) {
        this.activity = accountActivity;
        this.action = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.activity.busy) {
            return;
        }
        this.action.run();
    }
}
