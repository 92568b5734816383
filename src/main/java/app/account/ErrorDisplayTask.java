/*
 * Runs on the main thread to report a failure. Both types clear the busy state and show the
 * exception message. Type 0 labels it a log export failure, and other types label it a profile
 * refresh failure after updating the profile status.
 */
package app.account;

import io.mi1980.poc.MainActivity;
import io.mi1980.poc.TunService;

/// 主界面的错误提示任务。
public final class ErrorDisplayTask implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final Exception error;

    public ErrorDisplayTask(MainActivity activity, Exception error, int type) {
        this.type = type;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        int t = type;
        if (t != 0) {
            MainActivity ac = activity;
            Exception ex = error;
            ac.setBusy(false);
            ac.updateProfileStatus();
            // A banned ApiException shows the restriction message in place of the refresh error
            // and stops the tunnel if it is running.
            if (ex instanceof ApiException && ((ApiException) ex).banned) {
                ac.statusView.setText("设备已被限制（DEVICE_BANNED），已停止重试");
                if (TunService.running) ac.stopTunnel();
            } else {
                ac.statusView.setText("刷新失败: " + ex.getMessage());
            }
        } else {
            MainActivity ac = activity;
            Exception ex = error;
            ac.setBusy(false);
            ac.statusView.setText("日志导出失败: " + ex.getMessage());
        }
    }
}
