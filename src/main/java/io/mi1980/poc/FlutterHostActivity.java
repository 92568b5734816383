/*
 * Serves a Flutter UI's bridge calls. dispatchFlutterBridgeMethod maps each method name to
 * account, order, ticket, invite or tunnel work and answers a ChannelResult on the UI thread. A
 * connect validates the session and profile, picks a node and hands off to VpnPermissionRequest;
 * once VPN permission is granted, startVpn sends the start intent to TunService, and
 * waitForVpnState polls TunService's static fields until they match. bridgeAttempt is a shared
 * cancellation counter: actions that supersede a connect increment it, and stage updates or state
 * waits tagged with an older value are dropped. Most account methods reply with the snapshot built
 * by buildStateJson.
 */
package io.mi1980.poc;

import app.util.TextUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import app.panel.PanelClient;
import app.panel.ApiClient;

import app.channel.ChannelResult;

import io.flutter.plugin.editing.Api26Helper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.ApiException;
import app.account.ApiRequests;
import app.account.AppUpdater;
import app.account.CommissionOperations;
import app.account.CoreConfigs;
import app.account.DeviceInfo;
import app.account.DispatchTask;
import core.LatencyCache;
import app.account.LatencyProbeController;
import app.account.LatencyTracker;
import app.account.NodeGroup;
import app.account.RequestCooldown;
import core.ResultReply;
import app.account.SessionStore;
import app.account.SubscriptionInfo;
import app.account.StatusCallbackTask;
import app.account.VpnDiagnostics;
import app.account.VpnPermissionRequest;
import app.account.LatencyStartTask;
import core.VpnStateCheck;

import tasks.StateReplyTask;

import base.FlutterHostBase;

/** Flutter 宿主，桥接账户、订阅、工单与 VPN 生命周期。 */
public final class FlutterHostActivity extends FlutterHostBase {
    /**
     * Request codes tell the result handlers which pending callback to answer: VPN_RC and
     * TURNSTILE_RC are matched in onActivityResult, NOTIFICATION_RC and BOOT_RC in
     * onRequestPermissionsResult.
     */
    public static final int VPN_RC = 710;
    public static final int NOTIFICATION_RC = 713;
    public static final int BOOT_RC = 712;
    public static final int TURNSTILE_RC = 711;
    /**
     * Names of bridge methods whose failures are passed through AppUpdater.toUserError in the
     * catch block of dispatchFlutterBridgeMethod before the code and message are reported.
     */
    public static final HashSet<String> CONNECTION_ACTIONS =
            new HashSet<>(Arrays.asList("connect", "select", "refresh", "refreshProfileIfIdle"));
    /**
     * Node index that startVpn sends to TunService as extra_node_index, next to pendingMode as
     * extra_mode.
     */
    public int nodeIndex;
    /**
     * Baseline that setConnectStage subtracts from SystemClock.uptimeMillis to log elapsed_ms; it
     * is volatile so a value written on one thread is seen by the executor threads.
     */
    public volatile long startUptimeMs;
    /**
     * Built lazily by getChoiceCache; buildStateJson saves each group's measured latency here and
     * reads it back when the live state is unknown.
     */
    public PanelClient choiceCache;
    /**
     * Pending callbacks held across a system dialog or another Activity. Each is answered at most
     * once: the handlers, startVpn and onDestroy either null the field before answering or right
     * after.
     */
    public ChannelResult vpnPermissionCallback;
    public ChannelResult turnstileCallback;
    public ChannelResult bootNotificationCallback;
    public ChannelResult notificationPermissionCallback;
    public ChannelResult vpnReadyCallback;
    public String pendingMode;
    /**
     * Five single-thread executors, so each queue runs its tasks one at a time in order; onDestroy
     * calls shutdown on the first three, which lets queued tasks finish, and shutdownNow on the
     * tunnel and profile ones, which interrupts them.
     */
    public final ExecutorService bridgeExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService statusExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService tunnelExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService profileExecutor = Executors.newSingleThreadExecutor();
    /**
     * Connect progress label sent to the UI as connectionStage. setConnectStage writes it only for
     * the current attempt; waitForVpnState clears it directly when a stop has completed.
     */
    public volatile String connectStage = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cancellation counter. Login, logout, account switches and onDestroy increment it, and
     * connect work carries the value it started with, so a mismatch means the work was superseded.
     */
    public final AtomicInteger bridgeAttempt = new AtomicInteger();
    /**
     * Incremented on every onStop and onDestroy.
     */
    public final AtomicInteger hostGeneration = new AtomicInteger();
    /**
     * Its testing, roundId, startTime and selectedTag fields are read inside synchronized (prober)
     * blocks, so a single read sees a consistent set of values.
     */
    public final LatencyProbeController latencyProber = new LatencyProbeController();
    public final LatencyCache latencyCache = new LatencyCache();

