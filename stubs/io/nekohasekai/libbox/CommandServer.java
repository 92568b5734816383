// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The core's command server. Starting the service checks the config, opens the tun through the
 * platform and starts the default interface monitor when asked; no traffic is routed.
 */
public final class CommandServer {
    /** The config of the running service, null when none runs; command clients test its groups. */
    static volatile JSONObject running;
    private final PlatformInterface platform;
    /** The selected member of each urltest group, "" when none. */
    private final Map<String, String> selections = new HashMap<>();
    private final InterfaceUpdateListener monitor = new InterfaceUpdateListener() {
        @Override
        public void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained) {
        }
    };
    private TunOptions tun;
    private boolean monitoring;
    private boolean closed;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        this.platform = platform;
    }

    public void start() throws Exception {
        if (closed) {
            throw new IllegalStateException("command server closed");
        }
    }

    /** Throws on a bad config or a tun the platform cannot open; the running service is then left as it was. */
    public synchronized void startOrReloadService(String content, OverrideOptions options) throws Exception {
        start();
        JSONObject config = check(content);
        TunOptions next = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length() && next == null; i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) {
                next = new TunOptions(inbound);
            }
        }
        // A reload keeps the open tun unless its options changed.
        if (next != null && (tun == null || !tun.key.equals(next.key))) {
            platform.openTun(next);
        }
        tun = next;
        boolean detect = config.getJSONObject("route").optBoolean("auto_detect_interface");
        if (detect && !monitoring) {
            platform.startDefaultInterfaceMonitor(monitor);
        } else if (!detect && monitoring) {
            platform.closeDefaultInterfaceMonitor(monitor);
        }
        monitoring = detect;
        selections.clear();
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if ("urltest".equals(outbound.optString("type"))) {
                String initial = outbound.optString("mi1980_initial_outbound");
                JSONArray members = outbound.getJSONArray("outbounds");
                String selected = "";
                for (int j = 0; j < members.length(); j++) {
                    if (members.getString(j).equals(initial)) {
                        selected = initial;
                    }
                }
                selections.put(outbound.getString("tag"), selected);
            }
        }
        running = config;
    }

    public synchronized void closeService() throws Exception {
        if (monitoring) {
            platform.closeDefaultInterfaceMonitor(monitor);
            monitoring = false;
        }
        tun = null;
        selections.clear();
        running = null;
    }

    public synchronized void close() throws Exception {
        closeService();
        closed = true;
    }

    /** The member the urltest group uses: its initial outbound, as URL tests here do not switch it; "" for an unknown group. */
    public synchronized String mI1980ConfirmedSelection(String group) throws Exception {
        String selected = selections.get(group);
        return selected == null ? "" : selected;
    }

    /** Parses a config and checks that route.final, rule outbounds and group members name known outbound tags. */
    static JSONObject check(String content) throws JSONException {
        JSONObject config = new JSONObject(content);
        JSONArray outbounds = config.getJSONArray("outbounds");
        JSONObject route = config.getJSONObject("route");
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < outbounds.length(); i++) {
            tags.add(outbounds.getJSONObject(i).getString("tag"));
        }
        for (int i = 0; i < outbounds.length(); i++) {
            JSONArray members = outbounds.getJSONObject(i).optJSONArray("outbounds");
            for (int j = 0; members != null && j < members.length(); j++) {
                known(tags, members.getString(j), "outbound " + outbounds.getJSONObject(i).getString("tag"));
            }
        }
        if (route.has("final")) {
            known(tags, route.getString("final"), "route.final");
        }
        JSONArray rules = route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            // Rules with an action other than route carry no outbound.
            if (rules.getJSONObject(i).has("outbound")) {
                known(tags, rules.getJSONObject(i).getString("outbound"), "route rule " + i);
            }
        }
        return config;
    }

    private static void known(Set<String> tags, String tag, String where) {
        if (!tags.contains(tag)) {
            throw new IllegalArgumentException(where + ": outbound not found: " + tag);
        }
    }
}
