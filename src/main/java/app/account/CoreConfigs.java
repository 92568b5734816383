/*
 * Turns a cached profile and a panel routing-rules document into the proxy core's JSON
 * configuration, and holds the checks and helpers around that work: URL and host validation, the
 * security verification overlay, and diagnostics export. buildCoreConfig first validates the
 * profile and picks a node through getProfileNode, then builds the DNS, inbound, outbound and
 * route sections. parseDnsConfig and parseDnsEndpoint vet DNS settings with isLocalHost,
 * isIpLiteral and isNonPublicAddress. The sections refer to each other only by tag strings such as
 * "direct", "mi1980-out", "dns-bootstrap", "dns-cn" and "dns-remote", so a renamed tag must be
 * renamed everywhere. writeDiagnosticsReport writes a bounded JSON summary under
 * getDiagnosticsDir, and buildShareIntent re-checks that file before exposing it.
 */
package app.account;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.panel.ApiClient;
import app.bridge.Messenger;

import io.mi1980.poc.TunService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the class is abstract, so it cannot be instantiated directly.
 */
public abstract class CoreConfigs {
  public static volatile String allowedOrigin;

  /**
   * Holds the overlay currently shown, if any. showSecurityOverlay destroys the previous overlay
   * before replacing it, so this field tracks at most one.
   */
  public static TurnstileView securityOverlay;

  // 分流策略版本2使用的本地规则集名称 文件与geoip-cn规则集位于同一目录
  public static final String[] GEO_RULE_SETS = {"geosite-cn-services", "geosite-proxy", "geosite-cn", "geoip-telegram"};

  public static boolean isPaymentUrl(String url) {
    // Null, empty or over-4096-character input skips the checks and reaches the final false.
    if (url != null && !url.isEmpty() && url.length() <= 4096) {

      for (int i = 0; i < url.length(); i++) {
        char x = url.charAt(i);
        if (x <= 32 || x == 127) return false;
      }
      // 查找协议部分结束位置
      int index = url.indexOf("://");
      // An index of 0 means the URL starts with "://" and has no scheme. It is rejected along with
      // a missing separator (-1).
      if (index <= 0) return false;
      String scheme = url.substring(0, index).toLowerCase(Locale.ROOT);
      // 判断是否支付类协议：支付宝/微信
      return scheme.equals("alipays") || scheme.equals("alipay") || scheme.equals("weixin");
    }
    return false;
  }

  /**
   * Acts only when "required" is a JSON boolean true. A string "true" or a missing key leaves
   * allowedOrigin as it was.
   */
  public static void applyAllowedOrigin(JSONObject config) throws IllegalArgumentException {
    if (config != null && Boolean.TRUE.equals(config.opt("required"))) {
      // optString falls back to "", which parses to a URI with no scheme or host and so fails the
      // check below.
      Uri x = Uri.parse(config.optString("origin", ""));
      String host = x.getHost();
      // 必须是HTTPS 且不含用户信息/查询/片段/路径 端口必须为默认
      if (!"https".equals(x.getScheme()) || host == null || host.isEmpty() || x.getUserInfo() != null
          || x.getQuery() != null || x.getFragment() != null || (!x.getPath().isEmpty() && !"/".equals(x.getPath()))
          || x.getPort() != -1) throw new IllegalArgumentException("安全验证域名配置无效");
      // 源地址格式：scheme + "://" + host + "/"
      allowedOrigin = new Uri.Builder().scheme("https").encodedAuthority(host).path("/").build().toString();
    }
  }

  /**
   * The method is static synchronized, so concurrent calls are serialized on the class lock, which
   * the inner block also takes.
   */
  public static synchronized void showSecurityOverlay(Context context, Messenger options, Object obj) throws IllegalArgumentException {
      // 销毁现有安全验证覆盖 避免重复创建导致覆盖泄漏
    synchronized (CoreConfigs.class) {
      // The old overlay is destroyed before the arguments are validated, so a call with a bad
      // config still removes whatever was showing.
      if (securityOverlay != null) { securityOverlay.destroy(); securityOverlay = null; }
    }
    // obj must be a Map holding "x", "y", "width" and "height". getIntParam turns missing or
    // non-numeric entries into 0.
    if (!(obj instanceof Map)) throw new IllegalArgumentException("安全验证配置缺失");
    Map m = (Map) obj;
    int n = getIntParam("x", m);
    int u = getIntParam("y", m);
    int width = getIntParam("width", m);
    int height = getIntParam("height", m);
    // Only the size is checked. x and y may be 0 or negative, while a width or height of 0,
    // including one from a missing key, throws.
    if (width <= 0 || height <= 0) throw new IllegalArgumentException("安全验证区域无效");
    TurnstileView view = new TurnstileView(context, options, m);
    // 显示安全验证覆盖 定位到指定区域
    securityOverlay = view;
    // The field is assigned before show runs, so even if show throws, the next call can still
    // destroy this view.
    view.show(n, u, width, height);
  }

  // 构建核心配置 包含日志/DNS/入站/出站/路由五部分 格式为sing-box配置
  public static String buildCoreConfig(String mode, String profileJson, String routingRules, String geoIpPath, int nodeIndex) throws ValidationException {
    // getProfileNode runs before anything is built, so an expired, incompatible or out-of-range
    // profile fails early with its own message. The node it returns feeds only buildOutbounds.
    JSONObject client = getProfileNode(nodeIndex, profileJson);
    JSONObject output = new JSONObject();
    // A JSONException from any builder, including one from malformed routingRules, is rewrapped as
    // ValidationException. ValidationException thrown by the builders passes through unchanged.
    try {
      //日志配置：默认使用debug级别记录运行信息
      output.put("log", new JSONObject().put("level", "debug"));
      //DNS配置：根据模式、Profile和分流规则构建DNS解析规则
      output.put("dns", buildDnsConfig(mode, profileJson, routingRules));
      // 入站配置：TUN入站与本地混合代理入站
      output.put("inbounds", buildInbounds());
      //出站配置：使用选中的节点构建代理/直连/屏蔽出站
      output.put("outbounds", buildOutbounds(client));
      // 路由配置：根据模式和分流规则构建流量分流策略
      output.put("route", buildRouteConfig(mode, routingRules, geoIpPath));
    } catch (JSONException o) { throw new ValidationException("核心配置生成失败: " + o.getMessage()); }
    return output.toString();
  }

