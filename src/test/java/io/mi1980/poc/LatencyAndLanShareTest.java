package io.mi1980.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.AppTestBase;
import app.account.LanShareEntry;
import app.channel.ChannelDispatcher;
import app.panel.ApiClient;

import base.FlutterHostBase;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import panelserver.PanelServer;
import start.ShadowVpnServiceBuilder;

/** A latency test of the running tunnel and LAN sharing, called by the Dart side through the host's app channel. */
public class LatencyAndLanShareTest extends AppTestBase {
    private FlutterHostActivity host;

    @Before
    public void loginAndOpenTheHost() throws Exception {
        // Resets the shadow builder's static state so nothing carries over from an earlier test.
        ShadowVpnServiceBuilder.reset();
        // A null prepare result means VPN consent is already granted, so starting the service
        // shows no consent screen.
        ShadowVpnService.setPrepareResult(null);
        ApiClient client = new ApiClient(context, 7);
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        client.fetchProfile();
        // The host is built after login so it starts with the stored session and profile.
        host = Robolectric.buildActivity(FlutterHostActivity.class).setup().get();
    }

    @After
    public void stopTheTunnel() {
        if (service != null) {
            // The stop action goes first so the service ends the tunnel itself before the
            // controller destroys it.
            deliver(new Intent(context, TunService.class).setAction("io.mi1980.poc.action.STOP"));
            service.destroy();
        }
    }

    private void startTunnel() throws Exception {
        deliver(new Intent(context, TunService.class).putExtra("extra_mode", "rule"));
        // The service's status text is the failure message; the wait below polls up to 400 × 5 ms,
        // about 2 s, and does not fail if the client never connects.
        assertTrue(TunService.status, TunService.running);
        // The service connects its command client on the tracker's own thread.
        for (int i = 0; i < 400 && !TunService.displaySession.connected; i++) Thread.sleep(5);
    }

    /** A call encoded as Dart sends it; returns the decoded success value, fails on an error. */
    private Object call(String method, Object... keyValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs: call("select", "key", "country:HK") becomes
        // {key=country:HK}; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        List<Object> answer = await(fromDart(host.messenger, FlutterHostBase.APP_CHANNEL, method, arguments));
        // Element 0 of the reply is the outcome tag and element 1 the value; any tag but "success"
        // fails with the method and the whole reply.
        if (!"success".equals(answer.get(0))) throw new AssertionError(method + " " + answer);
        return answer.get(1);
    }

    private JSONObject json(String method, Object... keyValues) throws Exception {
        // JSON results arrive as a string and are parsed here; a non-string value throws
        // ClassCastException.
        return new JSONObject((String) call(method, keyValues));
    }

    @Test
    public void measuresThroughTheRunningTunnelsCommandClient() throws Exception {
        // Node 1 listens on loopback; the others stay at the closed port.
        try (ServerSocket node = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The old value, empty if unset, is kept so the property is restored once the profile
            // has been fetched again.
            String nodes = System.getProperty("panel.nodes", "");
            System.setProperty("panel.nodes", "localhost:" + node.getLocalPort());
            new ApiClient(context, 7).fetchProfile();
            System.setProperty("panel.nodes", nodes);
            call("select", "key", "country:HK");
            startTunnel();
            // Measuring answers null at once; the result shows up later in the state's first
            // choice.
            assertNull(call("measure"));
            JSONObject auto = json("state").getJSONArray("choices").getJSONObject(0);
            // Polls up to 100 × 20 ms, about 2 s, while the first choice is still testing.
            for (int i = 0; i < 100 && "testing".equals(auto.getString("latencyState")); i++) {
                Thread.sleep(20);
                auto = json("state").getJSONArray("choices").getJSONObject(0);
            }
            assertEquals("ok", auto.getString("latencyState"));
            // Node 1 is the one on the loopback listener, so only it can measure ok.
            assertEquals(1, auto.getInt("displayNodeId"));
        }
    }

    @Test
    public void lanDevicesStopAtTheProfilesLimitAndFormTheAllowList() throws Exception {
        json("setLanShare", "enabled", true);
        json("approveLanDevice", "ip", "192.168.1.23");
        // After two approvals the used count is already 3.
        assertEquals(3, json("approveLanDevice", "ip", "192.168.1.24").getInt("used"));
        // The profile allows 3 devices, this one included.
        JSONObject status = json("approveLanDevice", "ip", "192.168.1.25");
        // A fourth address is refused with the limit full and a 3/3 message.
        assertTrue(status.getBoolean("limitFull"));
        assertEquals("设备数已满（3/3）。可移除不用的设备", status.getString("message"));
        json("removeLanDevice", "ip", "192.168.1.23");
        File allowed = new File(context.getFilesDir(), "lan-share/allow.json");
        JSONObject rules = new JSONObject(new String(Files.readAllBytes(allowed.toPath()), StandardCharsets.UTF_8));
        assertEquals(new JSONArray().put("192.168.1.24/32").toString(),
                rules.getJSONArray("rules").getJSONObject(0).getJSONArray("ip_cidr").toString());
    }

    @Test
    public void thePortChoiceSkipsAPortThatIsBusyOnASharedAddress() throws Exception {
        // The choice takes the first port that binds on every shared address; loopback stands in
        // for the LAN address, which a test machine need not have.
        ArrayList<LanShareEntry> addresses = new ArrayList<>();
        addresses.add(new LanShareEntry("eth0", "网线", "127.0.0.1"));
        ChannelDispatcher owner = new ChannelDispatcher(6, addresses);
        try (ServerSocket busy = new ServerSocket()) {
            // Port 0 lets the system pick a free port on the shared address.
            busy.bind(new InetSocketAddress("127.0.0.1", 0));
            assertFalse(owner.isPortFree(busy.getLocalPort()));
        }
        int port;
        // The probe socket closes at the end of the block, leaving its port unbound for
        // isPortFree.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        assertTrue(owner.isPortFree(port));
    }
}
