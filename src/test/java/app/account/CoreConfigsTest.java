package app.account;

import static org.junit.Assert.assertEquals;

import app.AppTestBase;
import app.panel.PanelClient2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import panelserver.PanelServer;

/** The core config's DNS servers come from the profile's dns block. */
public class CoreConfigsTest extends AppTestBase {
    @Test
    public void profileDnsBecomesTheDomesticServersAndTheBootstrap() throws Exception {
        PanelClient2 client = new PanelClient2(context, 7);
        client.login(PanelServer.DEMO_EMAIL, PanelServer.DEMO_PASSWORD);
        String profile = client.fetchProfile();
        JSONArray servers = new JSONObject(CoreConfigs.buildCoreConfig("global", profile, null, "", 0))
                .getJSONObject("dns").getJSONArray("servers");
        JSONObject primary = servers.getJSONObject(0);
        assertEquals("dns-cn-primary https dns.example.com 443 /dns-query", describe(primary) + " " + primary.getString("path"));
        assertEquals("dns-cn-secondary tls dot.example.net 853", describe(servers.getJSONObject(1)));
        assertEquals("dns-bootstrap udp 203.0.113.53", servers.getJSONObject(4).getString("tag") + " "
                + servers.getJSONObject(4).getString("type") + " " + servers.getJSONObject(4).getString("server"));
    }

    private static String describe(JSONObject server) throws Exception {
        return server.getString("tag") + " " + server.getString("type") + " " + server.getString("server") + " " + server.getInt("server_port");
    }
}
