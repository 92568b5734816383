// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A client of the command server. Connecting reports at once, as no socket is involved. A URL
 * test connects to each member of the running service's group, as no proxy runs, and pushes every
 * result so far; there is no connection to close.
 */
public final class CommandClient {
    private final CommandClientHandler handler;
    /** The last test of each tested outbound by tag; a failed one has no time and no delay, as in the core. */
    private final Map<String, OutboundGroupItem> results = new LinkedHashMap<>();

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
    }

    public void connect() throws Exception {
        handler.connected();
    }

    public void disconnect() throws Exception {
        handler.disconnected("");
    }

    public void urlTest(String group) throws Exception {
        JSONObject config = CommandServer.running;
        if (config == null) {
            throw new IllegalStateException("service not running");
        }
        Map<String, JSONObject> outbounds = new LinkedHashMap<>();
        JSONArray list = config.getJSONArray("outbounds");
        for (int i = 0; i < list.length(); i++) {
            outbounds.put(list.getJSONObject(i).getString("tag"), list.getJSONObject(i));
        }
        if (!outbounds.containsKey(group)) {
            throw new IllegalArgumentException("outbound group not found: " + group);
        }
        JSONArray members = outbounds.get(group).getJSONArray("outbounds");
        for (int i = 0; i < members.length(); i++) {
            String tag = members.getString(i);
            int delay = StandaloneProbe.connectTime(outbounds.get(tag));
            long time = delay < 0 ? 0 : System.currentTimeMillis() / 1000;
            results.put(tag, new OutboundGroupItem() {
                @Override
                public String getTag() {
                    return tag;
                }

                @Override
                public long getURLTestTime() {
                    return time;
                }

                @Override
                public int getURLTestDelay() {
                    return Math.max(delay, 0);
                }
            });
        }
        Iterator<OutboundGroupItem> items = new ArrayList<>(results.values()).iterator();
        handler.writeOutbounds(new OutboundGroupItemIterator() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public OutboundGroupItem next() {
                return items.next();
            }
        });
    }

    public void closeConnection(String id) throws Exception {
    }
}