  public static boolean isIpLiteral(String host) {
      // Decides by shape alone. Input containing ":" is tested as IPv6: hex digits and colons
      // only, then parsed by InetAddress. Anything else must be a dotted quad. A null host throws
      // NullPointerException.
      boolean r = true;
    if (host.contains(":")) {
        try {
          if (!host.matches("[0-9a-fA-F:]+") || InetAddress.getByName(host).getHostAddress() == null) r = false;
        }
        catch (Exception e) { r = false; }
    } else {
      // A limit of -1 keeps empty trailing parts, so "1.2.3." gives five sections and fails.
      String[] sections = host.split("\\.", -1);
      if (sections.length != 4) r = false;
      else {
          for (String section : sections) {
              if (!section.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(section) > 255) {
                  r = false;
                  break;
              }
            }
      }
    }
    return r;
  }

  // 判断主机是否为内网/本地地址 true表示内网（localhost/.local/.arpa/IP内网地址等）
  public static boolean isLocalHost(String host) {
    // Bracketed IPv6 such as "[::1]" is unwrapped and one trailing dot is removed first, so
    // "localhost." and "[fe80::1]" are judged like their plain forms.
    String f = host.toLowerCase(Locale.ROOT);
    String m = f;
    if (f.startsWith("[") && f.endsWith("]")) m =f.substring(1, f.length() - 1);
    if (m.endsWith(".")) m = m.substring(0, m.length() - 1);
    // Only well-formed literals reach isNonPublicAddress, so no hostname is resolved here.
    if (isIpLiteral(m)) return isNonPublicAddress(m);
    // Numeric or colon forms that are not valid literals, such as "1.2.3", are treated as local
    // rather than passed on.
    if (m.matches("[0-9.]+") || m.contains(":")) return true;
    // A single-label name like "printer", or an empty string, counts as local. "dns.example.com"
    // passes every check and returns false.
    if (!m.contains(".")) return true;
    return "localhost".equals(m) || m.endsWith(".localhost") || m.endsWith(".local") || m.endsWith(".lan") || m.endsWith(".home.arpa");
  }

   // 判断IP地址是否为非公网地址 true表示是内网/保留/多播等非公网IP
  public static boolean isNonPublicAddress(String host) {
    // Classifies by raw address bytes first, then by InetAddress's own category tests. True from
    // either step means non-public, and a parse failure also gives true.
    boolean r;
    try {
        InetAddress address = InetAddress.getByName(host);
        byte[] w = address.getAddress();
        r = false;
        // Masking with 254 keeps the top seven bits, so this matches first bytes 0xfc and 0xfd.
        if (w.length == 16 && (w[0] & 254) == 252) r =true;  // IPv6 ULA范围：fc00::/7
        else {
          if (w.length == 4) {
              // "& 255" turns the signed byte into 0–255. For example, byte -32 becomes 224, which
              // is treated as multicast or reserved.
              int s = w[0] & 255;
              if (s == 0 || s >= 224) return true;   // 0.0.0.0/8或多播/保留地址
            else {
                if (s == 100) {
                    int v = w[1] & 255;
                    if (v >= 64 && v <= 127) return true; // CGNAT共享地址空间：100.64.0.0/10
                }
                if (s == 198) {
                    int v = w[1] & 255;
                    if (v == 18 || v == 19) return true;       // 基准测试地址：198.18.0.0/15
                }
            }
          }
          if (!address.isAnyLocalAddress()) {
            if (!address.isLoopbackAddress()) {
                if (!address.isLinkLocalAddress()) {
                    if (!address.isSiteLocalAddress()) {
                        if (!address.isMulticastAddress()) return false;
                    }
                }
            }
          }
          r = true;
        }
    }
    catch (Exception i) { r = true; }
    return r;   //无法解析地址时，保守视为非公网
  }


  public static File getDiagnosticsDir(Context context) throws IOException {
    // Both paths are canonicalized, which resolves symlinks. If "diagnostics" resolves anywhere
    // other than directly under the files directory, the canonical path differs from the plain one
    // and the method throws.
    File filesDir = context.getFilesDir().getCanonicalFile();
    File output = new File(filesDir, "diagnostics").getCanonicalFile();
    // Precedence groups this as A || (B && C). The directory is created only when missing, and a
    // plain file of that name makes mkdirs fail and throws.
    if (!output.equals(new File(filesDir, "diagnostics")) || !output.isDirectory() && !output.mkdirs()) throw new IOException("无法创建诊断目录");
    else return output;
  }

