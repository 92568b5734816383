/*
 * Talks to a panel HTTP API and manages per-app proxy settings, with the four public Object slots
 * holding different things depending on the constructor kind. Kind 7 fills them with a
 * SessionStore, the trimmed API root, a DeviceInfo identity and the application Context, and the
 * login, profile and request methods read that layout. Any other kind fills them with the Context,
 * the PackageManager, the app proxy SharedPreferences and the own package name, which the app
 * listing, app proxy and connection mode methods use. A method called on an instance built with
 * the other layout fails with a ClassCastException. sendRequest snapshots session state before the
 * network call and compares it afterwards, and several paths stop TunService before the session or
 * profile is replaced.
 */
package app.panel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;

import app.account.ApiException;
import app.account.AppInfoComparator;
import app.account.CommissionOperations;
import app.account.CoreConfigs;
import app.account.DeviceInfo;
import app.account.SessionStore;
import app.account.ValidationException;

import io.mi1980.poc.TunService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared holder whose four slots are used differently depending on the constructor:
 * panel API client or app proxy settings.
 */
public final class ApiClient {
    /**
     * Key under which the normalized API root is stored in the preferences file that readApiRoot
     * reads and saveApiRoot writes.
     */
    private static final String PREF_VERIFIED_API = "verified_panel_api_root";

    /**
     * Kind 7: the SessionStore; other kinds: the application Context.
     */
    public Object first;
    /**
     * Kind 7: the API root with trailing slashes removed; other kinds: the PackageManager.
     */
    public Object second;
    /**
     * Kind 7: the DeviceInfo sent with every request; other kinds: the t0_app_proxy
     * SharedPreferences.
     */
    public Object third;
    /**
     * Kind 7: the application Context; other kinds: this app's package name as a String.
     */
    public Object fourth;

    /** Kind 7 builds the panel API client; any other kind the app proxy settings store. */
    public ApiClient(Context context, int kind) {
        switch (kind) {
            case 7: {
                // readApiRoot throws IllegalStateException when no verified root is stored or the
                // stored one fails normalizeApiRoot, so construction fails before any slot is set.
                String configuredRoot = readApiRoot(context);
                Context appContext = context.getApplicationContext();
                fourth = appContext;
                first = new SessionStore(appContext);
                String root = configuredRoot == null ? "" : configuredRoot.trim();
                while (root.endsWith("/")) {
                    root = root.substring(0, root.length() - 1);
                }
                // Fails construction with IllegalArgumentException if nothing remains after
                // trimming and slash removal.
                if (root.isEmpty()) {
                    throw new IllegalArgumentException("API 根路径不能为空");
                }
                second = root;
                SessionStore sessionStore = (SessionStore) first;
                String generated = null;
                String androidId = null;
                try {
                    // Reading the Android ID can throw; any exception leaves androidId null, and
                    // the generated identity is used instead.
                    androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception ignored) {
                }
                DeviceInfo deviceIdentity;
                // The Android ID is normalized before use. Without one, a random UUID is generated
                // once and stored encrypted, so the identity stays stable across runs.
                if (androidId != null && !androidId.trim().isEmpty()) {
                    deviceIdentity = new DeviceInfo(DeviceInfo.normalizeDeviceField(androidId), "android_android_id");
                } else {
                    String stored = ((SharedPreferences) sessionStore.prefs).getString("device_identity", null);
                    if (stored != null) {
                        generated = SessionStore.decrypt(stored);
                    }
                    // A stored value whose decryption yields null or an empty string counts as
                    // absent and is overwritten with a new UUID.
                    if (generated == null || generated.isEmpty()) {
                        generated = UUID.randomUUID().toString();
                        ((SharedPreferences) sessionStore.prefs).edit()
                                .putString("device_identity", SessionStore.encrypt(generated)).apply();
                    }
                    // sendRequest sends this identity's name and value fields as the
                    // X-Device-Identity and X-Device-Identity-Type headers.
                    deviceIdentity = new DeviceInfo(DeviceInfo.normalizeDeviceField(generated), "android_generated");
                }
                third = deviceIdentity;
                return;
            }
            default: {
                // Non-7 layout: each slot holds the type that the app listing and app proxy
                // methods cast it to.
                Context appContext = context.getApplicationContext();
                first = appContext;
                second = appContext.getPackageManager();
                // App proxy mode and both package lists are stored in this private preferences
                // file.
                third = appContext.getSharedPreferences("t0_app_proxy", Context.MODE_PRIVATE);
                fourth = appContext.getPackageName();
                return;
            }
        }
    }

    /**
     * Scans installed packages together with their requested permissions and keeps those that
     * request INTERNET. It skips this app itself and any package without applicationInfo or
     * without a permission list. Needs the non-7 layout, since it casts second to PackageManager
     * and fourth to String.
     */
    public ArrayList<PackageInfo> listInternetApps() {
        PackageManager pm = (PackageManager) second;
        ArrayList<PackageInfo> result = new ArrayList<>();
        for (PackageInfo pkg : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            String[] permissions = pkg.requestedPermissions;
            if (((String) fourth).equals(pkg.packageName) || pkg.applicationInfo == null || permissions == null) continue;
            boolean internet = false;
            // The OR keeps scanning the whole array; one matching permission is enough to keep the
            // package.
            for (String permission : permissions) internet |= "android.permission.INTERNET".equals(permission);
            if (internet) result.add(pkg);
        }
        return result;
    }

