/*
 * Tests how LatencyTracker turns device-limit log lines into a RequestCooldown, and how it counts
 * LAN-share traffic per device from connection events. Fake LogIterator and ConnectionEvent
 * streams go to writeLogs and writeConnectionEvents while Robolectric's shadow clock moves across
 * the time windows. RequestCooldown and LanShare hold static state, so it is reset before and
 * after each test. The shared profile has nodes 1 and 2 in HK and node 3 in JP, so the country:HK
 * group is nodes 1 and 2.
 */
package app.account;

import static app.account.CoreConfigsTest.node;
import static app.account.CoreConfigsTest.profile;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import app.AppTestBase;

import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEventIterator;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** What the tracker reads from the core's log and connection streams: device-limit cooldowns and LAN devices. */
public class LatencyTrackerTest extends AppTestBase {
    private String profile;

    @Before
    public void resetState() throws Exception {
        profile = profile(node(1, "HK"), node(2, "HK"), node(3, "JP")).toString();
        RequestCooldown.reset();
        LanShare.service = null;
    }

    @After
    public void clearLanShare() throws Exception {
        RequestCooldown.reset();
        // A port of 0 with no entries empties the LAN-share selection the third test sets.
        LanShare.updateSelection(0, List.of());
        LanShare.appContext = null;
        LanShare.setEnabled(context, false);
    }

    /**
     * Each LogEntry is a lambda returning its line, which works because LogEntry is used here as a
     * one-method interface.
     */
    private static LogIterator logs(String... lines) {
        Iterator<String> next = List.of(lines).iterator();
        return new LogIterator() {
            @Override
            public boolean hasNext() {
                return next.hasNext();
            }

            @Override
            public LogEntry next() {
                String line = next.next();
                return () -> line;
            }
        };
    }

    /**
     * Builds an event whose connection reports a fixed id, inbound tag, host:port source and byte
     * totals. The tests use types 0 and 2.
     */
    private static ConnectionEvent event(long type, String id, String inbound, String source, long up, long down) {
        return new ConnectionEvent() {
            public long getType() { return type; }
            public Connection getConnection() {
                return new Connection() {
                    public String getID() { return id; }
                    public String getInbound() { return inbound; }
                    public String getSource() { return source; }
                    public long getUplinkTotal() { return up; }
                    public long getDownlinkTotal() { return down; }
                };
            }
        };
    }

    /**
     * Reads the remaining cooldown at the current shadow-clock time.
     */
    private static long cooldown() {
        return RequestCooldown.remainingCooldown(SystemClock.elapsedRealtime());
    }

    @Test
    public void theCooldownStartsOnceEveryNodeOfTheGroupHitTheDeviceLimitWithinAMinute() throws Exception {
        RequestCooldown.count++; // a new command server: its first tracker counts hits at once
        LatencyTracker tracker = new LatencyTracker("mi1980-out", "country:HK", profile);
        tracker.writeLogs(logs("MI1980_DEVICE_LIMIT outbound=mi1980-node-1", "MI1980_DEVICE_LIMIT outbound=mi1980-node-3"));
        // Exactly 60 s later node 1's first hit has aged out of the window, as the zero cooldown
        // below shows.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        // The warn prefix, quoted outbound name and trailing text still count as a hit for node 2.
        tracker.writeLogs(logs("[warn] MI1980_DEVICE_LIMIT outbound=\"mi1980-node-2\", retry"));
        // Node 1's hit is a minute old and node 3 is not of the group.
        assertEquals(0, cooldown());
        // A new node-1 hit inside the minute of node 2's hit completes the HK group. That starts a
        // 60000 ms cooldown, which is fully spent 60000 ms later.
        tracker.writeLogs(logs("MI1980_DEVICE_LIMIT outbound=mi1980-node-1"));
        long start = SystemClock.elapsedRealtime();
        assertEquals(60000, RequestCooldown.remainingCooldown(start));
        assertEquals(0, RequestCooldown.remainingCooldown(start + 60000));
    }

    /** A tracker joining a running server first gets the server's past log lines again. */
    @Test
    public void aTrackerJoiningARunningServerIgnoresHitsInItsFirstMomentsAfterConnecting() throws Exception {
        RequestCooldown.count++;
        // Creating one tracker first makes the next one a tracker joining a running server. Its
        // connected() call starts the window in which hits are ignored.
        new LatencyTracker("mi1980-out", "country:HK", profile);
        LatencyTracker joined = new LatencyTracker("mi1980-out", "country:HK", profile);
        joined.connected();
        String[] hits = {"MI1980_DEVICE_LIMIT outbound=mi1980-node-1", "MI1980_DEVICE_LIMIT outbound=mi1980-node-2"};
        joined.writeLogs(logs(hits));
        // At 1499 ms after connected() the same hits are still ignored. At 1500 ms they count and
        // start the full 60000 ms cooldown.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1499));
        joined.writeLogs(logs(hits));
        assertEquals(0, cooldown());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        joined.writeLogs(logs(hits));
        assertEquals(60000, cooldown());
    }

    @Test
    public void lanShareTrafficIsCountedPerDeviceAndUnknownPrivateSourcesArePending() throws Exception {
        LanShare.appContext = context;
        // The selection binds port 7890 with one Wi-Fi entry, and the allow list holds only .23.
        LanShare.updateSelection(7890, List.of(new LanShareEntry("wlan0", "Wi‑Fi", "192.168.1.2")));
        LanShare.saveAllowedDevices(context, new ArrayList<>(List.of("192.168.1.23")));
        LatencyTracker tracker = new LatencyTracker("mi1980-out", "country:HK", profile);
        Iterator<ConnectionEvent> events = List.of(event(0, "c0", "lan-share-0", "192.168.1.23:40000", 600, 400),
                event(2, "c0", "lan-share-0", "192.168.1.23:40000", 700, 400),
                event(0, "c1", "lan-share-0", "192.168.1.23:40001", 100, 50),
                event(0, "c2", "mixed-in", "192.168.1.23:40002", 9000, 0)).iterator();
        tracker.writeConnectionEvents(() -> new ConnectionEventIterator() {
            public boolean hasNext() { return events.hasNext(); }
            public ConnectionEvent next() { return events.next(); }
        });
        tracker.writeLogs(logs("inbound/mixed[lan-share-0]: inbound connection from 192.168.1.50:51000",
                "inbound/mixed[lan-share-0]: inbound connection from 192.168.1.23:51001",
                "inbound/mixed[lan-share-0]: inbound connection from 192.0.2.9:51002"));
        // Worked: c0's close event replaces its 600+400 with 700+400 = 1100, and live c1 adds
        // 100+50 = 150, giving 1250. c2's 9000 on the mixed-in inbound is ignored. Only c1 is
        // still open, so connections is 1.
        JSONObject status = LanShare.buildStatus(context, true, 3);
        // Closed connections add their totals, live ones their running count.
        assertEquals("{\"ip\":\"192.168.1.23\",\"bytes\":1250,\"connections\":1}", status.getJSONArray("devices").getJSONObject(0).toString());
        assertEquals("[\"192.168.1.50\"]", status.getJSONArray("pending").toString());
    }
}
