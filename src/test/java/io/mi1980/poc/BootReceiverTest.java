/*
 * Checks the start-on-boot receiver. Before each test the user logs in, the profile is fetched and
 * start-on-boot and connect-on-launch are turned on. Each test then sends the boot broadcast and
 * reads the service it started. A start needs VPN consent, a session and an enabled MainActivity;
 * with MainActivity disabled, a reminder notification is posted instead.
 */
package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.AppTestBase;
import app.account.SessionStore;
import app.panel.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import panelserver.PanelServer;

/** Start on boot: the receiver connects when settings, session and consent allow it. */
public class BootReceiverTest extends AppTestBase {
    @Before
    public void loggedInWithStartOnBoot() throws Exception {
        // A null prepare result means VPN consent is already given.
        ShadowVpnService.setPrepareResult(null);
        shadowOf((Application) context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        ApiClient client = new ApiClient(context, 7);
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        client.fetchProfile();
        context.getSharedPreferences("t0_ui", 0).edit().putBoolean("startOnBoot", true)
                .putBoolean("connectOnLaunch", true).commit();
    }

    private Intent boot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the service the broadcast started, or null when it started none.
        return shadowOf((Application) context).getNextStartedService();
    }

    @Test
    public void connectsOnBootInTheSavedMode() {
        Intent start = boot();
        assertEquals(TunService.class.getName(), start.getComponent().getClassName());
        // The start carries the saved mode, rule here, and node index 0.
        assertEquals("rule", start.getStringExtra("extra_mode"));
        assertEquals(0, start.getIntExtra("extra_node_index", -1));
    }

    @Test
    public void doesNotConnectWithoutConsentOrSession() throws Exception {
        // A prepare intent means consent is missing, so boot starts nothing.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP"));
        assertNull(boot());
        ShadowVpnService.setPrepareResult(null);
        new SessionStore(context).clearAll();
        assertNull(boot());
    }

    @Test
    public void onlyRemindsWhenTheLauncherIsTheFlutterHost() {
        // With MainActivity disabled, nothing is started and notification 24101 carries the
        // reminder title.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, MainActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertNull(boot());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals("打开 T0 恢复连接", shadowOf(shadowOf(manager).getNotification(24101)).getContentTitle());
    }
}
