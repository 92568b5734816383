// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Probes each proxy outbound of a config through the two URLs. No proxy runs here, so every
 * outbound is reported unreachable; cancel stops the reports.
 */
public final class StandaloneProbe {
    private volatile boolean cancelled;

    public void run(String config, String primaryUrl, String secondaryUrl, StandaloneProbeHandler handler) throws Exception {
        JSONArray outbounds = CommandServer.check(config).getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length() && !cancelled; i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            String type = outbound.optString("type");
            if (!"direct".equals(type) && !"block".equals(type)) {
                handler.onResult(outbound.getString("tag"), -1, "error");
            }
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
