/*
 * Keeps LAN-sharing state in static fields and preferences: the local IPv4 addresses in use, the
 * devices allowed to connect, and per-device traffic records. Allowed IPs are stored as a JSON
 * array under "allowed" and mirrored to files/lan-share/allow.json as /32 rules. Saving also asks
 * a registered TunService to reload. listLanAddresses labels interfaces from ConnectivityManager
 * transports and name prefixes, and buildStatus merges everything into one JSON object. Every
 * access in this class to the five collections happens inside synchronized(lock).
 */
package app.account;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.mi1980.poc.TunService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LanShare {
    /**
     * Captures the client IPv4 of a connection accepted by a lan-share-N mixed inbound and drops
     * the source port.
     */
    public static final Pattern inboundPattern = Pattern.compile(
            "inbound/mixed\\[lan-share-\\d+\\]: inbound connection from ([0-9.]+):\\d+");
    public static final Object lock = new Object();
    /**
     * Maps a client IP to a time compared with System.currentTimeMillis(). buildStatus reports
     * entries up to 120 seconds old as pending, and allowing an IP removes it.
     */
    public static final LinkedHashMap<String, Long> recentConnections = new LinkedHashMap<>();
    public static final HashSet<String> knownDevices = new HashSet<>();
    public static final HashMap<String, Long> totalBytesByIp = new HashMap<>();
    /**
     * Maps a key shared with connectionBytes to a client IP. buildStatus adds these live bytes to
     * totalBytesByIp.
     */
    public static final HashMap<String, String> connectionIps = new HashMap<>();
    public static final HashMap<String, Long> connectionBytes = new HashMap<>();
    /**
     * When non-null, its prefs field is cast to TunService on each save.
     */
    public static volatile SessionStore service;
    public static volatile int port;
    /**
     * Always replaced whole by an unmodifiable copy, so readers iterate it without the lock. An
     * empty list means sharing is not running.
     */
    public static volatile List<LanShareEntry> selectedAddresses = Collections.emptyList();
    public static volatile Context appContext;

    public static SharedPreferences getPrefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("t0-lan-share", Context.MODE_PRIVATE);
    }

    /**
     * A missing preference gives an empty list. A JSON error stops reading and returns the entries
     * collected so far instead of throwing.
     */
    public static ArrayList<String> loadAllowedDevices(Context c) {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(getPrefs(c).getString("allowed", "[]"));
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getString(i));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static boolean isPrivateIpv4(String ip) {
        // The -1 keeps trailing empty parts, so "10.0.0.1." gives five parts and is rejected.
        String[] p = ip.split("\\.", -1);
        if (p.length != 4) {
            return false;
        }
        int[] b = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                if (!p[i].matches("0|[1-9][0-9]{0,2}")) {
                    return false;
                }
                b[i] = Integer.parseInt(p[i]);
            } catch (NumberFormatException ex) {
                return false;
            }
            if (b[i] > 255) {
                return false;
            }
        }
        return b[0] == 10
                || b[0] == 172 && b[1] >= 16 && b[1] <= 31
                || b[0] == 192 && b[1] == 168;
    }

    public static String classifyInterface(String iface, String ip, HashSet<String> cellular, HashSet<String> wifi) {
        if (iface == null || ip == null || !isPrivateIpv4(ip)) {
            return null;
        }
        iface = iface.toLowerCase(Locale.ROOT);
        if (cellular.contains(iface)) {
            return null;
        }
        for (String prefix: new String[]{"rmnet", "ccmni", "pdp", "ppp", "tun", "ipsec", "clat",
                "v4-", "dummy", "lo", "wwan", "seth", "radio"}) {
            if (iface.startsWith(prefix)) {
                return null;
            }
        }
        if (wifi.contains(iface)) {
            return "Wi\u2011Fi";
        }
        if (iface.startsWith("ap") || iface.startsWith("swlan") || iface.startsWith("softap")
                || iface.startsWith("wlan") || iface.startsWith("wigig")) {
            return "热点";
        }
        if (iface.startsWith("rndis") || iface.startsWith("usb") || iface.startsWith("ncm")) {
            return "USB";
        }
        if (iface.startsWith("eth")) {
            return "网线";
        }
        return null;
    }

    /**
     * Keeps IPv4 addresses on up, non-loopback, non-virtual, non-point-to-point interfaces that
     * classifyInterface labels. Each IP appears once, with the first interface winning. If the
     * transport lookup fails, labels fall back to name prefixes alone.
     */
    public static ArrayList<LanShareEntry> listLanAddresses(Context c) {
        HashSet<String> cellular = new HashSet<>();
        HashSet<String> wifi = new HashSet<>();
        try {
            ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
            for (Network n: cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                LinkProperties lp = cm.getLinkProperties(n);
                if (caps == null || lp == null || lp.getInterfaceName() == null) {
                    continue;
                }
                String iface = lp.getInterfaceName().toLowerCase(Locale.ROOT);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    cellular.add(iface);
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    wifi.add(iface);
                }
            }
        } catch (Exception ignored) {
        }
        ArrayList<LanShareEntry> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        try {
            for (NetworkInterface ni: java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual() || ni.isPointToPoint()) {
                    continue;
                }
                for (InetAddress a: java.util.Collections.list(ni.getInetAddresses())) {
                    if (!(a instanceof Inet4Address)) {
                        continue;
                    }
                    String ip = a.getHostAddress();
                    String kind = classifyInterface(ni.getName(), ip, cellular, wifi);
                    if (kind != null && seen.add(ip)) {
                        out.add(new LanShareEntry(ni.getName(), kind, ip));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * commit writes the preference synchronously. The rule file is rewritten before the reload is
     * requested, so the reload sees the new list. If the file write throws, the preference has
     * already changed and no reload happens.
     */
    public static void saveAllowedDevices(Context c, ArrayList<String> list)
            throws IOException, JSONException {
        getPrefs(c).edit().putString("allowed", new JSONArray(list).toString()).commit();
        writeAllowedFile(c, list);
        SessionStore s = service;
        if (s != null) {
            TunService tun = (TunService) s.prefs;
            try {
                ((NotificationManager) tun.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1981);
            } catch (Exception ignored) {
            }
            TunService.requestReload(tun);
        }
    }

    public static String buildRulesJson(ArrayList<String> list) throws JSONException {
        JSONArray cidrs = new JSONArray();
        for (String ip : list) {
            if (isPrivateIpv4(ip)) {
                cidrs.put(ip + "/32");
            }
        }
        if (cidrs.length() == 0) {
            cidrs.put("0.0.0.0/32");
        }
        return new JSONObject()
                .put("version", 2)
                .put("rules", new JSONArray().put(new JSONObject().put("ip_cidr", cidrs)))
                .toString();
    }

    /**
     * Writes and fsyncs a temp file, then renames it over allow.json, so readers never see a
     * partial file. A failed mkdirs or rename throws and leaves the old file in place.
     */
    public static void writeAllowedFile(Context c, ArrayList<String> list) throws IOException, JSONException {
        File f = new File(new File(c.getFilesDir(), "lan-share"), "allow.json");
        File d = f.getParentFile();
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new IllegalStateException("无法创建共享目录");
        }
        File t = new File(d, "allow.json.tmp");
        try (FileOutputStream out = new FileOutputStream(t)) {
            out.write(buildRulesJson(list).getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!t.renameTo(f)) {
            throw new IllegalStateException("无法保存共享设备");
        }
    }

    /**
     * Turning off wipes pending, known and byte records, then saves an empty list, which also
     * rewrites the rules and reloads. Turning on only stores the flag.
     */
    public static void setEnabled(Context c, boolean on) throws IOException, JSONException {
        getPrefs(c).edit().putBoolean("enabled", on).commit();
        if (!on) {
            synchronized (lock) {
                recentConnections.clear();
                knownDevices.clear();
                totalBytesByIp.clear();
            }
            saveAllowedDevices(c, new ArrayList<>());
        }
    }

    public static FlaggedLabel allowDevice(Context c, String ip, int limit) throws IOException, JSONException {
        if (!isPrivateIpv4(ip)) {
            return new FlaggedLabel("设备地址无效", false);
        }
        ArrayList<String> list = loadAllowedDevices(c);
        // An IP that is already allowed succeeds without a save. It is only removed from pending.
        if (list.contains(ip)) {
            synchronized (lock) {
                recentConnections.remove(ip);
            }
            return new FlaggedLabel(null, true);
        }
        // The +1 counts one slot besides the listed devices, like "used" in buildStatus, so at
        // most limit-1 IPs fit. A limit of 0 or less means no limit. With limit 5 and 4 listed,
        // 4+1>=5 rejects with "5/5".
        String error = limit > 0 && list.size() + 1 >= limit
                ? "设备数已满（" + (list.size() + 1) + "/" + limit + "）。可移除不用的设备"
                : null;
        if (error != null) {
            FlaggedLabel result = new FlaggedLabel(error, false);
            // Only the full-limit rejection sets dirty, which sets it apart from the
            // invalid-address failure.
            result.dirty = true;
            return result;
        }
        list.add(ip);
        synchronized (lock) {
            recentConnections.remove(ip);
            knownDevices.remove(ip);
        }
        saveAllowedDevices(c, list);
        return new FlaggedLabel(null, true);
    }

    public static void updateSelection(int selectedPort, List<LanShareEntry> selected) {
        // Publishes the selection before the port. It then drops the per-connection records so
        // their bytes stop counting toward totals.
        selectedAddresses = Collections.unmodifiableList(new ArrayList<>(selected));
        port = selectedPort;
        synchronized (lock) {
            connectionIps.clear();
            connectionBytes.clear();
        }
    }

    public static JSONObject buildStatus(Context c, boolean vpn, int limit) throws JSONException {
        ArrayList<String> allowed = loadAllowedDevices(c);
        ArrayList<LanShareEntry> current = listLanAddresses(c);
        JSONArray addresses = new JSONArray();
        // Lists the selection while running, otherwise the addresses detected now.
        for (LanShareEntry a: selectedAddresses.isEmpty() ? current : selectedAddresses) {
            addresses.put(new JSONObject()
                    .put("kind", a.kind)
                    .put("ip", a.ip)
                    .put("iface", a.iface));
        }
        JSONArray usage = new JSONArray();
        JSONArray pending = new JSONArray();
        synchronized (lock) {
            // Works on a copy so stored totals stay unchanged. A stored 1000 bytes for an IP plus
            // live connections of 200 and 300 bytes reports bytes 1500 and connections 2.
            HashMap<String, Long> totals = new HashMap<>(totalBytesByIp);
            HashMap<String, Integer> count = new HashMap<>();
            for (Map.Entry<String, String> e: connectionIps.entrySet()) {
                totals.merge(e.getValue(), connectionBytes.getOrDefault(e.getKey(), 0L), Long::sum);
                count.merge(e.getValue(), 1, Integer::sum);
            }
            for (String ip: allowed) {
                usage.put(new JSONObject()
                        .put("ip", ip)
                        .put("bytes", totals.getOrDefault(ip, 0L))
                        .put("connections", count.getOrDefault(ip, 0)));
            }
            long cutoff = System.currentTimeMillis() - 120_000L;
            for (Map.Entry<String, Long> e: recentConnections.entrySet()) {
                if (e.getValue() >= cutoff) {
                    pending.put(e.getKey());
                }
            }
        }
        boolean addressChanged = false;
        // Set equality ignores order, so this is true only when the selected IPs differ from those
        // detected now. It stays false when not running.
        if (!selectedAddresses.isEmpty()) {
            Set<String> selected = selectedAddresses.stream()
                    .map(e -> e.ip)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            Set<String> available = current.stream()
                    .map(e -> e.ip)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            addressChanged = !selected.equals(available);
        }
        // introSeen reads the same preferences file as getPrefs. A port of 0 or less is reported
        // as 7890.
        return new JSONObject()
                .put("enabled", getPrefs(c).getBoolean("enabled", false))
                .put("introSeen", c.getApplicationContext()
                        .getSharedPreferences("t0-lan-share", Context.MODE_PRIVATE)
                        .getBoolean("intro", false))
                .put("vpnRunning", vpn)
                .put("running", !selectedAddresses.isEmpty())
                .put("port", port > 0 ? port : 7890)
                .put("addresses", addresses)
                .put("addressesChanged", addressChanged)
                .put("devices", usage)
                .put("pending", pending)
                .put("used", allowed.size() + 1)
                .put("limit", limit);
    }
}
