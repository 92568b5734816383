package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.AppTestBase;
import app.account.LanShare;
import app.channel.ChannelResult;
import app.messaging.StandardMethods;
import app.panel.PanelClient;
import app.panel.PanelClient2;

import base.OrderAction;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import panelserver.PanelServer;
import start.ShadowVpnServiceBuilder;

/** Latency tests and LAN sharing, called by the Dart side through the host's app channel. */
public class LatencyAndLanShareTest extends AppTestBase {
    private FlutterHostActivity host;
    private ServiceController<TunService> service;

    @Before
    public void loginAndOpenTheHost() throws Exception {
        ShadowVpnServiceBuilder.reset();
        ShadowVpnService.setPrepareResult(null);
        PanelClient2 client = new PanelClient2(context, 7);
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        client.fetchProfile();
        host = Robolectric.buildActivity(FlutterHostActivity.class).setup().get();
    }

    @After
    public void stopTheTunnel() {
        if (service != null) {
            deliver(new Intent(context, TunService.class).setAction("io.mi1980.poc.action.STOP"));
            service.destroy();
        }
    }

    /** Hands a started intent to the service, as Android would, and runs its core thread. */
    private void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(TunService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(TunService.coreHandler.getLooper()).idle();
    }

    private void startTunnel() throws Exception {
        deliver(new Intent(context, TunService.class).putExtra("extra_mode", "rule"));
        assertTrue(TunService.status, TunService.running);
        // The service connects its command client on the tracker's own thread.
        for (int i = 0; i < 400 && !TunService.displaySession.connected; i++) Thread.sleep(5);
    }

    /** A call encoded as Dart sends it; returns the decoded success value, fails on an error. */
    private Object call(String method, Object... keyValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        LinkedBlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
        host.messenger.fromDart(OrderAction.APP_CHANNEL, StandardMethods.INSTANCE.encodeMethodCall(new PanelClient(arguments, method)),
                envelope -> StandardMethods.INSTANCE.decodeEnvelope(envelope, new ChannelResult(0, null, null) {
                    @Override
                    public void success(Object result) {
                        answers.add(new Object[] {result});
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answers.add(new Object[] {null, code + ": " + message});
                    }
                }));
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            while ((started = shadowOf((Application) context).getNextStartedService()) != null) deliver(started);
            Object[] answer = answers.poll();
            if (answer != null) {
                if (answer.length > 1) throw new AssertionError(method + " " + answer[1]);
                return answer[0];
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no answer to " + method);
    }

    private JSONObject json(String method, Object... keyValues) throws Exception {
        return new JSONObject((String) call(method, keyValues));
    }

    private static String latencyOf(JSONObject state) throws Exception {
        return state.getJSONArray("choices").getJSONObject(0).getString("latencyState");
    }

    @Test
    public void measuresThroughTheRunningTunnelsCommandClient() throws Exception {
        startTunnel();
        assertNull(call("measure"));
        JSONObject state = json("state");
        assertTrue(state.getBoolean("probing"));
        assertEquals("testing", latencyOf(state));
    }

    @Test
    public void measuresWithTheStandaloneProbeWhileStopped() throws Exception {
        assertNull(call("measure"));
        JSONObject state = json("state");
        for (int i = 0; i < 100 && state.getBoolean("probing"); i++) state = json("state");
        // No proxy runs here, so every node answers unreachable.
        assertEquals("unreachable", latencyOf(state));
        assertEquals("", state.getString("probeError"));
    }

    @Test
    public void lanDevicesAreApprovedUpToTheLimitDeniedAndRemoved() throws Exception {
        assertTrue(json("setLanShare", "enabled", true).getBoolean("enabled"));
        JSONObject status = json("approveLanDevice", "ip", "192.168.1.23");
        assertEquals("192.168.1.23", status.getJSONArray("devices").getJSONObject(0).getString("ip"));
        assertEquals(2, status.getInt("used"));
        json("approveLanDevice", "ip", "192.168.1.24");
        // The profile allows 3 devices, this one included.
        status = json("approveLanDevice", "ip", "192.168.1.25");
        assertTrue(status.getBoolean("limitFull"));
        assertEquals("设备数已满（3/3）。可移除不用的设备", status.getString("message"));
        assertEquals("设备地址无效", json("approveLanDevice", "ip", "8.8.8.8").getString("message"));
        assertEquals(3, json("denyLanDevice", "ip", "192.168.1.25").getInt("used"));

        status = json("removeLanDevice", "ip", "192.168.1.23");
        assertEquals(1, status.getJSONArray("devices").length());
        File allowed = new File(context.getFilesDir(), "lan-share/allow.json");
        assertEquals(new JSONArray().put("192.168.1.24/32").toString(), new JSONObject(
                new String(Files.readAllBytes(allowed.toPath()), "UTF-8")).getJSONArray("rules").getJSONObject(0).getJSONArray("ip_cidr").toString());
    }

    @Test
    public void aRunningTunnelSharesOnTheFirstFreePort() throws Exception {
        // Sharing needs a private IPv4 address on Wi-Fi, hotspot, USB or ethernet.
        assumeFalse("no private LAN address here", LanShare.listLanAddresses(context).isEmpty());
        String ip = LanShare.listLanAddresses(context).get(0).ip;
        startTunnel();
        try (ServerSocket busy = new ServerSocket()) {
            busy.bind(new InetSocketAddress(ip, 7890));
            json("setLanShare", "enabled", true);
            JSONObject status = json("lanShareStatus");
            assertTrue(status.getBoolean("running"));
            assertEquals(7891, status.getInt("port"));
            assertEquals(ip, status.getJSONArray("addresses").getJSONObject(0).getString("ip"));
            Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1980);
            assertEquals("共享中 · 0 台设备", shadowOf(notification).getContentText());
        }
        json("setLanShare", "enabled", false);
        assertFalse(json("lanShareStatus").getBoolean("running"));
    }
}
