/*
 * Runs one account-screen action picked by the integer code given at construction, and each code
 * drives the activity in its own way. The cases check for a stored login, start requests through
 * runRequest with a call step and an AccountResponseHandler, build the new work-order form, or ask
 * for confirmation before logout. Codes 0 and 1 stop early while the stored auth data still
 * decrypts. Any code outside 0 to 7 finishes the activity. Buttons pass this task as their action,
 * so one class serves many buttons, each with its own code.
 */
package app.account;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import io.mi1980.poc.AccountActivity;

public final class AccountActionTask implements Runnable {
    public final int action;
    public final AccountActivity activity;

    public AccountActionTask(AccountActivity accountActivity, int action) {
        this.action = action;
        this.activity = accountActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            // Registration is refused while a decryptable login exists. This reads the same file
            // and key that SessionStore uses, in private mode. Auth data that cannot
            // be decrypted counts as logged out.
            case 0:
                String authData = this.activity.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE).getString("auth_data", null);
                if ((authData == null ? null : SessionStore.decrypt(authData)) != null) {
                    this.activity.statusText.setText("请先退出当前账户再注册");
                    return;
                }
                this.activity.runRequest("读取注册条件…", new ApiCallTask(this.activity.auth, 0), new AccountResponseHandler(this.activity, 3), false);
                return;
            // Same stored-login check as case 0, but for password recovery; it makes the same call
            // with code 0 and hands the result to handler mode 1 instead of 3.
            case 1:
                String savedAuthData = this.activity.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE).getString("auth_data", null);
                if ((savedAuthData == null ? null : SessionStore.decrypt(savedAuthData)) != null) {
                    this.activity.statusText.setText("请先退出当前账户再找回密码");
                    return;
                }
                this.activity.runRequest("读取找回密码条件…", new ApiCallTask(this.activity.auth, 0), new AccountResponseHandler(this.activity, 1), false);
                return;
            case 2:
                this.activity.clearMenu();
                EditText addInputField = this.activity.addInputField(InputType.TYPE_CLASS_TEXT, "工单主题");
                EditText addInputField2 = this.activity.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "问题描述");
                Spinner spinner = new Spinner(this.activity);
                // The spinner reports the position of the chosen entry in this array, so the order
                // of these three labels decides which position stands for which priority.
                spinner.setAdapter(new ArrayAdapter(this.activity, android.R.layout.simple_spinner_dropdown_item, new String[]{"普通", "重要", "紧急"}));
                this.activity.formLayout.addView(spinner);
                this.activity.addMenuButton(this.activity.formLayout, "确认提交工单", new ReplyTask(this.activity, addInputField, addInputField2, spinner, 0));
                // The back button reuses this class with code 6, which reloads the work-order
                // list.
                this.activity.addMenuButton(this.activity.formLayout, "返回工单列表", new AccountActionTask(this.activity, 6));
                return;
            case 3:
                this.activity.clearMenu();
                this.activity.runRequest("读取账户状态…", new ApiCallTask(this.activity.auth, 1), new AccountResponseHandler(this.activity, 6), false);
                return;
            case 4:
                // Both the request step and the response step are AccountResponseHandler instances
                // here, with modes 4 and 5, rather than an ApiCallTask.
                this.activity.runRequest("读取套餐…", new AccountResponseHandler(this.activity, 4), new AccountResponseHandler(this.activity, 5), false);
                return;
            case 5:
                this.activity.runRequest("读取订单…", new AccountResponseHandler(this.activity, 7), new AccountResponseHandler(this.activity, 8), false);
                return;
            case 6:
                this.activity.loadWorkOrders();
                return;
            case 7:
                // Only the positive button has a listener; LogoutClickListener then stops the
                // tunnel service and clears the session. Clearing removes only the listed session
                // keys, which matches the dialog's note that the device identifier is kept.
                new AlertDialog.Builder(this.activity).setMessage("退出会断开 VPN 并清除本地登录态，保留设备标识。").setNegativeButton("取消", null).setPositiveButton("退出", new LogoutClickListener(this.activity)).show();
                return;
            default:
                // Any other code, negatives included, closes the activity.
                this.activity.finish();
                return;
        }
    }
}
