/*
 * Checks and installs app update packages, and also holds helpers for opening public links,
 * mapping API errors to user messages, posting a reconnect notification and rechecking a 403
 * profile response. Every update path is confined by getCommunicationDir and resolveUpdateFile,
 * which prepareUpdate, requestInstall and installViaSession each call before touching the file.
 * prepareUpdate checks digest, package name, version and signers. requestInstall hands a
 * FileProvider URI to the system installer. installViaSession streams the file into a
 * PackageInstaller session while hashing it. The static receiverRegistered flag and
 * pendingUpdateFile are process-wide state set on the session route.
 */
package app.account;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

import app.panel.ApiClient;

public abstract class AppUpdater {
    /**
     * Volatile, so the file set by installViaSession is visible to other threads that read this
     * field without locking.
     */
    public static volatile File pendingUpdateFile;
    /**
     * Read and written only inside the synchronized registerStatusReceiver, so the receiver is
     * registered at most once per process.
     */
    public static boolean receiverRegistered;

    public static HashMap getVersionInfo(Activity activity) throws PackageManager.NameNotFoundException, IOException {
        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        File dir = getCommunicationDir(activity);
        HashMap result = new HashMap();
        result.put("versionName", pInfo.versionName != null ? pInfo.versionName : "");
        result.put("versionCode", Build.VERSION.SDK_INT >= 28 ? pInfo.getLongVersionCode() : pInfo.versionCode);
        result.put("storagePath", dir.getPath());
        return result;
    }