    /**
     * Builds one map per internet-capable app with packageName, display name, a system flag and
     * PNG icon bytes. It then sorts the list with AppInfoComparator, using a Collator for the
     * default locale.
     */
    public ArrayList listInstalledApps() {
        PackageManager pm = (PackageManager) second;
        ArrayList list = new ArrayList();
        for (PackageInfo pkg : listInternetApps()) {
            ApplicationInfo info = pkg.applicationInfo;
            HashMap<String, Object> item = new HashMap<>();
            item.put("packageName", pkg.packageName);
            try {
                // A label lookup that throws a RuntimeException falls back to the package name, so
                // every entry has a name.
                item.put("name", pm.getApplicationLabel(info).toString());
            } catch (RuntimeException e) {
                item.put("name", pkg.packageName);
            }
            // Updated system apps also count as system: the test is true if either flag bit is
            // set.
            boolean system = (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            item.put("system", system);
            try {
                Drawable d = pm.getApplicationIcon(info);
                // Drawing into a fixed 72x72 ARGB bitmap gives every icon the same raster size,
                // whatever the drawable's own size.
                Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
                try {
                    d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    d.draw(new Canvas(bitmap));
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    item.put("icon", output.toByteArray());
                } finally {
                    // Recycling runs in finally, after compress has copied the pixels into the
                    // byte array, and it also runs if drawing throws.
                    bitmap.recycle();
                }
            } catch (RuntimeException ignored) {
                // A RuntimeException from icon loading, drawing or compression stores a null icon
                // instead of dropping the app.
                item.put("icon", null);
            }
            list.add(item);
        }
        // The collator is passed to AppInfoComparator, which decides the final order.
        Collator collator = Collator.getInstance(Locale.getDefault());
        list.sort(new AppInfoComparator(collator));
        return list;
    }

    /**
     * Reads the stored mode (default all) and both package lists, then checks the mode. It
     * normalizes each list with CommissionOperations.packageList and the own package name, and
     * keeps only packages the PackageManager still resolves. Unlike saveAppProxy, a resolvable
     * package counts here even if it does not request INTERNET. A malformed stored list propagates
     * as JSONException or IllegalArgumentException from readStringList.
     */
    public CommissionOperations loadAppProxy() throws JSONException {
        String mode = ((SharedPreferences) third).getString("mode", "all");
        List<String> exclude = readStringList("excludedPackages");
        List<String> include = readStringList("includedPackages");
        String ownPackage = (String) fourth;
        if (!"all".equals(mode) && !"exclude".equals(mode) && !"include".equals(mode)) {
            throw new IllegalArgumentException("应用代理模式无效");
        }
        exclude = CommissionOperations.packageList(exclude, ownPackage);
        include = CommissionOperations.packageList(include, ownPackage);
        HashSet<String> installed = new HashSet<>();
        ArrayList<String> configured = new ArrayList<>(exclude);
        configured.addAll(include);
        // getApplicationInfo throws NameNotFoundException for an uninstalled package, and that is
        // how a package gets dropped; e.g. exclude [a, b] with b uninstalled yields activeExclude
        // [a].
        for (String pkg : configured) {
            try {
                ((PackageManager) second).getApplicationInfo(pkg, 0);
                installed.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        ArrayList<String> activeExclude = new ArrayList<>();
        ArrayList<String> activeInclude = new ArrayList<>();
        // Filtering keeps the original list order.
        for (String pkg : exclude) if (installed.contains(pkg)) activeExclude.add(pkg);
        for (String pkg : include) if (installed.contains(pkg)) activeInclude.add(pkg);
        return new CommissionOperations(mode, activeExclude, activeInclude, ownPackage);
    }

    /**
     * If the connection mode is apps, the stored settings are returned unchanged. Otherwise the
     * stored lists are kept but the mode is reported as all, matching a connection that does not
     * route per app.
     */
    public CommissionOperations loadAppProxyForDisplay() throws JSONException {
        CommissionOperations stored = loadAppProxy();
        String connection = getConnectionMode();
        if ("apps".equals(connection)) return stored;
        // The api and store fields carry the exclude and include lists, the same mapping that
        // appProxyToMap uses.
        return new CommissionOperations(
                "all",
                (List) stored.api,
                (List) stored.store,
                (String) fourth
        );
    }

    /**
     * configured tells whether a mode key was ever saved, which the mode value cannot show because
     * it defaults to all when absent. The lists are copied into new ArrayLists.
     */
    public HashMap appProxyToMap(CommissionOperations proxy) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("mode", proxy.mode);
        map.put("configured", ((SharedPreferences) third).contains("mode"));
        map.put("excludedPackages", new ArrayList<>((List) proxy.api));
        map.put("includedPackages", new ArrayList<>((List) proxy.store));
        return map;
    }

    /**
     * Checks the mode and normalizes both lists, then drops any package not returned by
     * listInternetApps. It writes the mode and both lists as JSON arrays in one synchronous
     * commit. When activateAppProxy is true, the connection mode switches to apps in the same
     * commit.
     */
    public void saveAppProxy(String mode, List<String> exclude, List<String> include, boolean activateAppProxy) {
        String ownPackage = (String) fourth;
        if (!"all".equals(mode) && !"exclude".equals(mode) && !"include".equals(mode)) {
            throw new IllegalArgumentException("应用代理模式无效");
        }
        exclude = CommissionOperations.packageList(exclude, ownPackage);
        include = CommissionOperations.packageList(include, ownPackage);
        HashSet<String> installed = new HashSet<>();
        // Only packages requesting INTERNET, excluding this app, count here, so any other package
        // is removed from both lists before saving.
        for (PackageInfo pkg : listInternetApps()) installed.add(pkg.packageName);
        ArrayList<String> activeExclude = new ArrayList<>();
        ArrayList<String> activeInclude = new ArrayList<>();
        for (String pkg : exclude) if (installed.contains(pkg)) activeExclude.add(pkg);
        for (String pkg : include) if (installed.contains(pkg)) activeInclude.add(pkg);
        if (!"all".equals(mode) && !"exclude".equals(mode) && !"include".equals(mode)) {
            throw new IllegalArgumentException("应用代理模式无效");
        }
        exclude = CommissionOperations.packageList(activeExclude, ownPackage);
        include = CommissionOperations.packageList(activeInclude, ownPackage);
        // e.g. mode include with include [x], where x lacks INTERNET, leaves an empty list and
        // throws before anything is written.
        if ("include".equals(mode) && include.isEmpty()) {
            throw new IllegalArgumentException("请至少选择一个需要代理的应用");
        }
        SharedPreferences.Editor editor = ((SharedPreferences) third).edit()
                .putString("mode", mode)
                .putString("excludedPackages", new JSONArray(exclude).toString())
                .putString("includedPackages", new JSONArray(include).toString());
        if (activateAppProxy) editor.putString("connectionMode", "apps");
        // commit is synchronous and returns false on a failed write, which surfaces to the caller
        // as IllegalStateException.
        if (!editor.commit()) {
            throw new IllegalStateException("应用代理设置保存失败，请重试");
        }
    }

    /**
     * Resolves the mode to global, apps or rule. With no connectionMode saved, a non-all app proxy
     * mode implies apps; otherwise the mode key of the t0_ui preferences decides, defaulting to
     * rule. Any stored value that is not global or apps maps to rule.
     */
    public String getConnectionMode() {
        SharedPreferences prefs = (SharedPreferences) third;
        String stored = prefs.getString("connectionMode", null);
        if (stored == null) {
            if (!"all".equals(prefs.getString("mode", "all"))) {
                return "apps";
            }
            stored = ((Context) first).getSharedPreferences("t0_ui", Context.MODE_PRIVATE).getString("mode", "rule");
        }
        if ("global".equals(stored)) return "global";
        if ("apps".equals(stored)) return "apps";
        return "rule";
    }

    /**
     * normalizeConnectionMode is called only for its check, which throws for anything other than
     * rule, global or apps. The raw mode is what gets saved. Switching to apps needs a saved app
     * proxy mode and a loaded config that passes validateInclude, and a failed commit throws
     * IllegalStateException.
     */
    public void setConnectionMode(String mode) throws JSONException {
        SharedPreferences prefs = (SharedPreferences) third;
        normalizeConnectionMode(mode);
        if ("apps".equals(mode)) {
            if (!prefs.contains("mode")) {
                throw new IllegalStateException("请先设置应用代理范围");
            }
            loadAppProxy().validateInclude();
        }
        if (!prefs.edit().putString("connectionMode", mode).commit()) {
            throw new IllegalStateException("连接模式保存失败，请重试");
        }
    }

    /**
     * Accepts only rule, global or apps, and throws IllegalArgumentException for anything else.
     * rule maps to rule, and both global and apps map to global.
     */
    public static String normalizeConnectionMode(String mode) {
        if ("rule".equals(mode)) {
            return "rule";
        }
        if (!"global".equals(mode) && !"apps".equals(mode)) {
            throw new IllegalArgumentException("连接模式无效");
        }
        return "global";
    }

    /**
     * Parses the stored JSON array, where a missing key reads as an empty array, and requires
     * every element to be a String. A non-string element throws IllegalArgumentException, and
     * malformed JSON throws JSONException.
     */
    public ArrayList<String> readStringList(String key) throws JSONException {
        JSONArray array = new JSONArray(((SharedPreferences) third).getString(key, "[]"));
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("应用代理设置无效，请重新选择应用");
            }
            list.add((String) value);
        }
        return list;
    }

