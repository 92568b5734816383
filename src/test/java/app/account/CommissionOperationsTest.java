package app.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import app.AppTestBase;
import app.panel.PanelClient;
import app.panel.ApiClient;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** How a withdrawal whose answer was lost is found again from its ticket. */
public class CommissionOperationsTest extends AppTestBase {
    @Test
    public void lostWithdrawalAnswerIsFoundByItsTicketText() throws Exception {
        ApiClient client = new ApiClient(context, 7);
        PanelClient panel = new PanelClient(Robolectric.buildActivity(Activity.class).get(), client);
        // A random mailbox gives the ticket a user of its own, untouched by other tests.
        String email = "w" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        panel.sendRegisterCode(email);
        panel.register(email, "password-1", server.emailCodes.get(email), null, true, null);
        // The withdrawal ticket landed on the panel, but its answer never came back.
        new ApiRequests(client, 1).submitTicket("[提现申请] 本工单由系统发出", 2, "提现方式：支付宝\n提现账号：me@alipay", true);
        CommissionOperations operations = panel.commissionOperations();
        ProbeResultBridge requester = (ProbeResultBridge) operations.api;
        JSONObject user = CommissionOperations.dataObject(requester.fetchWithSession("GET", "/user/info", null));
        String ticketId = CommissionOperations.dataArray(requester.fetchWithSession("GET", "/user/ticket/fetch", null))
                .getJSONObject(0).getString("id");
        // The pending record is stored under a key derived from this account's /user/info data.
        String key = operations.accountFingerprint(user);
        // target is the SHA-256 hex of the method and account joined by a newline, the same two
        // values the ticket text lists.
        JSONObject pending = new JSONObject().put("kind", "withdraw").put("startedAt", System.currentTimeMillis() / 1000)
                .put("existing", new JSONArray().put(ticketId))
                .put("target", CommissionOperations.sha256Hex("支付宝\nme@alipay"));
        SessionStore store = (SessionStore) operations.store;

        // A ticket that was there before the submit is not its answer, nor one for another account.
        store.putPreference(key, pending.toString());
        // The ticket's id is listed in existing, so it counts as older than the submit and the
        // status stays unknown.
        assertEquals("unknown", panel.commissionStatus(true).getString("status"));
        pending.put("existing", new JSONArray());
        // With existing emptied, a target hash for a different account still does not match.
        store.putPreference(key, pending.put("target", CommissionOperations.sha256Hex("支付宝\nother")).toString());
        assertEquals("unknown", panel.commissionStatus(true).getString("status"));
        store.putPreference(key, pending.put("target", CommissionOperations.sha256Hex("支付宝\nme@alipay")).toString());
        // No prior tickets and a matching hash: the ticket is found and the status is success.
        assertEquals("success", panel.commissionStatus(true).getString("status"));
        // Passing false for the same record gives idle.
        assertEquals("idle", panel.commissionStatus(false).getString("status"));
    }
}