    /**
     * Only a boxed Integer or Long is accepted, so a Double such as 3.0 or the String "3" is
     * rejected, as are zero and negative values; for example id=42 yields 42L and id=0 throws
     * IllegalArgumentException.
     */
    public static long parseTicketId(PanelClient call) {
        Object value = call.argument("id");
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("\u5de5\u5355\u7f16\u53f7\u65e0\u6548");
        }
        long id = ((Number) value).longValue();
        if (id <= 0L) {
            throw new IllegalArgumentException("\u5de5\u5355\u7f16\u53f7\u65e0\u6548");
        }
        return id;
    }

    /**
     * Follows the same rule as parseTicketId but for amountCents, with its own messages: 150
     * returns 150L, while 0, -5 or 1.5 throw IllegalArgumentException.
     */
    public static long parseAmountCents(PanelClient call) {
        Object value = call.argument("amountCents");
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("\u91d1\u989d\u53c2\u6570\u65e0\u6548");
        }
        long amount = ((Number) value).longValue();
        if (amount <= 0L) {
            throw new IllegalArgumentException("\u91d1\u989d\u5fc5\u987b\u5927\u4e8e 0");
        }
        return amount;
    }

    /**
     * A missing, null or non-String argument becomes "" rather than null, so every caller passes
     * an empty string on and leaves validation to the panel or API layer.
     */
    public static String getStringParam(PanelClient call, String key) {
        Object value = call.argument(key);
        if (value instanceof String) {
            return (String) value;
        }
        return "";
    }

    /**
     * Every key must be a String before the map is wrapped in a JSONObject. A non-Map body, or a
     * map with any non-String key, throws IllegalArgumentException before a request is built.
     */
    public static JSONObject parseBodyJson(PanelClient call) {
        Object body = call.argument("body");
        if (!(body instanceof Map)) {
            throw new IllegalArgumentException("\u8ba4\u8bc1\u53c2\u6570\u65e0\u6548");
        }
        Map map = (Map) body;
        for (Object key : map.keySet()) {
            if (!(key instanceof String)) {
                throw new IllegalArgumentException("\u8ba4\u8bc1\u53c2\u6570\u65e0\u6548");
            }
        }
        return new JSONObject(map);
    }

    /**
     * Returns 0 for null input, unparseable JSON, a non-integral value or any value outside
     * 1..10000. For example {"data":{"device_limit":5}} gives 5, {"device_limit":20000} gives 0,
     * and {"device_limit":0} gives 0 without reading data, because a top-level integer is found.
     */
    public static int parseDeviceLimit(String profile) {
        if (profile == null) {
            return 0;
        }
        try {
            JSONObject root = new JSONObject(profile);
            Object value = root.opt("device_limit");
            JSONObject data = root.optJSONObject("data");
            // 顶层没有时读取 data 内的设备上限。
            if (!(value instanceof Integer) && !(value instanceof Long) && data != null) {
                value = data.opt("device_limit");
            }
            if (!(value instanceof Integer) && !(value instanceof Long)) {
                return 0;
            }
            // The value is widened to long before the range check, so a Long above
            // Integer.MAX_VALUE is rejected rather than wrapping when it is cast to int.
            long limit = ((Number) value).longValue();
            if (limit > 0L && limit <= 10000L) {
                return (int) limit;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * A refresh is attempted only when the profile is stale or reports an error. In strict mode
     * any ApiException from the retry is rethrown. In lenient mode it is rethrown only for 401,
     * 403, banned, or a profile that still reports an error; otherwise it is swallowed and the
     * method returns normally with the existing profile. Non-API exceptions always propagate.
     */
    public static void refreshOrThrow(ApiClient client, boolean strict) {
        try {
            if (client.isProfileStale() || client.checkProfileError() != null) {
                try {
                    AppUpdater.retryProfileWithCheck(client);
                } catch (Exception error) {
                    if (!(error instanceof ApiException)) {
                        throw error;
                    }
                    ApiException apiError = (ApiException) error;
                    if (strict) {
                        throw apiError;
                    }
                    int status = apiError.code;
                    if (status == 401 || status == 403 || apiError.banned || client.checkProfileError() != null) {
                        throw apiError;
                    }
                }
            }
            // Runs even when no refresh was needed, so a profile error present before the call is
            // still raised to the caller.
            ApiException profileError = client.checkProfileError();
            if (profileError != null) {
                throw profileError;
            }
        } catch (Throwable error) {
            // Checked exceptions from the retry escape unchanged, without being declared or
            // wrapped.
            throw sneakyThrow(error);
        }
    }

    /**
     * Walks the groups built with the extra auto group. The first group whose country equals the
     * key has its first node index saved, as choice_key and node_index (clamped to at least 0),
     * and returned. For example key "" with groups [auto, US] becomes "auto" and returns auto's
     * first index. A key that matches no group throws IllegalArgumentException.
     */
    public static int selectNode(ApiClient client, String key) throws JSONException {
        SessionStore session = (SessionStore) client.first;
        ArrayList<NodeGroup> groups = VpnDiagnostics.buildGroupsWithAuto(session.getProfileJson());
        for (NodeGroup group : groups) {
            // 未指定时选中自动分组。
            if ((key == null || key.isEmpty()) && group.country.equals("auto")) {
                // The empty key is rewritten only when the loop reaches the auto group, so any
                // groups listed before it cannot match an empty key.
                key = "auto";
            }
            if (group.country.equals(key)) {
                SharedPreferences preferences = (SharedPreferences) session.prefs;
                preferences.edit().putString("choice_key", key).apply();
                int index = (Integer) group.nodeIndexes.get(0);
                preferences.edit().putInt("node_index", Math.max(0, index)).apply();
                return (Integer) group.nodeIndexes.get(0);
            }
        }
        throw new IllegalArgumentException("\u8bf7\u9009\u62e9\u53ef\u7528\u56fd\u5bb6\u6216\u8282\u70b9");
    }

    /**
     * Runs once VPN permission is granted. It takes the pending callback and clears the field
     * first, so a later activity result cannot answer the same request again. The attempt is
     * captured up front so that the stage updates and the state wait it starts are ignored if
     * another action supersedes it.
     */
    public final void startVpn() {
        ChannelResult callback = vpnPermissionCallback;
        vpnPermissionCallback = null;
        int connectionAttempt = bridgeAttempt.get();
        Context context;
        SharedPreferences preferences;
        try {
            String apiRoot = ApiClient.readApiRoot(this);
            context = getApplicationContext();
            preferences = context.getSharedPreferences(
                    "mi1980_session", MODE_PRIVATE);
            String root = apiRoot == null ? "" : apiRoot.trim();
            while (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            if (root.isEmpty()) {
                throw new IllegalArgumentException("API \u6839\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
            }
        } catch (Exception error) {
            // Configuration failures are reported as error code "vpn" and the method stops before
            // any device or session work.
            callback.error("vpn", error.getMessage(), null);
            return;
        }
        try {
            String deviceIdentity = null;
            try {
                deviceIdentity = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            // ANDROID_ID is preferred. When it is unavailable or blank, a random UUID is created
            // once and stored encrypted under device_identity, so later calls decrypt the same
            // value.
            if (deviceIdentity != null && !deviceIdentity.trim().isEmpty()) {
                DeviceInfo.normalizeDeviceField(deviceIdentity);
            } else {
                String stored = preferences.getString(
                        "device_identity",
                        null);
                String identity = stored == null ? null : SessionStore.decrypt(stored);
                if (identity == null || identity.isEmpty()) {
                    identity = UUID.randomUUID().toString();
                    preferences.edit()
                            .putString(
                                    "device_identity",
                                    SessionStore.encrypt(identity))
                            .apply();
                }
                DeviceInfo.normalizeDeviceField(identity);
            }
            // 启动前确认仍已登录且 Profile 可用。
            String launchSessionToken = preferences.getString("auth_data", null);
            // A missing auth_data entry and one that fails to decrypt are treated the same, and
            // the start is refused.
            if ((launchSessionToken == null ? null : SessionStore.decrypt(launchSessionToken)) == null) {
                throw new IllegalStateException("\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316");
            }
            boolean revisionEmpty;
            // The revision is read while holding SessionStore.sessionLock, so the check does not
            // run in the middle of another writer's update to the session.
            synchronized (SessionStore.sessionLock) {
                revisionEmpty = preferences.getString(
                        "profile_refresh_revision", "").isEmpty();
            }
            ApiException profileError;
            // A pending refresh revision takes priority over the cached profile, so a start is
            // refused with code 0 until a reconnect picks up the new subscription. No cached
            // profile gives 401; otherwise validateProfile decides.
            if (!revisionEmpty) {
                profileError = new ApiException(
                        0, "\u8ba2\u9605\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u4ee5\u83b7\u53d6\u6700\u65b0\u914d\u7f6e");
            } else {
                String cachedProfile = preferences.getString("profile_json", null);
                if (cachedProfile != null) {
                    cachedProfile = SessionStore.decrypt(cachedProfile);
                }
                if (cachedProfile == null) {
                    profileError = new ApiException(401, "\u5c1a\u672a\u83b7\u53d6 Profile\uff0c\u8bf7\u5148\u767b\u5f55\u5e76\u5237\u65b0");
                } else {
                    try {
                        ApiClient.validateProfile(cachedProfile);
                        profileError = null;
                    } catch (Exception error) {
                        // Only ApiException becomes a profile error; any other exception is
                        // rethrown to the outer catch and reported as a "vpn" error with its own
                        // message.
                        if (!(error instanceof ApiException)) {
                            throw error;
                        }
                        profileError = (ApiException) error;
                    }
                }
            }
            if (profileError != null) {
                throw AppUpdater.toUserError(profileError);
            }
            Intent intent = new Intent(this, TunService.class)
                    .putExtra("extra_mode", pendingMode)
                    .putExtra("extra_node_index", nodeIndex);
            // Each start takes a fresh id from TunService.requestCounter, so the state wait can
            // tell that the service has handled this particular request once lastRequestId reaches
            // it.
            long startRequestId = TunService.requestCounter.incrementAndGet();
            intent.putExtra("io.mi1980.poc.request_id", startRequestId);
            // If the service is already running, the same intent is sent with the RELOAD action to
            // apply the new mode and node, instead of a plain start.
            if (TunService.running) {
                intent.setAction("io.mi1980.poc.action.RELOAD");
            }
            // The stage is set before the intent is sent, so a state snapshot taken while the
            // service starts already shows "starting".
            setConnectStage(connectionAttempt, "starting");
            // From Android 8.0 (API 26) a service started while the app may be in the background
            // must be started as a foreground service; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Api26Helper.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
            // The callback passes to LatencyStartTask here, and this method does not answer it on
            // the success path.
            mainHandler.post(new LatencyStartTask(this, connectionAttempt, startRequestId, callback, 1));
            return;
        } catch (Exception error) {
            callback.error("vpn", error.getMessage(), null);
        }
    }

    /**
     * Either answers the callback or reschedules itself through VpnStateCheck. It never does both,
     * so each callback is answered once.
     */
    public final void waitForVpnState(boolean running, int attempt, long requestId,
                                      long uptimeDeadline, ChannelResult callback) {
        // A newer bridge action has replaced this attempt, so the wait ends with a cancelled error
        // instead of reporting a state that belongs to newer work.
        if (attempt != bridgeAttempt.get()) {
            callback.error("cancelled", "连接操作已被后续操作替代", null);
            return;
        }
        // Three conditions must hold: the service has processed this request or a later one, its
        // running flag equals the target, and it has no pending tasks. A reload alone does not
        // satisfy the wait.
        boolean stateReached = TunService.lastRequestId >= requestId
                && TunService.running == running
                && !TunService.hasPendingTasks();
        if (stateReached) {
            if (running) setConnectStage(attempt, "ready");
            else connectStage = "";
            // The success reply is built on backgroundExecutor, off the main thread that runs this
            // check.
            backgroundExecutor.execute(new StateReplyTask(
                    attempt, 1, this, callback));
            return;
        }
        String currentStatus = TunService.status;
        // A start fails early when the service has processed the request, is idle and its status
        // text contains the failure marker. Either direction fails once uptimeMillis passes the
        // deadline. uptimeMillis does not count deep sleep.
        if ((running && TunService.lastRequestId >= requestId
                && !TunService.hasPendingTasks()
                && currentStatus.contains("失败"))
                || SystemClock.uptimeMillis() >= uptimeDeadline) {
            // A failed start is followed by an explicit STOP so the service does not remain half
            // started after the caller has been told it failed.
            if (running) {
                startService(new Intent(this, TunService.class)
                        .setAction("io.mi1980.poc.action.STOP"));
            }
            callback.error("vpn", running
                            ? TextUtil.concat(
                            "\u542f\u52a8\u672a\u5b8c\u6210\uff1a", currentStatus)
                            : "\u65ad\u5f00\u5c1a\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5",
                    null);
            return;
        }
        // Polls every 100 ms with the same arguments. For example a deadline 10 s away allows
        // about 100 checks before the timeout branch runs.
        mainHandler.postDelayed(
                new VpnStateCheck(
                        this, running, attempt,
                        requestId, uptimeDeadline, callback),
                100L);
    }

    /**
     * Runs the named bridge method and answers the callback on the UI thread with ResultReply on
     * success or DispatchTask on failure. The connect branch and the unknown-method branch post
     * their own replies and return early. Methods that produce no value reply with a null result.
     */
    public final void dispatchFlutterBridgeMethod(
            PanelClient call,
            int attempt,
            ChannelResult callback) {
        AtomicInteger bridgeAttempt = this.bridgeAttempt;
        LatencyProbeController prober = latencyProber;
        String method = (String) call.primary;
        Object result = null;
        try {
            // A fresh ApiClient and PanelClient are built for each call, so each call reads
            // session values from storage instead of keeping them between calls.
            ApiClient client = new ApiClient(this, 7);
            SessionStore session = (SessionStore) client.first;
            PanelClient panel = new PanelClient(this, client);
            if (method.equals("authFlow")) {
                result = panel.identifyEmail(getStringParam(call, "email")).toString();
            } else if (method.equals("emailAuth")) {
                String operation = getStringParam(call, "operation");
                // Only these five operations reach the server; anything else fails with 422 and
                // the code AUTH_INPUT_INVALID before the body is parsed.
                if (!Arrays.asList("prepare", "identify", "send", "verify", "challenge").contains(operation)) {
                    throw new ApiException(422, "\u8ba4\u8bc1\u64cd\u4f5c\u65e0\u6548", "AUTH_INPUT_INVALID");
                }
                JSONObject authResult = panel.emailAuth(operation, parseBodyJson(call));
                // For prepare and challenge only, the challenge object's allowed origin is
                // applied, ready for the verification step that follows.
                if ("prepare".equals(operation) || "challenge".equals(operation)) {
                    CoreConfigs.applyAllowedOrigin(authResult.optJSONObject("challenge"));
                }
                result = authResult.toString();
            } else if (method.equals("emailLogin")) {
                // Before an account switch, latency probing is stopped, the attempt counter is
                // incremented to cancel any connect in progress, and the tunnel is stopped. All of
                // this happens before the server call.
                prober.awaitStop();
                bridgeAttempt.incrementAndGet();
                startService(new Intent(this, TunService.class).setAction("io.mi1980.poc.action.STOP"));
                panel.emailAuth("login", parseBodyJson(call));
                result = buildStateJson();
            } else if (method.equals("emailRegister")) {
                // Terms acceptance is checked before anything is stopped or sent, so a missing
                // consent leaves the tunnel and the session untouched.
                if (!Boolean.TRUE.equals(call.argument("acceptedTerms"))) {
                    throw new IllegalArgumentException("\u8bf7\u5148\u9605\u8bfb\u5e76\u540c\u610f\u670d\u52a1\u6761\u6b3e");
                }
                prober.awaitStop();
                bridgeAttempt.incrementAndGet();
                startService(new Intent(this, TunService.class).setAction("io.mi1980.poc.action.STOP"));
                panel.emailAuth("register", parseBodyJson(call));
                result = buildStateJson();
            } else if (method.equals("emailRecover")) {
                JSONObject recover = panel.emailAuth("recover", parseBodyJson(call));
                // Only a Boolean true success field counts as success; a missing field or a string
                // "true" gives false.
                result = Boolean.TRUE.equals(recover.opt("success"));
            } else if (method.equals("register")) {
                panel.register(getStringParam(call, "email"),
                        getStringParam(call, "password"),
                        getStringParam(call, "emailCode"),
                        getStringParam(call, "inviteCode"),
                        Boolean.TRUE.equals(call.argument("acceptedTerms")),
                        getStringParam(call, "token"));
                result = buildStateJson();
            } else if (method.equals("sendCode")) {
                panel.sendRegisterCode(getStringParam(call, "email"));
            } else if (method.equals("sendResetCode")) {
                panel.sendResetCode(getStringParam(call, "email"));
            } else if (method.equals("resetPassword")) {
                panel.resetPassword(getStringParam(call, "email"),
                        getStringParam(call, "password"),
                        getStringParam(call, "emailCode"));
            } else if (method.equals("login")) {
                // The login itself stops the tunnel of the old account once it succeeds.
                prober.awaitStop();
                bridgeAttempt.incrementAndGet();
                client.login(getStringParam(call, "email"), getStringParam(call, "password"));
                result = buildStateJson();
            } else if (method.equals("changePassword")) {
                // The password change is sent first, and the tunnel, session and saved node
                // choices are cleared only after it succeeds. A rejected change keeps the user
                // signed in.
                panel.changePassword(getStringParam(call, "oldPassword"), getStringParam(call, "newPassword"));
                prober.awaitStop();
                bridgeAttempt.incrementAndGet();
                startService(new Intent(this, TunService.class).setAction("io.mi1980.poc.action.STOP"));
                client.getSession().clearAll();
                getChoiceCache().clearChoices();
                result = buildStateJson();
            } else if (method.equals("logout")) {
                prober.awaitStop();
                bridgeAttempt.incrementAndGet();
                startService(new Intent(this, TunService.class)
                        .setAction("io.mi1980.poc.action.STOP"));
                client.getSession().clearAll();
                getChoiceCache().clearChoices();
                // commit writes synchronously, so the flag is gone before the state snapshot is
                // returned.
                getSharedPreferences("t0_ui", MODE_PRIVATE).edit()
                        .remove("dedicatedIpSeenV1")
                        .commit();
                result = buildStateJson();
            } else if (method.equals("refresh")) {
                // Probing is stopped first so that a new profile does not replace the nodes a
                // probe is currently measuring.
                prober.awaitStop();
                AppUpdater.retryProfileWithCheck(client);
                result = buildStateJson();
            } else if (method.equals("refreshProfileIfIdle")) {
                boolean shouldRefresh = false;
                // The refresh runs only while signed in, with the tunnel down and idle and no VPN
                // permission prompt open; the checks in the following lines add that no probe may
                // be running and the attempt must still be current.
                if (client.isLoggedIn() && !TunService.isRunning()
                        && !TunService.hasPendingTasks() && vpnPermissionCallback == null) {
                    boolean probing;
                    synchronized (prober) {
                        probing = prober.testing;
                    }
                    // 测速进行中或本次请求已过期时不刷新。
                    if (!probing && attempt == bridgeAttempt.get()) {
                        shouldRefresh = true;
                    }
                }
                if (shouldRefresh) {
                    AppUpdater.retryProfileWithCheck(client);
                }
                // The returned snapshot carries profileRefreshed, so the UI can tell a skipped
                // refresh from one that ran.
                result = new JSONObject(buildStateJson())
                        .put("profileRefreshed", shouldRefresh)
                        .toString();
            } else if (method.equals("state")) {
                result = buildStateJson();
            } else if (method.equals("connect")) {
                // The cooldown reset comes first, so a user-initiated connect is not held back by
                // the device-limit cooldown shown in deviceLimit.
                RequestCooldown.reset();
                prober.awaitStop();
                // awaitStop can block, so the attempt is checked again afterwards; a logout or
                // another connect during the wait cancels this one.
                if (attempt != bridgeAttempt.get()) {
                    throw new IllegalStateException("\u8fde\u63a5\u5df2\u53d6\u6d88");
                }
                setConnectStage(attempt, "validating");
                // The app-proxy configuration is validated before the login check, so an invalid
                // include list fails the connect even for a user who is signed in.
                new ApiClient(this, 6).loadAppProxyForDisplay().validateInclude();
                if (!client.isLoggedIn()) throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
                boolean shouldRefresh = client.isProfileStale()
                        || client.checkProfileError() != null;
                if (shouldRefresh) setConnectStage(attempt, "refreshing");
                // Strict mode means any API error from the refresh aborts the connect, unlike the
                // lenient handling used elsewhere.
                refreshOrThrow(client, true);
                String connectedMode = ApiClient.normalizeConnectionMode(
                        getStringParam(call, "mode"));
                // The saved choice key is used; an empty or missing key resolves to the auto group
                // in selectNode.
                int connectedNodeIndex = selectNode(
                        client, client.getSession().getChoiceKey());
                // VpnPermissionRequest takes over the callback, which is why this branch returns
                // without posting a reply.
                runOnUiThread(new VpnPermissionRequest(
                        this, attempt,
                        callback, connectedMode, connectedNodeIndex));
                return;
            } else if (method.equals("select")) {
                prober.awaitStop();
                selectNode(client, getStringParam(call, "key"));
                result = buildStateJson();
            } else if (method.equals("plans")) {
                result = PanelClient.parseDataArray(
                        panel.authorizedGet("/user/plan/fetch")).toString();
            } else if (method.equals("paymentMethods")) {
                result = PanelClient.parseDataArray(
                        panel.authorizedGet("/user/order/getPaymentMethod")).toString();
            } else if (method.equals("currency")) {
                result = PanelClient.parseDataObject(
                        panel.authorizedGet("/user/comm/config")).toString();
            } else if (method.equals("createOrder")) {
                // Any Number is accepted here and converted with longValue, unlike ticket ids,
                // which must be Integer or Long.
                Object planId = call.argument("planId");
                if (!(planId instanceof Number)) {
                    throw new IllegalArgumentException("\u5957\u9910\u53c2\u6570\u65e0\u6548");
                }
                result = panel.createOrder(((Number) planId).longValue(),
                        getStringParam(call, "period"),
                        getStringParam(call, "couponCode"),
                        Boolean.TRUE.equals(call.argument("confirmed")));
            } else if (method.equals("order")) {
                result = panel.orderDetail(getStringParam(call, "tradeNo")).toString();
            } else if (method.equals("orders")) {
                result = PanelClient.parseDataArray(
                        panel.authorizedGet("/user/order/fetch")).toString();
            } else if (method.equals("orderStatus")) {
                result = panel.orderStatus(getStringParam(call, "tradeNo"));
            } else if (method.equals("cancelOrder")) {
                panel.cancelOrder(getStringParam(call, "tradeNo"),
                        Boolean.TRUE.equals(call.argument("confirmed")));
            } else if (method.equals("checkCoupon")) {
                Object planId = call.argument("planId");
                if (!(planId instanceof Number)) {
                    throw new IllegalArgumentException("\u5957\u9910\u53c2\u6570\u65e0\u6548");
                }
                result = panel.checkCoupon(((Number) planId).longValue(),
                        getStringParam(call, "code"),
                        getStringParam(call, "period")).toString();
            } else if (method.equals("checkout")) {
                Object paymentMethod = call.argument("paymentMethodId");
                if (!(paymentMethod instanceof Number)) {
                    throw new IllegalArgumentException("\u652f\u4ed8\u65b9\u5f0f\u53c2\u6570\u65e0\u6548");
                }
                result = panel.checkoutOrder(((Number) paymentMethod).longValue(),
                        getStringParam(call, "tradeNo"),
                        getStringParam(call, "stripeToken"),
                        Boolean.TRUE.equals(call.argument("confirmed"))).toString();
            } else if (method.equals("addons")) {
                result = new ApiRequests(client, 0).fetchAddons().toString();
            } else if (method.equals("createAddonOrder")) {
                Object addonId = call.argument("addonId");
                if (!(addonId instanceof Number)) {
                    throw new IllegalArgumentException("\u5546\u54c1\u53c2\u6570\u65e0\u6548");
                }
                Object countryValue = call.argument("country");
                ApiRequests apiRequest = new ApiRequests(client, 0);
                String country = null;
                long parsedAddonId = ((Number) addonId).longValue();
                String period = getStringParam(call, "period");
                // Country codes are trimmed and upper-cased with Locale.ROOT, so " us " becomes
                // "US" whatever the device locale; a missing or non-String value stays null.
                if (countryValue instanceof String) {
                    country = ((String) countryValue).trim()
                            .toUpperCase(Locale.ROOT);
                }
                result = apiRequest.createOrder(
                        parsedAddonId, period, country,
                        Boolean.TRUE.equals(call.argument("confirmed")));
            } else if (method.equals("dedicatedIpStatus")) {
                // The auth token is read directly and checked for null before the raw request,
                // giving a 401 error when signed out instead of an unauthenticated call.
                String authData = session.getAuthData();
                if (authData == null) {
                    throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
                }
                JSONObject body = ApiRequests.parseEntitlement(client.sendRequest(
                                "GET", "/user/dedicatedIp/status", null, authData));
                result = body.toString();
            } else if (method.equals("replaceDedicatedIp")) {
                Object countryValue = call.argument("country");
                ApiRequests apiRequest = new ApiRequests(
                        client, 0);
                String country = null;
                if (countryValue instanceof String) {
                    country = ((String) countryValue).trim()
                            .toUpperCase(Locale.ROOT);
                }
                result = apiRequest.replaceDedicatedIp(country, Boolean.TRUE.equals(call.argument("confirmed")))
                        .toString();
            } else if (method.equals("currentSubscription")) {
                result = panel.currentPlan().toString();
            } else if (method.equals("inviteInfo")) {
                result = panel.inviteInfo().toString();
            } else if (method.equals("inviteDetails")) {
                Object current = call.argument("current");
                // Missing or non-numeric paging arguments default to page 1 and a page size of 10.
                int pageNumber = current instanceof Number
                        ? ((Number) current).intValue() : 1;
                Object size = call.argument("pageSize");
                result = panel.commissionDetails(pageNumber,
                        size instanceof Number
                        ? ((Number) size).intValue() : 10).toString();
            } else if (method.equals("createInviteCode")) {
                result = panel.createInviteCode().toString();
            } else if (method.equals("withdrawCommission")) {
                result = panel.withdrawCommission(
                        getStringParam(call, "method"),
                        getStringParam(call, "account")).toString();
            } else if (method.equals("transferCommission")) {
                result = panel.transferCommission(parseAmountCents(call)).toString();
            } else if (method.equals("commissionOperationStatus")) {
                result = panel.commissionStatus(Boolean.TRUE.equals(call.argument("reconcile"))).toString();
            } else if (method.equals("createDepositOrder")) {
                result = panel.createDeposit(
                        parseAmountCents(call),
                        Boolean.TRUE.equals(call.argument("confirmed")));
            } else if (method.equals("trafficLog")) {
                result = panel.trafficLog().toString();
            } else if (method.equals("refreshAccount")) {
                // The token is captured before the fetch, and the summary is saved only against
                // it. If saveAccountSummary returns false, for example because another login
                // happened meanwhile, the call fails instead of storing data for the wrong
                // account.
                String authData = client.getSession().getAuthData();
                if (authData == null) {
                    throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
                }
                SubscriptionInfo sub = panel.subscriptionInfo();
                // The same eleven fields are written in the account branch, and the cache check
                // there depends on six of them being present.
                String summary = new JSONObject()
                        .put("email", sub.email)
                        .put("plan", sub.planName)
                        .put("used", sub.usedTraffic)
                        .put("total", sub.totalTraffic)
                        .put("remaining", sub.remainingTraffic)
                        .put("usagePercent", sub.usagePercent)
                        .put("expiry", sub.status)
                        .put("expiryState", sub.statusCode)
                        .put("resetDay", sub.resetDay)
                        .put("balanceCents", sub.balance)
                        .put("commissionCents", sub.commissionBalance)
                        .toString();
                if (!client.getSession().saveAccountSummary(summary, authData)) {
                    throw new ApiException(
                            0, "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6");
                }
                result = summary;
            } else if (method.equals("account")) {
                String authData = client.getSession().getAuthData();
                if (authData == null) {
                    throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
                }
                // The cached summary is reused only if it has all six newer fields and a real plan
                // name. Otherwise it is fetched again, and the stale or partial cache serves only
                // as a fallback.
                String cached = client.getSession().getAccountSummary();
                boolean canUseCache = false;
                if (cached != null && !cached.isEmpty()) {
                    try {
                        JSONObject cachedSummary = new JSONObject(cached);
                        canUseCache = cachedSummary.has("remaining")
                                && cachedSummary.has("usagePercent")
                                && cachedSummary.has("expiryState")
                                && cachedSummary.has("resetDay")
                                && cachedSummary.has("balanceCents")
                                && cachedSummary.has("commissionCents");
                        if (canUseCache) {
                            Object plan = cachedSummary.opt("plan");
                            // 无套餐且已过期时，把缓存改为无到期状态。
                            String planName = plan == null || plan == JSONObject.NULL
                                    ? "" : plan.toString().trim();
                            // Only a cached summary with no plan and the state "expired" is
                            // rewritten to the no-expiry state and saved. The rewrite uses the
                            // same token, so a changed login is not overwritten.
                            if (SubscriptionInfo.isNoPlan(planName)
                                    && "expired".equals(
                                    cachedSummary.optString("expiryState"))) {
                                cachedSummary.put("expiry", "暂无")
                                        .put("expiryState", "none");
                                cached = cachedSummary.toString();
                                client.getSession()
                                        .saveAccountSummary(
                                                cached, authData);
                            }
                            // Plan names that are empty, all digits such as "123", or either
                            // placeholder text force a fresh fetch.
                            canUseCache = !planName.isEmpty()
                                    && !planName.matches("[0-9]+")
                                    && !"\u672a\u77e5".equals(planName)
                                    && !"\u5957\u9910\u4fe1\u606f\u7f3a\u5931".equals(planName);
                        }
                    } catch (Exception corrupt) {
                        // 缓存无法读取时沿用已得出的判断。
                    }
                }
                if (!canUseCache) {
                    try {
                        SubscriptionInfo sub = panel.subscriptionInfo();
                        String summary = new JSONObject()
                                .put("email", sub.email)
                                .put("plan", sub.planName)
                                .put("used", sub.usedTraffic)
                                .put("total", sub.totalTraffic)
                                .put("remaining", sub.remainingTraffic)
                                .put("usagePercent", sub.usagePercent)
                                .put("expiry", sub.status)
                                .put("expiryState", sub.statusCode)
                                .put("resetDay", sub.resetDay)
                                .put("balanceCents", sub.balance)
                                .put("commissionCents", sub.commissionBalance)
                                .toString();
                        if (!client.getSession()
                                .saveAccountSummary(summary, authData)) {
                            throw new ApiException(
                                    0, "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6");
                        }
                        cached = summary;
                    } catch (Exception refreshError) {
                        // 刷新失败时，同一登录下仍可返回已有缓存。
                        if (cached == null
                                || cached.isEmpty()
                                || !authData.equals(
                                client.getSession().getAuthData())) {
                            throw refreshError;
                        }
                    }
                }
                // A final login check guards against a sign-in change during the fetch, including
                // the case where the cache was served without any fetch.
                if (!authData.equals(client.getSession().getAuthData())) {
                    throw new ApiException(
                            0, "\u767b\u5f55\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6");
                }
                result = cached;
            } else if (method.equals("notices")) {
                result = panel.notices().toString();
            } else if (method.equals("tickets")) {
                String authData = session.getAuthData();
                if (authData == null) throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
                String body = client.sendRequest(
                        "GET", "/user/ticket/fetch", null, authData);
                // The reply must contain a data array; any other shape fails with code 0 instead
                // of returning an empty list.
                JSONArray array = new JSONObject(body).optJSONArray("data");
                if (array == null) {
                    throw new ApiException(0, "\u5de5\u5355\u5217\u8868\u54cd\u5e94\u683c\u5f0f\u4e0d\u7b26\u5408\u63a5\u53e3\u7ea6\u5b9a");
                }
                result = array.toString();
            } else if (method.equals("ticket")) {
                long id = parseTicketId(call);
                // The id is validated both by parseTicketId and by checkTicketId before it is
                // added to the query string.
                ApiRequests.checkTicketId(id);
                String path = "/user/ticket/fetch?id=" + id;
                String authData = session.getAuthData();
                if (authData == null) throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
                String body = client.sendRequest("GET", path, null, authData);
                JSONObject ticket = new JSONObject(body).optJSONObject("data");
                if (ticket == null) {
                    throw new ApiException(0, "\u5de5\u5355\u54cd\u5e94\u683c\u5f0f\u4e0d\u7b26\u5408\u63a5\u53e3\u7ea6\u5b9a");
                }
                result = ticket.toString();
            } else if (method.equals("createTicket")) {
                Object rawLevel = call.argument("level");
                // The level must be an Integer or Long from 0 to 2, inclusive.
                if (!(rawLevel instanceof Integer) && !(rawLevel instanceof Long)) {
                    throw new IllegalArgumentException("\u5de5\u5355\u7ea7\u522b\u65e0\u6548");
                }
                long level = ((Number) rawLevel).longValue();
                if (level < 0 || level > 2) {
                    throw new IllegalArgumentException("\u5de5\u5355\u7ea7\u522b\u65e0\u6548");
                }
                new ApiRequests(client, 1).submitTicket(getStringParam(call, "subject"), (int) level,
                        getStringParam(call, "message"),
                        Boolean.TRUE.equals(call.argument("confirmed")));
            } else if (method.equals("replyTicket")) {
                new ApiRequests(client, 1).replyTicket(parseTicketId(call),
                        getStringParam(call, "message"),
                        Boolean.TRUE.equals(call.argument("confirmed")));
            } else if (method.equals("closeTicket")) {
                long id = parseTicketId(call);
                // Confirmation is required before the id is validated or any request is sent, so
                // an unconfirmed close fails with 422 and does nothing else.
                if (!Boolean.TRUE.equals(call.argument("confirmed"))) {
                    throw new ApiException(422, "\u8bf7\u5148\u786e\u8ba4\u5173\u95ed\u5de5\u5355");
                }
                ApiRequests.checkTicketId(id);
                String body = new JSONObject().put("id", id).toString();
                String authData = session.getAuthData();
                if (authData == null) throw new ApiException(401, "\u8bf7\u5148\u767b\u5f55");
                String closeBody = client.sendRequest(
                        "POST", "/user/ticket/close", body, authData);
                // The response must confirm success, otherwise checkSuccess fails with the given
                // message.
                ApiRequests.checkSuccess(closeBody, "\u5173\u95ed\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u5de5\u5355\u8be6\u60c5");
            } else if (method.equals("registrationConfig")) {
                result = panel.guestConfig()
                        .put("turnstile_origin", CoreConfigs.buildSecurityBaseUrl(this))
                        .toString();
            } else {
                // Unknown method names are answered through StatusCallbackTask and never reach the
                // error path.
                runOnUiThread(new StatusCallbackTask(callback, 3));
                return;
            }
            runOnUiThread(new ResultReply(callback, result, 1));
        } catch (Exception error) {
            // call.primary is the method name, so only connect, select, refresh and
            // refreshProfileIfIdle failures are converted to user errors.
            if (CONNECTION_ACTIONS.contains(call.primary)) {
                error = AppUpdater.toUserError(error);
            }
            // ApiException supplies a mapped error code; every other exception is reported as
            // "native".
            String code = error instanceof ApiException apiError
                    ? AppUpdater.errorCode(apiError)
                    : "native";
            String message = error.getMessage() == null
                    ? "\u64cd\u4f5c\u672a\u5b8c\u6210"
                    : error.getMessage();
            // A failed connect records "failed" only if its attempt is still current, since
            // setConnectStage ignores stale attempts.
            if (((String) call.primary).equals("connect")) {
                setConnectStage(attempt, "failed");
            }
            runOnUiThread(new DispatchTask(callback, code, message, 2));
        }
    }

    @Override @SuppressWarnings("deprecation")
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a granted VPN prompt startVpn consumes the pending callback; on a denial it is
        // answered with cancelled and cleared here.
        if (requestCode == VPN_RC && vpnPermissionCallback != null) {
            if (resultCode == RESULT_OK) startVpn();
            else { vpnPermissionCallback.error("cancelled", "尚未授权 VPN", null); vpnPermissionCallback = null; }
        }
        // The ready-check callback is answered only when no connect callback is pending. It runs
        // after the first block, so a single VPN result can answer both, with a plain boolean for
        // whether permission was granted.
        if (requestCode == VPN_RC && vpnPermissionCallback == null && vpnReadyCallback != null) {
            ChannelResult callback = vpnReadyCallback;
            vpnReadyCallback = null;
            callback.success(resultCode == RESULT_OK);
        }
        if (requestCode == TURNSTILE_RC && turnstileCallback != null) {
            // The token comes from the turnstile_token extra. A non-OK result or missing data is
            // reported as cancelled, and the callback is cleared in both cases.
            if (resultCode == RESULT_OK && data != null) {
                turnstileCallback.success(data.getStringExtra("turnstile_token"));
            } else {
                turnstileCallback.error("cancelled", "安全验证已取消", null);
            }
            turnstileCallback = null;
        }
    }

    @Override
    public final void onDestroy() {
        // Pending callbacks are answered before teardown so the Flutter side does not wait
        // forever: the permission checks with false, the boot reminder with a cancelled error.
        if (notificationPermissionCallback != null) {
            notificationPermissionCallback.success(Boolean.FALSE);
            notificationPermissionCallback = null;
        }
        if (vpnReadyCallback != null) {
            vpnReadyCallback.success(Boolean.FALSE);
            vpnReadyCallback = null;
        }
        if (bootNotificationCallback != null) {
            bootNotificationCallback.error(
                    "cancelled",
                    "通知授权已取消，开机提醒未启用",
                    null);
            bootNotificationCallback = null;
        }
        // Counters are incremented and the prober is reset before queues are shut down, so work
        // that runs late sees it has been superseded.
        hostGeneration.incrementAndGet();
        LatencyProbeController prober = latencyProber;
        prober.reset(true);
        prober.executor.shutdown();
        bridgeAttempt.incrementAndGet();
        // Passing null removes every posted Runnable and message, which also ends any
        // VpnStateCheck polling loop still scheduled on the main thread.
        mainHandler.removeCallbacksAndMessages(null);
        // bridgeExecutor is shut down before super.onDestroy; the remaining executors are stopped
        // after it.
        bridgeExecutor.shutdown();
        super.onDestroy();
        statusExecutor.shutdown();
        backgroundExecutor.shutdown();
        tunnelExecutor.shutdownNow();
        profileExecutor.shutdownNow();
    }

    @Override @SuppressWarnings("deprecation")
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The reply reflects AppUpdater.canNotify rather than grantResults, so it also covers
        // permission granted from system settings.
        if (requestCode == NOTIFICATION_RC && notificationPermissionCallback != null) {
            ChannelResult callback = notificationPermissionCallback;
            notificationPermissionCallback = null;
            callback.success(AppUpdater.canNotify(this));
            return;
        }
        if (requestCode != BOOT_RC || bootNotificationCallback == null) return;
        ChannelResult callback = bootNotificationCallback;
        bootNotificationCallback = null;
        // Enabling start on boot needs notifications; without them the setting is left unchanged
        // and an error with the notification_permission code is returned.
        if (!AppUpdater.canNotify(this)) {
            callback.error(
                    "notification_permission",
                    "未开启通知权限，开机提醒尚未启用；可在系统设置中允许 T0 通知",
                    null);
            return;
        }
        try {
            // The stored flag is set first, and the reply is the full settings object read back
            // through getUiSettings.
            setUiPreference("startOnBoot", true);
            callback.success(getUiSettings().toString());
        } catch (Exception error) {
            callback.error("settings", "无法保存开机提醒设置，请重试", null);
        }
    }

    @Override
    public final void onStop() {
        // Leaving the foreground increments the generation and resets the prober without the true
        // flag that onDestroy passes.
        hostGeneration.incrementAndGet();
        latencyProber.reset(false);
        super.onStop();
    }

    /**
     * The cache is created once, on first use, with the application context.
     */
    public final PanelClient getChoiceCache() throws IOException,
            InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException {
        // The value is not synchronized, so a concurrent first call from two threads may build two
        // instances, and only the last one assigned is kept.
        if (choiceCache == null) {
            choiceCache = new PanelClient(getApplicationContext(), 18);
        }
        return choiceCache;
    }

    public final void markNoticeRead(String id) {
        // Locking on the Activity makes the read-modify-write atomic across threads, so two ids
        // marked at the same time are not lost.
        synchronized (this) {
        SharedPreferences preferences = getSharedPreferences("t0_ui", MODE_PRIVATE);
        JSONArray ids;
        try {
            // A corrupt stored array is replaced by an empty one, which drops the earlier ids.
            ids = new JSONArray(preferences.getString("panelNoticeReadIdsV1", "[]"));
        } catch (Exception corrupt) {
            ids = new JSONArray();
        }
        // An id already present returns before any write, so marking a notice twice is a no-op.
        for (int index = 0; index < ids.length(); index++) if (id.equals(ids.optString(index))) return;
        ids.put(id);
        // 提交失败时抛出，不让界面当作已保存。
        if (!preferences.edit().putString(
                "panelNoticeReadIdsV1", ids.toString()).commit()) {
            throw new IllegalStateException("\u65e0\u6cd5\u4fdd\u5b58\u516c\u544a\u72b6\u6001");
        }
        }
    }

    /**
     * Returns "relay" when the URL was handed to a relay page, "cancelled" when the last relay was
     * abandoned, and null when the URL is rejected or the Activity cannot be started.
     */
    public final String openPaymentRelay(String url, String providerLabel) {
        String target = VpnDiagnostics.normalizeToHttps(url);
        // A URL that cannot be normalized to HTTPS also closes any relay page that is waiting, so
        // it does not stay open with no target.
        if (target == null) {
            PaymentRelayActivity.finishWaitingActivity();
            return null;
        }
        String immediate = null;
        Activity existing = PaymentRelayActivity.currentActivity;
        PaymentRelayActivity relay;
        // A live relay that has not yet loaded a page takes the URL directly, without starting a
        // new Activity.
        if (existing != null && !existing.isFinishing()
                && (relay = PaymentRelayActivity.currentActivity).pageUrl == null) {
            relay.loadPaymentUrl(target);
            immediate = "relay";
        } else if (!PaymentRelayActivity.launching) {
            // When no relay is launching, an abandoned flag is consumed once: that call returns
            // "cancelled" and the next call starts a new relay.
            if (PaymentRelayActivity.abandoned) {
                PaymentRelayActivity.abandoned = false;
                immediate = "cancelled";
            }
        } else {
            // A relay that is still launching picks up pendingUrl, so a second Activity is not
            // started.
            PaymentRelayActivity.pendingUrl = target;
            immediate = "relay";
        }
        if (immediate != null) return immediate;
        try {
            startActivity(new Intent(this, PaymentRelayActivity.class)
                    .putExtra("url", target).putExtra("title", providerLabel));
            return "relay";
        } catch (Exception error) { return null; }
    }

    public final void setUiPreference(String key, boolean value) {
        // Only these three keys may be written; any other key throws before storage is touched.
        if (!"startOnBoot".equals(key)
                && !"connectOnLaunch".equals(key)
                && !"autoReconnect".equals(key)) {
            throw new IllegalArgumentException("未知设置项");
        }
        getSharedPreferences("t0_ui", MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public final JSONObject getUiSettings() {
        SharedPreferences preferences = getSharedPreferences("t0_ui", MODE_PRIVATE);
        try {
            // startOnBoot is reported true only when it was stored true and notifications are
            // currently allowed. All three settings default to false.
            return new JSONObject()
                    .put("startOnBoot", preferences.getBoolean("startOnBoot", false)
                            && AppUpdater.canNotify(this))
                    .put("connectOnLaunch", preferences.getBoolean("connectOnLaunch", false))
                    .put("autoReconnect", preferences.getBoolean("autoReconnect", false));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * Builds one JSON snapshot for the UI. It validates the API root, ensures the device identity,
     * describes each node group with latency, reports tunnel, session and app-proxy state, and
     * adds device-limit cooldown data. Any Throwable is rethrown unchecked.
     */
    public final String buildStateJson() throws JSONException {
        try {
            String apiRoot = ApiClient.readApiRoot(this);
            Context context = getApplicationContext();
            SessionStore session = new SessionStore(context);
            // Uses the same root validation as startVpn, so an empty API root makes the snapshot
            // fail instead of reporting partial state.
            String root = apiRoot == null ? "" : apiRoot.trim();
            while (root.endsWith("/")) {
                root = root.substring(0, root.length() - 1);
            }
            if (root.isEmpty()) {
                throw new IllegalArgumentException("API \u6839\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a");
            }
            String deviceIdentity = null;
            try {
                deviceIdentity = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            if (deviceIdentity != null && !deviceIdentity.trim().isEmpty()) {
                DeviceInfo.normalizeDeviceField(deviceIdentity);
            } else {
                SharedPreferences preferences = (SharedPreferences) session.prefs;
                String stored = preferences.getString("device_identity", null);
                String identity = stored == null ? null : SessionStore.decrypt(stored);
                if (identity == null || identity.isEmpty()) {
                    identity = UUID.randomUUID().toString();
                    preferences.edit()
                            .putString("device_identity", SessionStore.encrypt(identity))
                            .apply();
                }
                DeviceInfo.normalizeDeviceField(identity);
            }
            JSONArray choices = new JSONArray();
            JSONObject active = new JSONObject();
            String probeError = "";
            boolean probing = false;
            try {
                String profile = session.getProfileJson();
                JSONArray nodes = new JSONObject(profile).getJSONObject("data").getJSONArray("nodes");
                // The tunnel's display session is used only while the tunnel runs and its group
                // tag equals the current profile generation; otherwise latency from an older
                // profile would be shown.
                LatencyTracker vpn = TunService.displaySession;
                if (vpn != null && (!TunService.running
                        || !vpn.groupTag.equals(
                                session.getProfileGeneration()))) {
                    vpn = null;
                }
                LatencyProbeController prober = latencyProber;
                boolean activeProbe = false;
                // 仅在未运行、已登录且 Profile 可用时展示后台测速结果。
                if (!TunService.running && session.getAuthData() != null) {
                    ApiException profileError;
                    // The same profile checks as startVpn: a pending refresh revision, a missing
                    // profile or a failed validation each disable background probe results.
                    if (session.hasProfileRefreshRevision()) {
                        profileError = new ApiException(
                                0, "\u8ba2\u9605\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u4ee5\u83b7\u53d6\u6700\u65b0\u914d\u7f6e");
                    } else {
                        String currentProfile = session.getProfileJson();
                        if (currentProfile == null) {
                            profileError = new ApiException(
                                    401, "\u5c1a\u672a\u83b7\u53d6 Profile\uff0c\u8bf7\u5148\u767b\u5f55\u5e76\u5237\u65b0");
                        } else {
                            try {
                                ApiClient.validateProfile(currentProfile);
                                profileError = null;
                            } catch (Exception error) {
                                if (!(error instanceof ApiException)) {
                                    throw error;
                                }
                                profileError = (ApiException) error;
                            }
                        }
                    }
                    if (profileError == null) {
                        String profileGeneration = session.getProfileGeneration();
                        synchronized (prober) {
                            // Probe results count only when the probe round belongs to the current
                            // profile generation and is still testing or started less than 60000
                            // ms ago on elapsedRealtime. For example a round started 30 s ago is
                            // shown; one started 90 s ago is not.
                            if (!prober.roundId.isEmpty()
                                    && prober.roundId.equals(profileGeneration)
                                    && (prober.testing
                                    || prober.startTime > 0L
                                    && SystemClock.elapsedRealtime()
                                    - prober.startTime
                                    < 60000L)) {
                                activeProbe = true;
                            }
                        }
                    }
                }
                ArrayList<NodeGroup> groups = VpnDiagnostics.buildGroupsWithAuto(profile);
                for (NodeGroup group : groups) {
                    JSONObject item = new JSONObject()
                            .put("key", group.country)
                            .put("label", group.label)
                            .put("count", group.nodeIndexes.size());
                    if (group.json != null) item.put("dedicatedIp", group.json);
                    // 自动分组始终可选；专属 IP 分组不可；其他分组有任一节点可自动选择即可。
                    boolean autoEligible;
                    if ("auto".equals(group.country)) {
                        autoEligible = true;
                    } else if (group.json != null) {
                        autoEligible = false;
                    } else {
                        autoEligible = false;
                        for (Object nodeIndex : group.nodeIndexes) {
                            // A node without the auto_eligible field counts as eligible, so a
                            // country group is excluded only if every one of its nodes sets the
                            // field to false.
                            if (nodes.getJSONObject((Integer) nodeIndex)
                                    .optBoolean("auto_eligible", true)) {
                                autoEligible = true;
                                break;
                            }
                        }
                    }
                    item.put("autoEligible", autoEligible);
                    JSONObject latency = null;
                    // Live tunnel data takes priority over background probe results; when neither
                    // is available, latency stays null and the cache is consulted.
                    if (vpn != null) {
                        latency = vpn.describeGroup(group, nodes);
                    } else if (activeProbe) {
                        latency = prober.buildNodeLatency(group, nodes);
                    }
                    String latencyState = latency == null
                            ? "unknown"
                            : latency.optString(
                                    "latencyState",
                                    "unknown");
                    // 实测结果写入缓存；状态未知时用缓存补缺。
                    if (latency != null) {
                        getChoiceCache().saveChoice(group.country, latency);
                    }
                    if ("unknown".equals(latencyState)) {
                        JSONObject cached = getChoiceCache()
                                .cachedChoice(group.country, nodes);
                        if (cached != null) latency = cached;
                    }
                    if (latency != null) {
                        // Every latency key is copied onto the item, so a latency key with the
                        // same name replaces the group's key, label or count.
                        Iterator<String> keys = latency.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            item.put(key, latency.get(key));
                        }
                    }
                    choices.put(item);
                }
                // active, probing and probeError also come from the tunnel when it runs, or from
                // the current probe round, and otherwise keep their defaults.
                if (vpn != null) {
                    active = vpn.describeSelected(nodes);
                    probing = vpn.isProbeActive();
                } else if (activeProbe) {
                    synchronized (prober) {
                        probing = prober.testing;
                        probeError = prober.selectedTag;
                    }
                }
            } catch (Exception invalidProfile) {
                // Profile 无法读取时仍返回其余状态。
            }
            String selected = session.getChoiceKey();
            ApiClient client = new ApiClient(this, 6);
            CommissionOperations appProxy = client.loadAppProxy();
            JSONObject state = new JSONObject()
                    .put("authenticated", session.getAuthData() != null)
                    .put("running", TunService.running)
                    .put("sessionRevision", session.getSessionRevision())
                    .put("subscriptionRefreshNeeded",
                            session.hasProfileRefreshRevision())
                    .put("mode", client.getConnectionMode())
                    .put("settings", getUiSettings())
                    .put("appProxyConfig",
                            new JSONObject(client.appProxyToMap(appProxy)))
                    .put("appProxyConfigured",
                            ((SharedPreferences) client.third).contains("mode"))
                    .put("appProxyMode", appProxy.mode)
                    .put("appProxyCount", appProxy.getTargetList().size());
            CommissionOperations currentAppProxy = client.loadAppProxyForDisplay();
            CommissionOperations runningAppProxy = TunService.activeAppConfig;
            // A reconnect is needed only while the tunnel runs and its app-proxy configuration is
            // missing or differs from the current one in mode or target list.
            state.put(
                            "appProxyReconnectNeeded",
                            TunService.running
                                    && (runningAppProxy == null
                                    || !currentAppProxy.mode.equals(
                                    runningAppProxy.mode)
                                    || !currentAppProxy.getTargetList()
                                    .equals(runningAppProxy.getTargetList())))
                    .put("status", TunService.status)
                    .put("choices", choices)
                    .put("selected", selected == null ? "" : selected)
                    .put("active", active)
                    .put("probing", probing)
                    .put("probeError", probeError)
                    .put("connectionStage", connectStage);
            // The cooldown is measured on elapsedRealtime, and deviceLimit.active is true while
            // any time remains.
            long cooldown = RequestCooldown.remainingCooldown(
                    SystemClock.elapsedRealtime());
            JSONObject deviceLimit = new JSONObject()
                    .put("active", cooldown > 0)
                    .put("remainingMs", cooldown);
            // A limit of 0, meaning absent or out of range, is sent as JSON null rather than 0.
            int limit = parseDeviceLimit(session.getProfileJson());
            deviceLimit.put("limit", limit > 0 ? Integer.valueOf(limit) : JSONObject.NULL);
            return state.put("deviceLimit", deviceLimit).toString();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final void setConnectStage(int attempt, String stage) {
        // Updates from a superseded attempt are ignored, so a cancelled connect cannot overwrite
        // the stage of a newer one.
        if (attempt != bridgeAttempt.get()) return;
        connectStage = stage;
        // Each accepted stage is logged with its attempt and the time since startUptimeMs, which
        // traces the timing of one connect through its stages.
        Log.i("MI1980Poc",
                "attempt=" + attempt
                        + " stage=" + stage
                        + " elapsed_ms="
                        + (SystemClock.uptimeMillis() - startUptimeMs));
    }

    /** 不经声明地重新抛出受检异常。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the compiler accepts the call, and
        // the erased cast performs no check at run time, so the original throwable is thrown
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(error)
        // to end a branch.
        throw (T) thrown;
    }

}
