/*
 * Runs the VPN as an Android VpnService that also serves as the libbox platform interface and
 * command-server handler. Start, stop, reload, revoke and destroy requests bump a shared
 * generation counter and are posted as named tasks to one static core thread, so lifecycle work
 * runs in posting order off the main thread. buildConfig assembles the core JSON from the stored
 * profile, the bundled rule sets and optional LAN sharing inbounds, and the core then calls back
 * into openTun, the default-interface monitor and getInterfaces to bring the tunnel up.
 * shutdownVpn releases the tunnel, command server, network callback and LAN share state. Static
 * fields such as running, status, mode and nodeIndex let other components read the session state.
 */
package io.mi1980.poc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.util.Log;

import androidx.lifecycle.SmallTask;

import app.channel.ChannelDispatcher;

import io.flutter.plugin.editing.Api26Helper;
import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.CommissionOperations;
import app.account.CoreConfigs;
import app.account.DispatchTask;
import app.account.IteratorAdapter;
import app.account.LanShare;
import app.account.LanShareEntry;
import app.account.LatencyTracker;
import app.account.NodeGroup;
import app.account.NodeUtil;
import app.account.NotificationHelper;
import app.account.SelectionPollTask;
import app.account.ServiceStartTask;
import app.account.SessionStore;
import app.account.SumOperator;
import app.account.TunNetworkCallback;
import app.account.TunReloadTask;
import app.account.TunServiceTask;
import app.account.UiTaskRunnable;
import app.account.ValidationException;
import app.account.VpnDiagnostics;
import app.account.VpnHelper;

/**
 * The core calls into this service through PlatformInterface for tunnel, interface and user
 * queries, and through CommandServerHandler when it asks for a reload or stop.
 */
public class TunService extends VpnService implements PlatformInterface, CommandServerHandler {
    private static final String EXTRA_MODE = "extra_mode";
    private static final String EXTRA_NODE_INDEX = "extra_node_index";
    /**
     * Request IDs come from requestCounter in requestReload; onStartCommand keeps the largest one
     * seen in lastRequestId through Math.max, so an older intent delivered late never lowers it.
     */
    private static final String EXTRA_REQUEST_ID = "io.mi1980.poc.request_id";
    private static final String ACTION_STOP = "io.mi1980.poc.action.STOP";
    private static final String ACTION_RELOAD = "io.mi1980.poc.action.RELOAD";
    /**
     * The same ID is used by startForeground and by refreshNotification, so each refresh replaces
     * the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1980;
    public static final AtomicLong requestCounter = new AtomicLong();
    /**
     * Static and shared by every instance of the service, so tasks posted by an earlier instance
     * and by a later one run on the same single thread, one at a time, in posting order.
     */
    public static final Handler coreHandler;

    static {
        // The thread is started once when the class loads and is never quit here, so it outlives
        // any single service instance.
        HandlerThread coreThread = new HandlerThread("MI1980-Core");
        coreThread.start();
        coreHandler = new Handler(coreThread.getLooper());
    }

    /**
     * Incremented by every start command (including stop intents), by onRevoke, onDestroy and
     * serviceStop; start and native tasks receive a token taken from it, while serviceReload
     * passes the current value without incrementing.
     */
    public final AtomicInteger generation = new AtomicInteger();
    /**
     * An alias of coreHandler, so instance methods post onto the shared core thread.
     */
    public final Handler workHandler = coreHandler;
    /**
     * Set only by openTun after establish succeeds; shutdownVpn takes it, nulls the field and then
     * closes it.
     */
    public ParcelFileDescriptor tunDescriptor;
    public ConnectivityManager connectivityManager;
    public TunNetworkCallback networkCallback;
    /**
     * Reset to an empty string both before each config build and on shutdown.
     */
    public String rememberedTag = "";
    /**
     * Set first in onDestroy; serviceReload and serviceStop ignore core requests once it is true.
     */
    public volatile boolean destroyed;
    /**
     * Holds the choice key only when it starts with "country:" and the build succeeded; any other
     * key, or no key, leaves it null.
     */
    public String activeChoice;
    /**
     * Cancelled before each config build, on shutdown and at the start of startTelemetry, and
     * posted again at the end of startTelemetry, so at most one copy is queued from these paths.
     */
    public final SelectionPollTask refreshRunnable = new SelectionPollTask(this, 1);
    /**
     * The profile generation the current config was built against; startTelemetry hands it to the
     * LatencyTracker and shutdownVpn clears it.
     */
    public String profileGeneration;
    /**
     * Reset to false whenever telemetry restarts.
     */
    public volatile boolean selectionConfirmed;
    /**
     * Both fields are reset on every build and set together only when a LAN share port was found,
     * so an empty list pairs with port 0.
     */
    public List<LanShareEntry> lanShareAddresses = Collections.emptyList();
    public int lanSharePort;

    /**
     * Adds the core's explicit routes when it supplied any; otherwise, if the tunnel has at least
     * one address of that family, adds a prefix-0 default route so all traffic of that family
     * enters the tunnel. With neither routes nor addresses, nothing is added for the family.
     */
    public static void addRoutes(
            VpnService.Builder builder,
            RoutePrefixIterator routes,
            RoutePrefixIterator addresses,
            String defaultRoute) {
        if (routes.hasNext()) {
            while (routes.hasNext()) {
                RoutePrefix route = routes.next();
                builder.addRoute(route.address(), route.prefix());
            }
        } else if (addresses.hasNext()) {
            builder.addRoute(defaultRoute, 0);
        }
    }

    /**
     * The display tracker for the running session, replaced by startTelemetry and detached by
     * stopDisplaySession; volatile so static callers on other threads see the latest instance.
     */
    public static volatile LatencyTracker displaySession;

