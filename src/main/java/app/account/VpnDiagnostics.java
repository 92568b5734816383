/*
 * Collects support diagnostics for the VPN client, validates links pulled from intent and cashier
 * URLs, and groups server nodes from a profile response for selection. appendLog and the core.log
 * read in createDiagnosticShareIntent both lock on the class monitor, so appends never interleave
 * with the export read. createDiagnosticShareIntent builds an ordered map of text entries (device
 * info, a redacted profile snapshot, network probe results, the log tail and filtered logcat),
 * zips it with writeZip into the public Downloads area and returns a chooser intent for sharing.
 * The URL helpers layer isSafeToken under isHttpsUrlWithHost, and buildGroupsWithAuto adds an
 * automatic group on top of parseNodeGroups.
 */
package app.account;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.mi1980.poc.TunService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VpnDiagnostics {
    /**
     * HTTPS targets that the self-test requests one after another, in array order; each produces
     * one OK or FAIL line in self_test.txt.
     */
    public static final String[] probeUrls = new String[]{"https://www.google.com/", "https://www.bing.com/", "https://www.youtube.com/", "https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg"};

    /**
     * Being static synchronized, this holds the class monitor, the same lock the core.log read in
     * createDiagnosticShareIntent takes, so an export never sees a half-written entry.
     */
    public static synchronized void appendLog(Context context, String entry) {
        if (context != null && entry != null) {
            try {
                File dir = new File(context.getFilesDir(), "logs");
                // If the logs directory is missing and cannot be created, the entry is dropped
                // without logging anything.
                if (!dir.exists() && !dir.mkdirs()) {
                    return;
                }
                File file = new File(dir, "core.log");
                // The shift is 4 << 18 = 1,048,576, so a file larger than 1 MiB is trimmed before
                // this entry is appended; the append itself can still push the file past that
                // size.
                if (file.length() > (0x4L << 0x12L)) {
                    trimLogFile(file);
                }
                // Opening in append mode adds each entry as one UTF-8 line; any I/O failure is
                // only logged, so callers never see an exception.
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write((entry + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception exception) {
                Log.w("MI1980Poc", "log store append failed", exception);
            }
        }
    }

    /**
     * Builds the groups with parseNodeGroups, then prepends an "auto" group holding every
     * auto-eligible node from the country groups; the response is parsed a second time to read the
     * per-node flags.
     */
    public static ArrayList<NodeGroup> buildGroupsWithAuto(String response) throws JSONException {
        ArrayList groups = VpnDiagnostics.parseNodeGroups(response);
        if (response != null) {
            boolean eligible;
            // The indexes stored in each group are positions in this same nodes array, so
            // getJSONObject(index) resolves them back to the node objects.
            JSONArray nodes = new JSONObject(response).getJSONObject("data").getJSONArray("nodes");
            NodeGroup auto = new NodeGroup("auto", "\u81ea\u52a8\u9009\u62e9");
            Iterator iterator = groups.iterator();
            while (iterator.hasNext()) {
                NodeGroup group = (NodeGroup)iterator.next();
                // Only keys with the "country:" prefix qualify; "dedicated:" and "node:" groups
                // never feed the auto group.
                if (!group.country.startsWith("country:")) continue;
                for (Integer index : group.nodeIndexes) {
                    JSONObject node = nodes.getJSONObject(index);
                    // A missing flag counts as eligible, but a flag present with a non-boolean
                    // value (for example the string "true") aborts the whole build with an
                    // exception.
                    if (node.has("auto_eligible") && !(node.opt("auto_eligible") instanceof Boolean)) {
                        throw new IllegalArgumentException("auto_eligible \u5fc5\u987b\u662f\u5e03\u5c14\u503c");
                    }
                    eligible = node.optBoolean("auto_eligible", true);
                    if (!eligible) continue;
                    auto.nodeIndexes.add(index);
                }
            }
            // The auto group is added only when it has at least one node, and it is inserted at
            // index 0 so it comes before all other groups.
            if (!auto.nodeIndexes.isEmpty()) {
                groups.add(0, auto);
            }
        }
        return groups;
    }

    /**
     * Performs network requests, file I/O and process execution on the calling thread, so it
     * blocks for the full probe run. Every checked or unchecked failure leaves through
     * rethrowUnchecked unchanged.
     */
    public static Intent createDiagnosticShareIntent(Context context, String mode, String vpnStatus) throws IOException {
        try {
            // LinkedHashMap keeps insertion order, which becomes the entry order inside the zip.
            LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();
            StringBuilder info = new StringBuilder("T0VPN \u8bca\u65ad\u4fe1\u606f\n");
            info.append("\u65f6\u95f4: ").append(currentTimestamp()).append('\n');
            info.append("\u8bbe\u5907: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            info.append("Android: ").append(Build.VERSION.RELEASE).append('\n');
            String versionName;
            try {
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException ignored) {
                versionName = "unknown";
            }
            info.append("App \u7248\u672c: ").append(versionName).append('\n');
            info.append("\u8fde\u63a5\u72b6\u6001: ").append(vpnStatus).append('\n');
            info.append("\u5f53\u524d\u6a21\u5f0f: ").append(mode).append('\n');
            info.append("VPN \u8fd0\u884c\u4e2d: ").append(TunService.running).append('\n');
            info.append("\u8bf4\u660e: \u4ee5\u4e0b\u81ea\u6d4b\u8bf7\u6c42\u7531 App \u8fdb\u7a0b\u53d1\u8d77\uff1b\u82e5\u8d70 VPN\uff0c\u65e5\u5fd7\u4f1a\u540c\u65f6\u51fa\u73b0 inbound/tun \u5bf9\u5e94\u8fde\u63a5\u3002\n");
            entries.put("info.txt", info.toString());
            // The snapshot copies only selected profile fields; see buildProfileSnapshot.
            entries.put("config_snapshot.json", VpnDiagnostics.buildProfileSnapshot(context, mode, vpnStatus));
            StringBuilder selfTest = new StringBuilder();
            selfTest.append("\u81ea\u6d4b\u65f6\u95f4: ").append(currentTimestamp()).append('\n');
            // Probes run one at a time, each bounded by an 8-second connect timeout and an
            // 8-second read timeout, so with four URLs the total can reach tens of seconds.
            for (String probeUrl : probeUrls) {
                long start = System.currentTimeMillis();
                HttpURLConnection connection = null;
                String result;
                try {
                    connection = (HttpURLConnection)new URL(probeUrl).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") T0VPN-Client/1");
                    int status = connection.getResponseCode();
                    // For status 400 and above the body comes from the error stream, which can be
                    // null; a null stream is reported as bytes=0.
                    InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    long bytes = 0L;
                    if (input != null) {
                        // Count the body size, stopping once it exceeds the limit
                        try (InputStream in = input) {
                            byte[] buffer = new byte[8192];
                            int read;
                            // Reading stops after the first chunk that pushes the total past
                            // 2,097,152; the reported count can therefore exceed that limit by up
                            // to one 8192-byte buffer, for example 2,099,200.
                            while ((read = in.read(buffer)) > 0 && (bytes += read) <= 2097152L) {
                            }
                        }
                    }
                    long elapsed = System.currentTimeMillis() - start;
                    result = "OK " + probeUrl + " status=" + status + " bytes=" + bytes + " time=" + elapsed + "ms";
                }
                catch (Exception e) {
                    long elapsed = System.currentTimeMillis() - start;
                    result = "FAIL " + probeUrl + " time=" + elapsed + "ms error=" + e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                selfTest.append(result).append('\n');
            }
            entries.put("self_test.txt", selfTest.toString());
            // This block takes the same lock as appendLog, so no append can change the file while
            // it is read.
            synchronized (VpnDiagnostics.class) {
                File dir = new File(context.getFilesDir(), "logs");
                File file = new File(dir, "core.log");
                String logText = "";
                if (file.exists()) {
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        // Only the first 2 MiB of the file are read, and the loop keeps calling
                        // read because a single read may return fewer bytes than requested.
                        byte[] bytes = new byte[(int)Math.min(file.length(), 2097152L)];
                        int read = 0;
                        while (read < bytes.length) {
                            int count = inputStream.read(bytes, read, bytes.length - read);
                            if (count < 0) break;
                            read += count;
                        }
                        logText = new String(bytes, 0, read, StandardCharsets.UTF_8);
                        // Keep only the last 6000 lines
                        ArrayDeque<String> tail = new ArrayDeque<String>();
                        for (String line : logText.split("\\r?\\n")) {
                            tail.addLast(line);
                            if (tail.size() <= 6000) continue;
                            tail.removeFirst();
                        }
                        // Lines are rejoined with '\n' and no trailing newline, so "\r\n" endings
                        // from the split come out as "\n".
                        StringBuilder logOnly = new StringBuilder();
                        Iterator iterator = tail.iterator();
                        while (iterator.hasNext()) {
                            String line = (String)iterator.next();
                            logOnly.append(line);
                            if (iterator.hasNext()) {
                                logOnly.append('\n');
                            }
                        }
                        logText = logOnly.toString();
                    }
                    catch (Exception exception) {
                        Log.w("MI1980Poc", "log store read failed", exception);
                        logText = "";
                    }
                }
                entries.put("core.log", logText);
            }
            // Both logcat calls share one list, so the 8,000-line cap in readLogcat applies to
            // their combined total; the first call takes the recent main-buffer lines, the second
            // the crash buffer.
            ArrayList<String> logcatReadable = new ArrayList<String>();
            VpnDiagnostics.readLogcat(logcatReadable, new String[]{"logcat", "-d", "-v", "threadtime", "-t", "4000"});
            VpnDiagnostics.readLogcat(logcatReadable, new String[]{"logcat", "-d", "-b", "crash", "-t", "200"});
            StringBuilder logcatOnly = new StringBuilder();
            if (logcatReadable.isEmpty()) {
                logcatOnly.append("\uff08logcat \u4e0d\u53ef\u8bfb\uff0c\u8bf7\u4ee5 core.log \u4e3a\u51c6\uff09\n");
            } else {
                logcatOnly.append("logcat \u884c\u6570: ").append(logcatReadable.size()).append('\n');
                for (String line : logcatReadable) {
                    // The header counts every line read, but only lines that mention the app's log
                    // tag, its package, a runtime crash or a fatal exception are kept.
                    if (!line.contains("MI1980Poc") && !line.contains("AndroidRuntime") && !line.contains("FATAL EXCEPTION") && !line.contains("io.mi1980.poc")) continue;
                    logcatOnly.append(line).append('\n');
                }
            }
            entries.put("logcat.log", logcatOnly.toString());
            // The name carries a local-time stamp to the second, so two exports in the same second
            // get the same name.
            String fileName = "mi1980-logs-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".zip";
            Uri uri = null;
            // API 29 and up write through MediaStore into Download/T0VPN. Older versions write the
            // file directly into the public Downloads folder and share it through the FileProvider.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put("_display_name", fileName);
                values.put("mime_type", "application/zip");
                values.put("relative_path", "Download/T0VPN");
                // On API 29 and above no storage permission is needed; a null uri from insert
                // means no Downloads row was created and the export fails.
                uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IllegalStateException("\u65e0\u6cd5\u521b\u5efa\u4e0b\u8f7d\u76ee\u5f55\u6761\u76ee");
                }
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    VpnDiagnostics.writeZip(out, entries);
                }
            } else {
                File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "T0VPN");
                if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                    throw new IllegalStateException("\u65e0\u6cd5\u521b\u5efa\u4e0b\u8f7d\u76ee\u5f55");
                }
                File zipFile = new File(downloadDir, fileName);
                try (OutputStream out = new FileOutputStream(zipFile);){
                    VpnDiagnostics.writeZip(out, entries);
                }
                // The authority must match a FileProvider declared for the app whose paths cover
                // the Downloads subfolder; otherwise getUriForFile throws.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".public_updates", zipFile);
            }
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("application/zip");
            shareIntent.putExtra("android.intent.extra.STREAM", uri);
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the zip through the uri.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return Intent.createChooser(shareIntent, "\u53d1\u9001 T0VPN \u8bca\u65ad\u65e5\u5fd7");
        }
        catch (Throwable throwable) {
            // Passes the original throwable on unchanged, so an IOException from the zip write
            // reaches the caller as an IOException.
            throw VpnDiagnostics.rethrowUnchecked(throwable);
        }
    }

    /**
     * Writes each map entry, in iteration order, as one UTF-8 zip entry. Closing the
     * ZipOutputStream also closes the stream passed in, so callers cannot write to it afterwards.
     */
    public static void writeZip(OutputStream outputStream, LinkedHashMap entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(outputStream);){
            for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {
                ZipEntry name = new ZipEntry((String)entry.getKey());
                zip.putNextEntry(name);
                zip.write(((String)entry.getValue()).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    /**
     * Trims the log to roughly its last 524,288 characters, counted in UTF-16 chars rather than
     * bytes, and starts the kept text at a line boundary.
     */
    public static void trimLogFile(File file) throws IOException {
        String content;
        // The buffer is sized to the whole file, and only one read call fills it.
        byte[] bytes = new byte[(int)file.length()];
        int read = 0;
        try (FileInputStream inputStream = new FileInputStream(file);){
            read = inputStream.read(bytes);
        }
        // Content of 0x80000 characters or fewer is left untouched, so a file that is over 1 MiB
        // on disk but holds mostly multi-byte text may not be rewritten.
        if ((content = new String(bytes, 0, read, StandardCharsets.UTF_8)).length() <= 0x80000) {
            return;
        }
        // Keep the tail, starting at the first complete line
        content = content.substring(content.length() - 0x80000);
        // Skipping past the first '\n' drops the partial line left by the cut; if the kept tail
        // has no newline at all, it is written back in full.
        int firstBreak = content.indexOf(10);
        if (firstBreak >= 0) {
            content = content.substring(firstBreak + 1);
        }
        try (FileOutputStream output = new FileOutputStream(file, false);){
            output.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Runs the given command and appends its output lines to the shared list; any failure,
     * including a command that cannot start, is logged and the list keeps what it already had.
     */
    public static void readLogcat(ArrayList lines, String[] command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));){
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                    // The line that makes the size reach 8,001 is still added before the loop
                    // stops, so the list can hold one line over the cap.
                    if (lines.size() <= 8000) continue;
                    break;
                }
            }
            // waitFor runs after the reader has closed, so a command stopped early by the cap does
            // not keep its pipe open.
            process.waitFor();
        }
        catch (Exception exception) {
            Log.w("MI1980Poc", "logcat failed", exception);
        }
    }

    /**
     * Produces a JSON export of the session profile that keeps only the listed metadata, node and
     * TLS fields; any other keys in the stored profile are left out.
     */
    private static String buildProfileSnapshot(Context context, String mode, String vpnStatus) {
        JSONObject snapshot = new JSONObject();
        try {
            String raw;
            snapshot.put("exported_at", VpnDiagnostics.currentTimestamp());
            snapshot.put("mode", mode);
            snapshot.put("status", vpnStatus);
            try {
                snapshot.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            }
            catch (PackageManager.NameNotFoundException ignored) {
                snapshot.put("app_version", "unknown");
            }
            snapshot.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            snapshot.put("android_api", Build.VERSION.SDK_INT);
            // The profile is stored encrypted in private preferences; both an absent value and a
            // null decrypt result produce "profile": "none".
            String stored = context.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE).getString("profile_json", null);
            raw = stored == null ? null : SessionStore.decrypt(stored);
            if (raw == null) {
                snapshot.put("profile", "none");
                return snapshot.toString();
            }
            // A profile that has no "data" object gets an "error" field instead of node details.
            JSONObject data = new JSONObject(raw).optJSONObject("data");
            JSONObject profile = new JSONObject();
            if (data != null) {
                profile.put("profile_schema", data.optString("profile_schema", ""));
                profile.put("core_type", data.optString("core_type", ""));
                profile.put("wire_version", data.optInt("wire_version", -1));
                profile.put("issued_at", data.optLong("issued_at", 0L));
                profile.put("expires_at", data.optLong("expires_at", 0L));
                profile.put("refresh_after", data.optLong("refresh_after", 0L));
                // For example, expires_at = 1000 with the clock at 2000 epoch seconds gives true;
                // a missing or zero expires_at always gives false.
                profile.put("expired", data.optLong("expires_at", 0L) > 0L && data.optLong("expires_at", 0L) <= System.currentTimeMillis() / 1000L);
                JSONArray nodes = data.optJSONArray("nodes");
                // Array elements that are not objects are skipped, so node_count can be smaller
                // than the raw array length.
                JSONArray safeNodes = new JSONArray();
                if (nodes != null) {
                    for (int i = 0; i < nodes.length(); ++i) {
                        JSONObject node = nodes.optJSONObject(i);
                        if (node == null) continue;
                        JSONObject out = new JSONObject();
                        out.put("name", node.optString("name", ""));
                        out.put("server", node.optString("server", ""));
                        out.put("server_port", node.optInt("server_port", 0));
                        out.put("congestion_control", node.optString("congestion_control", ""));
                        out.put("udp_relay_mode", node.optString("udp_relay_mode", ""));
                        out.put("zero_rtt_handshake", node.optBoolean("zero_rtt_handshake", false));
                        out.put("heartbeat", node.opt("heartbeat"));
                        JSONObject tls = node.optJSONObject("tls");
                        if (tls != null) {
                            JSONObject tlsOut = new JSONObject();
                            tlsOut.put("enabled", tls.optBoolean("enabled", false));
                            tlsOut.put("server_name", tls.optString("server_name", ""));
                            tlsOut.put("insecure", tls.optBoolean("insecure", false));
                            out.put("tls", tlsOut);
                        }
                        safeNodes.put(out);
                    }
                }
                profile.put("node_count", safeNodes.length());
                profile.put("nodes", safeNodes);
            } else {
                profile.put("error", "profile data missing");
            }
            snapshot.put("profile", profile);
        }
        catch (Exception snapshotFailed) {
            Log.w("MI1980Poc", "config snapshot failed", snapshotFailed);
            try {
                snapshot.put("error", "snapshot failed: " + snapshotFailed.getMessage());
            }
            catch (Exception ignored) {
            }
        }
        return snapshot.toString();
    }

    /**
     * Formats the current local time as ISO-8601 with a numeric UTC offset, for example "+08:00";
     * a new formatter is created each call because SimpleDateFormat is not thread-safe.
     */
    public static String currentTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date());
    }

    /**
     * Accepts a value only when it passes isSafeToken and then isHttpsUrlWithHost; that order also
     * keeps a null value away from isHttpsUrlWithHost.
     */
    public static boolean isValidHttpsUrl(String url) {
        if (!VpnDiagnostics.isSafeToken(url)) {
            return false;
        }
        return VpnDiagnostics.isHttpsUrlWithHost(url);
    }

    /**
     * Returns the HTTPS link carried, base64url-encoded, in the single u= parameter of an HTTPS
     * cashier URL, or null when any step fails.
     */
    public static String extractCashierUrl(String intentUrl) {
        String encoded;
        if (!VpnDiagnostics.isValidHttpsUrl(intentUrl)) {
            return null;
        }
        // 63 is '?'; the path before the query must contain "/cashier/".
        int queryAt = intentUrl.indexOf(63);
        if (queryAt < 0 || !intentUrl.substring(0, queryAt).contains("/cashier/")) {
            return null;
        }
        String query = intentUrl.substring(queryAt + 1);
        String value = null;
        // Splitting on '#' as well keeps a fragment out of the value; a second u= token makes the
        // result null instead of picking one.
        for (String token : query.split("[&#]")) {
            if (!token.startsWith("u=")) continue;
            if (value != null) {
                return null;
            }
            value = token.substring(2);
        }
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            String extracted;
            // Percent-decoding runs first, so the base64 text may itself be percent-encoded.
            encoded = URLDecoder.decode(value, "UTF-8");
            // Decode URL-safe base64, stopping at padding
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // bits accumulates 6 bits per character and one byte is emitted whenever at least 8
            // are pending. For "QQ", Q = 16: after two characters bits = 1040 with 12 pending, so
            // (1040 >> 4) & 0xFF = 65 is written and 4 bits stay unused.
            int bits = 0;
            int bitCount = 0;
            for (int read = 0; read < encoded.length(); ++read) {
                char c = encoded.charAt(read);
                if (c == '=') break;
                if (c == '-') {
                    c = '+';
                }
                if (c == '_') {
                    c = '/';
                }
                int digit = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".indexOf(c);
                if (digit < 0) {
                    throw new IllegalArgumentException("base64");
                }
                bits = bits << 6 | digit;
                if ((bitCount += 6) < 8) continue;
                out.write(bits >> (bitCount -= 8) & 0xFF);
            }
            extracted = new String(out.toByteArray(), "UTF-8");
            // The decoded text must itself pass isValidHttpsUrl, so a payload that is not an HTTPS
            // link yields null.
            if (VpnDiagnostics.isValidHttpsUrl(extracted)) return extracted;
            return null;
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads one field from the "#Intent;...;end" part of an intent URI; the field argument is
     * matched as a prefix, so it has to include its own "=".
     */
    public static String parseIntentField(String intentUri, String field) {
        int fragmentAt;
        if (!VpnDiagnostics.isSafeToken(intentUri)) {
            return null;
        }
        // The URI has to contain "#Intent;" and end with ";end"; the 4 characters removed in the
        // next step are that ";end".
        if ((fragmentAt = intentUri.indexOf("#Intent;")) < 0 || !intentUri.endsWith(";end")) {
            return null;
        }
        String extras = intentUri.substring(fragmentAt + "#Intent;".length(), intentUri.length() - 4);
        String value = null;
        for (String token : extras.split(";")) {
            // For "x#Intent;scheme=https;end" with field "scheme=" the value is "https"; a
            // repeated field or an empty value returns null.
            if (!token.startsWith(field)) continue;
            if (value != null) {
                return null;
            }
            value = token.substring(field.length());
        }
        if (value == null || value.isEmpty()) {
            return null;
        }
        return value;
    }

    /**
     * Accepts 1 to 8192 characters, none of them a control character, a space or DEL; characters
     * above 0x7F are allowed.
     */
    public static boolean isSafeToken(String value) {
        if (value == null || value.isEmpty() || value.length() > 8192) {
            return false;
        }
        for (int index = 0; index < value.length(); ++index) {
            char c = value.charAt(index);
            if (c > ' ' && c != '\u007f') continue;
            return false;
        }
        return true;
    }

    /**
     * The caller must pass a non-null url. The scheme match ignores case, and the authority runs
     * up to the first '/', '?' or '#'.
     */
    public static boolean isHttpsUrlWithHost(String url) {
        if (!url.regionMatches(true, 0, "https://", 0, 8)) {
            return false;
        }
        String rest = url.substring(8);
        int authorityEnd = rest.length();
        char[] separators = new char[]{'/', '?', '#'};
        for (char separator : separators) {
            int index = rest.indexOf(separator);
            if (index < 0 || index >= authorityEnd) continue;
            authorityEnd = index;
        }
        String authority = rest.substring(0, authorityEnd);
        return !authority.isEmpty() && authority.indexOf(64) < 0;
    }

    public static String normalizeToHttps(String url) {
        if (!VpnDiagnostics.isSafeToken(url)) {
            return null;
        }
        if (VpnDiagnostics.isHttpsUrlWithHost(url)) {
            return url;
        }
        if (!url.regionMatches(true, 0, "http://", 0, 7)) {
            return null;
        }
        String converted = "https://" + url.substring(7);
        return VpnDiagnostics.isHttpsUrlWithHost(converted) ? converted : null;
    }

    /**
     * Groups the response's nodes in first-seen order, and each group records node positions in
     * data.nodes. A null response gives an empty list; a missing key, non-positive id or duplicate
     * id throws.
     */
    public static ArrayList parseNodeGroups(String response) throws JSONException {
        if (response == null) {
            return new ArrayList();
        }
        JSONArray nodes = new JSONObject(response).getJSONObject("data").getJSONArray("nodes");
        LinkedHashMap<String, NodeGroup> groups = new LinkedHashMap<String, NodeGroup>();
        // Ids must be unique, which also keeps every "dedicated:" and "node:" key unique.
        HashSet<Long> ids = new HashSet<Long>();
        int index = 0;
        while (index < nodes.length()) {
            JSONObject node = nodes.getJSONObject(index);
            long nodeId = node.getLong("id");
            if (nodeId <= 0L || !ids.add(nodeId)) {
                throw new IllegalArgumentException("\u8282\u70b9 ID \u65e0\u6548\u6216\u91cd\u590d");
            }
            JSONObject country = node.optJSONObject("country");
            String countryCode = country == null ? "" : country.optString("code", "");
            String countryName = country == null ? "" : country.optString("name", "");
            // The country counts only when code and name are both strings, the code is two
            // uppercase letters and the name is not blank.
            boolean countryValid = country != null && country.opt("code") instanceof String && country.opt("name") instanceof String && countryCode.matches("[A-Z]{2}") && !countryName.trim().isEmpty();
            JSONObject dedicatedIp = node.optJSONObject("dedicated_ip");
            JSONObject validDedicatedIp = null;
            if (dedicatedIp != null) {
                Object ip = dedicatedIp.opt("ip");
                Object ipCountry = dedicatedIp.opt("country");
                Object city = dedicatedIp.opt("city");
                // The IP must be 2 to 45 hex digits, colons or dots, and its country two uppercase
                // letters; otherwise the dedicated block is ignored and the node is grouped like
                // any other.
                if (ip instanceof String && ((String)ip).matches("[0-9A-Fa-f:.]{2,45}") && ipCountry instanceof String && ((String)ipCountry).matches("[A-Z]{2}")) {
                    String safeCity = city instanceof String ? ((String)city).trim() : "";
                    if (safeCity.length() > 64) {
                        safeCity = safeCity.substring(0, 64);
                    }
                    validDedicatedIp = new JSONObject().put("ip", ip).put("country", ipCountry).put("city", safeCity);
                }
            }
            if (validDedicatedIp != null) {
                // The label uses the node's country name only when its code equals the IP's
                // country; otherwise it shows the IP's country code, followed by the city when one
                // is present.
                String countryDisplay = countryValid && countryCode.equals(validDedicatedIp.getString("country")) ? countryName.trim() : validDedicatedIp.getString("country");
                String ipCity = validDedicatedIp.optString("city", "");
                NodeGroup group = new NodeGroup("dedicated:" + nodeId, "\u4f4f\u5b85 IP \u00b7 " + countryDisplay + (ipCity.isEmpty() ? "" : " " + ipCity));
                group.json = validDedicatedIp;
                group.nodeIndexes.add(index);
                // A dedicated node always gets a group of its own, and that group carries the
                // cleaned IP object in json.
                groups.put(group.country, group);
            } else {
                // Nodes with a valid country share one group per code, while each node with an
                // invalid country gets its own "node:" group labelled with the node's name.
                String key = countryValid ? "country:" + countryCode : "node:" + nodeId;
                NodeGroup group = groups.get(key);
                if (group == null) {
                    group = new NodeGroup(key, countryValid ? countryName : "\u672a\u5206\u7c7b \u00b7 " + node.optString("name", "\u672a\u547d\u540d\u8282\u70b9"));
                    groups.put(key, group);
                }
                group.nodeIndexes.add(index);
            }
            ++index;
        }
        return new ArrayList(groups.values());
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable is thrown as it is; the
        // RuntimeException return type lets callers write "throw rethrowUnchecked(t)" so the
        // method needs no code after the call.
        throw (T) thrown;
    }
}