  public static File writeDiagnosticsReport(Context source) throws PackageManager.NameNotFoundException, IOException, JSONException {
    // Builds a size-bounded JSON summary from preferences, service state and the cached profile,
    // writes it to a new timestamped file and prunes older reports.
    Context context = source.getApplicationContext();
    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    SharedPreferences session = context.getSharedPreferences("mi1980_session", Context.MODE_PRIVATE);
    SharedPreferences ui = context.getSharedPreferences("t0_ui", Context.MODE_PRIVATE);
    SharedPreferences appProxy = context.getSharedPreferences("t0_app_proxy", Context.MODE_PRIVATE);
    // "1.2.3" is kept, while "1.2.3-beta" or a bare "7" becomes "unknown", because the pattern
    // needs two to four numeric parts.
    String versionName = packageInfo.versionName;
    // 版本名不超过32字符且为数字点分格式则采用 否则填充unknown
    if (versionName == null || versionName.length() > 32 || !versionName.matches("[0-9]+(?:\\.[0-9]+){1,3}")) versionName = "unknown";
    // getLongVersionCode exists from API 28; earlier SDKs use the int versionCode. Non-positive
    // values are stored as 0.
    long versionCode = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    if (versionCode <= 0L) versionCode = 0L;
    // 解析用户配置的连接模式：rule=规则模式 global=全局模式 apps=应用分流模式 否则填未知
    String mode = appProxy.getString("connectionMode", ui.getString("mode", "rule"));
    // "connectionMode" from the app-proxy preferences wins. The UI "mode" is used only when it is
    // absent, and "rule" only when both are absent. Any other value is reported as "unknown".
    if (!"rule".equals(mode) && !"global".equals(mode) && !"apps".equals(mode)) mode = "unknown";
    // z holds the negation of TunService.running. The report later writes !z, so "running"
    // reflects the service flag directly.
    boolean z = !TunService.running, y = TunService.hasPendingTasks();
    String encryptedProfile = session.getString("profile_json", null);
    String profileJson = null;
    // 解密缓存的配置字符串
    if (encryptedProfile != null) profileJson = SessionStore.decrypt(encryptedProfile);
    // Stored as read here; its range is checked when the profile section is built.
    long profileFetchedAt = session.getLong("profile_saved_at", 0L);

    boolean refreshPending = false;
    // 检查profile是否处于待刷新状态：存在profile_refresh_revision即需要刷新
    synchronized (SessionStore.sessionLock) { if (!session.getString("profile_refresh_revision", "").isEmpty()) refreshPending = true; }
    // 获取应用分流模式 默认all（代理所有应用） 支持include（仅代理指定应用）/exclude（排除指定应用）
    String splitTunnelingMode = appProxy.getString("mode", "all");

    // 计算排除列表的应用数量 从SharedPreferences读取JSON数组字符串
    int x = countStringArray(appProxy.getString("excludedPackages", "[]"));
    // 计算包含列表的应用数量 从SharedPreferences读取JSON数组字符串
    int selectedAppsCount = countStringArray(appProxy.getString("includedPackages", "[]"));
    // "android_sdk" is written as 0 if SDK_INT exceeds 1024.
    JSONObject root = new JSONObject().put("format", "t0-diagnostics/v1").put("version_name", versionName).put("version_code", versionCode)
        .put("android_sdk", Build.VERSION.SDK_INT > 1024 ? 0 : Build.VERSION.SDK_INT).put("mode", mode)
        .put("running", !z).put("transitioning", y).put("subscription_refresh_required", refreshPending);
    // The state starts as "none" without a cached profile and as "invalid" with one. It becomes
    // "cached" only after the JSON parses and has a data object, so a parse failure swallowed
    // below leaves "invalid".
    JSONObject profileInfo2 = new JSONObject().put("state", profileJson == null ? "none" : "invalid");
    try {
      // 解析缓存的配置字符串为JSONObject 提取data字段 再提取各字段
      if (profileJson != null) {
        JSONObject data = new JSONObject(profileJson).optJSONObject("data");
        if (data != null) {
          JSONArray array = data.optJSONArray("nodes");
          // Each field is normalized rather than copied. An unrecognized schema or core becomes
          // "unknown", numbers pass through optBoundedLong, and fetched_at outside 0..253402300799
          // becomes 0.
          profileInfo2.put("state", "cached").put("schema",
              // 验证配置schema版本：若匹配预期值"mi1980-profile/v1"则使用该值 否则标记为unknown
              "mi1980-profile/v1".equals(data.opt("profile_schema")) ? "mi1980-profile/v1" : "unknown")
              .put("core", "mi1980".equals(data.opt("core_type")) ? "mi1980" : "unknown")
              .put("wire_version", optBoundedLong(data.opt("wire_version"), 2147483647L))
              .put("node_count", array == null ? 0 : array.length())
              .put("fetched_at", profileFetchedAt < 0L || profileFetchedAt > 253402300799L ? 0L : profileFetchedAt)
              .put("issued_at", optBoundedLong(data.opt("issued_at"), 253402300799L))
              .put("expires_at", optBoundedLong(data.opt("expires_at"), 253402300799L))
              .put("refresh_after", optBoundedLong(data.opt("refresh_after"), 2147483647L));
        }
      }
    } catch (Exception ig) {}
    // 验证分流模式合法性 非法值统一标记为unknown
    String logMode = "all".equals(splitTunnelingMode) || "include".equals(splitTunnelingMode) || "exclude".equals(splitTunnelingMode) ? splitTunnelingMode : "unknown";
    // The counts are clamped again to 0..2048, the same cap countStringArray applies.
    int excludeCount = x;
    if (excludeCount < 0 || excludeCount > 2048) excludeCount = 0;
    int includeCount = selectedAppsCount;
    if (includeCount < 0 || includeCount > 2048) includeCount = 0;
    // "selected_count" mirrors the list that is active for the mode. include gives includeCount,
    // exclude gives excludeCount, and all or unknown give 0.
    JSONObject appProxyInfo = new JSONObject().put("mode", logMode).put("excluded_count", excludeCount).put("included_count", includeCount)
        .put("selected_count", "include".equals(logMode)
                ? includeCount
                : "exclude".equals(logMode) ? excludeCount : 0);
    root.put("profile", profileInfo2).put("app_proxy", appProxyInfo);
    // 将构建好的JSONObject序列化为UTF-8字节并检查大小
    byte[] reportBytes = root.toString(2).getBytes(StandardCharsets.UTF_8);
    // The 16384-byte cap is checked before anything touches disk. buildShareIntent enforces the
    // same upper bound.
    if (reportBytes.length > 16384) throw new IOException("诊断摘要过大");
    File diagnosticsDir = getDiagnosticsDir(context);
    // A millisecond timestamp keeps the name within the "T0-diagnostics-[0-9]{1,20}.json" pattern
    // that buildShareIntent requires.
    File output = new File(diagnosticsDir, "T0-diagnostics-" + System.currentTimeMillis() + ".json");
    try (FileOutputStream fos = new FileOutputStream(output)) {
      fos.write(reportBytes);
      // sync forces the bytes to storage before the file is treated as written.
      fos.getFD().sync();
    } catch (Exception g) {
      // A failed write deletes the partial file, so no truncated report remains for pruning or
      // sharing. The original exception is then rethrown.
      output.delete();
      throw g;
    }
    // 清理过期诊断文件 仅保留最近5份
    File[] listFiles = diagnosticsDir.listFiles(new DiagnosticsFileFilter());
    // Pruning runs only when more than five matching files exist. Entries from index 5 on, in
    // FileRecencyComparator order, are deleted, but never the file just written, even if the
    // comparator puts it there.
    if (listFiles != null && listFiles.length > 5) {
      Arrays.sort(listFiles, new FileRecencyComparator());
      for (int i = 5; i < listFiles.length; i++) if (!listFiles[i].equals(output)) listFiles[i].delete();
    }
    return output;    // 返回新写入的诊断文件
  }

  public static Intent buildShareIntent(Context context, File diagnosticsFile) throws IOException {
    // Accepts only a report lying directly in the diagnostics directory with the expected name and
    // size. FileProvider.getUriForFile throws IllegalArgumentException if no provider serves the
    // "<package>.public_updates" authority or its paths do not cover that directory.
    File diagnosticsDir = getDiagnosticsDir(context);
    // 二次校验文件：1 必须是已存在的真实文件 2 父目录必须是诊断目录 3 文件名必须符合T0-diagnostics-{id}.json命名规范
    if (diagnosticsFile.isFile() && diagnosticsFile.getCanonicalFile().getParentFile().equals(diagnosticsDir)
        && diagnosticsFile.getName().matches("T0-diagnostics-[0-9]{1,20}\\.json")) {
      // 文件大小必须在(0, 16KB]之间：排除空文件和超大文件，与诊断报告大小约束对齐
      if (diagnosticsFile.length() > 0L && diagnosticsFile.length() <= 16384L) {
        // 通过FileProvider生成content://URI 使目标应用可访问文件
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".public_updates",
            diagnosticsFile);
        // 构建ACTION_SEND Intent：指定MIME类型application/json 附加文件URI 授予临时读取权限FLAG_GRANT_READ_URI_PERMISSION
        android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(android.content.Intent.EXTRA_STREAM, fileUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 附加ClipData 携带同一文件URI
        shareIntent.setClipData(ClipData.newRawUri("T0 诊断摘要", fileUri));
        // 创建选择器Intent：弹出系统应用选择对话框 标题为"分享诊断摘要"
        return Intent.createChooser(shareIntent, "分享诊断摘要");
      }
    }
    // Reached for a missing file, a file elsewhere or with another name, or a size of 0 or above
    // 16384 bytes.
    throw new IOException("诊断文件不可用，请重新导出");
  }

