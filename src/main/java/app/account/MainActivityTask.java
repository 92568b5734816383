/*
 * Work items for the main activity, passed back and forth between the executor and the UI thread.
 * Type 0 refreshes the profile in the background. It then schedules type 2 on success, or an
 * ErrorDisplayTask of type 1 on failure. Types 1 and 2 update the UI after a refresh, and type 1
 * also starts the VPN connection. Other types build the diagnostic share intent in the background.
 */
package app.account;

import android.content.Intent;

import app.panel.ApiClient;

import io.mi1980.poc.MainActivity;
import io.mi1980.poc.TunService;

/// 主界面的后台任务与界面回调。
public final class MainActivityTask implements Runnable {
    public final int type;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int t = type;
        if (t != 0) {
            MainActivity ac = activity;
            if (t != 1) {
                if (t != 2) {
                    // 后台生成日志导出 Intent，结果交回主线程
                    try {
                        Intent start = VpnDiagnostics.createDiagnosticShareIntent(ac, ac.currentMode(), TunService.status);
                        ac.runOnUiThread(new UiTaskRunnable(5, ac, start));
                    } catch (Exception ex) {
                        ac.runOnUiThread(new ErrorDisplayTask(ac, ex, 0));
                    }
                } else {
                    ac.setBusy(false);
                    ac.reloadProfileNodes();
                    ac.updateProfileStatus();
                    ac.statusView.setText("Profile 刷新成功");
                }
            } else {
                ac.setBusy(false);
                ac.reloadProfileNodes();
                ac.updateProfileStatus();
                ac.statusView.setText("Profile 已刷新，正在连接…");
                ac.requestVpnAndConnect();
            }
        } else {
            // 后台刷新 Profile，结果交回主线程
            MainActivity ac = activity;
            try {
                ApiClient client = new ApiClient(ac, 7);
                // Not being logged in is raised as a 401 ApiException, so it reaches the same
                // error display as a failed fetch.
                if (!client.isLoggedIn()) throw new ApiException(401, "尚未登录");
                client.fetchProfile();
                ac.runOnUiThread(new MainActivityTask(ac, 2));
            } catch (Exception error) {
                ac.runOnUiThread(new ErrorDisplayTask(ac, error, 1));
            }
        }
    }
}