    /**
     * Finds every LAN share connection key whose recorded IP equals dest and hands the list to the
     * display tracker's executor; nothing is posted when no session exists or nothing matches.
     */
    public static void notifyLanShareKeys(String dest) {
        // Read once into a local so a concurrent stopDisplaySession clearing the field cannot
        // cause a null dereference halfway through.
        LatencyTracker tracker = displaySession;
        if (tracker == null) {
            return;
        }
        List<String> keys = new ArrayList<>();
        // The connection map is scanned under LanShare.lock, but the executor call happens after
        // the lock is released so UI work never runs while it is held.
        synchronized (LanShare.lock) {
            for (Map.Entry<String, String> entry : LanShare.connectionIps.entrySet()) {
                if (dest.equals(entry.getValue())) {
                    keys.add(entry.getKey());
                }
            }
        }
        if (!keys.isEmpty()) {
            tracker.executor.execute(new UiTaskRunnable(1, tracker, keys));
        }
    }

    /**
     * Detaches the static reference before closing, so new callers see no session while the old
     * one shuts down.
     */
    public static void stopDisplaySession() {
        LatencyTracker tracker = displaySession;
        displaySession = null;
        if (tracker == null) {
            return;
        }
        // Closing happens under the tracker's own monitor and the closed flag makes a second call
        // return early, so two concurrent stops close the tracker once.
        synchronized (tracker) {
            if (tracker.closed) {
                return;
            }
            tracker.closed = true;
            tracker.connected = false;
            tracker.urlTestResults = Collections.emptyMap();
            tracker.selectedTag = "";
            // The history list has its own lock, taken inside the tracker lock, because it is
            // guarded separately from the other tracker fields.
            synchronized (tracker.delayHistory) {
                tracker.delayHistory.clear();
            }
            // A failed disconnect is ignored so the executor is still shut down below.
            try {
                tracker.commandClient.disconnect();
            } catch (Exception ignored) {
            }
            tracker.executor.shutdown();
        }
    }
    /**
     * Incremented by postTask for every queued lifecycle task; hasPendingTasks reports whether it
     * is non-zero.
     */
    public static final AtomicInteger pendingTasks = new AtomicInteger();
    /**
     * User-visible status text, set to the starting text in onStartCommand and to the disconnected
     * text at the end of shutdownVpn.
     */
    public static volatile String status = "未连接";
    public static volatile boolean running = false;
    /**
     * True only while shutdownVpn runs; refreshNotification, serviceReload and serviceStop return
     * early during that window.
     */
    public volatile boolean stopping;
    /**
     * Static so requestReload can resend the current mode and node index; getModeLabel treats
     * "rule" as rule mode and any other value as global.
     */
    public static volatile String mode = "global";
    public static volatile int nodeIndex = 0;
    public CommandServer commandServer;
    public static volatile long lastRequestId;
    /**
     * The per-app routing actually applied by the last successful openTun, cleared on shutdown.
     */
    public static volatile CommissionOperations activeAppConfig;
    /**
     * Must be set before the core calls openTun, which throws when it is still null.
     */
    public CommissionOperations appConfig;

    public static String getModeLabel() {
        return "rule".equals(mode) ? "规则模式" : "全局模式";
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean hasPendingTasks() {
        return pendingTasks.get() != 0;
    }

    /**
     * The counter is incremented before posting so hasPendingTasks is already true once the task
     * is queued; the task and its name are wrapped in a DispatchTask.
     */
    public final void postTask(String name, Runnable task) {
        pendingTasks.incrementAndGet();
        workHandler.post(new DispatchTask(this, task, name, 7));
    }

    /**
     * Does nothing unless a session is running; otherwise sends a RELOAD intent carrying the
     * current mode, node index and a fresh request ID back to this service.
     */
    public static void requestReload(Context context) {
        if (!running) {
            return;
        }
        Intent intent = new Intent(context, TunService.class)
                .setAction(ACTION_RELOAD)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_NODE_INDEX, nodeIndex)
                .putExtra(EXTRA_REQUEST_ID, requestCounter.incrementAndGet());
        // From API 26 a service started from the background must be started as a foreground
        // service; onStartCommand then calls startForeground for every non-stop intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Api26Helper.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * LanShare receives the application context and a SessionStore for this service before
     * super.onCreate, then the notification channel and connectivity manager are prepared.
     */
    @Override
    public final void onCreate() {
        SessionStore session = new SessionStore((Object) this);
        LanShare.appContext = getApplicationContext();
        LanShare.service = session;
        super.onCreate();
        // The VPN channel must exist on API 26 and later before startForeground can post the
        // notification built on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationHelper.createVpnChannel();
            NotificationHelper.setChannelDescription(channel);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Kept for the default-interface monitor, which registers and looks up networks through
        // it.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Every command bumps the generation, stop requests included, so work queued for an
        // earlier command sees a different value than the current one.
        int token = generation.incrementAndGet();
        long requestId = intent == null ? 0 : intent.getLongExtra(EXTRA_REQUEST_ID, 0);
        // A null intent is handled exactly like an explicit stop; the stop task is given the
        // startId rather than the generation token.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            postTask("stop", new TunReloadTask(this, startId, 2));
            lastRequestId = Math.max(lastRequestId, requestId);
            return START_NOT_STICKY;
        }
        // A missing mode extra falls back to "global" and a missing node index to 0.
        String requestedMode = intent.getStringExtra(EXTRA_MODE) == null ? "global" : intent.getStringExtra(EXTRA_MODE);
        int requestedNodeIndex = intent.getIntExtra(EXTRA_NODE_INDEX, 0);
        String action = intent.getAction();
        // startForeground runs synchronously here, before the start task is queued, so the
        // foreground requirement of startForegroundService is met even though the core starts
        // later on the core thread.
        startForeground(NOTIFICATION_ID, buildNotification());
        status = "正在启动本地代理";
        // The task carries the token from this command together with the requested mode, node,
        // action and startId.
        postTask("start", new ServiceStartTask(this, token, requestedMode, requestedNodeIndex, action, startId));
        lastRequestId = Math.max(lastRequestId, requestId);
        return START_NOT_STICKY;
    }

    /**
     * Called when the system withdraws the VPN; the generation bump and the revoke task follow the
     * same path as the other lifecycle events.
     */
    @Override
    public final void onRevoke() {
        generation.incrementAndGet();
        postTask("revoke", new TunServiceTask(this, 1));
    }

