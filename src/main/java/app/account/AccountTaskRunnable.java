/*
 * Runs a supplied task on whatever thread executes this runnable, then posts the outcome to the
 * activity's UI thread as an AccountResultTask. A task exception is caught and forwarded in place
 * of a result, so at most one of the two is set.
 */
package app.account;

import io.mi1980.poc.AccountActivity;

public final class AccountTaskRunnable implements Runnable {
    public final AccountActivity activity;
    public final ThrowingSupplier task;
    public final boolean skipSessionCheck;
    public final String expectedAuth;
    public final ResultCallback callback;

    public AccountTaskRunnable(AccountActivity activity, ThrowingSupplier task, boolean skipSessionCheck, String expectedAuth, ResultCallback callback) {
        this.activity = activity;
        this.task = task;
        this.skipSessionCheck = skipSessionCheck;
        this.expectedAuth = expectedAuth;
        this.callback = callback;
    }

    @Override
    public void run() {
        Exception exception = null;
        Object result = null;
        try {
            result = task.run();
        } catch (Exception error) {
            exception = error;
        }
        // Posting happens in both cases, so the callback path runs even when the task failed.
        activity.runOnUiThread(new AccountResultTask(activity, exception, skipSessionCheck, expectedAuth, callback, result));
    }
}
