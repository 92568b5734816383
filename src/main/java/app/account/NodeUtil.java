/*
 * Node helpers: a fixed tag format, a shared SecureRandom, and a lookup from a country group to
 * its node ids.
 */
package app.account;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NodeUtil {
    public static final SecureRandom random = new SecureRandom();

    public static String formatNodeTag(long nodeIdId) {
        return "mi1980-node-" + nodeIdId;
    }

    /**
     * Gives an empty list unless the tag starts with "country:". Only the first matching group is
     * used, and its indexes are resolved against data.nodes of the same JSON. Indexes [0, 2] yield
     * the ids of nodes 0 and 2.
     */
    public static ArrayList<Long> getNodeIdsForCountry(String nodesJson, String selectedGroupTag) throws JSONException {
        ArrayList<Long> result = new ArrayList<>();
        if (selectedGroupTag == null || !selectedGroupTag.startsWith("country:")) {
            return result;
        }
        JSONObject root = new JSONObject(nodesJson);
        JSONArray nodes = root.getJSONObject("data").getJSONArray("nodes");
        ArrayList<NodeGroup> groups = VpnDiagnostics.parseNodeGroups(nodesJson);
        for (NodeGroup group : groups) {
            if (!group.country.equals(selectedGroupTag)) continue;
            for (int idx : group.nodeIndexes) {
                result.add(Long.valueOf(nodes.getJSONObject(idx).getLong("id")));
            }
            break;
        }
        return result;
    }
}