    /**
     * Returns "permission_required" without resolving the file when unknown-source installs are
     * not allowed, and "installer_opened" once the VIEW intent is started.
     */
    public static HashMap requestInstall(Activity activity, File file, boolean openSettings) throws IOException {
        if (activity.isFinishing() || activity.isDestroyed()) {
            throw new IllegalStateException("当前页面已关闭，请重新尝试安装");
        }
        HashMap result = new HashMap();
        // canRequestPackageInstalls exists only from API 26, so older devices skip this gate.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            if (openSettings) {
                activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())));
            }
            result.put("state", "permission_required");
            return result;
        }
        // Only the path of the given file is used; resolveUpdateFile throws
        // IllegalArgumentException unless it canonicalizes to a readable, non-empty .apk directly
        // inside the updates directory.
        File verifiedFile = resolveUpdateFile(activity, file.getPath());
        // getUriForFile throws IllegalArgumentException when the file is outside the paths
        // configured for this authority; launchInstaller uses the same authority.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".public_updates", verifiedFile);
        // With the clip data, FLAG_GRANT_READ_URI_PERMISSION lets the installer read the
        // FileProvider URI.
        Intent installIntent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setClipData(ClipData.newRawUri("T0 更新安装包", uri));
        activity.startActivity(installIntent);
        result.put("state", "installer_opened");
        return result;
    }

    /**
     * Returns null when the session route is not taken: below API 31, without install permission,
     * or when creating or writing the session fails. It throws IllegalArgumentException only for a
     * digest mismatch or a bad path.
     */
    public static HashMap installViaSession(Activity activity, File file, String sha256Hex) throws IOException {
        if (Build.VERSION.SDK_INT < 31 || !activity.getPackageManager().canRequestPackageInstalls()) {
            return null;
        }
        File verifiedFile = resolveUpdateFile(activity, file.getPath());
        Context receiverContext = activity.getApplicationContext();
        PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
        int sessionId;
        try {
            // Session setup is wrapped on its own, so any failure here, including in the helper
            // call, returns null before any session exists.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(activity.getPackageName());
            params.setSize(verifiedFile.length());
            io.flutter.plugin.platform.Api31Helper.setNoUserActionRequired(params);
            sessionId = packageInstaller.createSession(params);
        } catch (Exception e) {
            return null;
        }
        PackageInstaller.Session session = null;
        try {
            session = packageInstaller.openSession(sessionId);
            // The digest is fed the same buffers that are written to the session, so the bytes
            // checked are exactly the bytes committed.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream fileStream = new FileInputStream(verifiedFile);
            try {
                OutputStream packageStream = session.openWrite("base.apk", 0, verifiedFile.length());
                try {
                    byte[] buffer = new byte[65536];
                    while (true) {
                        int read = fileStream.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        digest.update(buffer, 0, read);
                        packageStream.write(buffer, 0, read);
                    }
                    // fsync flushes the written bytes to storage before the stream is closed and
                    // the session committed.
                    session.fsync(packageStream);
                } catch (Throwable packageStreamThrowable) {
                    try {
                        packageStream.close();
                    } catch (Throwable packageStreamThrowable2) {
                        packageStreamThrowable.addSuppressed(packageStreamThrowable2);
                    }
                    throw packageStreamThrowable;
                }
                packageStream.close();
            } catch (Throwable fileStreamThrowable) {
                try {
                    fileStream.close();
                } catch (Throwable fileStreamThrowable2) {
                    fileStreamThrowable.addSuppressed(fileStreamThrowable2);
                }
                throw fileStreamThrowable;
            }
            fileStream.close();
            byte[] actual = digest.digest();
            // Each pair of hex characters at 2i and 2i+1 becomes one byte; for example "ff" parses
            // to 255 and casts to byte -1. A string shorter than 64 characters throws
            // StringIndexOutOfBoundsException, which the generic catch turns into abandon and
            // null.
            byte[] expected = new byte[32];
            for (int i = 0; i < 32; i++) {
                int pos = i * 2;
                expected[i] = (byte) Integer.parseInt(sha256Hex.substring(pos, pos + 2), 16);
            }
            // isEqual compares in time independent of where the arrays differ; the session is
            // abandoned before the error is raised.
            if (!MessageDigest.isEqual(actual, expected)) {
                session.abandon();
                throw new IllegalArgumentException("更新安装包校验失败，请重新下载");
            }
            // The receiver is registered before commit so it already exists when the installer
            // broadcasts the session status.
            registerStatusReceiver(receiverContext);
            pendingUpdateFile = verifiedFile;
            Intent intent = new Intent("io.example.poc.PUBLIC_UPDATE_SESSION_STATUS");
            // Setting the package limits the status broadcast to this app.
            intent.setPackage(activity.getPackageName());
            // FLAG_MUTABLE, since the installer must add its status extras. Using sessionId as the request code keeps one PendingIntent per
            // session.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(receiverContext, sessionId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pendingIntent.getIntentSender());
            // Closing only releases this handle; the committed install continues in the system.
            session.close();
            HashMap result = new HashMap();
            result.put("state", "install_started");
            return result;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            // Other failures fall through and abandon the session.
        }
        // A null session means openSession itself failed, so there is nothing to abandon.
        if (session == null) {
            return null;
        }
        try {
            session.abandon();
        } catch (Exception e) {
            // Best-effort cleanup.
        }
        return null;
    }

    /**
     * Callers pass an application context, so the registration is not tied to the activity's
     * lifetime.
     */
    public static synchronized void registerStatusReceiver(Context context) {
        if (receiverRegistered) {
            return;
        }
        SessionStatusReceiver receiver = new SessionStatusReceiver();
        IntentFilter filter = new IntentFilter("io.example.poc.PUBLIC_UPDATE_SESSION_STATUS");
        // API 33 added registerReceiver overloads that take export flags; that case goes through
        // the helper.
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationHelper.registerReceiver(context, receiver, filter);
        } else {
            context.registerReceiver(receiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * Any failed check throws IllegalArgumentException with the same message, so callers cannot
     * tell which rule failed.
     */
    public static File resolveUpdateFile(Activity activity, String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("更新安装包路径无效");
        }
        File verifiedDir = new File(getCommunicationDir(activity), "updates");
        File realUpdateDir = verifiedDir.getCanonicalFile();
        // The updates path is built from an already canonical directory, so a difference after
        // canonicalizing means updates is a symbolic link.
        if (!verifiedDir.equals(realUpdateDir)) {
            throw new IllegalArgumentException("更新安装包路径无效");
        }
        // Canonicalizing resolves ".." and links before the parent test; for example
        // ".../updates/../x.apk" ends with parent public-communication and is rejected. Files in
        // subdirectories of updates are rejected too.
        File file = new File(path).getCanonicalFile();
        // The suffix test ignores case, so "App.APK" passes.
        if (!realUpdateDir.equals(file.getParentFile()) || !file.getName().toLowerCase(Locale.ROOT).endsWith(".apk") || !file.isFile() || !file.canRead() || file.length() == 0) {
            throw new IllegalArgumentException("更新安装包路径无效");
        }
        return file;
    }

    /**
     * The digest is checked before the archive is parsed and again at the end, so the returned
     * file still matches the digest after the time spent on the package checks.
     */
    public static File prepareUpdate(Activity activity, String path, String expectedSha256, long expectedVersionCode) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        // Exactly 64 hex characters are required, which keeps the hex parsing in verifySha256
        // within bounds.
        if (!expectedSha256.matches("[A-Fa-f0-9]{64}") || expectedVersionCode <= 0) {
            throw new IllegalArgumentException("更新校验信息无效");
        }
        File verifiedFile = resolveUpdateFile(activity, path);
        verifySha256(verifiedFile, expectedSha256);
        PackageManager packageManager = activity.getPackageManager();
        int packageFlags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), packageFlags);
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which is
        // rejected below.
        PackageInfo archive = packageManager.getPackageArchiveInfo(verifiedFile.getPath(), packageFlags);
        if (archive == null || !activity.getPackageName().equals(archive.packageName)) {
            throw new IllegalArgumentException("更新安装包与当前应用不匹配");
        }
        long archiveVersion = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode;
        long installedVersion = Build.VERSION.SDK_INT >= 28 ? installed.getLongVersionCode() : installed.versionCode;
        // The archive must carry the expected version and that version must be strictly newer. For
        // example, with installed 41 and expected 42, an archive at 42 passes, while an archive at
        // 41 fails.
        if (archiveVersion != expectedVersionCode || expectedVersionCode <= installedVersion) {
            throw new IllegalArgumentException("更新安装包版本不匹配或不是新版本");
        }
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= 28
                ? (installed.signingInfo == null ? null : installed.signingInfo.getApkContentsSigners())
                : installed.signatures;
        Signature[] archiveSignatures = Build.VERSION.SDK_INT >= 28
                ? (archive.signingInfo == null ? null : archive.signingInfo.getApkContentsSigners())
                : archive.signatures;
        // The counts must match and be non-zero; the set comparison then requires the same signers
        // in any order, with Signature equality comparing the signature bytes.
        if (installedSignatures == null || archiveSignatures == null || installedSignatures.length == 0 || installedSignatures.length != archiveSignatures.length) {
            throw new IllegalArgumentException("更新安装包签名与当前应用不一致");
        }
        HashSet installedSet = new HashSet();
        for (int i = 0; i < installedSignatures.length; i++) {
            installedSet.add(installedSignatures[i]);
        }
        HashSet archiveSet = new HashSet();
        for (int i2 = 0; i2 < archiveSignatures.length; i2++) {
            archiveSet.add(archiveSignatures[i2]);
        }
        if (!installedSet.equals(archiveSet)) {
            throw new IllegalArgumentException("更新安装包签名与当前应用不一致");
        }
        verifySha256(verifiedFile, expectedSha256);
        return verifiedFile;
    }

    /**
     * Reads in 64 KiB chunks and checks for interruption between chunks, so a cancelled worker
     * stops with an IOException instead of hashing a large file to the end. expectedHex must have
     * at least 64 characters.
     */
    public static void verifySha256(File file, String expectedHex) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                } else if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("更新校验已取消");
                } else {
                    digest.update(buffer, 0, read);
                }
            }
        }

        byte[] actual = digest.digest();
        byte[] expected = new byte[32];
        for (int i = 0; i < 32; i++) {
            int offset = i * 2;
            expected[i] = (byte) Integer.parseInt(expectedHex.substring(offset, offset + 2), 16);
        }
        if (!MessageDigest.isEqual(actual, expected)) {
            throw new IllegalArgumentException("更新安装包校验失败，请重新下载");
        }
    }

    /**
     * Both the files directory and the child are canonicalized; if public-communication is a
     * symbolic link the two differ and an IOException is thrown.
     */
    public static File getCommunicationDir(Activity activity) throws IOException {
        File realFilesDir = activity.getFilesDir().getCanonicalFile();
        File verifiedDir = new File(realFilesDir, "public-communication");
        File realDir = verifiedDir.getCanonicalFile();
        if (!verifiedDir.equals(realDir)) {
            throw new IOException("公共通讯缓存目录无效");
        }
        // Fails when the path exists as something other than a directory or cannot be created.
        if ((!realDir.isDirectory() && !realDir.mkdirs()) || !realDir.isDirectory()) {
            throw new IOException("无法创建公共通讯缓存目录");
        }
        return realDir;
    }

    /**
     * Order matters. Banned, NO_SUBSCRIPTION and AUTH_ errors pass unchanged before the 401 and
     * 403 rewrites, so a 403 carrying NO_SUBSCRIPTION keeps its message. Version text is tested
     * before the 5xx rule; for example, a 502 whose message has that text gets the upgrade
     * message.
     */
    public static Exception toUserError(Exception exception) {
        if (!(exception instanceof ApiException)) {
            String message = exception.getMessage() != null ? exception.getMessage() : "";
            // A plain exception whose message looks like a configuration problem becomes an
            // ApiException with code 0; any other is returned as is.
            return isConfigError(message) ? new ApiException(0, "线路配置异常，请稍后重试") : exception;
        }
        ApiException src = (ApiException) exception;
        String detail = src.detail;
        int code = src.code;
        if (src.banned || "NO_SUBSCRIPTION".equals(detail) || detail != null && detail.startsWith("AUTH_")) {
            return src;
        }
        if (code == 401) {
            return new ApiException(401, "登录已失效，请重新登录", detail);
        }
        if (code == 403) {
            return new ApiException(403, "套餐已到期或流量已用完，请续费后重试", "PLAN_UNAVAILABLE");
        }
        String message = src.getMessage() != null ? src.getMessage() : "";
        // Code 0 with a cause, or with the network-failure prefix, is treated as a transport
        // failure.
        if (code == 0 && (src.getCause() != null || message.startsWith("网络请求失败"))) {
            return new ApiException(0, "网络异常，请稍后重试");
        }
        if (message.contains("版本不兼容")) {
            return new ApiException(code, "当前版本过旧，请升级客户端");
        }
        if (code >= 500) {
            return new ApiException(code, "网络异常，请稍后重试");
        }
        if (isConfigError(message)) {
            return new ApiException(code, "线路配置异常，请稍后重试");
        }
        return src;
    }

    public static void openPublicLink(Activity activity, String uri) {
        if (uri.isEmpty() || uri.length() > 4096) {
            throw new IllegalArgumentException("公开链接格式无效");
        }
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            // Backslashes and every kind of whitespace are refused before parsing, so they cannot
            // change how the URI splits into parts.
            if (Character.isISOControl(c) || Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\\') {
                throw new IllegalArgumentException("公开链接格式无效");
            }
        }
        Uri parsed;
        try {
            URI parsedUri = new URI(uri);
            if (parsedUri.getRawFragment() != null || parsedUri.getRawUserInfo() != null) {
                throw new IllegalArgumentException("公开链接格式无效");
            }
            String scheme = parsedUri.getScheme();
            if ("https".equalsIgnoreCase(scheme)) {
                if (parsedUri.isOpaque() || parsedUri.getHost() == null || parsedUri.getHost().isEmpty() || parsedUri.getPort() == 0 || parsedUri.getPort() > 65535 || hasControlChars(parsedUri.getPath()) || hasControlChars(parsedUri.getQuery())) {
                    throw new IllegalArgumentException("公开链接格式无效");
                }
            } else if ("mailto".equalsIgnoreCase(scheme)) {
                validateMailto(parsedUri);
            } else {
                throw new IllegalArgumentException("公开链接仅支持 HTTPS 或邮箱地址");
            }
            // toASCIIString percent-encodes any non-ASCII characters before the string is handed
            // to Uri.
            parsed = Uri.parse(parsedUri.toASCIIString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("公开链接格式无效");
        }
        activity.startActivity(new Intent("android.intent.action.VIEW", parsed));
    }

    public static void validateMailto(URI uri) {
        if (!uri.isOpaque()) {
            throw new IllegalArgumentException("邮箱链接格式无效");
        }
        String schemeSpecificPart = uri.getRawSchemeSpecificPart();
        // 63 is the character code of '?', which separates the address from the header fields.
        int queryIndex = schemeSpecificPart.indexOf(63);
        String address = queryIndex < 0 ? schemeSpecificPart : schemeSpecificPart.substring(0, queryIndex);
        String decodedAddress = Uri.decode(address);
        // The address is decoded before matching, so a comma-separated list or an address without
        // a dotted domain such as "a@host" fails.
        if (!decodedAddress.matches("[A-Za-z0-9.!#$%&'*+/=^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?\\.[A-Za-z]{2,63}")) {
            throw new IllegalArgumentException("邮箱链接格式无效");
        }
        if (queryIndex < 0) {
            return;
        }
        String query = schemeSpecificPart.substring(queryIndex + 1);
        if (query.isEmpty()) {
            throw new IllegalArgumentException("邮箱链接格式无效");
        }
        HashSet fields = new HashSet();
        // The -1 limit keeps empty trailing pieces, so "subject=a&" yields an empty parameter that
        // fails the '=' test.
        String[] params = query.split("&", -1);
        for (String param : params) {
            int equals = param.indexOf(61);
            // Rejects both a missing '=' and an empty name such as "=x".
            if (equals <= 0) {
                throw new IllegalArgumentException("邮箱链接格式无效");
            }
            String name = Uri.decode(param.substring(0, equals)).toLowerCase(Locale.ROOT);
            String value = Uri.decode(param.substring(equals + 1));
            // Names are compared after decoding and lower-casing, each may appear once, and values
            // are checked after decoding; for example "body=hi%0Athere" is rejected because %0A
            // decodes to a control character.
            if (!"subject".equals(name) && !"body".equals(name) || !fields.add(name) || hasControlChars(value)) {
                throw new IllegalArgumentException("邮箱链接格式无效");
            }
        }
    }

    /**
     * Null counts as clean, so a URI without a path or query passes.
     */
    public static boolean hasControlChars(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an explicit intent is reposted. Extras, data, clip data and selector are removed, and
     * setData(null) also clears any MIME type, so the launch keeps the component, action,
     * categories and flags.
     */
    public static void showReconnectNotification(Context context, Intent originalIntent) {
        if (originalIntent == null || originalIntent.getComponent() == null || !canNotify(context)) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists with the same values does nothing, so this
            // runs on every post.
            manager.createNotificationChannel(io.flutter.plugin.editing.Api26Helper.newReconnectChannel());
        }
        Intent launchIntent = new Intent(originalIntent);
        launchIntent.replaceExtras((Bundle) null);
        launchIntent.setData(null);
        launchIntent.setClipData(null);
        launchIntent.setSelector(null);
        // CLEAR_TOP with SINGLE_TOP delivers to an existing instance of the activity when one is
        // on top of its task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The shared 24101 id makes a repeat post replace the earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 24101, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? io.flutter.plugin.editing.Api26Helper.reconnectNotificationBuilder(context) : new Notification.Builder(context);
        Notification notification = builder.setContentTitle("打开 T0 恢复连接").setContentText("连接前会检查应用版本和订阅状态")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(24101, notification);
    }

    /**
     * Returns true when the reconnect channel does not exist yet, since it is created on first
     * post.
     */
    public static boolean canNotify(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        if (manager == null || !manager.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = io.flutter.plugin.editing.Api26Helper.getReconnectChannel(manager);
            // IMPORTANCE_NONE means the user muted this channel.
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                return false;
            }
            return true;
        }
        return true;
    }

    // On a bare 403, asks /user/info whether the account simply has no subscription yet.
    public static void retryProfileWithCheck(ApiClient sessionManager) {
        try {
            // Auth data and profile generation are taken before the fetch so later steps can
            // detect a login, logout or profile refresh that happened meanwhile.
            SessionStore store = (SessionStore) sessionManager.first;
            String originalAuthData = store.getAuthData();
            String sessionGeneration = store.getProfileGeneration();
            try {
                sessionManager.fetchProfile();
                return;
            } catch (ApiException e) {
                // Only a bare 403, not banned and with no detail, goes on to the extra check.
                if (e.code != 403 || e.banned || (e.detail != null && !e.detail.isEmpty())) {
                    throw e;
                }
                if (originalAuthData == null || originalAuthData.isEmpty() || !originalAuthData.equals(store.getAuthData()) || sessionGeneration == null || !sessionGeneration.equals(store.getProfileGeneration())) {
                    throw e;
                }
                String body;
                try {
                    body = sessionManager.sendRequest("GET", "/user/info", null, originalAuthData);
                } catch (ApiException nested) {
                    // A 401 or ban from the check replaces the original error; any other failure
                    // rethrows the original 403.
                    if (nested.code != 401 && !nested.banned) {
                        throw e;
                    }
                    throw nested;
                }
                // The session is checked again after the request, because the response would
                // describe an account that is no longer current.
                if (!originalAuthData.equals(store.getAuthData())) {
                    throw e;
                }
                if (sessionGeneration == null || !sessionGeneration.equals(store.getProfileGeneration())) {
                    throw e;
                }
                try {
                    // For example, data {"banned":0,"plan_id":null,"transfer_enable":0} yields
                    // NO_SUBSCRIPTION, while "banned":false or a transfer_enable of 0.0 keeps the
                    // original 403.
                    JSONObject data = new JSONObject(body).optJSONObject("data");
                    if (data != null && data.has("banned") && data.has("plan_id") && data.has("transfer_enable")) {
                        Object planId = data.get("plan_id");
                        if (isZero(data.get("banned")) && (planId == JSONObject.NULL || isZero(planId)) && isZero(data.get("transfer_enable"))) {
                            throw new ApiException(403, "当前账号尚未开通订阅", "NO_SUBSCRIPTION");
                        }
                    }
                    throw e;
                } catch (Exception ex) {
                    // Lets the NO_SUBSCRIPTION error through, while JSON parsing failures fall
                    // back to the original exception.
                    if (ex instanceof ApiException) {
                        throw (ApiException) ex;
                    }
                    throw e;
                }
            }
        } catch (Throwable thrown) {
            // Whatever fetchProfile or sendRequest throws leaves unchanged, without a throws
            // clause on this method.
            throw sneakyThrow(thrown);
        }
    }

    public static boolean isZero(Object value) {
        // Only Integer or Long zero counts, so "0", 0.0 and false do not count as zero.
        return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() == 0;
    }

    /**
     * The message must be non-null; the callers pass an empty string in place of null. The match
     * ignores case, so "JSONException" matches.
     */
    public static boolean isConfigError(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        return lower.contains("profile") || lower.contains("schema") || lower.contains("dns") || lower.contains("exception") || lower.contains("json");
    }

    /**
     * AUTH_ details must match the pattern exactly; "AUTH_expired" fails it and, with status 401,
     * yields "HTTP_401". NO_SUBSCRIPTION counts only with status 403, while PLAN_UNAVAILABLE
     * counts with any status.
     */
    public static String errorCode(ApiException exception) {
        String detail = exception.detail;
        int status = exception.code;
        if (detail != null && detail.matches("AUTH_[A-Z_]{1,48}")) return "AUTH_" + detail.substring(5);
        if (exception.banned) return "DEVICE_BANNED";
        if (status == 403 && "NO_SUBSCRIPTION".equals(detail)) return "NO_SUBSCRIPTION";
        if ("PLAN_UNAVAILABLE".equals(detail)) return "PLAN_UNAVAILABLE";
        return "HTTP_" + status;
    }

    public static void launchInstaller(Context context, File file) {
        // Same authority as requestInstall, so the file must lie under a path configured for that
        // provider.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".public_updates", file);
        // NEW_TASK is needed because context may not be an Activity. The file is used as given,
        // without resolveUpdateFile.
        Intent installIntent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setClipData(ClipData.newRawUri("T0 更新安装包", uri));
        context.startActivity(installIntent);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is unchecked and erased, so nothing is cast at run time
        // and the original throwable is thrown unchanged; the RuntimeException return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
