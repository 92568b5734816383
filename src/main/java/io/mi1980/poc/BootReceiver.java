/*
 * Runs after boot to bring back the app's start-on-boot behaviour, based on the UI preferences and
 * which activity the package launches. Depending on these, it does nothing, posts a reconnect
 * notification, or starts TunService. Before starting the service, it requires a non-blank API
 * root, makes sure a device identity exists, and requires saved auth data, a valid profile with no
 * pending refresh, and VPN consent already granted. It then resolves a node index through
 * findNodeIndex and a connection mode from the proxy settings, and puts both in the start intent.
 */
package io.mi1980.poc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import app.account.ApiException;
import app.account.AppUpdater;
import app.account.DeviceInfo;
import app.account.NodeGroup;
import app.account.SessionStore;
import app.account.VpnDiagnostics;

import app.panel.ApiClient;

import io.flutter.plugin.editing.Api26Helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;

/** Acts on boot completion as the user's start-on-boot settings ask; any failure is silently ignored. */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Any other broadcast, or a null intent, is ignored.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Context app = context.getApplicationContext(); SharedPreferences ui = app.getSharedPreferences("t0_ui", Context.MODE_PRIVATE); try {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String launcher = launch != null && launch.getComponent() != null ? launch.getComponent().getClassName() : null;
        // If startOnBoot is off, the action is "none". If the launcher is not MainActivity, it is
        // "notification". Otherwise it is "vpn" only when connectOnLaunch is set. For example,
        // startOnBoot true with connectOnLaunch false gives "none".
        String action = !ui.getBoolean("startOnBoot", false) ? "none" : !"io.mi1980.poc.MainActivity".equals(launcher) ? "notification" : ui.getBoolean("connectOnLaunch", false) ? "vpn" : "none";
        if ("none".equals(action)) return; if ("notification".equals(action)) { AppUpdater.showReconnectNotification(app, launch); return; }
        String apiRoot = ApiClient.readApiRoot(app); Context appCtx = app.getApplicationContext();
        SessionStore store = new SessionStore(appCtx); SharedPreferences prefs = (SharedPreferences) store.prefs; ApiException profileError = null;
        String root = apiRoot == null ? "" : apiRoot.trim();
        while (root.endsWith("/")) root = root.substring(0, root.length() - 1);
        if (root.isEmpty()) throw new IllegalArgumentException("API 根路径不能为空");
        String androidId = null;
        try { androidId = Settings.Secure.getString(appCtx.getContentResolver(), "android_id"); }
        catch (Exception ignored) { }
        // If android_id is blank or unreadable, the saved encrypted device_identity is used
        // instead. If there is none, a random UUID is created and stored encrypted for later
        // boots.
        if (androidId != null && !androidId.trim().isEmpty()) DeviceInfo.normalizeDeviceField(androidId);
        else { String saved = prefs.getString("device_identity", null);
            saved = saved == null ? null : SessionStore.decrypt(saved); if (saved == null || saved.isEmpty()) { saved = UUID.randomUUID().toString();
            prefs.edit().putString("device_identity", SessionStore.encrypt(saved)).apply(); } DeviceInfo.normalizeDeviceField(saved); }
        // No saved session means nothing to reconnect. A pending profile refresh revision is
        // treated as an error, even if the stored profile is valid.
        if (store.getAuthData() == null) return; if (store.hasProfileRefreshRevision()) profileError = new ApiException(0, "订阅已更新，请重新连接以获取最新配置");
        else { String profile = store.getProfileJson(); if (profile == null) profileError = new ApiException(401, "尚未获取 Profile，请先登录并刷新"); else try { ApiClient.validateProfile(profile); } catch (ApiException e) { profileError = e; } }
        // A non-null result from VpnService.prepare means the user's consent is still needed,
        // which a receiver cannot ask for, so it returns. The mode comes from connectionMode if
        // set. Otherwise the "all" app mode (the default) uses the UI mode, which defaults to
        // "rule", and any other app mode uses "apps". Any value other than "global" or "apps"
        // becomes "rule". Each start gets the next value of the shared TunService counter.
        if (profileError != null || VpnService.prepare(app) != null) return; int nodeIndex = findNodeIndex(store.getProfileJson(), store.getChoiceKey()); Context ctx = app.getApplicationContext(); ctx.getPackageManager(); SharedPreferences appSettings = ctx.getSharedPreferences("t0_app_proxy", Context.MODE_PRIVATE); ctx.getPackageName(); String rawMode = appSettings.getString("connectionMode", null); if (rawMode == null) rawMode = "all".equals(appSettings.getString("mode", "all")) ? ctx.getSharedPreferences("t0_ui", Context.MODE_PRIVATE).getString("mode", "rule") : "apps"; String mode = "global".equals(rawMode) ? "global" : "apps".equals(rawMode) ? "apps" : "rule"; Intent startIntent = new Intent(app, TunService.class).putExtra("extra_mode", ApiClient.normalizeConnectionMode(mode)).putExtra("extra_node_index", nodeIndex).putExtra("io.mi1980.poc.request_id", TunService.requestCounter.incrementAndGet());
        // On API 26 and later, the service is started as a foreground service. Any exception from
        // the whole sequence, including JSON errors, is swallowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Api26Helper.startForegroundService(app, startIntent); else app.startService(startIntent); } catch (Exception ignored) { }
    }

    /**
     * A blank choice matches the "auto" group, and any other choice must equal a group's country.
     * The first matching group returns its first node index, or 0 if it has none. No match also
     * gives 0. For example, choice "JP" with nodeIndexes [4, 7] returns 4.
     */
    public static int findNodeIndex(String profileJson, String selectedChoice) throws JSONException {
        ArrayList groups = VpnDiagnostics.buildGroupsWithAuto(profileJson);
        Iterator it = groups.iterator(); while (it.hasNext()) { NodeGroup group = (NodeGroup) it.next(); if ((selectedChoice == null || selectedChoice.isEmpty()) ? group.country.equals("auto") : group.country.equals(selectedChoice)) return group.nodeIndexes.isEmpty() ? 0 : group.nodeIndexes.get(0);
        }
        return 0;
    }
}
