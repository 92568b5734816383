// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tun device settings built from the config's tun inbound. route_address serves both the route
 * address and the route range getters. Every iterator getter returns a fresh iterator.
 */
public final class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4Route = new ArrayList<>();
    private final List<RoutePrefix> inet6Route = new ArrayList<>();
    private final boolean autoRoute;
    private final DNSMode dnsMode;
    private final List<String> dnsServers = new ArrayList<>();
    /** Equal keys mean equal options, so a reload keeps the open tun. */
    final String key;

    TunOptions(JSONObject inbound) {
        mtu = inbound.optInt("mtu", 1500);
        split(inbound.optJSONArray("address"), inet4Address, inet6Address);
        split(inbound.optJSONArray("route_address"), inet4Route, inet6Route);
        autoRoute = inbound.optBoolean("auto_route");
        String mode = inbound.optString("dns_mode", null);
        dnsMode = mode == null ? null : new DNSMode(mode);
        // The tun's DNS server is the address after the tun's first IPv4 address, e.g. 172.19.0.2
        // for 172.19.0.1/30.
        if (mode != null && !"disabled".equals(mode) && !inet4Address.isEmpty()) {
            long value = 0;
            for (String octet : inet4Address.get(0).address().split("\\.")) {
                value = value << 8 | Integer.parseInt(octet);
            }
            value++;
            dnsServers.add((value >> 24 & 255) + "." + (value >> 16 & 255) + "." + (value >> 8 & 255) + "." + (value & 255));
        }
        key = mtu + " " + inet4Address + inet6Address + inet4Route + inet6Route + " " + autoRoute + " " + mode;
    }

    private static void split(JSONArray cidrs, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        for (int i = 0; cidrs != null && i < cidrs.length(); i++) {
            RoutePrefix prefix = new RoutePrefix(cidrs.optString(i));
            (prefix.address().contains(":") ? inet6 : inet4).add(prefix);
        }
    }

    public int getMTU() {
        return mtu;
    }

    public RoutePrefixIterator getInet4Address() {
        return new RoutePrefixIterator(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return new RoutePrefixIterator(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return new RoutePrefixIterator(inet4Route);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return new RoutePrefixIterator(inet6Route);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return new RoutePrefixIterator(inet4Route);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return new RoutePrefixIterator(inet6Route);
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    /** Null when the inbound sets no dns_mode. */
    public DNSMode getDNSMode() {
        return dnsMode;
    }

    public StringIterator getDNSServerAddress() {
        final Iterator<String> items = dnsServers.iterator();
        return new StringIterator() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public String next() {
                return items.next();
            }

            @Override
            public int len() {
                return dnsServers.size();
            }
        };
    }

    public static final class DNSMode {
        private final String value;

        DNSMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
