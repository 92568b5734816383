package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.AppTestBase;
import app.panel.ApiClient;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import panelserver.PanelServer;

/** The core config's DNS servers come from the profile's dns block; the rules the config is built by. */
public class CoreConfigsTest extends AppTestBase {
    @Test
    public void profileDnsBecomesTheDomesticServersAndTheBootstrap() throws Exception {
        // Logs in as the demo user only to read the profile; nothing on the server changes.
        ApiClient client = new ApiClient(context, 7);
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        String profile = client.fetchProfile();
        // Global mode, no panel rules, an empty rule-set path and node index 0.
        JSONArray servers = new JSONObject(CoreConfigs.buildCoreConfig("global", profile, null, "", 0))
                .getJSONObject("dns").getJSONArray("servers");
        JSONObject primary = servers.getJSONObject(0);
        // Only the DoH server has a path, so it is read apart from describe.
        assertEquals("dns-cn-primary https dns.example.com 443 /dns-query", describe(primary) + " " + primary.getString("path"));
        assertEquals("dns-cn-secondary tls dot.example.net 853", describe(servers.getJSONObject(1)));
        // The bootstrap sits at index 4; the entries between it and the secondary are not asserted
        // here.
        assertEquals("dns-bootstrap udp 203.0.113.53", servers.getJSONObject(4).getString("tag") + " "
                + servers.getJSONObject(4).getString("type") + " " + servers.getJSONObject(4).getString("server"));
    }

    /**
     * Joins tag, type, host and port so one comparison checks a whole server entry.
     */
    private static String describe(JSONObject server) throws Exception {
        return server.getString("tag") + " " + server.getString("type") + " " + server.getString("server") + " " + server.getInt("server_port");
    }

    /**
     * Path of the geoip-cn rule set; the expected geoip-telegram path shows that version 2 looks
     * for its other sets in this same folder.
     */
    static final String GEO = "/data/rules/abc/geoip-cn.srs";

    /**
     * A node that passes the outbound checks: TLS enabled, port 443, heartbeat 10s; a country
     * code, when given, adds a country with that code and a name built from it.
     */
    static JSONObject node(long id, String code) throws Exception {
        JSONObject node = new JSONObject().put("id", id).put("server", "n" + id + ".example.com").put("server_port", 443)
                .put("uuid", "u").put("password", "p").put("tls", new JSONObject().put("enabled", true)).put("heartbeat", "10s");
        return code == null ? node : node.put("country", new JSONObject().put("code", code).put("name", "名" + code));
    }

