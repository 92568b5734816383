/*
 * Robolectric tests that log in to the demo panel, deliver intents to TunService and check its
 * static state, the tun recorded by ShadowVpnServiceBuilder, its notification and the diagnostics
 * it feeds. Setup clears the builder shadow, makes VpnService.prepare report consent already given
 * and caches a fresh profile; teardown sends STOP before destroying, so no tunnel state leaks into
 * the next test. Each delivery goes through send, which settles the core handler's looper and then
 * the main looper before the test asserts.
 */
package io.mi1980.poc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import app.AppTestBase;
import app.account.CoreConfigs;
import app.account.LanShare;
import app.account.LanShareEntry;
import app.account.SessionStore;
import app.account.VpnDiagnostics;
import app.panel.ApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import panelserver.PanelServer;
import start.ShadowVpnServiceBuilder;

/** The tunnel service's jobs, each driven by the intents the app sends it. */
public class TunServiceTest extends AppTestBase {
    private ApiClient client;

    @Before
    public void loginWithConsent() throws Exception {
        // The builder shadow keeps its lists and establish count in static fields, so they are
        // reset before each test.
        ShadowVpnServiceBuilder.reset();
        // A null prepare result means no consent screen is needed, so the service can establish
        // the tun directly.
        ShadowVpnService.setPrepareResult(null);
        client = new ApiClient(context, 7);
        // The login and profile fetch leave the session and profile in the store the service reads
        // at start; the expiry test edits that cached profile.
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        client.fetchProfile();
    }

    @After
    public void stopService() {
        if (service != null) {
            // STOP goes through the service's own stop path first, which clears running, status
            // and displaySession, as the stops test shows.
            send(new Intent(context, TunService.class).setAction("io.mi1980.poc.action.STOP"));
            service.destroy();
            settle();
        }
    }

    private TunService send(Intent intent) {
        // Robolectric does not run a started service by itself, so the test delivers each intent
        // and then settles both loopers.
        deliver(intent);
        settle();
        return service.get();
    }