  /**
   * Renders each byte as two lower-case hex digits. "b & 0xff" stops sign extension, so byte -1
   * prints "ff" rather than "ffffffff". An empty array gives "".
   */
  public static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    }
    return builder.toString();
  }

  public static long optBoundedLong(Object obj, long max) {
    // 整型/长整型值 且在[0, max]闭区间内才返回该值；超出范围或非数字类型则返回0
    long v = 0L;
    // Precedence groups this as (isIntOrLong && (v = value) < 0) || v > max. Non-integer types
    // leave v at 0, so Double 5.0 returns 0. Long 20 with max 10 also returns 0, while Integer 7
    // returns 7.
    if ((obj instanceof Integer || obj instanceof Long) && (v = ((Number) obj).longValue()) < 0L || v > max) v = 0L;
    return v;
  }

  /**
   * Unparseable text yields 0 through the catch. ["a","b"] gives 2, ["a",1] gives 0, and "[]" also
   * gives 0, so 0 does not separate empty from invalid input.
   */
  public static int countStringArray(String json) {
    try {
      JSONArray o = new JSONArray(json);
      // 超过2048个元素直接返回0
      if (o.length() > 2048) return 0;
      else {
        // 遍历检查数组所有元素均为String类型 任一元素非字符串 整个数组不合法 返回0
        for (int u = 0; u < o.length(); u++) {
          if (!(o.get(u) instanceof String)) return 0;
        }
        return o.length();
      }
    } catch (Exception e) { return 0; }
  }

  public static String buildSecurityBaseUrl(Context context) {
    String base;
    try {
      // Only the scheme and raw authority of the API root are kept. Any failure to read or parse
      // it becomes IllegalStateException with the cause attached.
      URI u = new URI(ApiClient.readApiRoot(context));
      base = u.getScheme() + "://" + u.getRawAuthority() + "/";
    } catch (Exception r) {
      throw new IllegalStateException("签名通讯配置尚未就绪", r);
    }
    Uri a = Uri.parse(base);
    String host = a.getHost();
    // 主机必须存在且不含用户信息
    if (host == null || host.isEmpty() || a.getUserInfo() != null) {
      throw new IllegalArgumentException("安全验证域名配置无效");
    }
    return new Uri.Builder().scheme("https").encodedAuthority(host).path("/").build().toString();
  }

  /**
   * Missing keys and non-numeric values give 0, and other Numbers are truncated by intValue, so
   * 12.9 gives 12. A null map throws NullPointerException.
   */
  public static int getIntParam(String key, Map args) {
    Object v = args.get(key);
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  /**
   * Builds one encrypted DNS server entry from a DnsEndpoint made by parseDnsEndpoint, whose type
   * is "https" or "tls".
   */
  public static JSONObject buildDnsServer(DnsEndpoint endpoint, String tag) throws JSONException {
    // 通过直连出站访问的加密DNS服务器 主机名由dns-bootstrap解析
    JSONObject b = new JSONObject().put("type", endpoint.type)
        .put("tag", tag).put("server", endpoint.host)
            .put("server_port", endpoint.port);
    // Only DoH entries carry a path; DoT entries omit it.
    if ("https".equals(endpoint.type)) b.put("path", endpoint.path);
    // The server is reached over the "direct" outbound. Its hostname is resolved through
    // "dns-bootstrap", a UDP server at an IP, so resolving this server never depends on itself.
    return b.put("tls", new JSONObject().put("enabled", true).put("server_name", endpoint.host)).put("detour", "direct").put("domain_resolver", "dns-bootstrap");
  }
  /**
   * Creates a group entry listing two other server tags. Both tags must exist in the same servers
   * array, as they do in buildDnsConfig, and each attempt gets 4 seconds.
   */
  public static JSONObject buildFallbackDnsServer(String tag, String primary, String secondary) throws JSONException {
    return new JSONObject().put("type", "mi1980-fallback").put("tag", tag)
            .put("servers", new JSONArray().put(primary).put(secondary)).put("attempt_timeout", "4s");
  }
  public static JSONObject buildDnsConfig(String mode, String profile, String routingRules) throws JSONException, ValidationException {
    // parseDnsConfig runs first, so invalid profile DNS aborts before any entry is built. The
    // casts below expect api and store to be DnsEndpoint and mode to be a String[], whose first
    // element becomes the bootstrap server.
    CommissionOperations endpoints = parseDnsConfig(profile);
    // DNS服务器列表
    JSONArray servers = new JSONArray().put(buildDnsServer((DnsEndpoint) endpoints.api, "dns-cn-primary"))
            .put(buildDnsServer((DnsEndpoint) endpoints.store, "dns-cn-secondary"))
             // 建立到1.1.1.1:443的HTTPS DNS连接 证书校验域名为1.1.1.1
            .put(buildHttpsDnsServer("dns-remote-primary", "1.1.1.1", "1.1.1.1"))
            .put(buildHttpsDnsServer("dns-remote-secondary", "8.8.8.8", "dns.google"))
            .put(new JSONObject().put("type", "udp").put("tag", "dns-bootstrap")
                    .put("server", ((String[]) endpoints.mode)[0]).put("detour", "direct"))
            .put(buildFallbackDnsServer("dns-cn", "dns-cn-primary", "dns-cn-secondary"))
            .put(buildFallbackDnsServer("dns-remote", "dns-remote-primary", "dns-remote-secondary"));
    // 构建DNS主配置JSONObject 此对象将作为最终DNS配置返回
    JSONObject output = new JSONObject().put("servers", servers);

    // 规则模式下根据分流规则添加DNS规则 其他模式不添加
    if ("rule".equals(mode)) {
      // Rules exist only in rule mode. In other modes every query falls to the "final" server,
      // "dns-remote", whose members detour through "mi1980-out".
      JSONArray rules = new JSONArray();
      // 添加固定DNS规则：本地域名用国内DNS解析（dns-cn）
      rules.put(new JSONObject().put("domain_suffix", new JSONArray().put("local").put("lan").put("home.arpa"))
              .put("server", "dns-cn"));

      // 添加动态DNS规则：从分流规则中提取域名部分 与DNS服务器绑定
      if (routingRules != null && !routingRules.isEmpty()) {
        // routingRules is parsed here separately from buildRouteConfig. Malformed text throws
        // JSONException, which buildCoreConfig rewraps.
        JSONArray rulesArr = new JSONObject(routingRules).optJSONArray("rules");
        if (rulesArr != null) {
          for (int i = 0; i < rulesArr.length(); i++) {
            JSONObject rule = rulesArr.optJSONObject(i);
              // 跳过空规则和包含ip_cidr/port字段的规则 此处只提取域名分流规则
            if (rule == null || rule.has("ip_cidr") || rule.has("port")) continue;
            // Only the four domain fields and rule_set are carried over. Any other keys in the
            // panel rule are dropped, so the DNS rule matches on domains and rule sets alone.
            JSONObject sub = new JSONObject();
            String[] globDirs = {"domain", "domain_suffix", "domain_keyword", "domain_regex"};
            for (int j = 0; j < 4; j++) {
               String f1 = globDirs[j];
                // 直接复制域名分流字段：domain/domain_suffix/domain_keyword/domain_regex（若存在）
                if (rule.has(f1)) sub.put(f1, rule.get(f1));
            }
            JSONArray ruleSetNames = rule.optJSONArray("rule_set");
            // allGeosite stays true when rule_set is absent, so plain domain rules always qualify.
            // A single name such as "geoip-cn" disqualifies the whole rule.
            boolean allGeosite = true;
            if (ruleSetNames != null) {
              for (int k = 0; k < ruleSetNames.length(); k++) {
                String ruleName = ruleSetNames.optString(k, "");
                  // 检查规则集名称前缀是否为geosite-
                if (!ruleName.startsWith("geosite-")) allGeosite = false;
              }
              sub.put("rule_set", ruleSetNames);
            }
            // 仅当所有rule_set均为geosite-且至少有一个有效字段时 才输出DNS规则 直连域名绑定dns-cn 其余绑定dns-remote
            if ( allGeosite && sub.length() != 0) {
              // {"domain_suffix":["example.cn"],"outbound":"direct"} becomes
              // {"domain_suffix":["example.cn"],"server":"dns-cn"}. The same rule with outbound
              // "mi1980-out" gets "dns-remote".
              sub.put("server", "direct".equals(rule.optString("outbound")) ? "dns-cn" : "dns-remote");
              rules.put(sub);
            }
          }
        }
      }
      output.put("rules", rules);
    }
    output.put("final", "dns-remote");
    output.put("timeout", "10s");
    // Answers are limited to IPv4, and reverse_mapping lets the core map resolved IPs back to the
    // queried domains when routing.
    output.put("strategy", "ipv4_only");
    output.put("reverse_mapping", true);
    return output;
  }

  public static JSONArray buildInbounds() throws JSONException {
    // Returns two inbounds: a TUN interface routing all IPv4 and IPv6 traffic, and a mixed proxy
    // on loopback port 2080.
    JSONObject tun = new JSONObject();
    tun.put("type", "tun");
    tun.put("tag", "mi1980-tun");
    // 设置TUN接口名称
    tun.put("interface_name", "mi1980");
    // The /30 and /126 prefixes give the TUN interface small IPv4 and IPv6 subnets of its own.
    tun.put("address", new JSONArray().put("172.19.0.1/30").put("fdf4:6e2c:84c2:38a4::1/126"));
    tun.put("mtu", 9000);
    tun.put("dns_mode", "hijack");
    tun.put("auto_route", true);
    tun.put("strict_route", false);
    tun.put("route_address", new JSONArray().put("0.0.0.0/0").put("::/0"));
    tun.put("stack", "gvisor");
    // 本地混合代理入站：监听127.0.0.1
    JSONObject mixed = new JSONObject();
    mixed.put("type", "mixed");
    mixed.put("tag", "local-mixed");
    mixed.put("listen", "127.0.0.1");
    mixed.put("listen_port", 2080);
    return new JSONArray().put(tun).put(mixed);
  }

  public static JSONArray buildOutbounds(JSONObject node) throws JSONException, ValidationException {
    // Checks run in a fixed order. TLS must be enabled (the outer branch). Inside it, server, uuid
    // and password must be non-empty, and the port must be 1..65535; a missing port reads as 0 and
    // fails. The result is [proxy, direct, block] in that order, and buildLatencyTestConfig takes
    // element 0 as the proxy.
    String server = node.optString("server", "");
    int port = node.optInt("server_port", 0);
    String uuid = node.optString("uuid", "");
    String password = node.optString("password", "");
    if (server.isEmpty() || uuid.isEmpty() || password.isEmpty())
            throw new ValidationException("Profile 节点缺少必填字段");
    if (port < 1 || port > 65535) throw new ValidationException("Profile 节点端口非法");
    JSONObject tls = node.optJSONObject("tls");
    if (tls != null && tls.optBoolean("enabled", false)) {
      // server_name falls back to the server address when the TLS object omits it.
      String serverName = tls.optString("server_name", server);
      boolean insecure = tls.optBoolean("insecure", false);
      // A missing congestion_control defaults to "bbr", and a missing udp_relay_mode below
      // defaults to "native". Any other value throws.
      String congestionControl = node.optString("congestion_control", "bbr");
      if (!"cubic".equals(congestionControl) && !"new_reno".equals(congestionControl)
              && !"bbr".equals(congestionControl))
        throw new ValidationException("不支持的拥塞控制: " + congestionControl);
      String udpRelayMode = node.optString("udp_relay_mode", "native");
      if (!"native".equals(udpRelayMode) && !"quic".equals(udpRelayMode))
        throw new ValidationException("不支持的 UDP relay 模式: " + udpRelayMode);
      // heartbeat is required: a missing value or one that is neither number nor string throws.
      // Numbers are truncated to seconds, so 10 gives "10s" and 2.9 gives "2s". Strings are
      // trimmed and kept as they are if they end in s, m or h; otherwise they are parsed as whole
      // seconds, so "15" gives "15s" and "0" throws.
      Object heartbeatValue = node.opt("heartbeat");
      String heartbeat;
      if (heartbeatValue instanceof Number) {
        long seconds = ((Number) heartbeatValue).longValue();
        if (seconds < 1) throw new ValidationException("heartbeat 非法");
        heartbeat = seconds + "s";
      } else if (heartbeatValue instanceof String) {
        heartbeat = ((String) heartbeatValue).trim();
        if (!heartbeat.endsWith("s") && !heartbeat.endsWith("m") && !heartbeat.endsWith("h")) {
          try {
            long value = Long.parseLong(heartbeat);
            // This ValidationException is not caught by the NumberFormatException handler below,
            // so it propagates as is.
            if (value < 1) throw new ValidationException("heartbeat 非法");
            heartbeat = value + "s";
          } catch (NumberFormatException integer) {
            throw new ValidationException("heartbeat 非法");
          }
        }
      } else {
        throw new ValidationException("heartbeat 非法");
      }
      // 构建代理出站节点配置JSONObject：通过mi1980协议将流量发送至指定服务器 tls配置用于加密通信
      JSONObject proxy = new JSONObject();
      // "mi1980-out" is the tag that panel rules, the route "final" and the remote DoH detours
      // point to. "dns-bootstrap" resolves the server when it is a hostname.
      proxy.put("type", "mi1980")
              .put("tag", "mi1980-out")
              .put("server", server)
              .put("server_port", port)
              .put("uuid", uuid)
              .put("password", password)
              .put("congestion_control", congestionControl)
              .put("udp_relay_mode", udpRelayMode)
              .put("zero_rtt_handshake", node.optBoolean("zero_rtt_handshake", false))
              .put("heartbeat", heartbeat)
              .put("domain_resolver", "dns-bootstrap");
      // TLS配置
      proxy.put("tls", new JSONObject()
              .put("enabled", true)
              .put("server_name", serverName)
              .put("insecure", insecure));
      // 直连出站构建配置
      JSONObject direct = new JSONObject();
      // The 5-second connect timeout applies only to traffic routed direct.
      direct.put("type", "direct").put("tag", "direct").put("connect_timeout", "5s");

      // 屏蔽出站构建
      JSONObject block = new JSONObject();
      block.put("type", "block").put("tag", "block");
      return new JSONArray().put(proxy).put(direct).put(block);
    } else throw new ValidationException("节点连接必须启用 TLS");
  }

  public static JSONObject buildLatencyTestConfig(String profileJson, String groupName, Set allowedGroups, HashSet excludedTags) throws JSONException, ValidationException {
    // Builds a standalone configuration for latency probes: one proxy outbound per candidate node,
    // a direct outbound, a single bootstrap DNS server, no inbounds and logging disabled.
    Set<Integer> allIndex = collectNodeIndexes(profileJson, groupName, allowedGroups);
    // 移除已排除标签对应的节点
    if (excludedTags != null && !excludedTags.isEmpty()) {
      // Filtering reads the raw nodes array, so each index must exist there and each node needs a
      // numeric "id"; otherwise getJSONObject or getLong throws JSONException.
      JSONArray bound;
      Iterator<Integer> iterator;
      int ui;
      bound = new JSONObject(profileJson).getJSONObject("data").getJSONArray("nodes");
      iterator = allIndex.iterator();
      while (iterator.hasNext()) {
        ui = iterator.next();
        if (excludedTags.contains(NodeUtil.formatNodeTag(bound.getJSONObject(ui).getLong("id"))))
          iterator.remove();
      }
    }
    // Throwing on an empty set also guarantees that tags.getString(0) below has an element.
    if (allIndex.isEmpty()) throw new ValidationException("暂无可测速节点");
    JSONArray outbounds = new JSONArray();
    JSONArray tags = new JSONArray();
    // 为每个节点分配由节点ID生成的唯一标签
    for (Integer idx : allIndex) {
      // getProfileNode re-parses and re-validates the profile for every node, so a profile that is
      // expired or incompatible fails here.
      JSONObject node = getProfileNode(idx, profileJson);
      // Each proxy outbound is retagged with its node tag so that several nodes can coexist in one
      // config. The tags keep the priority order of allIndex.
      JSONObject outbound = buildOutbounds(node).getJSONObject(0);
      String tag = NodeUtil.formatNodeTag(node.getLong("id"));
      outbound.put("tag", tag);
      outbounds.put(outbound);
      tags.put(tag);
    }
    CommissionOperations endpoints = parseDnsConfig(profileJson);
    outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));

    JSONObject bootstrapServer = new JSONObject().put("type", "udp")
            .put("tag", "dns-bootstrap").put("server", ((String[]) endpoints.mode)[0]);
    JSONObject logValue = new JSONObject().put("disabled", true);
    // DNS uses only the first bootstrap IP over UDP, with no detour.
    JSONObject dnsValue = new JSONObject().put("servers", new JSONArray().put(bootstrapServer)).put("final", "dns-bootstrap");
    JSONArray emptyArray = new JSONArray();
    // Unmatched traffic goes to the first tag, which belongs to the highest-priority node.
    JSONObject routeValue = new JSONObject().put("final", tags.getString(0)).put("default_domain_resolver", "dns-bootstrap");
    String assembledConfig = new JSONObject().put("log", logValue).put("dns", dnsValue)
            .put("inbounds", emptyArray).put("outbounds", outbounds).put("route", routeValue).toString();
    // The config is returned as a string together with the tags and two HTTP probe URLs that
    // answer with an empty 204 response.
    return new JSONObject()
            .put("config", assembledConfig).put("tags", tags)
            .put("primary", "http://www.gstatic.com/generate_204")
            .put("secondary", "http://cp.cloudflare.com/generate_204");
  }

  public static JSONObject buildRouteConfig(String mode, String routingRules, String geoIpPath) throws JSONException, ValidationException {
    // 创建路由配置主对象
    JSONObject output = new JSONObject();
    // The port-53 hijack always comes first. In rule mode, rule sets and fixed rules surround the
    // panel rules, and anything unmatched goes to "mi1980-out".
    output.put("auto_detect_interface", true);
    // Domains in routing are resolved through "dns-cn" in rule mode and through "dns-remote"
    // otherwise.
    output.put("default_domain_resolver", "rule".equals(mode) ? "dns-cn" : "dns-remote");

    // 初始化路由规则数组
    JSONArray rulesArray = new JSONArray();

    // 劫持53端口的DNS请求
    JSONObject dnsHijackRule = new JSONObject();
    // Port-53 traffic is hijacked in every mode, so the DNS section built above answers it.
    dnsHijackRule.put("port", new JSONArray().put(53));
    dnsHijackRule.put("action", "hijack-dns");
    rulesArray.put(dnsHijackRule);
    // 规则模式下添加规则集与分流规则
    if ("rule".equals(mode)) {
      // 构建geoip-cn规则集：本地二进制文件
      if (geoIpPath == null || geoIpPath.isEmpty()) throw new ValidationException("规则集路径缺失");
      // geoIpPath is needed in rule mode even for version 1, because the closing fallback rule
      // references "geoip-cn".
      JSONObject geoIpRuleSet = new JSONObject();
      geoIpRuleSet.put("type", "local");
      geoIpRuleSet.put("tag", "geoip-cn");
      geoIpRuleSet.put("format", "binary");
      geoIpRuleSet.put("path", geoIpPath);
      JSONArray ruleSets = new JSONArray().put(geoIpRuleSet);
      if (routingRules == null || routingRules.isEmpty()) throw new ValidationException("分流策略为空");
      JSONObject profileRule = new JSONObject(routingRules);
      // A missing "version" counts as 1.
      int version = profileRule.optInt("version", 1);

        // Version 2 expects the four GEO_RULE_SETS files beside geoIpPath, each with an ".srs"
        // suffix. For example, "/x/geoip-cn.srs" adds "/x/geosite-cn-services.srs" and the others.
        // The loop bound of 4 equals the array length.
        if (version == 2) {       // 版本2：额外加载同目录下的geosite/geoip规则集
          File file = new File(geoIpPath).getAbsoluteFile();
          File dirFile = file.getParentFile();
          for (int i = 0; i < 4; i++) {
            String rulesetname = GEO_RULE_SETS[i];
            JSONObject geoRuleSet = new JSONObject()
                    .put("type", "local")
                    .put("tag", rulesetname)
                    .put("format", "binary")
                    .put("path", new File(dirFile, rulesetname + ".srs").getAbsolutePath());
            ruleSets.put(geoRuleSet);
          }
        } else if (version != 1) {
            // Any version other than 1 or 2, such as 3, is rejected.
            throw new ValidationException("分流策略版本不兼容");
        }
      output.put("rule_set", ruleSets);
      // 添加sniff规则：对所有流量进行TLS/HTTP/QUIC协议嗅探 超时300ms
      rulesArray.put(new JSONObject().put("action", "sniff")
              .put("sniffer", new JSONArray().put("tls").put("http").put("quic"))
              .put("timeout", "300ms"));
      // 添加本地IP段直连规则：私有地址/链路本地/回环/多播等
      rulesArray.put(new JSONObject()
              .put("ip_cidr", new JSONArray()
                      .put("10.0.0.0/8").put("172.16.0.0/12").put("192.168.0.0/16").put("169.254.0.0/16")
                      .put("127.0.0.0/8").put("::1/128").put("fc00::/7").put("fe80::/10")
                      .put("224.0.0.0/4").put("ff00::/8"))
              .put("outbound", "direct"));

      // 添加本地域名直连规则
      rulesArray.put(new JSONObject()
              .put("domain_suffix", new JSONArray().put("local").put("lan").put("home.arpa"))
              .put("outbound", "direct"));
      // Rules are matched in order, so private ranges, local suffixes and port 853 (routed to the
      // proxy) are settled before any panel rule can apply.
      rulesArray.put(new JSONObject()
              .put("port", new JSONArray().put(853)).put("outbound", "mi1980-out"));
      if (routingRules.isEmpty()) throw new ValidationException("面板规则为空");
      // 解析面板分流规则
      JSONArray rulesSorce = new JSONObject(routingRules).optJSONArray("rules");
      // A missing or empty rules array throws, so rule mode always includes at least one panel
      // rule.
      if (rulesSorce == null || rulesSorce.length() == 0)
              throw new ValidationException("面板规则为空");

      for (int i = 0; i < rulesSorce.length(); i++) {
        JSONObject rule = rulesSorce.optJSONObject(i);
        if (rule == null) throw new ValidationException("面板规则格式错误");
        // 校验规则目标（outbound）：只允许直连或代理出站 其他目标均视为非法
        String target = rule.optString("outbound", "");
        // Only "direct" and "mi1980-out" are accepted as targets. The rule is otherwise copied
        // unchanged, so any rule_set it names must be one of those declared above.
        if (!"direct".equals(target) && !"mi1980-out".equals(target))
            throw new ValidationException("面板规则目标非法: " + target);
        rulesArray.put(rule);
      }
      // 固定规则：中国IP直连（兜底规则）
      rulesArray.put(new JSONObject()
              .put("rule_set", new JSONArray().put("geoip-cn"))
              .put("outbound", "direct"));
    }
    // 汇总所有规则并设置默认出口为代理出站
    output.put("rules", rulesArray);
    // The final outbound is always the proxy, so outside rule mode every non-DNS connection is
    // proxied.
    output.put("final", "mi1980-out");
    return output;
  }

  public static File getDiagnosticsFile(Context context) throws IOException {
    // Returns the diagnostics directory itself, not a file in it, with the same checks and
    // creation as getDiagnosticsDir.
    return getDiagnosticsDir(context);
  }

  public static CommissionOperations parseDnsConfig(String profileJson) throws ValidationException {
    try {
      JSONObject data = new JSONObject(profileJson).optJSONObject("data");
      if (data == null) throw new ValidationException("Profile 缺少 data");
      JSONObject dns = data.optJSONObject("dns");
      if (data.has("dns") && dns == null) throw new ValidationException("Profile DNS 必须是对象");
      // 未提供DNS配置时使用默认的国内DoH与bootstrap地址
      if (dns == null) {
        // Without a "dns" object, built-in DoH endpoints and two bootstrap IPs are used; the
        // endpoints still pass through parseDnsEndpoint.
        return new CommissionOperations(parseDnsEndpoint("https://doh.pub/dns-query"), parseDnsEndpoint("https://dns.alidns.com/dns-query"),
            new String[]{"119.29.29.29", "223.5.5.5"});
      }
      String primary = dns.optString("primary", "").trim();
      String secondary = dns.optString("secondary", "").trim();
      if (primary.isEmpty() || secondary.isEmpty())
        throw new ValidationException("Profile DNS 必须同时提供 primary 和 secondary");
      // The comparison is on trimmed strings, so equivalent URLs written differently, such as with
      // and without a trailing slash, are both accepted.
      if (primary.equals(secondary)) throw new ValidationException("Profile DNS 主备不能相同");
      JSONArray bootstrap = dns.optJSONArray("bootstrap");
      if (bootstrap == null || bootstrap.length() == 0 || bootstrap.length() > 4)
        throw new ValidationException("Profile DNS bootstrap 必须包含 1-4 个 IP 地址");
      String[] bootstrapIps = new String[bootstrap.length()];
      for (int i = 0; i < bootstrap.length(); i++) {
        String ip = bootstrap.optString(i, "").trim();
        // bootstrap地址必须是公网IP字面量
        if (!isIpLiteral(ip) || isNonPublicAddress(ip)) throw new ValidationException("Profile DNS bootstrap 必须是公网 IP");
        bootstrapIps[i] = ip;
      }
      return new CommissionOperations(parseDnsEndpoint(primary), parseDnsEndpoint(secondary), bootstrapIps);
    } catch (JSONException e) {
      throw new ValidationException("Profile DNS 解析失败: " + e.getMessage());
    }
  }

  public static DnsEndpoint parseDnsEndpoint(String url) throws ValidationException {
    try {
      // Malformed text raises URISyntaxException, which becomes the generic illegal-URL error.
      URI uri = new URI(url);
      String scheme = uri.getScheme();
      String path = "";
      String type;
      if (scheme == null) {
        type = "";
      } else {
        type = uri.getScheme().toLowerCase();
      }
      if (!"https".equals(type) && !"tls".equals(type))
        throw new ValidationException("Profile DNS 仅支持 https:// 或 tls://");
      if (uri.getUserInfo() != null || uri.getFragment() != null || uri.getQuery() != null)
        throw new ValidationException("Profile DNS URL 不得包含凭据、查询参数或 fragment");
      String host = uri.getHost();
      // isLocalHost rejects single-label names, private or reserved IPs and local suffixes, while
      // a public IP literal is allowed.
      if (host == null || host.isEmpty() || host.length() > 253 || isLocalHost(host))
        throw new ValidationException("Profile DNS 主机名非法");
      // getPort returns -1 when no port is given. An explicit 0 is kept and rejected below.
      int port = uri.getPort();
      // 未指定端口时 DoH默认443 DoT默认853
      if (port < 0) {
        if ("https".equals(type)) {
          port = 443;
        } else {
          port = 853;
        }
      }
      if (port < 1 || port > 65535) throw new ValidationException("Profile DNS 端口非法");
      String rawPath = uri.getPath();
      if ("https".equals(type)) {
        if (rawPath != null && !rawPath.isEmpty()) {
          path = rawPath;
        } else {
          path = "/dns-query";
        }
        if (!path.startsWith("/") || path.length() > 128) throw new ValidationException("Profile DoH 路径非法");
      } else if (rawPath != null && !rawPath.isEmpty() && !"/".equals(rawPath)) {
        throw new ValidationException("Profile DoT 不得包含路径");
      }
      return new DnsEndpoint(type, host, port, path);
    } catch (URISyntaxException e) {
      throw new ValidationException("Profile DNS URL 非法");
    }
  }

  public static JSONObject getProfileNode(int index, String profileJson) throws ValidationException {
    try {
      // The profile string is parsed afresh on every call, so the returned node belongs to a new
      // object and editing it leaves the stored string unchanged.
      JSONObject data = new JSONObject(profileJson).optJSONObject("data");
      if (data == null) throw new ValidationException("Profile 缺少 data");
      String schema = data.optString("profile_schema", "");
      String coreType = data.optString("core_type", "");
      int wireVersion = data.optInt("wire_version", -1);
      // All three markers must match exactly. wire_version defaults to -1 when absent and
      // therefore fails.
      if (!"mi1980-profile/v1".equals(schema) || !"mi1980".equals(coreType) || wireVersion != 198)
        throw new ValidationException("Profile 版本不兼容，请升级客户端");
      // Times are compared in Unix seconds. A missing expires_at reads as 0 and counts as expired.
      long now = System.currentTimeMillis() / 1000L;
      long issuedAt = data.optLong("issued_at", 0L);
      long expiresAt = data.optLong("expires_at", 0L);
      if (expiresAt <= 0L || expiresAt <= now) throw new ValidationException("Profile 已过期，请刷新");
      // 签发时间允许最多300秒的时钟偏差
      if (issuedAt > now + 300L) throw new ValidationException("Profile 时间戳异常，请刷新");
      JSONArray nodes = data.optJSONArray("nodes");
      if (nodes == null || nodes.length() == 0) throw new ValidationException("暂无可用节点");
      // index is zero-based into data.nodes.
      if (index < 0 || index >= nodes.length()) throw new ValidationException("节点不存在，请刷新 Profile 后重试");
      return nodes.getJSONObject(index);
    } catch (JSONException e) {
      throw new ValidationException("Profile 解析失败: " + e.getMessage());
    }
  }

  // 按优先级收集节点下标：先是指定分组 其次auto分组 最后其余允许的分组
  public static LinkedHashSet<Integer> collectNodeIndexes(String profileJson, String groupName, Set allowedGroups) throws JSONException {
    // The LinkedHashSet keeps first-insertion order and ignores repeats, so each pass adds only
    // unseen indexes. With groups auto{0,1,2}, JP{1} and US{2,3}, groupName "US" and null
    // allowedGroups, the order is 2, 3, 0, 1, and the last pass adds nothing. A non-null
    // allowedGroups filters every pass, including the requested group.
    ArrayList<NodeGroup> groups = VpnDiagnostics.buildGroupsWithAuto(profileJson);
    LinkedHashSet result = new LinkedHashSet<>();
    for (NodeGroup group : groups) {
      if (group.country.equals(groupName) && (allowedGroups == null || allowedGroups.contains(group.country))) {
        result.addAll(group.nodeIndexes);
      }
    }
    for (NodeGroup group : groups) {
      if ("auto".equals(group.country) && (allowedGroups == null || allowedGroups.contains(group.country))) {
        result.addAll(group.nodeIndexes);
      }
    }
    for (NodeGroup group : groups) {
      if (allowedGroups != null && !allowedGroups.contains(group.country)) continue;
      result.addAll(group.nodeIndexes);
    }
    return result;
  }

  public static JSONObject buildHttpsDnsServer(String tag, String server, String serverName) throws JSONException {
    // Builds a DoH entry for a fixed server on port 443, reached through "mi1980-out". serverName
    // is the name checked against the certificate, which lets an IP-literal server be verified by
    // name. Unlike buildDnsServer, no domain_resolver is set; the callers in buildDnsConfig pass
    // IP literals.
    JSONObject output = new JSONObject();
    output.put("type", "https");
    output.put("tag", tag);
    output.put("server", server);
    output.put("server_port", 443);
    output.put("path", "/dns-query");
    JSONObject tls = new JSONObject();
    tls.put("enabled", true);
    tls.put("server_name", serverName);
    output.put("tls", tls);
    output.put("detour", "mi1980-out");
    return output;
  }

}
