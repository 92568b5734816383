/*
 * Does two unrelated jobs chosen by mode, so its four Object fields are cast differently in each.
 * Mode 0 reads the subject and message inputs and submits a ticket through runRequest, with
 * AccountSubmitTask making the call and AccountResponseHandler mode 12 handling the reply. Any
 * other mode treats activity as a ChannelResult and forwards an error code, message and details to
 * that result's delegate.
 */
package app.account;

import android.widget.EditText;
import android.widget.Spinner;

import app.channel.ChannelResult;

import io.mi1980.poc.AccountActivity;

/** mode=0 提交表单；其余模式将错误转发给内层结果。 */
public final class ReplyTask implements Runnable {
    public final int mode;
    /**
     * AccountActivity in mode 0; a ChannelResult in every other mode.
     */
    public final Object activity;
    public final Object firstField;
    public final Object secondField;
    /**
     * The level Spinner in mode 0; in other modes, the error details object passed as the third
     * argument to error().
     */
    public final Object spinner;

    public ReplyTask(Object activity, Object firstField, Object secondField, Object spinner, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstField = firstField;
        this.secondField = secondField;
        this.spinner = spinner;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object spinner = this.spinner;
        Object secondField = this.secondField;
        Object firstField = this.firstField;
        Object activity = this.activity;
        switch (mode) {
            case 0:
                AccountActivity accountActivity = (AccountActivity) activity;
                EditText subjectInput = (EditText) firstField;
                EditText messageInput = (EditText) secondField;
                Spinner levelSpinner = (Spinner) spinner;
                // Text is read when the task runs, so edits made up to that moment are included,
                // and it is sent as typed without trimming.
                String subject = subjectInput.getText().toString();
                String message = messageInput.getText().toString();
                accountActivity.runRequest(
                    "提交中（不会自动重试）…",
                    new AccountSubmitTask(accountActivity, subject, levelSpinner, message),
                    new AccountResponseHandler(accountActivity, 12),
                    false);
                return;
            default:
                ChannelResult channelResult = (ChannelResult) activity;
                String errorCode = (String) firstField;
                String errorMessage = (String) secondField;
                // delegate must already hold a ChannelResult, or this cast throws.
                ChannelResult pendingResult = (ChannelResult) channelResult.delegate;
                pendingResult.error(errorCode, errorMessage, spinner);
                return;
        }
    }
}
