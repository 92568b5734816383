/*
 * Handles the register button. It reads the form, rejects mismatched passwords and clears both
 * password fields. It then stores the values on the activity and either starts the register
 * request at once or, when the panel config asks for Turnstile, opens the challenge screen with
 * the site key.
 */
package app.account;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import io.mi1980.poc.AccountActivity;
import io.mi1980.poc.TurnstileActivity;

import org.json.JSONObject;

public final class RegisterTask implements Runnable {
  public final AccountActivity activity;
  public final EditText emailField;
  public final EditText passwordField;
  public final EditText confirmField;
  public final EditText emailCodeField;
  public final EditText inviteCodeField;
  public final CheckBox agreeBox;
  public final JSONObject config;

  public RegisterTask(
      AccountActivity activity,
      EditText emailField,
      EditText passwordField,
      EditText confirmField,
      EditText emailCodeField,
      EditText inviteCodeField,
      CheckBox agreeBox,
      JSONObject config) {
    this.activity = activity;
    this.emailField = emailField;
    this.passwordField = passwordField;
    this.confirmField = confirmField;
    this.emailCodeField = emailCodeField;
    this.inviteCodeField = inviteCodeField;
    this.agreeBox = agreeBox;
    this.config = config;
  }

  @Override
  public void run() {
    String email = emailField.getText().toString();
    String password = passwordField.getText().toString();
    // On a mismatch it returns before clearing anything, so the user can correct the entries.
    if (!password.equals(confirmField.getText().toString())) {
      activity.statusText.setText("两次密码不一致");
      return;
    }
    String emailCode = emailCodeField.getText().toString();
    String inviteCode = inviteCodeField.getText().toString();
    boolean agreed = agreeBox.isChecked();
    // The password fields are cleared as soon as the passwords match, before either path is
    // chosen, so they are empty even when the site key check below fails.
    passwordField.setText("");
    confirmField.setText("");
    // The activity fields carry the form values. OrderStepTask's default case passes them to
    // register in this order.
    activity.email = email;
    activity.password = password;
    activity.emailCode = emailCode;
    activity.inviteCode = inviteCode;
    activity.agreed = agreed;
    // Only is_turnstile equal to 1 requires the challenge; a missing key reads as 0 and registers
    // directly.
    if (config.optInt("is_turnstile", 0) != 1) {
      activity.runRequest(
          "注册中（不会自动重试）…",
          new OrderStepTask(activity, null, 7),
          new AccountResponseHandler(activity, 0),
          true);
      return;
    }
    String siteKey = config.optString("turnstile_site_key", "").trim();
    // The key is trimmed first, so a blank value stops here with a status message and no request.
    if (siteKey.isEmpty()) {
      activity.statusText.setText("面板未提供 Turnstile site key");
      return;
    }
    // request code for the Turnstile challenge result
    activity.startActivityForResult(
        new Intent(activity, TurnstileActivity.class).putExtra("site_key", siteKey),
        1908);
  }
}