    @Override
    public final void onDestroy() {
        // Set before posting the destroy task so core callbacks arriving afterwards are ignored by
        // serviceReload and serviceStop.
        destroyed = true;
        generation.incrementAndGet();
        postTask("destroy", new TunServiceTask(this, 0));
        super.onDestroy();
    }

    /**
     * Builds the core JSON for one session and records the profile generation, the country choice
     * and the LAN share port it was built for. The profile generation is read before building and
     * compared after, so a profile change during the build aborts with an exception instead of
     * returning a stale config.
     */
    public final String buildConfig(int selectedNode, String selectedMode) throws IOException, NoSuchAlgorithmException, JSONException, ValidationException {
        // Any previous display session and queued poll are stopped first, so old telemetry never
        // runs alongside the config being built.
        stopDisplaySession();
        workHandler.removeCallbacks(refreshRunnable);
        activeChoice = null;
        rememberedTag = "";
        String geoIpPath = "";
        // Only rule mode extracts the bundled rule sets; other modes pass an empty GeoIP path to
        // the config builder.
        if ("rule".equals(selectedMode)) {
            String manifestText;
            try (InputStream input = getAssets().open("rules/manifest.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, length);
                }
                manifestText = bytes.toString(StandardCharsets.UTF_8.name());
            }
            JSONObject manifest = new JSONObject(manifestText);
            // Any manifest schema other than 1 aborts the build.
            if (manifest.getInt("schema") != 1) {
                throw new IllegalStateException("内置规则清单版本错误");
            }
            // The cache directory is named by the SHA-256 hex of the manifest text, so an
            // unchanged manifest reuses earlier files and a changed one gets a fresh directory.
            File cacheDirectory = new File(getFilesDir(), "rules/" + CoreConfigs.toHex(
                    MessageDigest.getInstance("SHA-256").digest(manifestText.getBytes(StandardCharsets.UTF_8))));
            if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
                throw new IllegalStateException("无法创建规则目录");
            }
            // The manifest must list exactly the GeoIP set plus the first four GEO_RULE_SETS tags:
            // counts must match and each name must remove one entry, so a duplicate or unknown
            // name throws. Example: five expected names, with geoip-cn listed twice, fail on the
            // second remove.
            Set<String> expected = new HashSet<>();
            expected.add("geoip-cn.srs");
            String[] tags = CoreConfigs.GEO_RULE_SETS;
            for (int i = 0; i < 4; i++) {
                expected.add(tags[i] + ".srs");
            }
            JSONArray files = manifest.getJSONArray("files");
            if (files.length() != expected.size()) {
                throw new IllegalStateException("内置规则数量错误");
            }
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                String name = item.getString("name");
                if (!expected.remove(name)) {
                    throw new IllegalStateException("内置规则名称错误");
                }
                String expectedSha256 = item.getString("sha256");
                File destination = new File(cacheDirectory, name);
                // An existing file is reused only if its SHA-256 equals the manifest hash; a
                // missing or changed file is rewritten from the asset.
                boolean current = destination.isFile();
                if (current) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream input = new FileInputStream(destination)) {
                        byte[] buffer = new byte[16 * 1024];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            digest.update(buffer, 0, length);
                        }
                    }
                    current = expectedSha256.equals(CoreConfigs.toHex(digest.digest()));
                }
                if (!current) {
                    // AtomicFile writes beside the target and replaces it only on finishWrite, so
                    // an interrupted write leaves the old file in place instead of a partial one.
                    AtomicFile atomicFile = new AtomicFile(destination);
                    FileOutputStream output = null;
                    boolean committed = false;
                    try {
                        byte[] bytes;
                        try (InputStream input = getAssets().open("rules/" + name)) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] chunk = new byte[16 * 1024];
                            int length;
                            while ((length = input.read(chunk)) != -1) {
                                buffer.write(chunk, 0, length);
                            }
                            bytes = buffer.toByteArray();
                        }
                        // The asset is checked against the manifest's byte count and hash before
                        // anything is written; a mismatch throws and leaves the destination
                        // untouched.
                        if (bytes.length != item.getLong("bytes")
                                || !expectedSha256.equals(CoreConfigs.toHex(
                                MessageDigest.getInstance("SHA-256").digest(bytes)))) {
                            throw new IllegalStateException("内置规则校验失败: " + name);
                        }
                        output = atomicFile.startWrite();
                        output.write(bytes);
                        atomicFile.finishWrite(output);
                        committed = true;
                    } finally {
                        // failWrite runs only when a stream was opened but the commit did not
                        // finish, for example when the write itself throws.
                        if (output != null && !committed) {
                            atomicFile.failWrite(output);
                        }
                    }
                }
            }
            geoIpPath = new File(cacheDirectory, "geoip-cn.srs").getAbsolutePath();
        }
        // A SessionStore for this service supplies the stored profile, its generation, the choice
        // key and the record of successful nodes.
        final SessionStore session = new SessionStore(this);
        // A pending profile refresh blocks the build until the app has applied the new profile.
        if (session.hasProfileRefreshRevision()) {
            throw new IllegalStateException("订阅已更新，请打开应用后重新连接");
        }
        // Read before any profile-dependent work so the comparison after the build can detect a
        // profile change during it.
        String expectedGeneration = session.getProfileGeneration();
        String profileJson = session.getProfileJson();
        if (profileJson == null) {
            throw new IllegalStateException("未登录，请先登录");
        }
        String panelRulesJson;
        // The panel rules asset is read for both the choice-key path and the plain node path.
        try (InputStream input = getAssets().open("rules/panel_rules.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, length);
            }
            panelRulesJson = bytes.toString(StandardCharsets.UTF_8.name());
        }
        String config;
        // With a stored choice key the config groups that choice's nodes under one urltest
        // outbound; without one the single selected node index is used directly.
        final String choiceKey = session.getChoiceKey();
        if (choiceKey != null) {
            long cachedNodeId;
            // The last node recorded as working for this choice is read under the session lock; -1
            // means none is recorded.
            synchronized (SessionStore.sessionLock) {
                cachedNodeId = session.getSuccessfulMembers().optLong(choiceKey, -1);
            }
            // The first group whose country equals the choice key is used; when no group matches,
            // a ValidationException asks the user to choose again.
            List<NodeGroup> groups = VpnDiagnostics.buildGroupsWithAuto(profileJson);
            NodeGroup selectedOption = null;
            for (NodeGroup group : groups) {
                if (group.country.equals(choiceKey)) {
                    selectedOption = group;
                    break;
                }
            }
            if (selectedOption == null) {
                throw new ValidationException("原选择已不可用，请重新选择国家或节点");
            }
            List<Integer> optionIndexes = selectedOption.nodeIndexes;
            // The template config is built for the group's first node; later only its outbounds
            // after index 0 are copied, so the template's first outbound is replaced by the
            // per-node outbounds and groups built below.
            String coreConfig = CoreConfigs.buildCoreConfig(selectedMode, profileJson, panelRulesJson, geoIpPath, optionIndexes.get(0));
            long initialNodeId = -1;
            // For country keys the urltest starts on the cached node if it is still in the
            // country's authorised list, otherwise on a random one. Example: ids [11, 12, 13] with
            // cached 12 start on 12; a cached -1 gives a random pick.
            if (choiceKey.startsWith("country:")) {
                List<Long> countryNodeIds = NodeUtil.getNodeIdsForCountry(profileJson, choiceKey);
                if (countryNodeIds.isEmpty()) {
                    throw new IllegalArgumentException("国家已无可用授权节点");
                }
                // Keep the last node that worked for this country if it is still authorised.
                initialNodeId = countryNodeIds.contains(cachedNodeId)
                        ? cachedNodeId
                        : countryNodeIds.get(NodeUtil.random.nextInt(countryNodeIds.size()));
            }
            JSONObject root = new JSONObject(coreConfig);
            JSONArray templateOutbounds = root.getJSONArray("outbounds");
            JSONArray outbounds = new JSONArray();
            JSONArray probeMembers = new JSONArray();
            JSONArray members = new JSONObject(profileJson).getJSONObject("data").getJSONArray("nodes");
            // One outbound is built for every node in the profile and tagged with its id; only
            // nodes whose index is in the chosen group also become urltest members. Example: group
            // indexes [2, 5] make nodes 2 and 5 the members.
            for (int i = 0; i < members.length(); i++) {
                JSONObject node = CoreConfigs.getProfileNode(i, profileJson);
                JSONObject outbound = CoreConfigs.buildOutbounds(node).getJSONObject(0);
                String tag = "mi1980-node-" + node.getLong("id");
                outbound.put("tag", tag);
                outbounds.put(outbound);
                if (optionIndexes.contains(i)) {
                    probeMembers.put(tag);
                }
            }
            if (optionIndexes.size() > 0) {
                CoreConfigs.getProfileNode(optionIndexes.get(0), profileJson);
            }
            // The urltest group "mi1980-out" probes its members every 2s with a tolerance of 100;
            // the mi1980_ keys are passed to the core unchanged, and the initial outbound is left
            // empty unless a positive node id was chosen above.
            outbounds.put(new JSONObject()
                    .put("type", "urltest")
                    .put("tag", "mi1980-out")
                    .put("outbounds", probeMembers)
                    .put("url", "http://www.gstatic.com/generate_204")
                    .put("interval", "2s")
                    .put("mi1980_fast_failover", true)
                    .put("mi1980_secondary_probe_url", "http://cp.cloudflare.com/generate_204")
                    .put("mi1980_interrupt_failed_connections", true)
                    .put("mi1980_dial_failover", true)
                    .put("mi1980_adaptive_probe", true)
                    .put("mi1980_initial_outbound", initialNodeId > 0 ? NodeUtil.formatNodeTag(initialNodeId) : "")
                    .put("tolerance", 100)
                    .put("idle_timeout", "30m")
                    .put("interrupt_exist_connections", false));
            JSONArray probeDetails = new JSONArray();
            // Candidate indexes for the choice key, minus those already in the group, form a
            // separate selector defaulting to its first entry; it is added only when at least one
            // candidate remains.
            Set<Integer> detailCandidates = CoreConfigs.collectNodeIndexes(profileJson, choiceKey, null);
            detailCandidates.removeAll(optionIndexes);
            for (int idx : detailCandidates) {
                JSONObject node = members.getJSONObject(idx);
                probeDetails.put(NodeUtil.formatNodeTag(node.getLong("id")));
            }
            if (probeDetails.length() > 0) {
                outbounds.put(new JSONObject()
                        .put("type", "selector")
                        .put("tag", "mi1980-probe")
                        .put("outbounds", probeDetails)
                        .put("default", probeDetails.getString(0))
                        .put("mi1980_probe_url", "http://www.gstatic.com/generate_204")
                        .put("mi1980_secondary_probe_url", "http://cp.cloudflare.com/generate_204")
                        .put("mi1980_probe_concurrency", 6));
            }
            // Starts at 1 so the template's first outbound is dropped and its remaining outbounds
            // follow the generated ones.
            for (int i = 1; i < templateOutbounds.length(); i++) {
                outbounds.put(templateOutbounds.get(i));
            }
            root.put("outbounds", outbounds);
            config = root.toString();
        } else {
            config = CoreConfigs.buildCoreConfig(selectedMode, profileJson, panelRulesJson, geoIpPath, selectedNode);
        }
        // A profile generation that changed during the build means the config may mix old and new
        // data, so the build is rejected.
        if (!expectedGeneration.equals(session.getProfileGeneration())) {
            throw new IllegalStateException("配置已更新，请重新连接");
        }
        profileGeneration = expectedGeneration;
        // Only country choices are remembered as the active choice.
        activeChoice = choiceKey != null && choiceKey.startsWith("country:") ? choiceKey : null;
        // LAN share state is cleared on every build and set again only when a usable port is
        // found.
        lanShareAddresses = Collections.emptyList();
        lanSharePort = 0;
        SharedPreferences lanPrefs = getApplicationContext().getSharedPreferences("t0-lan-share", MODE_PRIVATE);
        // LAN sharing is added only when the "enabled" preference is true; with no detected
        // addresses the port stays 0 and the config is unchanged.
        if (lanPrefs.getBoolean("enabled", false)) {
            List<LanShareEntry> detected = LanShare.listLanAddresses(this);
            int port = 0;
            if (!detected.isEmpty()) {
                int saved = getApplicationContext().getSharedPreferences("t0-lan-share", MODE_PRIVATE).getInt("port", 7890);
                int effective = 0;
                // While sharing is already active, its current port is reused without probing; a
                // zero port there falls through to the saved or scanned port.
                if (!LanShare.selectedAddresses.isEmpty()) {
                    effective = LanShare.port;
                }
                // Otherwise the saved port is used if it lies in 7890–7899 and is free, else the
                // first free port in that range. Example: saved 7890 busy and 7891 free gives
                // 7891; no free port leaves 0 and disables sharing.
                ChannelDispatcher portProbe = new ChannelDispatcher(6, detected);
                if (effective > 0) {
                    port = effective;
                } else if (saved >= 7890 && saved < 7900 && portProbe.isPortFree(saved)) {
                    port = saved;
                } else {
                    for (int i = 7890; i < 7900; i++) {
                        if (portProbe.isPortFree(i)) { port = i; break; }
                    }
                }
                // The chosen port is saved so the next session tries it first.
                if (port > 0) {
                    getApplicationContext().getSharedPreferences("t0-lan-share", MODE_PRIVATE).edit().putInt("port", port).apply();
                }
            }
            if (port > 0) {
                // The allow file is rewritten from the stored device list before the config
                // references its path.
                LanShare.writeAllowedFile(this, LanShare.loadAllowedDevices(this));
                JSONObject root = new JSONObject(config);
                File lanDir = new File(getFilesDir(), "lan-share");
                String allowListPath = new File(lanDir, "allow.json").getAbsolutePath();
                if (!detected.isEmpty() && port > 0) {
                    JSONArray inbounds = root.getJSONArray("inbounds");
                    JSONArray tags = new JSONArray();
                    // One mixed inbound per detected address, each on the same port. Example: two
                    // addresses give lan-share-0 and lan-share-1.
                    for (int i = 0; i < detected.size(); i++) {
                        String tag = "lan-share-" + i;
                        tags.put(tag);
                        inbounds.put(new JSONObject()
                                .put("type", "mixed")
                                .put("tag", tag)
                                .put("listen", detected.get(i).ip)
                                .put("listen_port", port));
                    }
                    JSONObject route = root.getJSONObject("route");
                    // The route section gets a rule_set array if it has none, and a local
                    // source-format set reading the allow file is appended.
                    JSONArray routeSets = route.optJSONArray("rule_set");
                    if (routeSets == null) {
                        routeSets = new JSONArray();
                        route.put("rule_set", routeSets);
                    }
                    routeSets.put(new JSONObject()
                            .put("type", "local")
                            .put("tag", "lan-share-allow")
                            .put("format", "source")
                            .put("path", allowListPath));
                    // The rule rejects traffic from the LAN inbounds whose source IP is not in the
                    // allow set; the inverted rule_set match selects the unlisted sources.
                    JSONObject lanRule = new JSONObject()
                            .put("type", "logical")
                            .put("mode", "and")
                            .put("rules", new JSONArray()
                                    .put(new JSONObject().put("inbound", tags))
                                    .put(new JSONObject()
                                            .put("rule_set", new JSONArray().put("lan-share-allow"))
                                            .put("rule_set_ip_cidr_match_source", true)
                                            .put("invert", true)))
                            .put("action", "reject");
                    // The reject rule is placed first so it is matched before every existing route
                    // rule; appended later, an earlier rule could route an unlisted device first.
                    JSONArray rules = route.getJSONArray("rules");
                    JSONArray merged = new JSONArray().put(lanRule);
                    for (int i = 0; i < rules.length(); i++) {
                        merged.put(rules.get(i));
                    }
                    route.put("rules", merged);
                }
                config = root.toString();
                // The detected addresses and port are published only after the config has been
                // rewritten successfully.
                lanShareAddresses = detected;
                lanSharePort = port;
            }
            VpnDiagnostics.appendLog(this, "client: lan share addresses=" + detected.size() + " port=" + port);
        }
        VpnDiagnostics.appendLog(this, "client: config built mode=" + selectedMode + " node=" + selectedNode + " profile=" + config.length() + " chars");
        return config;
    }

    /**
     * Tapping the notification reopens the launcher activity when the package has one; without a
     * launch intent the notification has no content intent.
     */
    public final Notification buildNotification() {
        PendingIntent contentIntent = null;
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(
                    this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // On API 26 and later the builder comes from the helper, tied to the channel created in
        // onCreate.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationHelper.createVpnBuilder(this)
                : new Notification.Builder(this);
        // Sharing counts as active while LanShare has selected addresses; the body then shows how
        // many allowed devices are stored.
        String body = !LanShare.selectedAddresses.isEmpty()
                ? "共享中 · " + LanShare.loadAllowedDevices(this).size() + " 台设备"
                : "本地 VPN 服务";
        builder.setContentTitle("T0 VPN")
                .setContentText(body)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true);
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    /**
     * Points the core's base and working paths at the files directory and its temp path at the
     * cache directory.
     */
    public final SetupOptions createSetupOptions() {
        SetupOptions options = new SetupOptions();
        options.setBasePath(getFilesDir().getAbsolutePath());
        options.setWorkingPath(getFilesDir().getAbsolutePath());
        options.setTempPath(getCacheDir().getAbsolutePath());
        options.setFixAndroidStack(true);
        options.setDebug(true);
        options.setLogMaxLines(1000L);
        // A fresh 16-byte random secret, hex-encoded to 32 characters, is generated on each call
        // for the command server.
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        options.setCommandServerSecret(CoreConfigs.toHex(secret));
        options.setOomKillerEnabled(false);
        options.setOomKillerDisabled(true);
        return options;
    }

    /**
     * Skipped when no session is running or shutdown is in progress, so a refresh never re-posts
     * the notification that shutdownVpn removes; posting errors are ignored.
     */
    public final void refreshNotification() {
        if (!running || stopping) {
            return;
        }
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the session in order: LAN share accounting, display and poll, tunnel descriptor,
     * command server, network monitor, then the foreground notification. Each resource field is
     * nulled before it is closed, so a second call finds nothing left to close.
     */
    public final void shutdownVpn() {
        stopping = true;
        // Each open connection's byte count is merged into the per-IP totals with SumOperator
        // before the connection maps are cleared, so counts still held there are folded into the
        // totals before the maps are emptied.
        synchronized (LanShare.lock) {
            for (Map.Entry<String, String> entry : LanShare.connectionIps.entrySet()) {
                Long bytes = LanShare.connectionBytes.get(entry.getKey());
                if (bytes != null) {
                    LanShare.totalBytesByIp.merge(entry.getValue(), bytes, new SumOperator(0));
                }
            }
            LanShare.connectionIps.clear();
            LanShare.connectionBytes.clear();
            LanShare.recentConnections.clear();
        }
        // Clearing the shared selection and port makes buildNotification and the next buildConfig
        // see sharing as inactive.
        LanShare.selectedAddresses = Collections.emptyList();
        LanShare.port = 0;
        stopDisplaySession();
        workHandler.removeCallbacks(refreshRunnable);
        activeChoice = null;
        profileGeneration = null;
        rememberedTag = "";
        ParcelFileDescriptor tun = tunDescriptor;
        tunDescriptor = null;
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
        }
        // closeService and close each swallow their own failure, so a failing closeService does
        // not prevent close; only a close failure is logged.
        CommandServer server = commandServer;
        commandServer = null;
        if (server != null) {
            try {
                server.closeService();
            } catch (Exception ignored) {
            }
            try {
                server.close();
            } catch (Exception exception) {
                Log.w("MI1980Poc", "command server close failed", exception);
            }
        }
        // The listener argument is not used by closeDefaultInterfaceMonitor, so null is passed.
        closeDefaultInterfaceMonitor(null);
        // STOP_FOREGROUND_REMOVE is the API 33 form; older versions use the boolean form, and both
        // remove the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        // running and status change only after everything is released, and stopping is cleared
        // last.
        running = false;
        status = "已断开";
        activeAppConfig = null;
        stopping = false;
    }

    /**
     * Protecting each socket the core opens keeps its outbound traffic off the tunnel, so proxied
     * connections do not loop back into the VPN.
     */
    @Override
    public final void autoDetectInterfaceControl(int fd) {
        protect(fd);
    }

    /**
     * Builds the Android tunnel from the core's options and this session's per-app rules and
     * returns the raw file descriptor for the core to read and write.
     */
    @Override
    public final int openTun(TunOptions options) {
        // A non-null prepare intent means the user's VPN consent is missing or was withdrawn.
        if (VpnService.prepare(this) != null) {
            throw new IllegalStateException("missing vpn permission");
        }

        VpnService.Builder builder = new Builder()
                .setSession("T0 VPN")
                .setMtu(options.getMTU());
        // On API 29 and later the helper adjusts the builder's metered setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnHelper.disableMetered(builder);
        }

        // Tunnel addresses of both families are always added, whether or not auto route is on.
        RoutePrefixIterator inet4Address = options.getInet4Address();
        while (inet4Address.hasNext()) {
            RoutePrefix address = inet4Address.next();
            builder.addAddress(address.address(), address.prefix());
        }

        RoutePrefixIterator inet6Address = options.getInet6Address();
        while (inet6Address.hasNext()) {
            RoutePrefix address = inet6Address.next();
            builder.addAddress(address.address(), address.prefix());
        }

        // DNS servers and routes are installed only with auto route; a null DNS mode counts as
        // "disabled" and adds no servers.
        if (options.getAutoRoute()) {
            String dnsMode = options.getDNSMode() == null ? "disabled" : options.getDNSMode().getValue();
            if (!"disabled".equals(dnsMode)) {
                StringIterator servers = options.getDNSServerAddress();
                while (servers.hasNext()) {
                    builder.addDnsServer(servers.next());
                }
            }

            // API 33 and later use the route addresses with a default-route fallback through
            // addRoutes; older versions add the route ranges as given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addRoutes(builder, options.getInet4RouteAddress(), options.getInet4Address(), "0.0.0.0");
                addRoutes(builder, options.getInet6RouteAddress(), options.getInet6Address(), "::");
            } else {
                RoutePrefixIterator inet4Route = options.getInet4RouteRange();
                while (inet4Route.hasNext()) {
                    RoutePrefix route = inet4Route.next();
                    builder.addRoute(route.address(), route.prefix());
                }
                RoutePrefixIterator inet6Route = options.getInet6RouteRange();
                while (inet6Route.hasNext()) {
                    RoutePrefix route = inet6Route.next();
                    builder.addRoute(route.address(), route.prefix());
                }
            }
        }

        // The per-app settings must exist before the tunnel can be built.
        CommissionOperations config = appConfig;
        if (config == null) {
            throw new IllegalStateException("应用代理配置尚未就绪");
        }
        Context appContext = getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        appContext.getSharedPreferences("t0_app_proxy", MODE_PRIVATE);
        String selfPackage = appContext.getPackageName();
        // config.api holds the saved exclude list and config.store the saved include list, as used
        // below.
        List<String> savedExclude = (List<String>) config.api;
        List<String> savedInclude = (List<String>) config.store;
        config.validateInclude();
        List<String> routed = new ArrayList<>();
        String effectiveMode = (String) config.mode;
        // In include mode only apps that are still installed are allowed; uninstalled ones are
        // skipped silently. Allowing none would leave the tunnel covering every app, so an empty
        // result throws.
        if ("include".equals(effectiveMode)) {
            for (String pkg : savedInclude) {
                try {
                    pm.getApplicationInfo(pkg, 0);
                    builder.addAllowedApplication(pkg);
                    routed.add(pkg);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            if (routed.isEmpty()) {
                throw new IllegalArgumentException("所选应用已卸载，请重新选择需要代理的应用");
            }
            // The applied config records only the include packages actually routed.
            config = new CommissionOperations("include", savedExclude, routed, selfPackage);
        } else {
            // VpnService.Builder rejects mixing allowed and disallowed apps, so this app is
            // excluded only outside include mode, keeping its own connections off the tunnel.
            try {
                pm.getApplicationInfo(selfPackage, 0);
                builder.addDisallowedApplication(selfPackage);
            } catch (PackageManager.NameNotFoundException ignored) {
                throw new IllegalStateException("无法保护本应用的网络连接");
            }
            // Exclude mode also disallows each installed excluded app and records only those;
            // other modes keep the original config object.
            if ("exclude".equals(effectiveMode)) {
                for (String pkg : savedExclude) {
                    try {
                        pm.getApplicationInfo(pkg, 0);
                        builder.addDisallowedApplication(pkg);
                        routed.add(pkg);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                config = new CommissionOperations("exclude", routed, savedInclude, selfPackage);
            }
        }

        // establish returns null when the app is not prepared or the VPN was taken away.
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("vpn establish failed");
        }
        // The descriptor is kept so shutdownVpn can close it, and the applied app config is
        // published only after the tunnel exists.
        tunDescriptor = descriptor;
        activeAppConfig = config;
        VpnDiagnostics.appendLog(this, "client: TUN established");
        return descriptor.getFd();
    }

    /**
     * Every core message is written to logcat, but trace lines and routine connection-close lines
     * are left out of the diagnostics log to keep it small.
     */
    @Override
    public final void writeDebugMessage(String message) {
        if (message == null) {
            return;
        }
        if (!message.contains("TRACE")
                && !message.contains("router: found user id")
                && !message.contains("connection: connection upload finished")
                && !message.contains("connection: connection download finished")
                && !message.contains("packet upload closed")
                && !message.contains("packet download closed")) {
            VpnDiagnostics.appendLog(this, message);
        }
        Log.i("MI1980Poc", "core: " + message);
    }

    /**
     * Registers at most one callback for networks with internet capability and immediately reports
     * the current active network to the core.
     */
    @Override
    public final void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        if (networkCallback != null) {
            return;
        }
        Log.i("MI1980Poc", "start default interface monitor");
        networkCallback = new TunNetworkCallback(this, listener);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // A registration failure is only logged; the active network is still reported once below.
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback);
        } catch (Exception exception) {
            Log.w("MI1980Poc", "register network callback failed", exception);
        }
        Network active = connectivityManager.getActiveNetwork();
        if (active != null) {
            updateDefaultInterface(listener, active);
        }
    }

    /**
     * Unregisters the callback if one is registered and clears it, so a later start can register
     * again; the listener is not used.
     */
    @Override
    public final void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        if (networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
            }
            networkCallback = null;
        }
    }

    /**
     * Reports the network's interface name and index to the core; a network without link
     * properties or an interface name is skipped with a warning.
     */
    public final void updateDefaultInterface(InterfaceUpdateListener listener, Network network) {
        LinkProperties properties = connectivityManager.getLinkProperties(network);
        if (properties == null || properties.getInterfaceName() == null) {
            Log.w("MI1980Poc", "default network has no interface info");
            return;
        }
        String name = properties.getInterfaceName();
        // The index stays -1 when the interface cannot be looked up by name.
        int index = -1;
        try {
            NetworkInterface nif = NetworkInterface.getByName(name);
            if (nif != null) {
                index = nif.getIndex();
            }
        } catch (Exception ignored) {
        }
        Log.i("MI1980Poc", "default interface: " + name + " index=" + index);
        // Both flag arguments are always false here.
        listener.updateDefaultInterface(name, index, false, false);
    }

    /**
     * Neighbor monitoring is not provided; both calls are no-ops.
     */
    @Override
    public final void startNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public final void closeNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public final boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    /**
     * True only below API 29.
     */
    @Override
    public final boolean useProcFS() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Returning null means no platform DNS transport is offered to the core.
     */
    @Override
    public final LocalDNSTransport localDNSTransport() {
        return null;
    }

    @Override
    public final boolean underNetworkExtension() {
        return false;
    }

    @Override
    public final boolean includeAllNetworks() {
        return false;
    }

    /**
     * No Wi-Fi state is provided to the core.
     */
    @Override
    public final WIFIState readWIFIState() {
        return null;
    }

    @Override
    public final void clearDNSCache() {
    }

    @Override
    public final void sendNotification(io.nekohasekai.libbox.Notification notification) {
    }

    @Override
    public final void triggerNativeCrash() {
    }

    /**
     * The request is logged and otherwise ignored; getSystemProxyStatus reports the proxy as
     * unavailable and disabled.
     */
    @Override
    public final void setSystemProxyEnabled(boolean enabled) {
        Log.i("MI1980Poc", "system proxy toggle ignored: " + enabled);
    }

    @Override
    public final SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus status = new SystemProxyStatus();
        status.setAvailable(false);
        status.setEnabled(false);
        return status;
    }

    /**
     * Core-requested reloads reuse the current generation without incrementing it, unlike
     * serviceStop.
     */
    @Override
    public final void serviceReload() {
        if (stopping || destroyed) {
            return;
        }
        int token = generation.get();
        postTask("native-reload", new TunReloadTask(this, token, 1));
    }

    @Override
    public final void serviceStop() {
        if (stopping || destroyed) {
            return;
        }
        Log.i("MI1980Poc", "core requested stop");
        VpnDiagnostics.appendLog(this, "client: core requested stop");
        // A core-requested stop bumps the generation before queuing, like the other stop paths.
        int token = generation.incrementAndGet();
        postTask("native-stop", new TunReloadTask(this, token, 0));
    }

    /**
     * Converts each Java network interface into the core's interface type with name, index, MTU,
     * addresses, flags and a type guessed from the name; metered is always false.
     */
    @Override
    public final NetworkInterfaceIterator getInterfaces() {
        List interfaces = new ArrayList();
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                io.nekohasekai.libbox.NetworkInterface iface = new io.nekohasekai.libbox.NetworkInterface();
                iface.setName(nif.getName());
                iface.setIndex(nif.getIndex());
                try {
                    iface.setMTU(nif.getMTU());
                } catch (Exception ignored) {
                }

                List addresses = new ArrayList();
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    String host = address.getAddress().getHostAddress();
                    // The IPv6 scope suffix is removed before appending the prefix. Example:
                    // "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
                    int scope = host.indexOf('%');
                    if (scope >= 0) {
                        host = host.substring(0, scope);
                    }
                    addresses.add(host + "/" + address.getNetworkPrefixLength());
                }
                iface.setAddresses(new IteratorAdapter(addresses.iterator(), 1));

                // Flags are built from the Java queries into the OS IFF_ bits; if any query
                // throws, all flags fall back to 0.
                int flags = 0;
                try {
                    if (nif.isUp()) {
                        flags |= OsConstants.IFF_UP;
                    }
                    if (nif.isLoopback()) {
                        flags |= OsConstants.IFF_LOOPBACK;
                    }
                    if (nif.isPointToPoint()) {
                        flags |= OsConstants.IFF_POINTOPOINT;
                    }
                    if (nif.supportsMulticast()) {
                        flags |= OsConstants.IFF_MULTICAST;
                    }
                } catch (Exception ignored) {
                    flags = 0;
                }
                iface.setFlags(flags);

                // Interface type: 0 = Wi-Fi, 1 = cellular, 2 = ethernet, 3 = other.
                int type = 3;
                // Names starting with wlan or wifi count as Wi-Fi, rmnet, ccmni or pdp as
                // cellular, eth as ethernet, and anything else, including a null name, as other.
                String name = nif.getName();
                if (name != null) {
                    String lower = name.toLowerCase();
                    if (lower.startsWith("wlan") || lower.startsWith("wifi")) {
                        type = 0;
                    } else if (lower.startsWith("rmnet") || lower.startsWith("ccmni") || lower.startsWith("pdp")) {
                        type = 1;
                    } else if (lower.startsWith("eth")) {
                        type = 2;
                    }
                }
                iface.setType(type);
                iface.setMetered(false);
                interfaces.add(iface);
            }
        } catch (Exception exception) {
            // If enumeration fails partway, the interfaces collected so far are still returned.
            Log.w("MI1980Poc", "list interfaces failed", exception);
        }
        return new IteratorAdapter.Interfaces(new IteratorAdapter(interfaces.iterator(), 0));
    }

    /**
     * Platform bridge and shell features are turned off; the related calls below return empty
     * values, do nothing or throw UnsupportedOperationException.
     */
    @Override
    public final boolean usePlatformBridge() {
        return false;
    }

    /**
     * The device model is reported as the hostname.
     */
    @Override
    public final String tailscaleHostname() {
        return android.os.Build.MODEL;
    }

    @Override
    public final boolean usePlatformShell() {
        return false;
    }

    @Override
    public final void checkPlatformShell() {
    }

    @Override
    public final int connectSSHAgent() {
        return 0;
    }

    @Override
    public final String readSystemSSHHostKey() {
        return "";
    }

    @Override
    public final String lookupSFTPServer() {
        return "";
    }

    @Override
    public final void registerMyInterface(String name) {
        Log.i("MI1980Poc", "tun interface: " + name);
    }

    /**
     * Any username maps to this app's own uid, used for both uid and gid, with a home directory
     * under the package name; a null name becomes empty.
     */
    @Override
    public final PlatformUser lookupUser(String username) {
        PlatformUser platformUser = new PlatformUser();
        platformUser.setUsername(username == null ? "" : username);
        platformUser.setUid(android.os.Process.myUid());
        platformUser.setGid(android.os.Process.myUid());
        platformUser.setHomeDir("/data/data/" + getPackageName());
        platformUser.setShell("");
        return platformUser;
    }

    @Override
    public final ShellSession openShellSession(PlatformUser platformUser, String shell, StringIterator args, String cwd, int term, int rows) {
        throw new UnsupportedOperationException("shell not supported");
    }

    @Override
    public final BridgeSession createBridge(BridgeOptions bridgeOptions) {
        throw new UnsupportedOperationException("bridge not supported");
    }

    /**
     * Connection ownership is not resolved: every lookup gets user 0 with empty name and path.
     */
    @Override
    public final ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(0);
        owner.setUserName("");
        owner.setProcessPath("");
        return owner;
    }

    /**
     * Restarts display telemetry for the current session: cancels the queued poll, builds a new
     * tracker from the profile generation, stored choice key and decrypted profile, starts it,
     * then queues the poll again.
     */
    public final void startTelemetry() {
        workHandler.removeCallbacks(refreshRunnable);
        selectionConfirmed = false;
        try {
            SharedPreferences preferences = getSharedPreferences("mi1980_session", MODE_PRIVATE);
            String profileJson;
            // A missing stored profile passes null to the tracker instead of decrypting.
            LatencyTracker display = new LatencyTracker(profileGeneration,
                    preferences.getString("choice_key", null),
                    (profileJson = preferences.getString("profile_json", null)) != null
                            ? SessionStore.decrypt(profileJson) : null);
            displaySession = display;
            // The tracker's first task runs on its own executor, not on the core thread.
            display.executor.execute(new SmallTask(3, display));
        } catch (Exception exception) {
            Log.w("MI1980Poc", "display telemetry unavailable", exception);
        }
        // The poll is queued even when the tracker could not be created, so selection polling
        // continues without display data.
        workHandler.post(refreshRunnable);
    }

}
