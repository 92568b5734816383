/*
 * Static Android factories for notification channels, notification builders, a color space, an
 * autofill flag and receiver registration. Each builder names a channel id by string, and that id
 * must match the one given to the matching channel factory, "vpn-status" or "t0-lan-share".
 */
package app.account;

import android.content.Context;
import android.content.IntentFilter;
import android.view.View;

import io.mi1980.poc.TunService;

// Small Android factories kept together without an artificial delegate layer.
public abstract class NotificationHelper {
    /**
     * Low importance, for the ongoing VPN status notification.
     */
    public static android.app.NotificationChannel createVpnChannel() {
        return new android.app.NotificationChannel("vpn-status", "T0 VPN", android.app.NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * High importance, so shared-device requests can get the user's attention.
     */
    public static android.app.NotificationChannel createLanShareChannel() {
        return new android.app.NotificationChannel("t0-lan-share", "共享设备请求", android.app.NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The channel id must equal the one in createVpnChannel, or notifications posted through this
     * builder have no matching channel.
     */
    public static android.app.Notification.Builder createVpnBuilder(TunService service) {
        return new android.app.Notification.Builder(service, "vpn-status");
    }

    public static android.app.Notification.Builder createLanShareBuilder(android.content.Context context) {
        return new android.app.Notification.Builder(context, "t0-lan-share");
    }

    public static android.graphics.ColorSpace getSrgbColorSpace() {
        return android.graphics.ColorSpace.get(android.graphics.ColorSpace.Named.SRGB);
    }

    public static void markImportantForAutofill(View view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void setChannelDescription(android.app.NotificationChannel channel) {
        channel.setDescription("T0 VPN 连接状态");
    }

    public static void prepareChannel() {}

    /**
     * Uses the three-argument registerReceiver with a receiver flag, which needs API 26 or newer.
     */
    public static void registerReceiver(Context context, SessionStatusReceiver receiver, IntentFilter filter) {
        // Only broadcasts from this app reach the receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
