package app.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import io.mi1980.poc.AccountActivity;

/**
 * Dispatches on action: codes 0 to 7 open account screens or requests, and any other code finishes
 * the activity.
 */
public final class AccountActionTask implements Runnable {
    public final int action;
    public final AccountActivity activity;

    public AccountActionTask(AccountActivity accountActivity, int i) {
        this.action = i;
        this.activity = accountActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = AccountActivity.INITIAL_MODE;
        switch (this.action) {
            // Registration is refused while a decryptable login exists. This reads the same file
            // and key that SessionStore uses, in private mode. Auth data that cannot
            // be decrypted counts as logged out.
            case 0:
                SharedPreferences sharedPreferences = this.activity.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE);
                String string = sharedPreferences.getString("auth_data", null);
                if ((string == null ? null : SessionStore.decrypt(string)) != null) {
                    this.activity.statusText.setText("请先退出当前账户再注册");
                    return;
                }
                AccountActivity accountActivity = this.activity;
                accountActivity.runRequest("读取注册条件…", new ApiCallTask(accountActivity.auth, 0), new AccountResponseHandler(accountActivity, 3), false);
                return;
            // Same logged-in gate as case 0, applied before password recovery.
            case 1:
                SharedPreferences sharedPreferences2 = this.activity.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE);
                String string2 = sharedPreferences2.getString("auth_data", null);
                if ((string2 == null ? null : SessionStore.decrypt(string2)) != null) {
                    this.activity.statusText.setText("请先退出当前账户再找回密码");
                    return;
                }
                AccountActivity accountActivity2 = this.activity;
                accountActivity2.runRequest("读取找回密码条件…", new ApiCallTask(accountActivity2.auth, 0), new AccountResponseHandler(accountActivity2, 1), false);
                return;
            // Builds the work order form in place of the current menu. The priority spinner offers
            // three fixed labels.
            case 2:
                AccountActivity accountActivity3 = this.activity;
                accountActivity3.clearMenu();
                EditText addInputField = accountActivity3.addInputField(InputType.TYPE_CLASS_TEXT, "工单主题");
                EditText addInputField2 = accountActivity3.addInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "问题描述");
                Spinner spinner = new Spinner(accountActivity3);
                spinner.setAdapter(new ArrayAdapter(accountActivity3, android.R.layout.simple_spinner_dropdown_item, new String[]{"普通", "重要", "紧急"}));
                accountActivity3.formLayout.addView(spinner);
                accountActivity3.addMenuButton(accountActivity3.formLayout, "确认提交工单", new ReplyTask(accountActivity3, addInputField, addInputField2, spinner, 0));
                // Going back reruns case 6, which reloads the work order list rather than
                // restoring the old view.
                accountActivity3.addMenuButton(accountActivity3.formLayout, "返回工单列表", new AccountActionTask(accountActivity3, 6));
                return;
            case 3:
                AccountActivity accountActivity4 = this.activity;
                // The menu is cleared before the status request, so nothing stale stays clickable
                // while it runs.
                accountActivity4.clearMenu();
                AccountActivity accountActivity5 = this.activity;
                accountActivity4.runRequest("读取账户状态…", new ApiCallTask(accountActivity5.auth, 1), new AccountResponseHandler(accountActivity5, 6), false);
                return;
            case 4:
                AccountActivity accountActivity6 = this.activity;
                accountActivity6.runRequest("读取套餐…", new AccountResponseHandler(accountActivity6, 4), new AccountResponseHandler(accountActivity6, 5), false);
                return;
            case 5:
                AccountActivity accountActivity7 = this.activity;
                accountActivity7.runRequest("读取订单…", new AccountResponseHandler(accountActivity7, 7), new AccountResponseHandler(accountActivity7, 8), false);
                return;
            case 6:
                this.activity.loadWorkOrders();
                return;
            case 7:
                // Only asks for confirmation. The actual logout happens in LogoutClickListener.
                new AlertDialog.Builder(this.activity).setMessage("退出会断开 VPN 并清除本地登录态，保留设备标识。").setNegativeButton("取消", null).setPositiveButton("退出", new LogoutClickListener(this.activity)).show();
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
