/*
 * Reacts to package-install session status broadcasts. When the user must confirm, it starts the
 * confirmation intent that the system supplied. On failures other than a user abort, it hands the
 * downloaded update file to AppUpdater.launchInstaller. Errors from either launch are ignored, so
 * the receiver never throws.
 */
package app.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.io.File;

/**
 * 包安装会话状态回调；需要用户确认时打开确认界面，失败时改用安装器安装已下载的更新。
 */
public final class SessionStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context activity, Intent intent) {
        // A missing status defaults to STATUS_FAILURE, so it takes the fallback path below.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        Log.i("T0Update" , "session status=" + status);
        // The system needs the user to confirm the install.
        if(status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
            if (confirmIntent != null) {
                // NEW_TASK is needed because the receiver's context may not be an activity.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(confirmIntent);
                } catch (Exception ignored) {
                }
            }
        }
        else if(status != PackageInstaller.STATUS_SUCCESS && (status != PackageInstaller.STATUS_FAILURE_ABORTED)) {
            File updateFile = AppUpdater.pendingUpdateFile;
            if (updateFile != null) {
                try {
                    AppUpdater.launchInstaller(activity, updateFile);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
