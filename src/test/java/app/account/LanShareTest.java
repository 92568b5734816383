/*
 * Tests that LanShare.classifyInterface labels an interface and address as Wi-Fi, hotspot, USB or
 * wired, or returns null to leave it out. They also check that the rules JSON and the device allow
 * list keep to private addresses. LanShare keeps its service field and enabled setting in static
 * state, so the After method resets both for the next test.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.AppTestBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Which addresses LAN sharing offers, and the allow list the core admits devices by. */
public class LanShareTest extends AppTestBase {
    @After
    public void clearAllowList() throws Exception {
        LanShare.service = null;
        LanShare.setEnabled(context, false);
    }

    /**
     * Every call passes wlan9 in the first name set. When wlan9 is also given as a joined Wi-Fi
     * name, its address is refused.
     */
    private static String kind(String iface, String ip, String... wifi) {
        return LanShare.classifyInterface(iface, ip, new HashSet<>(Set.of("wlan9")), new HashSet<>(Set.of(wifi)));
    }

    @Test
    public void addressesAreOfferedByInterfaceKindAndOnlyWhenPrivate() {
        // Names match regardless of case: WLAN0 is found among the joined name wlan0.
        assertEquals("Wi‑Fi", kind("WLAN0", "192.168.1.5", "wlan0"));
        // A wlan that is no joined Wi-Fi network hosts the hotspot.
        assertEquals("热点", kind("wlan1", "192.168.43.1", "wlan0"));
        assertEquals("USB", kind("rndis0", "172.31.255.1"));
        assertEquals("网线", kind("eth0", "172.16.0.2"));
        assertNull(kind("wlan9", "10.0.0.2", "wlan9"));
        assertNull(kind("tun0", "10.0.0.2"));
        // Each of these returns null. 172.32 lies just past the 172.16–172.31 private block and
        // 100.64 is not a private range. A zero-padded octet or a trailing dot makes the text an
        // address the check refuses.
        assertNull(kind("eth0", "172.32.0.2"));
        assertNull(kind("eth0", "100.64.0.2"));
        assertNull(kind("eth0", "010.0.0.2"));
        assertNull(kind("eth0", "10.0.0.2."));
    }

    @Test
    public void theAllowListTakesOnlyPrivateAddressesAndAKnownDeviceNeverCountsAgainstTheLimit() throws Exception {
        // With no private address left the rule matches no source.
        JSONArray cidrs = new JSONObject(LanShare.buildRulesJson(new ArrayList<>(List.of("192.0.2.7"))))
                .getJSONArray("rules").getJSONObject(0).getJSONArray("ip_cidr");
        assertEquals("0.0.0.0/32 1", cidrs.getString(0) + " " + cidrs.length());
        // No limit: every device is let in.
        for (int i = 10; i < 14; i++) assertTrue(LanShare.allowDevice(context, "192.168.1." + i, 0).enabled);
        // With a limit of 3 and four devices already listed, .10 is accepted because it is already
        // on the list. The size stays at 4.
        assertTrue(LanShare.allowDevice(context, "192.168.1.10", 3).enabled);
        assertEquals(4, LanShare.loadAllowedDevices(context).size());
    }
}
