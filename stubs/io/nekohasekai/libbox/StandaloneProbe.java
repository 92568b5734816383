// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Probes each proxy outbound of a config through the two URLs. No proxy runs here, so the TCP
 * connect time to the outbound's server stands for the URL test; cancel stops the reports.
 */
public final class StandaloneProbe {
    private volatile boolean cancelled;

    public void run(String config, String primaryUrl, String secondaryUrl, StandaloneProbeHandler handler) throws Exception {
        JSONArray outbounds = CommandServer.check(config).getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length() && !cancelled; i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String type = outbound.optString("type");
            if (!"direct".equals(type) && !"block".equals(type)) {
                int delay = connectTime(outbound);
                handler.onResult(outbound.getString("tag"), delay, delay < 0 ? "error" : "ok");
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /** Ms to connect to the outbound's server:server_port, at least 1; -1 when it fails or takes over 1.5 s. */
    static int connectTime(JSONObject outbound) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            // An unresolved host fails here at once, without a connect.
            socket.connect(new InetSocketAddress(outbound.getString("server"), outbound.getInt("server_port")), 1500);
            return (int) ((System.nanoTime() - start + 999_999) / 1_000_000);
        } catch (Exception e) {
            return -1;
        }
    }
}
