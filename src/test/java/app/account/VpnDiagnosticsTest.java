/*
 * Tests VpnDiagnostics.buildGroupsWithAuto, which turns a profile's nodes into choice groups with
 * auto first, and NodeUtil's country lookup. It also tests the payment and HTTPS link checks in
 * CoreConfigs and VpnDiagnostics, including extracting a cashier page from its return link. Group
 * nodeIndexes are positions in the node list, while getNodeIdsForCountry returns node ids.
 */
package app.account;

import static app.account.CoreConfigsTest.node;
import static app.account.CoreConfigsTest.profile;
import static app.account.CoreConfigsTest.refusal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The node groups the choices are made of, and the checks on payment and cashier links. */
public class VpnDiagnosticsTest {
    @Test
    public void nodesGroupByCountryWithDedicatedAndUnsortedNodesApartAndAutoFirst() throws Exception {
        String profile = profile(node(1, "HK"), node(2, "hk").put("name", "备用"),
                node(3, "JP").put("dedicated_ip", new JSONObject().put("ip", "192.0.2.3").put("country", "JP").put("city", " 东京 ")),
                node(4, "HK").put("dedicated_ip", new JSONObject().put("ip", "192.0.2.4").put("country", "US")),
                node(5, "HK").put("auto_eligible", false)).toString();
        List<String> groups = new ArrayList<>();
        // Each group is rendered as key, label and index list so the whole result compares as one
        // list.
        for (NodeGroup group : VpnDiagnostics.buildGroupsWithAuto(profile)) groups.add(group.country + " " + group.label + " " + group.nodeIndexes);
        // Worked: nodes 1 and 5, at indexes 0 and 4, form country:HK. Node 2, with lower-case hk
        // and its own name, stays apart as node:2. Dedicated nodes take the dedicated country and
        // the trimmed city, so node 4 shows US though its node country is HK.
        assertEquals(List.of("auto 自动选择 [0]", "country:HK 名HK [0, 4]", "node:2 未分类 · 备用 [1]",
                "dedicated:3 住宅 IP · 名JP 东京 [2]", "dedicated:4 住宅 IP · US [3]"), groups);
        // A country choice names only its country's shared nodes.
        assertEquals(List.of(1L, 5L), NodeUtil.getNodeIdsForCountry(profile, "country:HK"));
        assertEquals(List.of(), NodeUtil.getNodeIdsForCountry(profile, "auto"));

        // A node with no country leaves only the auto group.
        assertEquals(1, VpnDiagnostics.buildGroupsWithAuto(profile(node(1, null)).toString()).size());
        // auto_eligible given as a string is refused, and so are duplicate node ids, each with its
        // own message.
        assertEquals("auto_eligible 必须是布尔值",
                refusal(() -> VpnDiagnostics.buildGroupsWithAuto(profile(node(1, "HK").put("auto_eligible", "false")).toString())));
        assertEquals("节点 ID 无效或重复", refusal(() -> VpnDiagnostics.buildGroupsWithAuto(profile(node(1, "HK"), node(1, "JP")).toString())));
    }

    @Test
    public void paymentAndCashierLinksAreCheckedBeforeTheyOpen() {
        // The payment scheme matches regardless of case. An https link or a space in the link is
        // refused.
        assertTrue(CoreConfigs.isPaymentUrl("WEIXIN://wap/pay?prepayid=1"));
        assertFalse(CoreConfigs.isPaymentUrl("https://pay.example.com/"));
        assertFalse(CoreConfigs.isPaymentUrl("alipays://platformapi/start app"));

        // The scheme is case-insensitive and @ may appear in the path. A userinfo part, an empty
        // host or plain http is refused.
        assertTrue(VpnDiagnostics.isValidHttpsUrl("HTTPS://pay.example.com/a@b"));
        assertFalse(VpnDiagnostics.isValidHttpsUrl("https://user@pay.example.com/"));
        assertFalse(VpnDiagnostics.isValidHttpsUrl("https:///pay"));
        assertFalse(VpnDiagnostics.isValidHttpsUrl("http://pay.example.com/"));

        // The cashier link carries the page to open as URL-safe base64 in its one u= parameter.
        String page = "https://cashier.example.com/pay?order=1&sign=>>?";
        String u = Base64.getUrlEncoder().withoutPadding().encodeToString(page.getBytes(StandardCharsets.UTF_8));
        // The decoded page is returned with the fragment ignored. The link is refused when
        // /cashier/ is only in the query or u appears twice. It is also refused for the
        // javascript: text below.
        assertEquals(page, VpnDiagnostics.extractCashierUrl("https://pay.example.com/cashier/return?u=" + u + "#done"));
        assertNull(VpnDiagnostics.extractCashierUrl("https://pay.example.com/return?next=/cashier/&u=" + u));
        assertNull(VpnDiagnostics.extractCashierUrl("https://pay.example.com/cashier/?u=" + u + "&u=" + u));
        String script = Base64.getUrlEncoder().encodeToString("javascript:alert(1)".getBytes(StandardCharsets.UTF_8));
        assertNull(VpnDiagnostics.extractCashierUrl("https://pay.example.com/cashier/?u=" + script));
    }
}
