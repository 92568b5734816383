/*
 * Asks the platform to let an install session finish without user confirmation where it allows;
 * the setter exists only from API 31.
 */
package io.flutter.plugin.platform;

import android.content.pm.PackageInstaller;

/** The app's own API 31 helper. */
public final class Api31Helper {
    public static void setNoUserActionRequired(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
