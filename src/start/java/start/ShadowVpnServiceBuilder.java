/*
 * Replaces the VpnService.Builder methods a tunnel service calls under Robolectric, so a test can
 * read back what the service configured. Each add call appends an entry to the builder's own lists
 * and returns the real builder, so chained calls keep working. establish() copies those lists over
 * the shared static ones and counts the call. It then returns the read end of a fresh pipe and
 * keeps the write end in peer. Tests read the statics after establish(), and reset() clears them
 * between tests, closing the peer it still holds.
 */
package start;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the tun device behind VpnService.Builder, which Robolectric does not have: the
 * String overloads need an Android-only InetAddress method, and establish() gives no descriptor.
 * Each builder records what the service asks for; establish() publishes that in the static lists
 * and hands out one end of a pipe, whose other end is kept in {@link #peer}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * Shared by every builder instance and replaced on each establish(), so they show only the
     * most recently established configuration, never a union of several builders.
     */
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> allowedApps = new ArrayList<>();
    public static final List<String> disallowedApps = new ArrayList<>();
    /**
     * Counts establish() calls since the last reset(), whichever builder made them.
     */
    public static int establishCount;
    /**
     * Write end of the pipe from the most recent establish(); reset() closes the one held here.
     */
    public static ParcelFileDescriptor peer;

    /**
     * The real builder behind this shadow; each add method returns it so chained calls stay on the
     * same object.
     */
    @RealObject private VpnService.Builder builder;
    /**
     * Per-builder lists are kept apart from the statics, so a builder that never calls establish()
     * leaves the published values untouched.
     */
    private final List<String> ownAddresses = new ArrayList<>();
    private final List<String> ownRoutes = new ArrayList<>();
    private final List<String> ownDnsServers = new ArrayList<>();
    private final List<String> ownAllowedApps = new ArrayList<>();
    private final List<String> ownDisallowedApps = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        ownAddresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        ownRoutes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        ownDnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        ownAllowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        ownDisallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Publishing replaces rather than appends: a later establish() on another builder leaves
        // only that builder's values in the statics.
        publish(addresses, ownAddresses);
        publish(routes, ownRoutes);
        publish(dnsServers, ownDnsServers);
        publish(allowedApps, ownAllowedApps);
        publish(disallowedApps, ownDisallowedApps);
        establishCount++;
        // createPipe returns the read side first and the write side second, so bytes a test writes
        // into peer can be read from the descriptor handed to the service.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        return pipe[0];
    }

    private static void publish(List<String> target, List<String> values) {
        // Clearing and refilling keeps the same final list objects that tests may already hold,
        // instead of swapping in new ones.
        target.clear();
        target.addAll(values);
    }

    /**
     * Robolectric runs this resetter between tests, so no static value carries over from one test
     * into the next.
     */
    @Resetter
    public static void reset() {
        try {
            // A failed close is ignored so that the lists, the count and peer are still cleared.
            if (peer != null) peer.close();
        } catch (IOException ignored) {
        }
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        allowedApps.clear();
        disallowedApps.clear();
        establishCount = 0;
        peer = null;
    }
}