    /**
     * Wraps the nodes in a profile valid for one hour from now; wire_version 198 is accepted, and
     * 197 is refused in a later test.
     */
    static JSONObject profile(JSONObject... nodes) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        return new JSONObject().put("data", new JSONObject().put("profile_schema", "mi1980-profile/v1").put("core_type", "mi1980")
                .put("wire_version", 198).put("issued_at", now).put("expires_at", now + 3600).put("nodes", new JSONArray(List.of(nodes))));
    }

    /** The message a build is refused with. */
    static String refusal(Callable<?> build) {
        // Any exception counts, checked or not; a build that returns fails with "accepted".
        try {
            build.call();
        } catch (Exception refused) {
            return refused.getMessage();
        }
        throw new AssertionError("accepted");
    }

    /**
     * Panel rules as a JSON string, the form buildRouteConfig takes.
     */
    private static String rules(int version, JSONObject... rules) throws Exception {
        return new JSONObject().put("version", version).put("rules", new JSONArray(List.of(rules))).toString();
    }

    /**
     * Each rule matches one value of one key and names an outbound, e.g. domain_suffix cn to
     * direct.
     */
    private static JSONObject rule(String key, String value, String outbound) throws Exception {
        return new JSONObject().put(key, new JSONArray().put(value)).put("outbound", outbound);
    }

    /**
     * Sets the block as data.dns of a valid one-node profile, so only the DNS checks can fail.
     */
    private static Object dns(Object block) throws Exception {
        JSONObject profile = profile(node(1, null));
        profile.getJSONObject("data").put("dns", block);
        return CoreConfigs.parseDnsConfig(profile.toString());
    }

    private static JSONObject dnsBlock(String primary, String secondary, String... bootstrap) throws Exception {
        return new JSONObject().put("primary", primary).put("secondary", secondary).put("bootstrap", new JSONArray(List.of(bootstrap)));
    }

    @Test
    public void ruleModeRoutesByTheRuleSetsOfItsPanelRulesVersion() throws Exception {
        String v1 = rules(1, rule("domain_suffix", "cn", "direct"));
        // Rule mode needs the rule-set path; an empty path is refused.
        assertEquals("规则集路径缺失", refusal(() -> CoreConfigs.buildRouteConfig("rule", v1, "")));
        JSONObject route = CoreConfigs.buildRouteConfig("rule", v1, GEO);
        // Version 1 brings in only the geoip-cn set.
        assertEquals(1, route.getJSONArray("rule_set").length());
        // The panel's rules come after the fixed ones and before the geoip-cn fallback.
        JSONArray routes = route.getJSONArray("rules");
        // The panel rule is second to last; the last rule is the geoip-cn fallback.
        assertEquals("cn", routes.getJSONObject(routes.length() - 2).getJSONArray("domain_suffix").getString(0));
        // Version 2 adds the geo rule sets that lie beside geoip-cn.
        JSONArray sets = CoreConfigs.buildRouteConfig("rule", rules(2, rule("rule_set", "geosite-cn", "direct")), GEO).getJSONArray("rule_set");
        // Version 2 gives five sets, with geoip-telegram last at index 4.
        assertEquals(5, sets.length());
        assertEquals("/data/rules/abc/geoip-telegram.srs", sets.getJSONObject(4).getString("path"));
        // Rules version 3 is refused as incompatible.
        assertEquals("分流策略版本不兼容", refusal(() -> CoreConfigs.buildRouteConfig("rule", rules(3, rule("port", "25", "direct")), GEO)));
        // Global mode takes no panel rules and no rule-set path.
        JSONObject global = CoreConfigs.buildRouteConfig("global", null, "");
        // Global mode resolves through dns-remote, keeps a single rule and has no rule_set at all.
        assertEquals("dns-remote 1 false", global.getString("default_domain_resolver") + " " + global.getJSONArray("rules").length() + " " + global.has("rule_set"));
    }

    @Test
    public void panelRulesThatAreMissingEmptyOrLeaveByAnotherOutboundAreRefused() throws Exception {
        // An empty rules string, a rules list with no entries, an entry that is not an object, and
        // a rule sending traffic to block are each refused with their own text, the last naming
        // the outbound.
        assertEquals("分流策略为空", refusal(() -> CoreConfigs.buildRouteConfig("rule", "", GEO)));
        assertEquals("面板规则为空", refusal(() -> CoreConfigs.buildRouteConfig("rule", rules(1), GEO)));
        assertEquals("面板规则格式错误", refusal(() -> CoreConfigs.buildRouteConfig("rule", "{\"rules\":[\"direct\"]}", GEO)));
        assertEquals("面板规则目标非法: block", refusal(() -> CoreConfigs.buildRouteConfig("rule", rules(1, rule("port", "25", "block")), GEO)));
    }

    /** Domain rules resolve at home when direct, abroad when proxied; rules with IPs or non-geosite sets get none. */
    @Test
    public void ruleModeDnsFollowsThePanelsDomainRules() throws Exception {
        String profile = profile(node(1, null)).toString();
        String panel = rules(2, rule("rule_set", "geosite-cn", "direct"), rule("domain_keyword", "video", "mi1980-out"),
                rule("rule_set", "geoip-telegram", "direct"), rule("ip_cidr", "192.0.2.0/24", "direct").put("domain", "a.example.com"));
        // Four panel rules give three DNS rules: the geoip-telegram set is not a geosite one and
        // the ip_cidr rule is left out even with a domain, while index 0 is not built from a panel
        // rule.
        JSONArray dnsRules = CoreConfigs.buildDnsConfig("rule", profile, panel).getJSONArray("rules");
        assertEquals(3, dnsRules.length());
        assertEquals("geosite-cn dns-cn", dnsRules.getJSONObject(1).getJSONArray("rule_set").getString(0) + " " + dnsRules.getJSONObject(1).getString("server"));
        assertEquals("video dns-remote", dnsRules.getJSONObject(2).getJSONArray("domain_keyword").getString(0) + " " + dnsRules.getJSONObject(2).getString("server"));
        // Global mode gets no DNS rules at all.
        assertFalse(CoreConfigs.buildDnsConfig("global", profile, panel).has("rules"));
    }

    @Test
    public void profileDnsNeedsTwoDistinctEncryptedServersAndOneToFourPublicBootstraps() throws Exception {
        // A profile without a dns block falls back to an endpoint on host doh.pub.
        assertEquals("doh.pub", ((DnsEndpoint) CoreConfigs.parseDnsConfig(profile(node(1, null)).toString()).api).host);
        DnsEndpoint doh = CoreConfigs.parseDnsEndpoint("https://dns.example.com");
        // An https URL with no port or path gets 443 and /dns-query.
        assertEquals("443 /dns-query", doh.port + " " + doh.path);
        String ip = "192.0.2.53", a = "tls://a.example.com", b = "tls://b.example.com";
        assertEquals("Profile DNS 必须是对象", refusal(() -> dns("tls://dot.example.com")));
        // Spaces around the secondary are trimmed before the comparison, so the two count as the
        // same server.
        assertEquals("Profile DNS 主备不能相同", refusal(() -> dns(dnsBlock(a, " " + a + " ", ip))));
        // Five bootstraps exceed the allowed one to four.
        assertEquals("Profile DNS bootstrap 必须包含 1-4 个 IP 地址", refusal(() -> dns(dnsBlock(a, b, ip, ip, ip, ip, ip))));
        assertEquals("Profile DNS bootstrap 必须是公网 IP", refusal(() -> dns(dnsBlock(a, b, ip, "100.64.0.1"))));
        assertEquals("Profile DNS 仅支持 https:// 或 tls://", refusal(() -> dns(dnsBlock("http://a.example.com/dns-query", b, ip))));
        // A host ending in .lan is refused as an invalid hostname.
        assertEquals("Profile DNS 主机名非法", refusal(() -> dns(dnsBlock("https://router.lan/dns-query", b, ip))));
        // The https primary may carry a path; it is the tls secondary with /q that is refused.
        assertEquals("Profile DoT 不得包含路径", refusal(() -> dns(dnsBlock("https://a.example.com/q", "tls://b.example.com/q", ip))));
    }

    @Test
    public void profilesAndNodesTheCoreCannotRunAreRefused() throws Exception {
        JSONObject profile = profile(node(1, null), node(2, null));
        // Node index 1 picks the second node, n2, as the proxy outbound, first in outbounds.
        JSONObject proxy = new JSONObject(CoreConfigs.buildCoreConfig("global", profile.toString(), null, "", 1)).getJSONArray("outbounds").getJSONObject(0);
        assertEquals("mi1980-out n2.example.com", proxy.getString("tag") + " " + proxy.getString("server"));
        // Index 2 is past the two nodes and is refused.
        assertEquals("节点不存在，请刷新 Profile 后重试", refusal(() -> CoreConfigs.buildCoreConfig("global", profile.toString(), null, "", 2)));
        // An issued_at ten minutes ahead of now is refused as a bad timestamp.
        profile.getJSONObject("data").put("issued_at", System.currentTimeMillis() / 1000L + 600);
        assertEquals("Profile 时间戳异常，请刷新", refusal(() -> CoreConfigs.getProfileNode(0, profile.toString())));
        // With both faults set, the version error is reported, so the version is checked before
        // the timestamp.
        profile.getJSONObject("data").put("wire_version", 197);
        assertEquals("Profile 版本不兼容，请升级客户端", refusal(() -> CoreConfigs.getProfileNode(0, profile.toString())));

        // A tls object without enabled set to true is refused.
        assertEquals("节点连接必须启用 TLS", refusal(() -> CoreConfigs.buildOutbounds(node(1, null).put("tls", new JSONObject()))));
        // 65536 is one past the largest valid port.
        assertEquals("Profile 节点端口非法", refusal(() -> CoreConfigs.buildOutbounds(node(1, null).put("server_port", 65536))));
        // A heartbeat in plain seconds, as a number or a string, is given its unit.
        assertEquals("15s", CoreConfigs.buildOutbounds(node(1, null).put("heartbeat", 15)).getJSONObject(0).getString("heartbeat"));
        assertEquals("20s", CoreConfigs.buildOutbounds(node(1, null).put("heartbeat", "20")).getJSONObject(0).getString("heartbeat"));
        // A zero heartbeat and a missing one are both refused.
        assertEquals("heartbeat 非法", refusal(() -> CoreConfigs.buildOutbounds(node(1, null).put("heartbeat", "0"))));
        JSONObject noHeartbeat = node(1, null);
        noHeartbeat.remove("heartbeat");
        assertEquals("heartbeat 非法", refusal(() -> CoreConfigs.buildOutbounds(noHeartbeat)));
    }

    /** The probe of a stopped tunnel: the chosen group's nodes first, then the auto group's, then the rest. */
    @Test
    public void latencyProbeTakesTheChosenGroupFirstAndLeavesOutRecentAndDisallowedNodes() throws Exception {
        // Node 5 is in JP but not auto-eligible, and node 4 has no country.
        String profile = profile(node(1, "HK"), node(2, "HK"), node(3, "JP"), node(4, null), node(5, "JP").put("auto_eligible", false)).toString();
        JSONObject probe = CoreConfigs.buildLatencyTestConfig(profile, "country:JP", null, null);
        // The chosen JP group leads, node 5 included, followed by the other nodes in profile
        // order.
        assertEquals("[\"mi1980-node-3\",\"mi1980-node-5\",\"mi1980-node-1\",\"mi1980-node-2\",\"mi1980-node-4\"]", probe.getJSONArray("tags").toString());
        // The probe's route sends unmatched traffic to its first tag.
        assertEquals("mi1980-node-3", new JSONObject(probe.getString("config")).getJSONObject("route").getString("final"));
        // A tag in the last set is left out, so node 5 moves to the front.
        assertEquals("mi1980-node-5", CoreConfigs.buildLatencyTestConfig(profile, "country:JP", null, new HashSet<>(Set.of("mi1980-node-3")))
                .getJSONArray("tags").getString(0));
        // Passing the set holding country:HK leaves only the two HK nodes, even though JP is the
        // chosen group.
        assertEquals("[\"mi1980-node-1\",\"mi1980-node-2\"]", CoreConfigs.buildLatencyTestConfig(profile, "country:JP", Set.of("country:HK"), null)
                .getJSONArray("tags").toString());
        // When that set and the last set together leave no node, the build is refused with the
        // no-nodes text.
        assertEquals("暂无可测速节点", refusal(() -> CoreConfigs.buildLatencyTestConfig(profile, "country:JP", Set.of("country:HK"),
                new HashSet<>(Set.of("mi1980-node-1", "mi1980-node-2")))));
    }
}
