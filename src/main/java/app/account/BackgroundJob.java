/*
 * Background job whose five Object slots are cast differently for each type. Type 0 checks that
 * the two password fields match, captures the form values, clears both password fields and starts
 * a reset request. Type 1 runs a named LAN-share command for the host activity. To do this it
 * resolves the API root, ensures a device identity and reads the device limit from the stored
 * profile. It then posts either a status JSON or an error task to the channel result on the main
 * handler. Any other type runs a latency probe and clears the controller's probe state afterward.
 */
package app.account;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.EditText;

import app.channel.ChannelResult;
import app.panel.ApiClient;

import io.mi1980.poc.AccountActivity;
import io.mi1980.poc.FlutterHostActivity;
import io.mi1980.poc.TunService;
import io.nekohasekai.libbox.StandaloneProbe;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 后台任务执行单元。
 */
public final class BackgroundJob implements Runnable {
    public final int type;
    public final Object target, action, value, param, callback;

    public BackgroundJob(Object target, Object action, Object value, Object param, Object callback, int type) {
        this.type = type;
        this.target = target;
        this.action = action;
        this.value = value;
        this.param = param;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int t = this.type;
        if (t != 0) {
            String decrypt = null;
            if (t != 1) {
                LatencyProbeController ctrl = (LatencyProbeController) target;
                StandaloneProbe p = (StandaloneProbe) action;
                try {
                    try {
                        p.run((String) value, (String) param, (String) callback, new ProbeResultBridge(ctrl, p));
                    } catch (Exception error) {
                        // The failure text is written only if this probe is still the controller's
                        // current probe and a test is running. This stops a probe that has been
                        // replaced from overwriting the newer run's state.
                        synchronized (ctrl) {
                            if (ctrl.probe == p && ctrl.testing) ctrl.selectedTag = "测速未完成，请检查网络后重试";
                        }
                    }
                } finally {
                    // Cleanup runs under the controller's lock, and only if ctrl.probe is still p.
                    // If another probe has taken over, its fields are left alone. startTime is
                    // stamped with elapsedRealtime, which keeps counting even if the wall clock is
                    // changed.
                    synchronized (ctrl) {
                        if (ctrl.probe == p) {
                            ctrl.probe = null;
                            ctrl.testing = false;
                            ctrl.startTime = SystemClock.elapsedRealtime();
                        }
                    }
                }
            } else {
                FlutterHostActivity ac = (FlutterHostActivity) target;
                String method = (String) action;
                Object address = value;
                String apiKey = (String) param;
                ChannelResult result = (ChannelResult) callback;
                try {
                    String root = ApiClient.readApiRoot(ac);
                    Context applicationContext = ac.getApplicationContext();
                    SharedPreferences prefs = applicationContext.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE);
                    // 规范化 API 根路径：去掉首尾空白和结尾的斜杠
                    String trimmed = root == null ? "" : root.trim();
                    while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
                    // The loop strips every trailing slash, so "  /v1//  " becomes "/v1". A root
                    // made only of slashes or spaces ends up empty; the throw lands in the catch
                    // below, which posts status task type 7.
                    if (trimmed.isEmpty()) throw new IllegalArgumentException("API 根路径不能为空");
                    String androidId;
                    try {
                        androidId = Settings.Secure.getString(applicationContext.getContentResolver(), "android_id");
                    } catch (Exception ignored) { androidId = null; }
                    // The system android_id is preferred. Only when it is missing or blank is a
                    // random UUID used instead. That UUID is stored encrypted under
                    // device_identity, so it is reused on later runs, and it is replaced if it
                    // decrypts to null or empty.
                    if (androidId != null && !androidId.trim().isEmpty()) {
                        DeviceInfo.normalizeDeviceField(androidId);
                    } else {
                        String encrypted = prefs.getString("device_identity", null);
                        if (encrypted != null) decrypt = SessionStore.decrypt(encrypted);
                        if (decrypt == null || decrypt.isEmpty()) {
                            decrypt = UUID.randomUUID().toString();
                            prefs.edit().putString("device_identity", SessionStore.encrypt(decrypt)).apply();
                        }
                        DeviceInfo.normalizeDeviceField(decrypt);
                    }
                    // The stored profile is decrypted before parsing. When no profile_json exists,
                    // parseDeviceLimit receives null.
                    int deviceLimit = FlutterHostActivity.parseDeviceLimit(prefs.getString("profile_json", null) == null ? null : SessionStore.decrypt(prefs.getString("profile_json", null)));
                    FlaggedLabel decision = null;
                    String warning = null;
                    // The hash only narrows the cases, and equals confirms the name. An unknown
                    // method name changes nothing but still receives the status reply built below.
                    switch (method.hashCode()) {
                        // Removing a device drops it from the saved allowed list and, under
                        // LanShare.lock, from the per-IP byte totals. It then notifies the tunnel
                        // service with that key.
                        case -1681206997: if (method.equals("removeLanDevice")) { ArrayList devices = LanShare.loadAllowedDevices(ac); devices.remove(apiKey); synchronized (LanShare.lock) { LanShare.totalBytesByIp.remove(apiKey); } LanShare.saveAllowedDevices(ac, devices); TunService.notifyLanShareKeys(apiKey); } break;
                        // A decision that is not enabled puts its label into the reply as the
                        // message. A dirty decision adds limitFull.
                        case -1116743550: if (method.equals("approveLanDevice")) { decision = LanShare.allowDevice(ac, apiKey, deviceLimit); warning = decision.enabled ? null : decision.label; } break;
                        case -92099975: if (method.equals("markLanShareIntro")) { ac.getApplicationContext().getSharedPreferences("t0-lan-share", Context.MODE_PRIVATE).edit().putBoolean("intro", true).apply(); } break;
                        // A non-Boolean value counts as false. The setting is written and the
                        // tunnel reloaded only when the requested state differs from the stored
                        // enabled flag.
                        case 356873288: if (method.equals("setLanShare")) { boolean enabled = Boolean.TRUE.equals(address); if (enabled != ac.getApplicationContext().getSharedPreferences("t0-lan-share", Context.MODE_PRIVATE).getBoolean("enabled", false)) { LanShare.setEnabled(ac, enabled); TunService.requestReload(ac); } } break;
                        case 729246261: if (method.equals("lanShareRefresh")) { TunService.requestReload(ac); } break;
                        case 983598243:
                            if (method.equals("denyLanDevice")) {
                                // Denial moves the key from recent connections into known devices
                                // under the shared lock. If the service holder exists, it then
                                // cancels notification 1981 and refreshes the service
                                // notification.
                                synchronized (LanShare.lock) { LanShare.recentConnections.remove(apiKey); LanShare.knownDevices.add(apiKey); }
                                SessionStore holder = LanShare.service;
                                if (holder != null) {
                                    TunService service = (TunService) holder.prefs;
                                    // 撤下待确认设备的通知
                                    try {
                                        ((NotificationManager) service.getSystemService("notification")).cancel(1981);
                                    } catch (Exception ignored) {}
                                    service.refreshNotification();
                                }
                            }
                            break;
                    }
                    // Every command, including unknown ones, replies with the same status built
                    // from the current running flag and device limit.
                    JSONObject response = LanShare.buildStatus(ac, TunService.running, deviceLimit);
                    if (warning != null) response.put("message", warning);
                    if (decision != null && decision.dirty) response.put("limitFull", true);
                    String responseText = response.toString();
                    ac.mainHandler.post(new MessageCallbackTask(result, responseText, 2));
                } catch (Exception error) {
                    ac.mainHandler.post(new StatusCallbackTask(result, 7));
                }
            }
        } else {
            AccountActivity ac = (AccountActivity) target;
            EditText newPassword = (EditText) action;
            EditText repeatPassword = (EditText) value;
            EditText email = (EditText) param;
            EditText inviteCode = (EditText) callback;
            // On a mismatch the method returns before any field is cleared, so the user can
            // correct the input. Otherwise both password fields are cleared only after their
            // values have been captured.
            if (!newPassword.getText().toString().equals(repeatPassword.getText().toString())) {
                ac.statusText.setText("两次密码不一致");
                return;
            }
            String capturedEmail = email.getText().toString();
            String password = newPassword.getText().toString();
            String capturedInviteCode = inviteCode.getText().toString();
            newPassword.setText("");
            repeatPassword.setText("");
            ac.runRequest("重置中（不会自动重试）…", new AccountSubmitTask(ac, capturedEmail, password, capturedInviteCode), new AccountResponseHandler(ac, 10), false);
        }
    }
}
