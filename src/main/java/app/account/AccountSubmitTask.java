/*
 * Wraps one of two account-form API calls as a ThrowingSupplier whose run() performs the call and
 * always returns null. The constructor used fixes the mode and what input holds: the String-token
 * constructor gives mode 0, a password reset, and the Spinner constructor gives mode 1, a ticket
 * submission.
 */
package app.account;

import android.widget.AdapterView;
import android.widget.Spinner;

import io.mi1980.poc.AccountActivity;

import org.json.JSONException;

/** 账户表单提交任务，mode 决定调用的接口。 */
public final class AccountSubmitTask implements ThrowingSupplier {
    public final int mode;
    public final AccountActivity activity;
    public final String subject;
    /**
     * Holds a reset token String in mode 0 and a Spinner in mode 1; run() casts it to match the
     * mode.
     */
    public final Object input;
    public final String value;

    public AccountSubmitTask(AccountActivity activity, String subject, Spinner input, String value) {
        this.mode = 1;
        this.activity = activity;
        this.subject = subject;
        this.input = input;
        this.value = value;
    }

    @Override
    public final Object run() throws JSONException, ApiException {
        AccountActivity activity = this.activity;
        String subject = this.subject;
        Object input = this.input;
        String value = this.value;
        // Any mode other than 0 leaves the switch and falls through to the ticket submission
        // below.
        switch (mode) {
            case 0:
                String token = (String) input;
                activity.auth.resetPassword(subject, value, token);
                return null;
            default:
                break;
        }
        AdapterView spinner = (Spinner) input;
        // The level sent is the spinner's selected position, an index, and the trailing true is
        // passed to submitTicket unchanged.
        activity.orderApi.submitTicket(
            subject, spinner.getSelectedItemPosition(), value, true);
        return null;
    }

    public AccountSubmitTask(AccountActivity activity, String subject, String value, String input) {
        this.mode = 0;
        this.activity = activity;
        this.subject = subject;
        this.value = value;
        this.input = input;
    }
}