    private static void settle() {
        // The loopers are idled in turn; a task posted back to the core looper after its idle
        // would need another settle.
        shadowOf(TunService.coreHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent MainActivity and the Flutter host send; RELOAD switches a running tunnel. */
    private Intent start(String action, String mode, int nodeIndex) {
        // Each start carries a new request id taken from the service's own counter.
        return new Intent(context, TunService.class).setAction(action).putExtra("extra_mode", mode)
                .putExtra("extra_node_index", nodeIndex)
                .putExtra("io.mi1980.poc.request_id", TunService.requestCounter.incrementAndGet());
    }

    private void install(String packageName) {
        // A minimal installed package requesting INTERNET, so app rules that name it refer to a
        // package the package manager knows.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void startsGlobalOnTheChosenNodeWithItsNotification() {
        TunService service = send(start(null, "global", 2));
        assertTrue(TunService.running);
        assertEquals("本地代理就绪 · 全局模式", TunService.status);
        assertEquals(2, TunService.nodeIndex);
        // The foreground notification id is 1980, and the same id finds it in the notification
        // manager.
        assertEquals(1980, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1980);
        assertEquals("T0 VPN", shadowOf(notification).getContentTitle());
        assertEquals("本地 VPN 服务", shadowOf(notification).getContentText());
        // The tun carries the config's addresses and default routes, and keeps the app's own
        // traffic out.
        assertEquals(List.of("172.19.0.1/30", "fdf4:6e2c:84c2:38a4::1/126"), ShadowVpnServiceBuilder.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), ShadowVpnServiceBuilder.routes);
        assertEquals(List.of(context.getPackageName()), ShadowVpnServiceBuilder.disallowedApps);
    }

    @Test
    public void startsRuleModeOnACountryAndRemembersItsWorkingNode() throws Exception {
        // selectNode turns the country selector into a node index, which the rule start takes like
        // any other index.
        int nodeIndex = FlutterHostActivity.selectNode(client, "country:JP");
        send(start(null, "rule", nodeIndex));
        assertEquals("本地代理就绪 · 规则模式", TunService.status);
        // The selection poll reads the core's pick of the country's nodes and keeps it.
        assertEquals("mi1980-node-3", TunService.displaySession.selectedTag);
        // The store keeps that working node, 3, under the same country key, matching the selected
        // tag.
        assertEquals(3, new SessionStore(context).getSuccessfulMembers().getLong("country:JP"));
    }

    @Test
    public void appsModeAppliesItsRulesAtTheTun() throws Exception {
        install("com.example.browser");
        // An include rule naming only the browser; the mode "apps" is normalized before it reaches
        // the service.
        new ApiClient(context, 6).saveAppProxy("include", List.of(), List.of("com.example.browser"), true);
        send(start(null, ApiClient.normalizeConnectionMode("apps"), 0));
        // The status still reads global mode: the app rules act only at the tun, which allows the
        // browser alone and disallows nothing, since a VpnService.Builder takes either allowed or
        // disallowed apps, never both.
        assertEquals("本地代理就绪 · 全局模式", TunService.status);
        assertEquals(List.of("com.example.browser"), ShadowVpnServiceBuilder.allowedApps);
        assertEquals(List.of(), ShadowVpnServiceBuilder.disallowedApps);
        assertEquals(List.of("com.example.browser"), TunService.activeAppConfig.getTargetList());
    }

    @Test
    public void reloadsToAnotherNodeAndModeAndReopensTheTunOnlyForNewAppRules() throws Exception {
        send(start(null, "global", 0));
        send(start("io.mi1980.poc.action.RELOAD", "rule", 1));
        assertEquals("本地代理就绪 · 规则模式", TunService.status);
        assertEquals(1, TunService.nodeIndex);
        // Switching node and mode by RELOAD leaves the tun established once.
        assertEquals(1, ShadowVpnServiceBuilder.establishCount);

        install("com.example.game");
        new ApiClient(context, 6).saveAppProxy("exclude", List.of("com.example.game"), List.of(), true);
        // A new exclude rule does reopen the tun: the second establish disallows the game after
        // the app's own package.
        send(start("io.mi1980.poc.action.RELOAD", "global", 1));
        assertEquals("本地代理就绪 · 全局模式", TunService.status);
        assertEquals(2, ShadowVpnServiceBuilder.establishCount);
        assertEquals(List.of(context.getPackageName(), "com.example.game"), ShadowVpnServiceBuilder.disallowedApps);
    }

    /** The phone's LAN: loopback stands in for the shared address, which a test machine need not have. */
    @Implements(LanShare.class)
    public static class ShadowLoopbackLan {
        /**
         * Replaces the address scan with a single loopback entry; its interface name and label are
         * fixed.
         */
        @Implementation
        protected static ArrayList<LanShareEntry> listLanAddresses(Context c) {
            return new ArrayList<>(List.of(new LanShareEntry("eth0", "网线", "127.0.0.1")));
        }
    }

    @Test
    @Config(shadows = ShadowLoopbackLan.class, instrumentedPackages = "app.account.LanShare")
    public void anApprovedLanDeviceReloadsTheTunnelWithTheInboundOnTheSharedAddressOnly() throws Exception {
        TunService service = send(start(null, "rule", 0));
        // Enabling sharing and approving a device makes LanShare request a RELOAD, found among the
        // application's started services and delivered by hand.
        LanShare.setEnabled(context, true);
        LanShare.allowDevice(context, "192.168.1.23", 3);
        Intent reload = shadowOf((Application) context).getNextStartedService();
        assertEquals("io.mi1980.poc.action.RELOAD", reload.getAction());
        send(reload);
        assertEquals("127.0.0.1", LanShare.selectedAddresses.get(0).ip);
        // Rebuilds the config from the current node and mode, and collects the listen address of
        // every mixed inbound.
        JSONArray inbounds = new JSONObject(service.buildConfig(TunService.nodeIndex, TunService.mode)).getJSONArray("inbounds");
        List<String> listens = new ArrayList<>();
        for (int i = 0; i < inbounds.length(); i++) {
            if ("mixed".equals(inbounds.getJSONObject(i).getString("type"))) listens.add(inbounds.getJSONObject(i).getString("listen"));
        }
        // Both mixed inbounds listen on the shared address only, and the third inbound takes the
        // LAN share port.
        assertEquals(List.of("127.0.0.1", "127.0.0.1"), listens);
        assertEquals(LanShare.port, inbounds.getJSONObject(2).getInt("listen_port"));
    }

    @Test
    public void stops() {
        TunService service = send(start(null, "rule", 0));
        send(new Intent(context, TunService.class).setAction("io.mi1980.poc.action.STOP"));
        assertFalse(TunService.running);
        assertEquals("已断开", TunService.status);
        // The service stops itself on STOP, and displaySession is dropped.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(null, TunService.displaySession);
    }

    @Test
    public void anExpiredProfileFailsTheStart() throws Exception {
        SessionStore store = new SessionStore(context);
        JSONObject profile = new JSONObject(store.getProfileJson());
        // An expiry of 1 lies long in the past whether read as seconds or milliseconds.
        profile.getJSONObject("data").put("expires_at", 1L);
        // The edited profile is saved in both its plain and encrypted forms, so the start sees the
        // expiry in either.
        store.saveProfile(profile.toString(), SessionStore.encrypt(profile.toString()));
        TunService service = send(start(null, "global", 0));
        // A failed start reports its reason in the status and still stops the service.
        assertFalse(TunService.running);
        assertEquals("启动失败: Profile 已过期，请刷新", TunService.status);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void diagnosticsReportAndLogZipDescribeTheRunningTunnel() throws Exception {
        send(start(null, "rule", 0));
        // The Flutter host's export: a JSON summary shared through the FileProvider.
        Intent chooser = CoreConfigs.buildShareIntent(context, CoreConfigs.writeDiagnosticsReport(context));
        Uri report = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        JSONObject summary;
        try (InputStream in = context.getContentResolver().openInputStream(report)) {
            summary = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("t0-diagnostics/v1", summary.getString("format"));
        assertTrue(summary.getBoolean("running"));
        assertEquals("cached", summary.getJSONObject("profile").getString("state"));
        assertEquals(4, summary.getJSONObject("profile").getInt("node_count"));

        // The native screen's export: a zip in Downloads with the service's own log.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Output to the first Downloads item is caught in zip, and the share intent must point at
        // that same item.
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), zip);
        Intent share = VpnDiagnostics.createDiagnosticShareIntent(context, "规则模式", TunService.status);
        assertEquals(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(Set.of("info.txt", "config_snapshot.json", "self_test.txt", "core.log", "logcat.log"), entries.keySet());
        // The whole log is the failure message, so a missing start line shows what was logged
        // instead.
        assertTrue(entries.get("core.log"), entries.get("core.log").contains("client: core service started mode=rule node=0"));
        assertFalse(entries.get("config_snapshot.json").contains(PanelServer.DEMO_PASSWORD));
    }

    /** Rule sets are copied once into a directory named by the manifest's hash; a changed copy is replaced. */
    @Test
    public void aChangedCachedRuleSetIsRewrittenFromTheAssetOnARuleModeStart() throws Exception {
        byte[] manifest;
        byte[] asset;
        try (InputStream in = context.getAssets().open("rules/manifest.json")) {
            manifest = in.readAllBytes();
        }
        try (InputStream in = context.getAssets().open("rules/geosite-cn.srs")) {
            asset = in.readAllBytes();
        }
        // Builds the path the start writes to: the hex SHA-256 of the manifest bytes under rules/.
        File cached = new File(context.getFilesDir(), "rules/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(manifest)) + "/geosite-cn.srs");
        cached.getParentFile().mkdirs();
        // The stale bytes differ from the asset, so the start must overwrite the existing file
        // rather than keep it.
        Files.write(cached.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        send(start(null, "rule", 0));
        assertEquals("本地代理就绪 · 规则模式", TunService.status);
        assertArrayEquals(asset, Files.readAllBytes(cached.toPath()));
    }
}