    /**
     * Only checks that the SessionStore returns non-null auth data; the stored profile plays no
     * part.
     */
    public boolean isLoggedIn() {
        return ((SessionStore) first).getAuthData() != null;
    }

    /**
     * Requires a non-blank email and a non-empty password. It posts them as JSON without a token
     * and reads data.auth_data from the response. Only after a usable token is parsed does it stop
     * TunService, clear the session and store the token, then read the token back. ApiException is
     * thrown through sneakyThrow.
     */
    public void login(String email, String password) throws ApiException {
        Context context = (Context) fourth;
        SessionStore sessionStore = (SessionStore) first;
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            throw sneakyThrow(new ApiException(422, "请输入邮箱和密码"));
        }
        JSONObject body = new JSONObject();
        try {
            body.put("email", email.trim());
            body.put("password", password);
        } catch (Exception e) {
            throw sneakyThrow(new ApiException("登录参数错误", e));
        }
        // With a null token, sendRequest binds the call to the current profile generation instead
        // of the login state.
        String response = sendRequest("POST", "/passport/auth/login", body.toString(), null);
        final String authData;
        try {
            JSONObject data = new JSONObject(response).optJSONObject("data");
            if (data == null) throw new ApiException(0, "登录响应缺少 data");
            String value = data.optString("auth_data", "");
            if (value.isEmpty()) throw new ApiException(0, "登录响应缺少 auth_data");
            authData = value;
        } catch (ApiException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw sneakyThrow(new ApiException("登录响应解析失败: " + e.getMessage(), e));
        }
        // The tunnel is stopped and the old session cleared only after the token was parsed, so a
        // failed login leaves the previous session in place.
        context.stopService(new Intent(context, TunService.class));
        sessionStore.clearAll();
        sessionStore.saveAuthData(authData);
        // Reading back and comparing turns any difference between the written and the stored auth
        // data into an ApiException.
        if (!authData.equals(sessionStore.getAuthData())) {
            throw sneakyThrow(new ApiException(0, "无法安全保存登录态，请重新登录"));
        }
    }

    /**
     * Snapshots auth data, session revision, profile generation and profile_refresh_revision under
     * SessionStore.sessionLock. It fetches and validates the profile outside the lock, then takes
     * the lock again and saves only if all four values are unchanged. A login, logout or refresh
     * during the network call therefore causes this result to be discarded with an ApiException,
     * so newer state is not overwritten. Returns the raw response JSON.
     */
    public String fetchProfile() throws ApiException {
        SessionStore sessionStore = (SessionStore) first;
        Object lock = SessionStore.sessionLock;
        String authSnapshot;
        String sessionSnapshot;
        String generationSnapshot;
        String refreshSnapshot;
        synchronized (lock) {
            authSnapshot = sessionStore.getAuthData();
            sessionSnapshot = sessionStore.getSessionRevision();
            generationSnapshot = sessionStore.getProfileGeneration();
            refreshSnapshot = ((SharedPreferences) sessionStore.prefs).getString("profile_refresh_revision", "");
        }
        // Not logged in gives 401 without any network call.
        if (authSnapshot == null) throw new ApiException(401, "尚未登录，请先登录");
        String response = sendRequest("GET", "/user/mi1980/profile", null, authSnapshot);
        // Validation runs before the lock is taken again, so an invalid profile throws without
        // touching stored state.
        validateProfile(response);
        SessionStore currentStore = (SessionStore) first;
        synchronized (lock) {
            if (!authSnapshot.equals(currentStore.getAuthData())
                    || !sessionSnapshot.equals(currentStore.getSessionRevision())
                    || !generationSnapshot.equals(currentStore.getProfileGeneration())
                    || !refreshSnapshot.equals(((SharedPreferences) currentStore.prefs)
                            .getString("profile_refresh_revision", ""))) {
                throw new ApiException(0, "登录或订阅配置已变化，请重新操作");
            }
            // Encryption happens under the lock; a null result reports the same changed-state
            // error and nothing is saved.
            String encryptedProfile = SessionStore.encrypt(response);
            if (encryptedProfile == null) {
                throw new ApiException(0, "登录或订阅配置已变化，请重新操作");
            }
            Context context = (Context) fourth;
            // TunService is stopped before the new profile is saved, so a running tunnel does not
            // stay on the replaced profile.
            context.stopService(new Intent(context, TunService.class));
            currentStore.saveProfile(response, encryptedProfile);
        }
        return response;
    }

    /**
     * Returns an ApiException describing why the stored profile cannot be used, or null when it
     * passes validateProfile. A pending refresh revision is checked first, then a missing profile
     * gives 401. Any exception that is not an ApiException is rethrown instead of returned.
     */
    public ApiException checkProfileError() {
        SessionStore sessionStore = (SessionStore) first;
        if (sessionStore.hasProfileRefreshRevision()) {
            return new ApiException(0, "订阅已更新，请重新连接以获取最新配置");
        }
        String profile = sessionStore.getProfileJson();
        if (profile == null) return new ApiException(401, "尚未获取 Profile，请先登录并刷新");
        try {
            validateProfile(profile);
            return null;
        } catch (Exception e) {
            if (e instanceof ApiException) {
                return (ApiException) e;
            }
            throw sneakyThrow(e);
        }
    }

    public SessionStore getSession() { return (SessionStore) first; }

    /** Returns true when the stored profile should be refreshed, false while it is still within its refresh window. */
    public boolean isProfileStale() {
        // The checks below read this store's profile JSON and its profile_saved_at value.
        SessionStore sessionStore = (SessionStore) first;
        String profile = sessionStore.getProfileJson();
        long lastRefresh = ((SharedPreferences) sessionStore.prefs).getLong("profile_saved_at", 0L);
        boolean refreshPending = sessionStore.hasProfileRefreshRevision();
        // Compared in Unix seconds against expires_at and issued_at; refresh_after is a count of
        // seconds.
        long now = System.currentTimeMillis() / 1000L;
        // A pending refresh, a missing profile or a non-positive clock skips every check and
        // reports stale.
        if (!refreshPending && profile != null && now > 0L) {
            try {
                JSONObject data = new JSONObject(profile).optJSONObject("data");
                if (data != null) {
                    Object expiresValue = data.opt("expires_at");
                    // Only Integer or Long JSON values count; a string or floating value reads as
                    // 0, which makes the profile stale.
                    long expiresAt = expiresValue instanceof Integer || expiresValue instanceof Long
                            ? ((Number) expiresValue).longValue() : 0L;
                    if (expiresAt > now) {
                        Object issuedValue = data.opt("issued_at");
                        long issuedAt = issuedValue instanceof Integer || issuedValue instanceof Long
                                ? ((Number) issuedValue).longValue() : 0L;
                        // Default refresh window of 300 seconds when the profile has no
                        // refresh_after.
                        long refreshAfter = 300L;
                        // issued_at may be at most 300 seconds ahead of now; further ahead, the
                        // profile is stale.
                        if (issuedAt <= now || issuedAt - now <= 300L) {
                            // The window starts at issued_at, or at the stored profile_saved_at
                            // when issued_at is missing or non-positive; if both are 0 the profile
                            // is stale.
                            long savedAt = issuedAt > 0L ? issuedAt : lastRefresh;
                            if (savedAt > 0L) {
                                if (data.has("refresh_after")) {
                                    Object refreshValue = data.opt("refresh_after");
                                    // A refresh_after that is present but not an integer becomes
                                    // -1, and any non-positive window makes the profile stale at
                                    // once.
                                    refreshAfter = refreshValue instanceof Integer || refreshValue instanceof Long
                                            ? ((Number) refreshValue).longValue() : -1L;
                                }
                                // e.g. issued_at 1000, refresh_after 600 and now 1400: 1400 - 1000
                                // = 400 < 600, so fresh; at now 1700 it is stale. A clock earlier
                                // than savedAt also counts as fresh.
                                if (refreshAfter > 0L && (now < savedAt || now - savedAt < refreshAfter)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Any parse failure and every branch that did not return false ends here as stale.
        return true;
    }

    /**
     * Requires data with exact schema, core type and wire_version values, expires_at in the
     * future, issued_at at most 300 seconds ahead, a nodes array, and a DNS config that
     * CoreConfigs.parseDnsConfig accepts. Every failure surfaces as ApiException through
     * sneakyThrow. Other exceptions are wrapped together with their message.
     */
    public static void validateProfile(String json) throws ApiException {
        try {
            JSONObject data = new JSONObject(json).optJSONObject("data");
            if (data == null) throw new ApiException(0, "Profile 缺少 data");
            String schema = data.optString("profile_schema", "");
            String core = data.optString("core_type", "");
            int wire = data.optInt("wire_version", -1);
            if (!"mi1980-profile/v1".equals(schema) || !"mi1980".equals(core) || wire != 198) {
                throw new ApiException(0, "Profile 版本不兼容，请升级客户端");
            }
            long now = System.currentTimeMillis() / 1000L;
            long expiresAt = data.optLong("expires_at", 0L);
            // A missing or zero expires_at fails as expired; e.g. at now 1000, expires_at 1000
            // fails and 1001 passes.
            if (expiresAt <= 0L || expiresAt <= now) throw new ApiException(0, "Profile 已过期，请刷新");
            long issuedAt = data.optLong("issued_at", 0L);
            // e.g. at now 1000, issued_at 1300 passes and 1301 fails.
            if (issuedAt > now + 300L) throw new ApiException(0, "Profile 时间戳异常，请刷新");
            if (data.optJSONArray("nodes") == null) throw new ApiException(0, "Profile 缺少 nodes");
            try {
                CoreConfigs.parseDnsConfig(json);
            } catch (ValidationException e) {
                throw new ApiException(0, "Profile DNS 配置非法: " + e.getMessage());
            }
        } catch (ApiException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            throw sneakyThrow(new ApiException("Profile 解析失败: " + e.getMessage(), e));
        }
    }

    /**
     * Sends one request to the API root plus path and returns the body of a 2xx response. A token
     * call is bound to that token and the session revision, a call without a token to the current
     * profile generation, and if the bound value changed during the request the response is
     * discarded. A 401, a 403 with the expired-login message on a token call, or a DEVICE_BANNED
     * code clears the session through verifyThenClear, which also receives stopRules.
     */
    public String sendRequest(String method, String path, String body, String accessToken) throws ApiException {
        DeviceInfo deviceIdentity = (DeviceInfo) third;
        SessionStore sessionStore = (SessionStore) first;
        // Exactly one binding is captured: profileGeneration for calls without a token, the
        // session revision for calls with one; the other stays null or empty.
        String profileGeneration = accessToken == null
                ? sessionStore.getProfileGeneration() : null;
        String sessionBinding = accessToken == null ? "" : sessionStore.getSessionRevision();
        HttpURLConnection connection = null;
        try {
            URL url = new URL((String) second + path);
            // Email-auth paths refuse a non-https URL before any connection is opened, with status
            // 426 and code AUTH_HTTPS_REQUIRED.
            if (path.startsWith("/passport/auth/email/")
                    && !"https".equals(url.getProtocol())) {
                throw new ApiException(
                        426,
                        "安全认证需要 HTTPS，请联系管理员完成配置",
                        "AUTH_HTTPS_REQUIRED");
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx comes back as a non-2xx code, which
            // describeError reports as a redirect.
            connection.setInstanceFollowRedirects(false);
            // Connect timeout is 10 seconds and read timeout 15 seconds.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "MIV2-Client/0.1.0");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("X-Device-Identity", deviceIdentity.name);
            connection.setRequestProperty(
                    "X-Device-Identity-Type", deviceIdentity.value);
            connection.setRequestProperty("X-Device-Identity-Version", "1");
            connection.setRequestProperty("X-Client-Platform", "android");
            connection.setRequestProperty("X-Client-Version", appVersion());
            connection.setRequestProperty("X-Client-OS-Version",
                    DeviceInfo.truncate(64, Build.VERSION.RELEASE, "unknown"));
            connection.setRequestProperty(
                    "X-Device-Model", DeviceInfo.deviceName());
            // The token goes into Authorization as is, without a scheme prefix; an empty token
            // adds no header.
            if (accessToken != null && !accessToken.isEmpty()) connection.setRequestProperty("Authorization", accessToken);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode performs the exchange; for a non-2xx code the error stream is read,
            // and readText turns a null stream into an empty string.
            int code = connection.getResponseCode();
            String responseBody = readText(
                    code >= 200 && code < 300
                            ? connection.getInputStream()
                            : connection.getErrorStream());
            // e.g. another thread logs in with new auth data while a token call is in flight: the
            // token no longer matches, so this throws instead of returning data for the old
            // session.
            if ((accessToken != null && (!accessToken.equals(sessionStore.getAuthData())
                    || !sessionBinding.equals(sessionStore.getSessionRevision())))
                    || (accessToken == null && !profileGeneration.equals(
                    sessionStore.getProfileGeneration()))) {
                throw new ApiException(0, "登录状态已变化，请重新操作");
            }
            String errorCode = extractErrorCode(responseBody);
            // A 403 counts as an expired login only on a token call whose message matches exactly;
            // other 403s get the generic denial below.
            boolean invalidLogin = code == HttpURLConnection.HTTP_UNAUTHORIZED
                    || (code == HttpURLConnection.HTTP_FORBIDDEN
                    && accessToken != null && !accessToken.isEmpty()
                    && "未登录或登陆已过期".equals(parseMessage(responseBody)));
            boolean deviceBanned = "DEVICE_BANNED".equalsIgnoreCase(errorCode);
            if (invalidLogin || deviceBanned) {
                // verifyThenClear gets the captured binding values and stopRules; a false result
                // means the session moved on, which is reported as changed state rather than as a
                // logout.
                if (!sessionStore.verifyThenClear(
                        accessToken, sessionBinding, profileGeneration, this::stopRules)) {
                    throw new ApiException(0, "登录状态已变化，请重新操作");
                }
                if (deviceBanned) {
                    throw new ApiException(
                            code, "该设备无法使用本服务，如有疑问请联系客服", errorCode);
                }
                // Reached only with invalidLogin true, so the cleared session is reported as 401
                // with the re-login message, keeping any errorCode.
                throw new ApiException(
                        invalidLogin ? HttpURLConnection.HTTP_UNAUTHORIZED : code,
                        invalidLogin ? "登录已失效，请重新登录" : "访问被拒绝，请重新登录",
                        errorCode);
            }
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new ApiException(code, "访问被拒绝，当前账号可能没有客户端配置权限", errorCode);
            }
            // Any other non-2xx code gets a translated message from describeError.
            if (code < 200 || code >= 300) throw new ApiException(code, describeError(code, responseBody), errorCode);
            return responseBody;
        } catch (ApiException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            // Transport or parse failures on email-auth paths become a fixed AUTH_UNAVAILABLE
            // error without the underlying message; other paths include that message.
            if (path.startsWith("/passport/auth/email/")) {
                throw sneakyThrow(new ApiException(0, "认证网络请求未完成，请稍后重试", "AUTH_UNAVAILABLE"));
            }
            throw sneakyThrow(new ApiException("网络请求失败: " + e.getMessage(), e));
        } finally {
            // The connection is released on every path, including thrown errors.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Callback for verifyThenClear; stops TunService through the application Context in fourth.
     */
    private void stopRules() {
        Context context = (Context) fourth;
        context.stopService(new Intent(context, TunService.class));
    }

    /**
     * Reads this package's versionName through DeviceInfo.truncate with limit 32 and fallback
     * unknown; any lookup failure keeps unknown.
     */
    public String appVersion() {
        String version = "unknown";
        Context context = (Context) fourth;
        try {
            version = DeviceInfo.truncate(32,
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "unknown");
        } catch (Exception ignored) {
        }
        return version;
    }

    public static String normalizeApiRoot(String value) {
        String raw = value.trim();
        try {
            URI uri = new URI(raw);
            String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/+$", "");
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getHost().isEmpty() || uri.getUserInfo() != null
                    || uri.getQuery() != null || uri.getFragment() != null
                    || uri.getPort() == 0 || uri.getPort() > 65535
                    || (!"/api/v1".equals(path) && !path.matches("/[a-z0-9][a-z0-9-]{7,63}"))) {
                throw new IllegalArgumentException("签名面板 API 地址无效");
            }
            return uri.getScheme().toLowerCase(Locale.ROOT)
                    + "://" + uri.getRawAuthority() + path;
        } catch (Exception e) {
            throw new IllegalArgumentException("签名面板 API 地址无效");
        }
    }

    /**
     * A missing or blank value throws IllegalStateException. A stored value that fails
     * normalization is removed before throwing, so later calls report not ready instead of
     * invalid.
     */
    public static String readApiRoot(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("mi1980_public_communication", Context.MODE_PRIVATE);
        String value = prefs.getString(PREF_VERIFIED_API, "");
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalStateException("签名通讯配置尚未就绪");
        }
        try {
            return normalizeApiRoot(value);
        } catch (IllegalArgumentException e) {
            prefs.edit().remove(PREF_VERIFIED_API).apply();
            throw new IllegalStateException("签名通讯配置无效", e);
        }
    }

    /**
     * The new root is normalized first, so an invalid value throws before anything changes. If it
     * differs from the normalized current root, and an empty current root always counts as
     * different, TunService is stopped and the whole session cleared before the root is stored
     * with apply. A stored current value that fails normalizeApiRoot makes this throw, and the new
     * root is not stored.
     */
    public static void saveApiRoot(Context context, String value) {
        String next = normalizeApiRoot(value);
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("mi1980_public_communication",
                Context.MODE_PRIVATE);
        String current = prefs.getString(PREF_VERIFIED_API, "");
        if (!next.equals(current == null || current.isEmpty() ? "" : normalizeApiRoot(current))) {
            appContext.stopService(new Intent(appContext, TunService.class));
            new SessionStore(appContext).clearAll();
        }
        prefs.edit().putString(PREF_VERIFIED_API, next).apply();
    }

    /**
     * Turns a panel error into a user-facing message in this order: commission messages, then the
     * password rate-limit text in either language with its minute count carried over, then a table
     * of known messages, then a fallback chosen by HTTP status. An unparseable body gives an empty
     * message, which reaches the status fallback.
     */
    public static String describeError(int code, String responseBody) {
        String message = parseMessage(responseBody);
        String commissionError = describeCommissionError(message);
        if (commissionError != null) return commissionError;
        Matcher rateLimit = Pattern.compile(
                "^(?:密码错误次数过多，请 ([0-9]{1,6}) 分钟后再试"
                        + "|There are too many password errors, please try again after ([0-9]{1,6}) minutes\\.)$")
                .matcher(message);
        // e.g. the English form with 15 minutes captures group 2, and the result is the localized
        // text with 15.
        if (rateLimit.matches()) return "密码错误次数过多，请 "
                + (rateLimit.group(1) != null ? rateLimit.group(1) : rateLimit.group(2))
                + " 分钟后再试";
        switch (message) {
            case "Reset failed, Please try again later":
                return "重置尝试过于频繁，请稍后再试";
            case "优惠码不存在":
            case "Invalid coupon":
            case "Coupon does not exist":
            case "优惠券不存在":
                return "优惠码不存在，请检查后重试";
            case "优惠码已过期":
            case "Coupon has expired":
            case "Coupon is expired":
            case "This coupon is not within the validity period":
            case "该优惠券不在有效期内":
            case "优惠券已过期":
                return "优惠码已过期";
            case "该国家暂时缺货，请稍后再试或选择其他国家":
            case "该商品不存在":
            case "该商品已下架":
            case "该国家不在套餐范围内":
            case "你已开通其他住宅 IP 商品，请在原商品上续费":
            case "您有未付款或开通中的订单，请稍后再试或将其取消":
            case "该国家正在补货，请选择其他国家或稍后再试":
            case "请选择可购买的国家":
            case "更换过于频繁，请稍后再试":
            case "请求过于频繁，请稍后再试":
            case "本周期更换次数已用完":
            case "该商品不支持此购买周期":
            case "增值服务暂未开放":
                // These messages are already user-facing and pass through unchanged.
                return message;
            case "Email verification code has been sent, please request again later":
                return "验证码已发送，请稍后重试";
            case "Your account has been suspended":
            case "该账户已被停止使用":
                return "账号已被停用，请联系客服";
            case "优惠券已被使用完":
            case "Coupon has been used up":
            case "该优惠券已被使用完":
            case "优惠券已用完":
            case "This coupon has been used up":
                return "优惠码已用完";
            case "Coupon is not available for this plan":
            case "优惠券不适用于此订阅":
            case "优惠券与套餐不匹配":
            case "This coupon is not available for this subscription":
            case "该优惠券不适用于此订阅":
                return "该优惠码不适用于当前套餐";
            case "Coupon is not available for this period":
            case "优惠券不适用于此周期":
            case "This coupon is not available for this period":
            case "该优惠券不适用于此周期":
                return "该优惠码不适用于当前付款周期";
            case "This email is not registered in the system":
                return "该邮箱尚未注册";
            case "Reset failed":
                return "密码重置失败，请稍后重试";
            case "Registration has closed":
                return "面板已关闭注册";
            case "Turnstile verification failed":
                return "安全验证失败，请重新完成验证后再注册";
            case "You have an unpaid or pending order, please try again later or cancel it":
                return "您有未付款或开通中的订单，请稍后再试或将其取消";
            case "Incorrect email or password":
            case "邮箱或密码错误":
                return "邮箱或密码错误";
            case "You have used this coupon before":
            case "您已使用过该优惠券":
                return "你已使用过该优惠码";
            case "Invalid invitation code":
                return "邀请码无效";
            case "This email is registered":
            case "Email already exists":
                return "该邮箱已注册，请登录";
            case "该优惠券无法使用":
            case "This coupon cannot be used":
                return "优惠码不可用，请检查后重试";
            case "Email suffix is not in the Whitelist":
                return "该邮箱后缀不在允许范围内";
            case "You must use the invitation code to register":
                return "注册需要邀请码";
            case "Incorrect email verification code":
                return "邮箱验证码错误或已过期";
            default:
                // Fallback order is 429, 422, any 3xx, then the raw status; e.g. 500 gives the
                // generic text ending in HTTP 500.
                if (code == 429) {
                    return "请求过于频繁，请稍后重试";
                }
                if (code == 422) {
                    return "提交信息不符合面板要求，请检查输入";
                }
                if (code >= 300 && code < 400) {
                    return "面板地址发生重定向，请检查接口地址";
                }
                return "面板接口错误 HTTP " + code;
        }
    }

    /**
     * Returns the trimmed top-level message string, or an empty string for a missing key, a null
     * body or a body that is not JSON.
     */
    public static String parseMessage(String responseBody) {
        try {
            return new JSONObject(responseBody).optString("message", "").trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Maps withdrawal and transfer errors to localized text and returns null for anything else.
     * The minimum-amount pattern accepts up to 9 integer digits and up to 2 decimals; e.g. the
     * English form ending in 50.5 gives the localized minimum with 50.5.
     */
    public static String describeCommissionError(String message) {
        Matcher parsed = Pattern.compile(
                "^(?:当前系统要求的最少提现佣金为：¥([0-9]{1,9}(?:\\.[0-9]{1,2})?)CNY"
                        + "|The current required minimum withdrawal commission is ([0-9]{1,9}(?:\\.[0-9]{1,2})?))$")
                .matcher(message);
        if (parsed.matches()) {
            return "最低提现金额为 ¥ " + (parsed.group(1) != null ? parsed.group(1) : parsed.group(2));
        }
        switch (message) {
            case "user.ticket.withdraw.not_support_withdraw":
                return "面板暂未开放提现";
            case "推广佣金余额不足":
            case "Insufficient commission balance":
                return "可用佣金不足，请核对金额";
            case "不支持的提现方式":
            case "Unsupported withdrawal method":
                return "该提现方式不可用，请重新选择";
            case "工单创建失败":
            case "Failed to open ticket":
                return "提现申请未提交，请稍后重试";
            case "划转失败":
            case "Transfer failed":
                return "转入未完成，请稍后重试";
            default:
                return null;
        }
    }

    /**
     * Finds a machine-readable error code in a JSON body; a null, empty or non-JSON body gives
     * null.
     */
    public static String extractErrorCode(String responseBody) {
        if (responseBody != null && !responseBody.isEmpty()) {
            try {
                JSONObject root = new JSONObject(responseBody);
                // A recognized commission message takes priority over every code field.
                if (describeCommissionError(root.optString("message", "").trim()) != null) {
                    return "COMMISSION_REJECTED";
                }
                // Next, DEVICE_BANNED in any of four fields of the root or the data object wins,
                // compared trimmed and without case, so the ban check in sendRequest finds it in
                // any of these places.
                JSONObject[] candidates = {root, root.optJSONObject("data")};
                for (int i = 0; i < 2; i++) {
                    JSONObject candidate = candidates[i];
                    if (candidate != null) {
                        String[] keys = {"code", "error_code", "error", "message"};
                        for (int k = 0; k < 4; k++) {
                            if ("DEVICE_BANNED".equalsIgnoreCase(candidate.optString(keys[k], "").trim())) {
                                return "DEVICE_BANNED";
                            }
                        }
                    }
                }
                // Otherwise the first non-blank top-level code, error_code or error is returned
                // trimmed; e.g. a blank code and error X give X. optString renders a numeric code
                // as its text.
                String[] topLevel = {root.optString("code", null), root.optString("error_code", null),
                        root.optString("error", null)};
                String topCode = null;
                for (int i = 0; i < 3; i++) {
                    String value = topLevel[i];
                    if (value != null && !value.trim().isEmpty()) {
                        topCode = value.trim();
                        break;
                    }
                }
                if (topCode != null) {
                    return topCode;
                }
                String message = root.optString("message", null);
                String authCode = null;
                if (message != null) {
                    String trimmed = message.trim();
                    // A message counts as a code only if it is AUTH_ followed by 1 to 48 uppercase
                    // letters or underscores.
                    if (trimmed.matches("AUTH_[A-Z_]{1,48}")) {
                        authCode = trimmed;
                    }
                }
                if (authCode != null) {
                    return authCode;
                }
                if (!"DEVICE_BANNED".equalsIgnoreCase(message)) {
                    // Next, the data object's code fields are tried in the same order; with no
                    // data object, or no code in it, the result is null.
                    JSONObject data = root.optJSONObject("data");
                    if (data == null) {
                        return null;
                    }
                    String[] nested = {data.optString("code", null), data.optString("error_code", null),
                            data.optString("error", null)};
                    String nestedCode = null;
                    for (int i = 0; i < 3; i++) {
                        String value = nested[i];
                        if (value != null && !value.trim().isEmpty()) {
                            nestedCode = value.trim();
                            break;
                        }
                    }
                    if (nestedCode != null) {
                        return nestedCode;
                    }
                    if (!"DEVICE_BANNED".equalsIgnoreCase(data.optString("message", null))) {
                        return null;
                    }
                }
                return "DEVICE_BANNED";
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Reads UTF-8 text line by line and joins the lines without separators, closing the stream
     * afterwards. Once the running character count would exceed 262144, reading stops and the line
     * that crosses the limit is dropped; e.g. a single 300000-character line yields an empty
     * string.
     */
    public static String readText(InputStream input) throws IOException {
        if (input == null) return "";
        final int limit = 256 * 1024;
        StringBuilder output = new StringBuilder();
        int total = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                total += line.length();
                if (total > limit) break;
                output.append(line);
            }
        }
        return output.toString();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked exception escapes unchanged. Callers write
        // throw sneakyThrow(...) so the compiler treats the call as one that never returns.
        throw (T) thrown;
    }
}
