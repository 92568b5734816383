/*
 * Groups node indexes into the data.nodes array under a country tag and label; json stays
 * reassignable.
 */
package app.account;

import java.util.ArrayList;

import org.json.JSONObject;

public final class NodeGroup {
    public final String country;
    public final String label;
    public final ArrayList<Integer> nodeIndexes = new ArrayList<>();
    public JSONObject json;

    public NodeGroup(String country, String label) {
        this.country = country;
        this.label = label;
    }
}
