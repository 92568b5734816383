/*
 * Runs one of two jobs for the Flutter host and posts each outcome through the host's main handler
 * to a ChannelResult. Kind 0 builds a short fingerprint of the saved profile and recovers the
 * dedicated IP stored for that fingerprint. It then saves the current fingerprint and IP pair and
 * reports whether the save worked, together with the previous IP. Any other kind marks a notice as
 * read and reports through StatusCallbackTask, using code 5 on success and 6 on failure.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import app.channel.ChannelResult;

import app.panel.ApiClient;

import io.mi1980.poc.FlutterHostActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** 计算设备指纹并记录已见的专用 IP，或在后台标记已读后回调结果。 */
public final class SessionInitRunnable implements Runnable {
    public final int kind;
    public final FlutterHostActivity activity;
    public final String value;
    public final ChannelResult result;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SharedPreferences uiPrefs = this.activity.getSharedPreferences("t0_ui", Context.MODE_PRIVATE);
                // Stays "none" when any step in the try block fails, for example a blank API root
                // or a profile without nodes, so all such cases share one stored slot.
                String fingerprint = "none";
                try {
                    String apiRoot = ApiClient.readApiRoot(this.activity);
                    Context appContext = this.activity.getApplicationContext();
                    SharedPreferences sessionPrefs = appContext.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE);
                    String root = apiRoot == null ? "" : apiRoot.trim();
                    // The root is only checked for emptiness here. A blank or slash-only root
                    // throws and leaves the fingerprint as none.
                    while (root.endsWith("/")) {
                        root = root.substring(0, root.length() - 1);
                    }
                    if (root.isEmpty()) {
                        throw new IllegalArgumentException("API 根路径不能为空");
                    }
                    String androidId = null;
                    try {
                        androidId = Settings.Secure.getString(appContext.getContentResolver(), "android_id");
                    } catch (Exception idError) {
                    }
                    // The device identifier is worked out on every run, but the fingerprint below
                    // depends only on the profile.
                    if (androidId != null && !androidId.trim().isEmpty()) {
                        DeviceInfo.normalizeDeviceField(androidId);
                    } else {
                        // 没有 android_id 时使用保存的随机设备标识
                        String storedIdentity = sessionPrefs.getString("device_identity", null);
                        // A stored identity that decrypts to null or empty is replaced by a fresh
                        // random UUID, which is saved encrypted so later runs reuse it.
                        String deviceId = storedIdentity == null ? null : SessionStore.decrypt(storedIdentity);
                        if (deviceId == null || deviceId.isEmpty()) {
                            deviceId = UUID.randomUUID().toString();
                            sessionPrefs.edit().putString("device_identity", SessionStore.encrypt(deviceId)).apply();
                        }
                        DeviceInfo.normalizeDeviceField(deviceId);
                    }
                    String storedProfile = sessionPrefs.getString("profile_json", null);
                    String profile = storedProfile != null ? SessionStore.decrypt(storedProfile) : null;
                    // A profile without data.nodes makes this throw, which keeps the fingerprint
                    // as none; an empty node array gives uuid "" and the same result.
                    JSONArray nodes = new JSONObject(profile).getJSONObject("data").getJSONArray("nodes");
                    String uuid = nodes.length() == 0 ? "" : nodes.getJSONObject(0).optString("uuid", "");
                    if (!uuid.isEmpty()) {
                        // 指纹取首个节点 uuid 的 SHA-256 前 8 字节
                        byte[] digest = MessageDigest.getInstance("SHA-256").digest(uuid.getBytes(StandardCharsets.UTF_8));
                        StringBuilder builder = new StringBuilder();
                        // Eight bytes, each as two lowercase hex digits, give a 16-character
                        // fingerprint. %02x prints negative bytes as unsigned, so each byte stays
                        // two characters.
                        for (int i = 0; i < 8; i++) {
                            builder.append(String.format("%02x", digest[i]));
                        }
                        fingerprint = builder.toString();
                    }
                } catch (Exception profileError) {
                }
                String seen = uiPrefs.getString("dedicatedIpSeenV1", "");
                int separator = seen.indexOf('|');
                String previousIp = separator > 0 && seen.substring(0, separator).equals(fingerprint)
                        ? seen.substring(separator + 1) : "";
                String entry = fingerprint + "|" + this.value;
                // An unchanged entry counts as saved without writing. Otherwise commit() writes
                // synchronously and its success flag is what gets reported.
                boolean saved = entry.equals(seen)
                        || uiPrefs.edit().putString("dedicatedIpSeenV1", entry).commit();
                // The result is delivered on the main handler rather than on this thread.
                this.activity.mainHandler.post(new DedicatedIpSaver(saved, this.result, previousIp));
                return;
            default:
                ChannelResult channelResult = this.result;
                Handler handler = this.activity.mainHandler;
                try {
                    // Any exception from markNoticeRead turns the reply into failure code 6
                    // instead of success code 5.
                    this.activity.markNoticeRead(this.value);
                    handler.post(new StatusCallbackTask(channelResult, 5));
                    return;
                } catch (Exception e) {
                    handler.post(new StatusCallbackTask(channelResult, 6));
                    return;
                }
        }
    }

    public SessionInitRunnable(int kind, ChannelResult channelResult, FlutterHostActivity flutterHostActivity, String value) {
        this.kind = kind;
        this.activity = flutterHostActivity;
        this.value = value;
        this.result = channelResult;
    }
}
