/*
 * Tracks URL-test latencies that the core's command client reports for one country's nodes and
 * turns them into JSON summaries. It also watches log lines for device-limit markers and LAN-share
 * connection traffic. The constructor resolves the country's candidate tags, sizes the probe
 * window and builds the CommandClient with this object as handler. The client's callbacks fill
 * urlTestResults and the per-tag delayHistory, which describeGroup, describeSelected and
 * addRecentDelays read. requestProbe marks a probe window and hands work to a single-thread
 * executor. Once closed is set, no results are shown and no history is added, while static
 * LanShare and RequestCooldown state is shared under their own locks.
 */
package app.account;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import io.mi1980.poc.TunService;
import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEventIterator;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LatencyTracker implements CommandClientHandler {

    public final CommandClient commandClient;
    public final String groupTag;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Replaced as a whole by writeOutbounds with an unmodifiable map, so readers take one
     * reference as a snapshot and iterate it without locking.
     */
    public volatile Map<String, TimedDelay> urlTestResults = Collections.emptyMap();
    /**
     * Per-tag history of at most five measurements, oldest first, with repeated timestamps
     * skipped; every access locks this map itself.
     */
    public final HashMap<String, ArrayDeque<TimedDelay>> delayHistory = new HashMap<>();
    /**
     * Wall-clock seconds at which the latest probe began; while it is zero no node counts as a
     * candidate in describeGroup.
     */
    public volatile long lastProbeTime;
    /**
     * Elapsed-realtime millis of the probe start, compared with probeWindowMs so wall-clock
     * changes cannot stretch or shorten the window.
     */
    public volatile long lastProbeElapsed;
    public final HashSet<String> candidateTags = new HashSet<>();
    public final long probeWindowMs;
    public volatile boolean probing;
    public volatile boolean connected;
    public volatile boolean closed;
    /**
     * False when the constructor found RequestCooldown.count ahead of lastIndex, meaning a command
     * server was created after the previous tracker synced them.
     */
    public final boolean sameSession;
    public volatile long connectedElapsed;
    public Set<String> groupTags = Collections.emptySet();
    /**
     * True when some candidate tag is missing from the country's groups; requestProbe ignores
     * non-explicit requests unless this holds.
     */
    public final boolean hasUnlisted;
    public volatile String selectedTag = "";

    public LatencyTracker(String tag, String country, String subscriptionJson) throws JSONException {
        boolean restoredSession = false;

        // ServiceStartTask bumps RequestCooldown.count under this same lock each time it creates a
        // command server; syncing lastIndex here means only the first tracker built after that
        // sees restoredSession.
        synchronized (RequestCooldown.class) {
            int liveIndex = RequestCooldown.lastIndex;
            int currentCount = RequestCooldown.count;
            if (liveIndex != currentCount) {
                RequestCooldown.lastIndex = currentCount;
                restoredSession = true;
            }
        }
        sameSession = !restoredSession;

        this.groupTag = tag;
        // Throws JSONException when data.nodes is missing, so a malformed subscription fails
        // construction before any client is created.
        JSONArray nodes = new JSONObject(subscriptionJson).getJSONObject("data").getJSONArray("nodes");
        HashSet<String> candidates = new HashSet<>();
        for (int index : CoreConfigs.collectNodeIndexes(subscriptionJson, country, null)) {
            JSONObject node = nodes.getJSONObject(index);
            candidates.add(NodeUtil.formatNodeTag(node.getLong("id")));
        }

        HashSet<String> known = new HashSet<>();
        // Only groups whose country matches contribute, so known holds the tags of this country's
        // grouped nodes and candidates may exceed it.
        for (NodeGroup group : VpnDiagnostics.buildGroupsWithAuto(subscriptionJson)) {
            if (group.country.equals(country)) {
                for (int index : group.nodeIndexes) {
                    known.add(NodeUtil.formatNodeTag(nodes.getJSONObject(index).getLong("id")));
                }
            }
        }
        hasUnlisted = !known.containsAll(candidates);
        groupTags = Collections.unmodifiableSet(known);
        candidateTags.addAll(candidates);
        int unlistedCount = 0;
        for (String node : candidateTags) {
            if (!known.contains(node)) unlistedCount++;
        }
        // the probe window grows with the number of nodes outside the group
        long baseProbeWindowMs = 16000L;
        // Rounds unlisted nodes up to blocks of six at 3 s each, kept between 16 s and 45 s: 0
        // unlisted gives 16000, 40 gives (45/6)=7 blocks = 21000, 100 gives 17 blocks = 51000,
        // capped to 45000.
        probeWindowMs = Math.min(45000L, Math.max(baseProbeWindowMs, (unlistedCount + 5) / 6 * 3000L));

        CommandClientOptions options = new CommandClientOptions();
        options.addCommand(5);
        options.addCommand(0);
        // The extra command is requested only while LanShare has selected addresses, which is when
        // writeConnectionEvents has counters to update.
        if (!LanShare.selectedAddresses.isEmpty()) options.addCommand(4);
        // This object is passed as handler, so the client's callbacks arrive on the methods below.
        commandClient = new CommandClient(this, options);
    }

    /**
     * Reports the lowest accepted delay among a group's nodes. latencyState is ok when one was
     * accepted, testing when a candidate lacks a usable result during an active probe, unreachable
     * when candidates exist but none answered, and unknown otherwise.
     */
    public final JSONObject describeGroup(NodeGroup group, JSONArray nodes) throws JSONException {
        // Seconds, to match TimedDelay.timestamp and lastProbeTime in the comparisons below.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        // Read once so every node in the loop is judged against the same snapshot.
        Map<String, TimedDelay> results = urlTestResults;
        int bestIndex = -1;
        int bestDelay = Integer.MAX_VALUE;
        long newestMeasurement = 0L;
        boolean includesCandidate = false;
        boolean testing = false;
        boolean bestIsCandidate = false;

        for (int nodeIndex : group.nodeIndexes) {
            String tag = NodeUtil.formatNodeTag(nodes.getJSONObject(nodeIndex).getLong("id"));
            TimedDelay measurement = results.get(tag);
            // With lastProbeTime at zero no tag is a candidate, so before any probe stale or
            // missing results give unknown rather than testing or unreachable.
            boolean isCandidate = lastProbeTime > 0L && candidateTags.contains(tag);
            includesCandidate |= isCandidate;
            // a measurement counts only while fresh and, for probed candidates, only when taken after the probe started
            if (!closed && measurement != null && measurement.timestamp > 0L && nowSeconds >= measurement.timestamp
                    && nowSeconds - measurement.timestamp <= 60L && measurement.delay >= 0
                    && (!isCandidate || measurement.timestamp >= lastProbeTime)) {
                int delay = measurement.delay;
                if (delay < bestDelay) {
                    bestDelay = delay;
                    bestIndex = nodeIndex;
                    bestIsCandidate = isCandidate;
                }
                // Only accepted measurements advance measuredAt, so it stays 0 when nothing
                // qualified.
                newestMeasurement = Math.max(newestMeasurement, measurement.timestamp);
            } else if (isCandidate && isProbeActive()) {
                testing = true;
            }
        }

        // delayMs is JSON null when no node was accepted, since bestDelay then still holds the
        // Integer.MAX_VALUE sentinel.
        JSONObject value = new JSONObject().put("delayMs", bestDelay == Integer.MAX_VALUE ? JSONObject.NULL : Integer.valueOf(bestDelay)).put("measuredAt", newestMeasurement).put("latencyState", bestDelay != Integer.MAX_VALUE ? "ok" : testing ? "testing" : includesCandidate ? "unreachable" : "unknown");
        if (bestIndex >= 0) {
            // History window is the last 60 s, narrowed to the probe start when the winner is a
            // candidate: now=1000 and probe at 980 give history from 980, while a probe at 900
            // gives 940.
            addRecentDelays(value, nodes.getJSONObject(bestIndex), Math.max(nowSeconds - 60L, bestIsCandidate ? lastProbeTime : 0L), nowSeconds);
            return value;
        }
        return value;
    }

    /**
     * Reports the selected outbound only when its result is at most six seconds old; otherwise, or
     * once closed, it returns an empty object because the empty tag is looked up.
     */
    public final JSONObject describeSelected(JSONArray nodes) throws JSONException {
        long recentMinute = 60L;
        JSONObject value = new JSONObject();
        String activeTag = closed ? "" : selectedTag;
        TimedDelay measurement = urlTestResults.get(activeTag);
        long nowSeconds = System.currentTimeMillis() / 1000L;
        if (measurement != null && measurement.timestamp > 0L && nowSeconds >= measurement.timestamp && nowSeconds - measurement.timestamp <= 6L) {
            // The scan does not stop at the first match, so nodes sharing an id would overwrite
            // the keys with the last one's values.
            for (int index = 0; index < nodes.length(); index++) {
                JSONObject node = nodes.getJSONObject(index);
                boolean matchesActive = NodeUtil.formatNodeTag(node.getLong("id")).equals(activeTag);
                if (matchesActive) {
                    value.put("nodeId", node.getLong("id")).put("delayMs", measurement.delay);
                    addRecentDelays(value, node, nowSeconds - recentMinute, nowSeconds);
                    JSONObject country = node.optJSONObject("country");
                    if (country != null) value.put("country", country);
                }
            }
        }
        return value;
    }

    /**
     * Always sets displayNodeId and latencyFactor when present; recentDelaysMs is added only when
     * some history entry falls in the inclusive window.
     */
    public final void addRecentDelays(JSONObject value, JSONObject node, long earliestSeconds, long latestSeconds) throws JSONException {
        value.put("displayNodeId", node.getLong("id"));
        if (node.has("latency_factor_v2")) value.put("latencyFactor", node.get("latency_factor_v2"));
        JSONArray recentDelays = new JSONArray();
        synchronized (delayHistory) {
            ArrayDeque<TimedDelay> history = delayHistory.get(NodeUtil.formatNodeTag(node.getLong("id")));
            if (history != null) {
                for (TimedDelay measurement : history) {
                    boolean inWindow = measurement.timestamp >= earliestSeconds && measurement.timestamp <= latestSeconds;
                    if (inWindow) recentDelays.put(measurement.delay);
                }
            }
        }
        if (recentDelays.length() > 0) value.put("recentDelaysMs", recentDelays);
    }

    public final boolean isProbeActive() {
        // Active while probing is set or within probeWindowMs of the last probe start; closing the
        // tracker ends it at once.
        return !closed && (probing || lastProbeElapsed > 0L && SystemClock.elapsedRealtime() - lastProbeElapsed < probeWindowMs);
    }

    /**
     * Synchronized so two callers cannot both start a probe; it throws while the client is not
     * connected or is closed, and returns quietly if a probe is already running.
     */
    public final synchronized void requestProbe(boolean explicitRequest) {
        if (closed || !connected) throw new IllegalStateException("测速服务尚未就绪，请稍后重试");
        if (isProbeActive()) return;
        // Automatic requests probe only when there are candidates outside the country's groups.
        if (!explicitRequest && !hasUnlisted) return;
        // Both clocks are recorded: wall seconds to filter measurements, elapsed millis to time
        // the window.
        lastProbeTime = System.currentTimeMillis() / 1000L;
        lastProbeElapsed = SystemClock.elapsedRealtime();
        probing = true;
        executor.execute(new DeferredTask(this, explicitRequest));
    }

    @Override
    public final void connected() {
        if (closed) return;
        // writeLogs uses this time to ignore device-limit markers during the first 1.5 s of a
        // same-session connection.
        connectedElapsed = SystemClock.elapsedRealtime();
        connected = true;
    }

    @Override
    public final void clearLogs() {
    }

    @Override
    public final void disconnected(String reason) {
        connected = false;
    }

    @Override
    public final void initializeClashMode(StringIterator modeList, String currentMode) {
    }

    @Override
    public final void setDefaultLogLevel(int level) {
    }

    @Override
    public final void updateClashMode(String mode) {
    }

    /**
     * Only connections on inbounds whose name starts with lan-share- are counted. Open or updated
     * connections store their source IP and running byte total per connection id. A close drops
     * both entries and merges its total into the per-IP total.
     */
    @Override
    public final void writeConnectionEvents(ConnectionEvents events) {
        boolean closeEvent;
        String sourceAddress;
        long totalBytes;
        ConnectionEventIterator iterator = events.iterator();
        while (iterator.hasNext()) {
            ConnectionEvent connectionEvent = iterator.next();
            Connection connection = connectionEvent.getConnection();
            if (connection == null) continue;
            String connectionId = connection.getID();
            String inbound = connection.getInbound();
            String source = connection.getSource();
            totalBytes = connection.getUplinkTotal() + connection.getDownlinkTotal();
            // Type 2 is handled as a close; any other type is treated as an open or update
            // snapshot.
            closeEvent = connectionEvent.getType() == 2L;
            if (inbound == null || source == null || !inbound.startsWith("lan-share-")) {
                continue;
            }
            sourceAddress = source;
            if (sourceAddress.contains(":")) {
                sourceAddress = sourceAddress.substring(0, sourceAddress.lastIndexOf(58));
            }
            synchronized (LanShare.lock) {
                if (closeEvent) {
                    LanShare.connectionIps.remove(connectionId);
                    LanShare.connectionBytes.remove(connectionId);
                    LanShare.totalBytesByIp.merge(sourceAddress, Long.valueOf(totalBytes), new SumOperator(0));
                } else {
                    LanShare.connectionIps.put(connectionId, sourceAddress);
                    LanShare.connectionBytes.put(connectionId, Long.valueOf(totalBytes));
                }
            }
        }
    }

    @Override
    public final void writeGroups(OutboundGroupIterator groups) {
    }

    /**
     * Each entry passes through two independent checks: a device-limit marker that may start the
     * request cooldown, and an inbound-connection pattern that may raise a new-device
     * notification.
     */
    @Override
    public final void writeLogs(LogIterator messages) {
        while (messages.hasNext()) {
            LogEntry logEntry = messages.next();
            if (logEntry == null) continue;
            boolean shouldNotify = false;
            String outbound = null;
            String message = logEntry.getMessage();

            if (message != null) {
                String marker = "MI1980_DEVICE_LIMIT outbound=";
                int markerIndex = message.indexOf(marker);
                // The tag runs from after the marker to the next whitespace; e.g.
                // outbound="node-7", is stripped of the trailing comma and quote and then the
                // leading quote, leaving node-7.
                if (markerIndex >= 0 && (markerIndex += marker.length()) < message.length() && !Character.isWhitespace(message.charAt(markerIndex))) {
                    int end = markerIndex;
                    while (end < message.length() && !Character.isWhitespace(message.charAt(end))) end++;
                    String rawTag = message.substring(markerIndex, end);
                    while (!rawTag.isEmpty() && "\"',;)".indexOf(rawTag.charAt(rawTag.length() - 1)) >= 0) {
                        rawTag = rawTag.substring(0, rawTag.length() - 1);
                    }
                    while (!rawTag.isEmpty() && "\"'(".indexOf(rawTag.charAt(0)) >= 0) rawTag = rawTag.substring(1);
                    outbound = rawTag.isEmpty() ? null : rawTag;
                }
            }
            if (outbound != null && !closed) {
                boolean sameSession = this.sameSession;
                long connectedAt = this.connectedElapsed;
                long nowElapsed = SystemClock.elapsedRealtime();
                Set<String> allOutbounds = groupTags;
                synchronized (RequestCooldown.class) {
                    // Markers count when the session was restored or at least 1.5 s after
                    // connecting, and only for an outbound in this country's group.
                    if ((!sameSession || connectedAt > 0L && nowElapsed - connectedAt >= 1500L)
                            && allOutbounds != null && !allOutbounds.isEmpty() && allOutbounds.contains(outbound)) {
                        RequestCooldown.entries.put(outbound, nowElapsed);
                        // the cooldown starts once every outbound of the group hit the limit within the last minute
                        boolean allCooling = true;
                        for (String sibling : allOutbounds) {
                            Long limitedAt = (Long) RequestCooldown.entries.get(sibling);
                            // An entry counts only if recorded within the last minute and not
                            // later than now.
                            boolean cooledDown = limitedAt != null && nowElapsed - limitedAt < 60000L && nowElapsed >= limitedAt;
                            if (!cooledDown) {
                                allCooling = false;
                                break;
                            }
                        }
                        if (allCooling) RequestCooldown.cooldownStart = nowElapsed;
                    }
                }
            }
            // The second check reads the message again and runs whether or not a marker was found.
            message = logEntry.getMessage();
            Context context = LanShare.appContext;
            if (message == null || context == null || LanShare.selectedAddresses.isEmpty()) continue;
            Matcher match = LanShare.inboundPattern.matcher(message);
            if (!match.find()) continue;
            String source = match.group(1);
            // Skips sources outside private IPv4 ranges and devices already allowed.
            if (!LanShare.isPrivateIpv4(source) || LanShare.loadAllowedDevices(context).contains(source)) continue;
            synchronized (LanShare.lock) {
                if (LanShare.knownDevices.contains(source)) continue;
                long nowMillis = System.currentTimeMillis();
                LinkedHashMap recentConnections = LanShare.recentConnections;
                Long lastConnection = (Long) recentConnections.get(source);
                // Notifies at most once per 120 s per source; without a notification the stored
                // time stays at the earlier entry, so repeated attempts do not keep pushing the
                // window forward.
                if (lastConnection == null || nowMillis - lastConnection > 120000L) {
                    shouldNotify = true;
                }
                if (lastConnection != null && !shouldNotify) {
                    nowMillis = lastConnection;
                }
                recentConnections.put(source, nowMillis);
            }
            SessionStore sessionStore = LanShare.service;

            if (shouldNotify && sessionStore != null) {
                TunService tunService = (TunService) sessionStore.prefs;
                try {
                    NotificationManager manager = (NotificationManager) tunService.getSystemService("notification");
                    // Notification channels exist from API 26, so the channel is created only
                    // there.
                    if (Build.VERSION.SDK_INT >= 26) {
                        NotificationHelper.prepareChannel();
                        manager.createNotificationChannel(NotificationHelper.createLanShareChannel());
                    }
                    Intent launchIntent = tunService.getPackageManager().getLaunchIntentForPackage(tunService.getPackageName());
                    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationHelper.createLanShareBuilder(tunService) : new Notification.Builder(tunService);
                    builder.setContentTitle("有新设备想使用你的网络").setContentText(source.concat(" · 打开 T0 VPN 允许或拒绝")).setSmallIcon(android.R.drawable.stat_sys_upload).setAutoCancel(true);
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        builder.setContentIntent(PendingIntent.getActivity(tunService, 1, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                    // The fixed id replaces any earlier new-device notification instead of
                    // stacking them; failures are swallowed so log processing continues.
                    manager.notify(1981, builder.build());
                } catch (Exception notificationError) {
                }
            }
        }
    }

    /**
     * Collects results only for tags starting with mi1980-node-. Valid results are appended to
     * history, and the map is then published as the new urlTestResults. If closed, it returns
     * before touching either.
     */
    @Override
    public final void writeOutbounds(OutboundGroupItemIterator outbounds) {
        Map<String, TimedDelay> measurements = new HashMap<>();
        while (outbounds.hasNext()) {
            OutboundGroupItem item = outbounds.next();
            boolean isManagedNode = item.getTag().startsWith("mi1980-node-");
            if (isManagedNode) {
                measurements.put(item.getTag(), new TimedDelay(item.getURLTestTime(), item.getURLTestDelay()));
            }
        }
        if (closed) return;
        synchronized (delayHistory) {
            for (Map.Entry<String, TimedDelay> itemEntry : measurements.entrySet()) {
                TimedDelay measurement = itemEntry.getValue();
                // Results with no timestamp or a negative delay stay out of history but are still
                // published in urlTestResults.
                if (measurement.timestamp <= 0L || measurement.delay < 0) continue;
                ArrayDeque<TimedDelay> history = delayHistory.get(itemEntry.getKey());
                if (history == null) {
                    history = new ArrayDeque<>();
                    delayHistory.put(itemEntry.getKey(), history);
                }
                // The core can report the same test again; an equal timestamp to the newest entry
                // is skipped so history holds distinct tests.
                if (!history.isEmpty() && history.peekLast().timestamp == measurement.timestamp) continue;
                // After the append the deque is trimmed from the front to keep the five newest.
                history.addLast(measurement);
                while (history.size() > 5) history.removeFirst();
            }
        }
        urlTestResults = Collections.unmodifiableMap(measurements);
    }

    @Override
    public final void writeStatus(StatusMessage status) {
    }
}
