/*
 * Sends the reply typed in a ticket's input field, then reloads that ticket's details through
 * TicketTask mode 2 once the request finishes.
 */
package app.account;

import android.widget.EditText;

import io.mi1980.poc.AccountActivity;

/** 提交输入框中的回复文本。 */
public final class SubmitReplyTask implements Runnable {

  public final AccountActivity activity;
  public final EditText input;
  public final long replyId;

  public SubmitReplyTask(AccountActivity activity, EditText input, long replyId) {
    this.activity = activity;
    this.input = input;
    this.replyId = replyId;
  }

  @Override
  public final void run() {
    String message = input.getText().toString();
    // The field is cleared before the request runs, so the text is gone even if sending fails.
    input.setText("");
    activity.runRequest(
        "回复中（不会自动重试）…",
        new AccountRequest(activity, replyId, message),
        new TicketTask(activity, replyId, 2),
        false);
  }
}
