/*
 * One listener class for the main screen's buttons, with the type choosing the action. Types 0 to
 * 3 open the account screen, log in, refresh the profile or collect logs for a self-test. Each is
 * ignored while the activity is busy or stopping. Types 1 to 3 also mark the activity busy, show a
 * status line and hand their work to the executor. Any other type toggles the tunnel connection.
 */
package app.account;

import android.content.Intent;
import android.view.View;

import app.panel.ApiClient;

import io.mi1980.poc.AccountActivity;
import io.mi1980.poc.MainActivity;
import io.mi1980.poc.TunService;

/// 主界面按钮的点击处理。
public final class ButtonClickListener implements View.OnClickListener {
    public final int type;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (type) {
            case 0: {
                final MainActivity activity = this.activity;
                if (!activity.busy && !activity.stopping) {
                    activity.startActivity(new Intent(activity, AccountActivity.class));
                }
                break;
            }
            case 1: {
                final MainActivity activity = this.activity;
                if (!activity.busy && !activity.stopping) {
                    activity.setBusy(true);
                    activity.statusView.setText("登录中…");
                    final String email = activity.emailInput.getText().toString().trim();
                    final String password = activity.passwordInput.getText().toString();
                    activity.passwordInput.setText(""); // 尽快清空密码输入框
                    activity.executor.execute(new DispatchTask(activity, email, password, 6));
                }
                break;
            }
            case 2: {
                final MainActivity activity = this.activity;
                if (!activity.busy && !activity.stopping) {
                    activity.setBusy(true);
                    activity.statusView.setText("刷新 Profile 中…");
                    activity.executor.execute(new MainActivityTask(activity, 0));
                }
                break;
            }
            case 3: {
                final MainActivity activity = this.activity;
                if (!activity.busy && !activity.stopping) {
                    activity.setBusy(true);
                    activity.statusView.setText("正在收集日志并自测…");
                    activity.executor.execute(new MainActivityTask(activity, 3));
                }
                break;
            }
            default: {
                // 已连接时断开；否则按需先在后台刷新 Profile，再发起连接
                final MainActivity activity = this.activity;
                // The running check comes before the busy and stopping checks, so disconnecting
                // still works while the activity is busy or stopping.
                if (TunService.running) {
                    activity.stopTunnel();
                    activity.updateControls();
                    break;
                }
                if (activity.busy || activity.stopping) break;
                if (activity.selectedNodeIndex() < 0) {
                    // 选择无效时提示重新选择
                    activity.statusView.setText("请重新选择有效国家或节点");
                    break;
                }
                final ApiClient client = new ApiClient(activity, 7);
                // The app connects at once when the profile is fresh, or when the user is not
                // logged in, since a refresh needs a login. Only a stale profile with a login
                // triggers a background refresh first, through UiTaskRunnable type 6.
                if (!client.isProfileStale() || !client.isLoggedIn()) {
                    activity.requestVpnAndConnect();
                    break;
                }
                activity.setBusy(true);
                activity.statusView.setText("Profile 刷新中…");
                activity.executor.execute(new UiTaskRunnable(6, activity, client));
                break;
            }
        }
    }
}
