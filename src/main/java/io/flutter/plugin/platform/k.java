package io.flutter.plugin.platform;

import android.content.pm.PackageInstaller;

/** The app's own API 31 helper, under the name its caller gives. */
public final class k {
    public static void g(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
