/*
 * Routes several unrelated roles through one class, chosen by the constructor's kind value and an
 * untyped target that each entry point casts to the type it needs. onMethodCall either shows a
 * Turnstile popup for a TurnstileView (any kind other than 4) or, for kind 4, dispatches named
 * calls on a FlutterHostActivity. Many of those calls hand the ChannelResult to an executor task,
 * which receives it and answers later. reply forwards a key-event response through a nested
 * dispatcher, run fetches the ticket list through ApiRequests, and isPortFree probes LAN
 * addresses. Each path depends on the target matching its cast; a mismatched pair fails with
 * ClassCastException.
 */
package app.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import io.mi1980.poc.FlutterHostActivity;
import io.mi1980.poc.PaymentRelayActivity;
import io.mi1980.poc.TunService;
import io.mi1980.poc.TurnstileActivity;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.ApiException;
import app.account.ApiRequests;
import app.account.AppUpdater;
import app.account.BackgroundJob;
import app.account.CoreConfigs;
import app.account.DispatchTask;
import app.account.ExportFileTask;
import app.account.HostTask;
import app.account.LanShareEntry;
import app.account.LatencyStartTask;
import app.account.LatencyTestTask;
import app.account.ProbeCallbackTask;
import app.account.SessionInitRunnable;
import app.account.SessionStore;
import app.account.ThrowingSupplier;
import app.account.TurnstileView;

import app.embedding.KeyEventCallback;

import app.panel.PanelClient;
import app.panel.ApiClient;

import app.messaging.CallHandler;
import app.messaging.MessageReply;

public final class ChannelDispatcher implements CallHandler, ThrowingSupplier, MessageReply {
    /**
     * Selects the behaviour of onMethodCall: 4 means host-activity calls and every other value
     * means Turnstile popup calls; the other entry points ignore it.
     */
    public final int kind;
    /**
     * Cast differently by each entry point: a list of LanShareEntry for isPortFree, a
     * TurnstileView or FlutterHostActivity for onMethodCall, another ChannelDispatcher for reply,
     * and ApiRequests for run.
     */
    public final Object target;

