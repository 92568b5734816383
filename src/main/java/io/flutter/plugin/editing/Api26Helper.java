/*
 * Wraps Android calls that exist only from API level 26 on: starting a foreground service, opting
 * a field out of autofill, and building and reading the reconnect notification channel. Callers
 * keep the SDK version check outside these methods.
 */
package io.flutter.plugin.editing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

/** The app's own API 26 helpers. */
public final class Api26Helper {
    /** The channel of the reconnect notification. */
    public static final String RECONNECT_CHANNEL = "t0-reconnect";

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void disableAutofill(EditText input) {
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    }

    /**
     * From API 26 on, a notification built here is shown only once a channel with this id has been
     * created, as newReconnectChannel makes it, and registered with the NotificationManager.
     */
    public static Notification.Builder reconnectNotificationBuilder(Context context) {
        return new Notification.Builder(context, RECONNECT_CHANNEL);
    }

    public static NotificationChannel newReconnectChannel() {
        return new NotificationChannel(RECONNECT_CHANNEL, "恢复连接", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Returns null while the channel has not been created yet.
     */
    public static NotificationChannel getReconnectChannel(NotificationManager manager) {
        return manager.getNotificationChannel(RECONNECT_CHANNEL);
    }
}
