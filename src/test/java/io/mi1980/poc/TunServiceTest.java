package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import app.AppTestBase;
import app.panel.PanelClient2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import panelserver.PanelServer;
import start.ShadowVpnServiceBuilder;

/** The tunnel service's jobs, each driven by the intents the app sends it. */
public class TunServiceTest extends AppTestBase {
    private ServiceController<TunService> controller;
    private int startId;

    @Before
    public void loginWithConsent() throws Exception {
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(null);
        PanelClient2 client = new PanelClient2(context, 7);
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        client.fetchProfile();
    }

    @After
    public void stopService() {
        if (controller != null) {
            send(new Intent(context, TunService.class).setAction("io.mi1980.poc.action.STOP"));
            controller.destroy();
            settle();
        }
    }

    private TunService send(Intent intent) {
        if (controller == null) controller = Robolectric.buildService(TunService.class, intent).create();
        controller.withIntent(intent).startCommand(0, ++startId);
        settle();
        return controller.get();
    }

    private static void settle() {
        shadowOf(TunService.coreHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent start(String mode, int nodeIndex) {
        return new Intent(context, TunService.class).putExtra("extra_mode", mode).putExtra("extra_node_index", nodeIndex);
    }

    @Test
    public void startsGlobalWithTheChosenNode() {
        TunService service = send(start("global", 2));
        assertEquals("本地代理就绪 · 全局模式", TunService.status);
        assertTrue(TunService.running);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("本地 VPN 服务", shadowOf(notification).getContentText());
        assertTrue(ShadowVpnServiceBuilder.addresses.toString(), ShadowVpnServiceBuilder.addresses.contains("172.19.0.1/30"));
        System.out.println("DBG " + ShadowVpnServiceBuilder.routes + ShadowVpnServiceBuilder.dnsServers + ShadowVpnServiceBuilder.disallowedApps);
    }

    @Test
    public void stops() {
        send(start("rule", 0));
        assertEquals("本地代理就绪 · 规则模式", TunService.status);
        send(new Intent(context, TunService.class).setAction("io.mi1980.poc.action.STOP"));
        assertFalse(TunService.running);
        assertEquals("已断开", TunService.status);
    }
}