    public ChannelDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // True when the port can be bound on every LAN address in the target list.
    public boolean isPortFree(int port) {
        // The target must be a list of LanShareEntry; an empty list skips the loop and reports the
        // port as free.
        ArrayList addresses = (ArrayList) this.target;
        int size = addresses.size();
        int index = 0;
        while (index < size) {
            Object item = addresses.get(index);
            index++;
            LanShareEntry lanAddress = (LanShareEntry) item;
            // Each probe binds a throwaway socket that try-with-resources closes, so the port is
            // released before the next address is tried; reuse-address lets a port still in
            // TIME_WAIT count as bindable.
            try (ServerSocket serverSocket = new ServerSocket()) {
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(lanAddress.ip, port));
            } catch (Exception e) {
                // Any bind failure, such as the port being in use or the address no longer being
                // assigned, ends the check at the first failing address.
                return false;
            }
        }
        return true;
    }

    @Override // app.messaging.CallHandler
    public final void onMethodCall(PanelClient call, ChannelResult result) {
        // Only kind 4 breaks out to the host-activity dispatch below; every other kind is answered
        // entirely in the default branch and returns.
        switch (this.kind) {
            case 4:
                break;
            default:
                TurnstileView turnstileView = (TurnstileView) this.target;
                // Only load is recognised; any other method, or load after the view is destroyed,
                // is answered with notImplemented.
                if ("load".equals(call.primary)) {
                    boolean destroyed = turnstileView.destroyed;
                    if (!destroyed) {
                        // shown is set before the popup is created, so repeated load calls still
                        // succeed but never open a second popup.
                        if (!turnstileView.shown) {
                            turnstileView.shown = true;
                            Context context = turnstileView.context;
                            View placeholderView = turnstileView.placeholderView;
                            // A view that already has a popup is only marked shown; no new popup
                            // is created for it.
                            if (!destroyed && turnstileView.popup == null) {
                                int width = placeholderView.getWidth();
                                int height = placeholderView.getHeight();
                                // A zero size means the placeholder has not been measured yet. The
                                // fallback is the screen width minus toPixels(110) and a height of
                                // toPixels(98). For example, on a 1080 px wide screen where
                                // toPixels(110) is 330, the popup is 750 px wide.
                                if (width <= 0) {
                                    width = context.getResources().getDisplayMetrics().widthPixels - turnstileView.toPixels(110);
                                }
                                if (height <= 0) {
                                    height = turnstileView.toPixels(98);
                                }
                                int[] location = new int[2];
                                placeholderView.getLocationOnScreen(location);
                                if (location[1] <= 0) {
                                    // Placeholder not laid out yet: use a fixed position near the bottom of the screen
                                    location[0] = turnstileView.toPixels(55);
                                    location[1] = context.getResources().getDisplayMetrics().heightPixels - turnstileView.toPixels(340);
                                }
                                turnstileView.show(location[0], location[1], width, height);
                            }
                        }
                        // Every load on a live view succeeds, whether or not a popup was created
                        // by this call.
                        result.success(null);
                        return;
                    }
                }
                result.notImplemented();
                return;
        }
        // From here on the target is the host activity and call.primary holds the method name.
        // Each branch answers result exactly once, either directly or by passing it to the task it
        // queues.
        FlutterHostActivity activity = (FlutterHostActivity) this.target;
        if (((String) call.primary).equals("swapDedicatedIp")) {
            String ip = FlutterHostActivity.getStringParam(call, "ip").trim();
            // Input longer than 45 characters after trimming is rejected; an empty string passes
            // this check.
            if (ip.length() > 45) {
                result.error("dedicated_ip", "IP 无效", null);
                return;
            } else {
                // SessionInitRunnable mode 0 receives result and the trimmed ip, so this branch
                // returns without answering.
                activity.statusExecutor.execute(new SessionInitRunnable(0, result, activity, ip));
                return;
            }
        }
        if (((String) call.primary).equals("getPanelNoticeReadIds")) {
            String readIds;
            // Locking the activity keeps this read from interleaving with any other code that
            // synchronises on the same activity.
            synchronized (activity) {
                String storedIds = activity.getSharedPreferences("t0_ui", Context.MODE_PRIVATE).getString("panelNoticeReadIdsV1", "[]");
                try {
                    // Parsing and re-serialising normalises the stored text. Corrupt JSON yields
                    // "[]" instead of an error, so Flutter always receives a JSON array string.
                    readIds = new JSONArray(storedIds).toString();
                } catch (Exception e) {
                    readIds = "[]";
                }
            }
            result.success(readIds);
            return;
        }
        if (((String) call.primary).equals("markPanelNoticeRead")) {
            String noticeId = FlutterHostActivity.getStringParam(call, "id").trim();
            // After trimming, ids must be 1 to 128 characters long.
            if (noticeId.isEmpty() || noticeId.length() > 128) {
                result.error("notice", "公告编号无效", null);
                return;
            } else {
                activity.statusExecutor.execute(new SessionInitRunnable(1, result, activity, noticeId));
                return;
            }
        }
        if (((String) call.primary).equals("getOnboardingState")) {
            result.success(Boolean.valueOf(activity.getSharedPreferences("t0_ui", Context.MODE_PRIVATE).getBoolean("onboardingCompleteV1", false)));
            return;
        }
        if (((String) call.primary).equals("setOnboardingState")) {
            // Only complete=true is accepted; false, a missing value or a non-boolean is an error.
            // Flutter can therefore mark onboarding as done but never reset it.
            if (!Boolean.TRUE.equals(call.argument("complete"))) {
                result.error("onboarding", "引导状态无效", null);
                return;
            } else {
                activity.statusExecutor.execute(new HostTask(activity, result, 2));
                return;
            }
        }
        if (((String) call.primary).equals("requestNotificationPermission")) {
            // Before Android 13 there is no runtime notification permission, so the call reports
            // true immediately. It also reports true when notifications are already allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || AppUpdater.canNotify(activity)) {
                result.success(Boolean.TRUE);
                return;
            }
            // Only one notification prompt may be pending, whether it was started here or by
            // enabling startOnBoot.
            if (activity.notificationPermissionCallback != null || activity.bootNotificationCallback != null) {
                result.error("busy", "正在等待通知授权", null);
                return;
            }
            // The callback is stored before requesting, so the handler for NOTIFICATION_RC can
            // answer it. If the request throws, the slot is cleared and false is returned instead
            // of an error.
            activity.notificationPermissionCallback = result;
            try {
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, FlutterHostActivity.NOTIFICATION_RC);
                return;
            } catch (Exception e) {
                activity.notificationPermissionCallback = null;
                result.success(Boolean.FALSE);
                return;
            }
        }
        if (((String) call.primary).equals("requestVpnPermission")) {
            if (activity.vpnPermissionCallback != null || activity.vpnReadyCallback != null) {
                result.error("busy", "正在等待 VPN 授权", null);
                return;
            }
            // VpnService.prepare returns null when this app is already the approved VPN, so no
            // consent screen is needed.
            Intent intentPrepare = VpnService.prepare(activity);
            if (intentPrepare == null) {
                result.success(Boolean.TRUE);
                return;
            }
            // Answered later from the activity result for VPN_RC; cleared again if the consent
            // screen cannot be launched.
            activity.vpnReadyCallback = result;
            try {
                activity.startActivityForResult(intentPrepare, FlutterHostActivity.VPN_RC);
                return;
            } catch (Exception e) {
                activity.vpnReadyCallback = null;
                result.success(Boolean.FALSE);
                return;
            }
        }
        if (((String) call.primary).equals("exportDiagnostics")) {
            activity.statusExecutor.execute(new HostTask(activity, result, 0));
            return;
        }
        if (((String) call.primary).equals("subscriptionChanged")) {
            SessionStore sessionStore = new SessionStore(activity);
            String sessionRevision = FlutterHostActivity.getStringParam(call, "sessionRevision");
            boolean committed = false;
            // Only drop the cached account summary if the session has not changed in the meantime
            synchronized (SessionStore.sessionLock) {
                // An empty revision never matches, so the call fails with session_changed. On a
                // match, a fresh random profile_refresh_revision is written and account_summary is
                // removed in one commit.
                if (!sessionRevision.isEmpty()) {
                    if (sessionRevision.equals(sessionStore.getSessionRevision())) {
                        // commit is synchronous, so committed reflects whether the write reached
                        // storage before the lock is released.
                        committed = ((SharedPreferences) sessionStore.prefs).edit().putString("profile_refresh_revision", UUID.randomUUID().toString()).remove("account_summary").commit();
                    }
                }
            }
            // A revision mismatch and a failed commit produce the same session_changed error.
            if (committed) {
                result.success(null);
                return;
            } else {
                result.error("session_changed", "登录状态已变化，请重新读取订单", null);
                return;
            }
        }
        if (((String) call.primary).equals("getAppProxyConfig") || ((String) call.primary).equals("listProxyApps") || ((String) call.primary).equals("setAppProxyConfig") || ((String) call.primary).equals("setMode")) {
            // All four app-proxy methods go to one DispatchTask on the profile executor, which
            // receives the whole call and result.
            activity.profileExecutor.execute(new DispatchTask(activity, call, result, 0));
            return;
        }
        if (((String) call.primary).equals("publicEnvironment")) {
            try {
                result.success(AppUpdater.getVersionInfo(activity));
                return;
            } catch (Exception e) {
                result.error("public_environment", "无法读取应用版本或缓存目录", null);
                return;
            }
        }
        if (((String) call.primary).equals("publicNetworkUnmetered")) {
            boolean unmetered = false;
            try {
                // Any failure while reading networks leaves unmetered false instead of producing
                // an error, so Flutter always gets a boolean.
                ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    // The first network that has all four capabilities ends the scan with true; if
                    // none does, the answer is false.
                    for (Network network : allNetworks) {
                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        // internet, not VPN, not metered, validated
                        if (networkCapabilities != null && networkCapabilities.hasCapability(12) && networkCapabilities.hasCapability(15) && networkCapabilities.hasCapability(11) && networkCapabilities.hasCapability(16)) {
                            unmetered = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
            result.success(Boolean.valueOf(unmetered));
            return;
        }
        if (((String) call.primary).equals("setVerifiedPanelApiRoot")) {
            try {
                // A rejected URL is reported through IllegalArgumentException and mapped to
                // public_panel; other exceptions are not caught here.
                ApiClient.saveApiRoot(activity, FlutterHostActivity.getStringParam(call, "url"));
                result.success(null);
                return;
            } catch (IllegalArgumentException e) {
                result.error("public_panel", "签名面板地址无效", null);
                return;
            }
        }
        if (((String) call.primary).equals("openPublicUrl")) {
            try {
                // An IllegalArgumentException message is passed to Flutter unchanged; any other
                // failure gets a fixed message.
                AppUpdater.openPublicLink(activity, FlutterHostActivity.getStringParam(call, "url"));
                result.success(null);
                return;
            } catch (IllegalArgumentException e) {
                result.error("public_url", e.getMessage(), null);
                return;
            } catch (Exception e) {
                result.error("public_url", "无法打开链接，请检查浏览器或邮箱应用", null);
                return;
            }
        }
        if (((String) call.primary).equals("installPublicUpdate")) {
            Object versionCode = call.argument("versionCode");
            // Only Integer or Long values are accepted, so a Double, a string or a missing
            // versionCode is rejected before any work is queued.
            if (!(versionCode instanceof Integer) && !(versionCode instanceof Long)) {
                result.error("public_update", "更新版本信息无效", null);
                return;
            } else {
                long versionCodeValue = ((Number) versionCode).longValue();
                String path = FlutterHostActivity.getStringParam(call, "path");
                String sha256 = FlutterHostActivity.getStringParam(call, "sha256");
                // requestPermission defaults to true; only an explicit false turns it off.
                boolean requestPermission = !Boolean.FALSE.equals(call.argument("requestPermission"));
                // ExportFileTask runs on the tunnel executor with path, sha256, the version code
                // and the permission flag, and it receives result.
                activity.tunnelExecutor.execute(new ExportFileTask(activity, path, sha256, versionCodeValue, result, requestPermission));
                return;
            }
        }
        if (((String) call.primary).equals("state")) {
            activity.statusExecutor.execute(new HostTask(activity, result, 1));
            return;
        }
        if (((String) call.primary).equals("measure")) {
            // Snapshots of hostGeneration and bridgeAttempt go to the task. cancelMeasure,
            // disconnect and connect later increment hostGeneration, so the run can be compared
            // against the live counter.
            int measureGeneration = activity.hostGeneration.get();
            int currentAttempt = activity.bridgeAttempt.get();
            HashSet keys = null;
            Object keysField = call.argument("keys");
            // A missing or non-list keys argument leaves keys null. A list keeps only its string
            // entries, so ["a", 3, "b"] becomes {a, b}.
            if (keysField instanceof List) {
                keys = new HashSet<>();
                for (Object key : (List) keysField) {
                    if (key instanceof String) {
                        keys.add((String) key);
                    }
                }
            }
            // auto is true only for an explicit boolean true.
            boolean auto = Boolean.TRUE.equals(call.argument("auto"));
            activity.bridgeExecutor.execute(new LatencyTestTask(activity, measureGeneration, currentAttempt, auto, keys, result));
            return;
        }
        if (((String) call.primary).equals("cancelMeasure")) {
            // Bumping the generation moves past the snapshot taken by any queued measurement. The
            // prober is reset with false, unlike the true passed by connect and disconnect.
            activity.hostGeneration.incrementAndGet();
            activity.latencyProber.reset(false);
            result.success(null);
            return;
        }
        if (((String) call.primary).equals("getSettings")) {
            result.success(activity.getUiSettings().toString());
            return;
        }
        if (((String) call.primary).equals("setSetting")) {
            Object value = call.argument("value");
            // Every setting value must be a boolean; this is checked before the key is read.
            if (!(value instanceof Boolean)) {
                result.error("settings", "设置值无效", null);
                return;
            }
            String key = FlutterHostActivity.getStringParam(call, "key");
            // Enabling startOnBoot on Android 13 or later without notification permission first
            // asks for that permission. result is parked in bootNotificationCallback for the
            // BOOT_RC handler, so this call returns without answering.
            if ("startOnBoot".equals(key) && Boolean.TRUE.equals(value) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                if (activity.bootNotificationCallback != null) {
                    result.error("busy", "正在等待通知授权", null);
                    return;
                }
                activity.bootNotificationCallback = result;
                try {
                    activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, FlutterHostActivity.BOOT_RC);
                    return;
                } catch (Exception e) {
                    activity.bootNotificationCallback = null;
                    // If the prompt cannot be shown, the slot is cleared and the setting is left
                    // unchanged.
                    result.error("notification_permission", "无法打开通知授权，请在系统设置中允许 T0 通知", null);
                    return;
                }
            }
            // Reached when enabling startOnBoot while notifications are still disabled even though
            // no runtime request is made here, for example when they are turned off in system
            // settings.
            if ("startOnBoot".equals(key) && Boolean.TRUE.equals(value) && !AppUpdater.canNotify(activity)) {
                result.error("notification_permission", "请先在系统设置中允许 T0 通知，再开启开机提醒", null);
                return;
            }
            // Turning startOnBoot off while a boot permission prompt is pending cancels that
            // earlier call with a cancelled error and frees the slot.
            if ("startOnBoot".equals(key) && !Boolean.TRUE.equals(value) && activity.bootNotificationCallback != null) {
                activity.bootNotificationCallback.error("cancelled", "开机提醒未启用", null);
                activity.bootNotificationCallback = null;
            }
            try {
                activity.setUiPreference(key, (Boolean) value);
                // The reply carries the full settings JSON after the change; an exception from
                // setUiPreference becomes a settings error with its message.
                result.success(activity.getUiSettings().toString());
                return;
            } catch (Exception e) {
                result.error("settings", e.getMessage(), null);
                return;
            }
        }
        if (((String) call.primary).equals("disconnect")) {
            // Disconnect invalidates measurements, resets the prober, and takes a new attempt
            // number that supersedes any connect in flight. It also cancels a pending VPN consent
            // callback.
            activity.hostGeneration.incrementAndGet();
            activity.latencyProber.reset(true);
            int stopAttempt = activity.bridgeAttempt.incrementAndGet();
            activity.connectStage = "stopping";
            if (activity.vpnPermissionCallback != null) {
                activity.vpnPermissionCallback.error("cancelled", "连接已取消", null);
                activity.vpnPermissionCallback = null;
            }
            try {
                // Each stop request carries a fresh id from requestCounter. LatencyStartTask mode
                // 0 is posted to the main thread with that id and the stop attempt, and it
                // receives result.
                long requestId = TunService.requestCounter.incrementAndGet();
                activity.startService(new Intent(activity, TunService.class).setAction("io.mi1980.poc.action.STOP").putExtra("io.mi1980.poc.request_id", requestId));
                activity.mainHandler.post(new LatencyStartTask(activity, stopAttempt, requestId, result, 0));
                return;
            } catch (Exception e) {
                // Reaching this point means the service start or the post failed, after the
                // counters and connectStage have already changed.
                result.error("vpn", "断开失败，请重试", null);
                return;
            }
        }
        if (((String) call.primary).equals("challenge")) {
            // Only one Turnstile challenge may run at a time; its outcome comes back through
            // TURNSTILE_RC.
            if (activity.turnstileCallback != null) {
                result.error("busy", "验证正在进行", null);
                return;
            }
            String siteKey = FlutterHostActivity.getStringParam(call, "siteKey");
            // An empty siteKey is answered with a config error, and no activity is started.
            if (siteKey.isEmpty()) {
                result.error("config", "安全验证配置缺失", null);
                return;
            } else {
                activity.turnstileCallback = result;
                activity.startActivityForResult(new Intent(activity, TurnstileActivity.class).putExtra("site_key", siteKey), FlutterHostActivity.TURNSTILE_RC);
                return;
            }
        }
        if (((String) call.primary).equals("legacyAccount")) {
            // Answered as notImplemented here; without this branch the name would fall through to
            // the generic task below.
            result.notImplemented();
            return;
        }
        if (((String) call.primary).equals("preparePaymentRelay")) {
            try {
                // A failure to open the wait screen is ignored, and the call still succeeds.
                PaymentRelayActivity.openWaitScreen(activity, FlutterHostActivity.getStringParam(call, "title"));
            } catch (Exception e) {
            }
            result.success(null);
            return;
        }
        if (((String) call.primary).equals("closePaymentRelay")) {
            PaymentRelayActivity.finishWaitingActivity();
            result.success(null);
            return;
        }
        if (((String) call.primary).equals("openPaymentRelay")) {
            // A null return means the relay rejected the URL, which is reported as payment_url;
            // otherwise the returned string is passed back.
            String relayResult = activity.openPaymentRelay(FlutterHostActivity.getStringParam(call, "url"), FlutterHostActivity.getStringParam(call, "title"));
            if (relayResult != null) {
                result.success(relayResult);
                return;
            } else {
                result.error("payment_url", "支付地址无效，请更换支付方式后重试", null);
                return;
            }
        }
        if (((String) call.primary).equals("openPaymentApp")) {
            String paymentUrl = FlutterHostActivity.getStringParam(call, "url");
            // The URL must pass CoreConfigs.isPaymentUrl before any intent is started.
            if (!CoreConfigs.isPaymentUrl(paymentUrl)) {
                result.error("payment_app", "支付链接无效", null);
                return;
            }
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(paymentUrl)));
                // When an app accepts the link, the wait screen is closed and the reply is "app".
                PaymentRelayActivity.finishWaitingActivity();
                result.success("app");
                return;
            } catch (Exception e) {
                // If no app handles the link, the optional fallback is tried through the relay.
                // With no fallback, or one that is rejected, the wait screen is closed and the
                // reply is "none".
                String fallbackUrl = FlutterHostActivity.getStringParam(call, "fallback");
                String relayResult = null;
                if (!fallbackUrl.isEmpty()) {
                    relayResult = activity.openPaymentRelay(fallbackUrl, FlutterHostActivity.getStringParam(call, "title"));
                }
                if (relayResult == null) {
                    PaymentRelayActivity.finishWaitingActivity();
                }
                result.success(relayResult == null ? "none" : relayResult);
                return;
            }
        }
        // The seven LAN-share methods share one BackgroundJob in mode 1 on the status executor,
        // which receives the method name, the raw enabled value and the ip string.
        if (((String) call.primary).equals("lanShareStatus") || ((String) call.primary).equals("setLanShare") || ((String) call.primary).equals("approveLanDevice") || ((String) call.primary).equals("denyLanDevice") || ((String) call.primary).equals("removeLanDevice") || ((String) call.primary).equals("lanShareRefresh") || ((String) call.primary).equals("markLanShareIntro")) {
            String action = (String) call.primary;
            String ip = FlutterHostActivity.getStringParam(call, "ip");
            Object enabled = call.argument("enabled");
            activity.statusExecutor.execute(new BackgroundJob(activity, action, enabled, ip, result, 1));
            return;
        }
        if (((String) call.primary).equals("openHotspotSettings")) {
            try {
                // The tethering screen is opened by explicit component first, with the general
                // wireless settings as the fallback; an error is returned only if both fail.
                Intent intentClassName = new Intent("android.intent.action.MAIN").setClassName("com.android.settings", "com.android.settings.TetherSettings");
                try {
                    activity.startActivity(intentClassName);
                } catch (Exception e) {
                    activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                }
                result.success(null);
                return;
            } catch (Exception e) {
                result.error("lan_share", "无法打开系统设置", null);
                return;
            }
        }
        if (((String) call.primary).equals("openPaymentUrl")) {
            // The wait screen is closed before validation, so it goes away even when the URL is
            // rejected.
            PaymentRelayActivity.finishWaitingActivity();
            try {
                Uri uri = Uri.parse(FlutterHostActivity.getStringParam(call, "url"));
                // Only plain web links with a host and without embedded credentials
                if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty() || uri.getUserInfo() != null) {
                    throw new IllegalArgumentException("支付地址无效");
                }
                activity.startActivity(new Intent("android.intent.action.VIEW", uri));
                result.success(null);
                return;
            } catch (Exception e) {
                result.error("payment_url", "无法打开支付地址，请检查浏览器或复制链接", null);
                return;
            }
        }
        // Every method name not matched above reaches this point. connect takes a new attempt
        // number, while any other method reuses the current one.
        int attempt = ((String) call.primary).equals("connect") ? activity.bridgeAttempt.incrementAndGet() : activity.bridgeAttempt.get();
        // connect also invalidates measurements, resets the prober, records the start time and
        // marks its attempt as queued before the task is scheduled. Account, auth, ticket,
        // dedicated-IP and addon methods then run on the background executor, and everything else,
        // including connect, runs on the bridge executor in a ProbeCallbackTask.
        if (((String) call.primary).equals("connect")) {
            activity.hostGeneration.incrementAndGet();
            activity.latencyProber.reset(true);
            activity.startUptimeMs = SystemClock.uptimeMillis();
            activity.setConnectStage(attempt, "queued");
        }
        (((String) call.primary).equals("account") || ((String) call.primary).equals("refreshAccount") || ((String) call.primary).equals("emailAuth") || ((String) call.primary).equals("emailLogin") || ((String) call.primary).equals("emailRegister") || ((String) call.primary).equals("emailRecover") || ((String) call.primary).equals("tickets") || ((String) call.primary).equals("ticket") || ((String) call.primary).equals("dedicatedIpStatus") || ((String) call.primary).equals("replaceDedicatedIp") || ((String) call.primary).equals("addons") ? activity.backgroundExecutor : activity.bridgeExecutor).execute(new ProbeCallbackTask(activity, call, attempt, result));
    }

    @Override // app.messaging.MessageReply
    public final void reply(Object message) {
        // The target is another dispatcher whose own target is the KeyEventCallback that receives
        // the handled flag.
        ChannelDispatcher dispatcher = (ChannelDispatcher) this.target;
        boolean handled = false;
        if (message != null) {
            try {
                // setHandled is always called afterwards. It gets false for a null message, and
                // for a message whose handled field is missing or not a boolean, after logging the
                // error.
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) dispatcher.target).setHandled(handled);
    }

    @Override // app.account.ThrowingSupplier
    public final Object run() throws JSONException, ApiException {
        // Sends GET /user/ticket/fetch with the token from requireToken and returns the data array
        // unchanged.
        ApiRequests apiRequests = (ApiRequests) this.target;
        String response = apiRequests.session.sendRequest("GET", "/user/ticket/fetch", null, apiRequests.requireToken());
        // A body that is not a JSON object throws JSONException. A missing or non-array data field
        // becomes ApiException with code 0.
        JSONArray tickets = new JSONObject(response).optJSONArray("data");
        if (tickets != null) {
            return tickets;
        }
        throw new ApiException(0, "工单列表响应格式不符合接口约定");
    }
}
