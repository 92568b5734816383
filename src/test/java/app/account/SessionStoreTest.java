/*
 * Tests SessionStore's guarded operations. verifyThenClear clears the stored token only for a
 * matching token and revision, or for no token with the current profile generation, and it runs
 * the stop callback once per clear. recordCountrySuccess needs the current generation and a node
 * of that country. Saving a different token drops the profile, account summary and success counts.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The session's rules: which request may clear it, what a new login drops, which country success counts. */
public class SessionStoreTest extends AppTestBase {
    @Test
    public void verifyThenClearOnlyClearsTheSessionItWasGiven() {
        SessionStore store = new SessionStore(context);
        store.saveAuthData("Bearer a");
        String revision = store.getSessionRevision();
        String generation = store.getProfileGeneration();
        // A one-element array lets the lambda count how often stop runs.
        int[] stops = {0};
        Runnable stop = () -> stops[0]++;
        // A wrong revision refuses the clear. Stop does not run and the token stays.
        assertFalse(store.verifyThenClear("Bearer a", "other", generation, stop));
        // A token without its revision never matches, even with the right generation.
        assertFalse(store.verifyThenClear("Bearer a", null, generation, stop));
        assertEquals(0, stops[0]);
        assertEquals("Bearer a", store.getAuthData());

        // A matching token and revision clear the session even with a null generation.
        assertTrue(store.verifyThenClear("Bearer a", revision, null, stop));
        assertEquals(1, stops[0]);
        assertNull(store.getAuthData());
        // Clearing replaced the generation, so an earlier unauthenticated request no longer matches.
        assertFalse(store.verifyThenClear(null, null, generation, stop));
        assertTrue(store.verifyThenClear(null, null, store.getProfileGeneration(), stop));
    }

    private static String profile(long expiresAt) throws Exception {
        JSONArray nodes = new JSONArray()
                .put(new JSONObject().put("id", 1).put("country", new JSONObject().put("code", "HK").put("name", "香港")))
                .put(new JSONObject().put("id", 2).put("country", new JSONObject().put("code", "JP").put("name", "日本")));
        return new JSONObject().put("data", new JSONObject().put("expires_at", expiresAt).put("nodes", nodes)).toString();
    }

    @Test
    public void countrySuccessNeedsTheCurrentProfileAndANewLoginDropsProfileData() throws Exception {
        SessionStore store = new SessionStore(context);
        store.saveAuthData("Bearer a");
        // Seconds since the epoch, the unit the profile's expires_at is written in.
        long now = System.currentTimeMillis() / 1000;
        String current = profile(now + 3600);
        store.saveProfile(current, SessionStore.encrypt(current));
        String generation = store.getProfileGeneration();
        // A stale generation is refused, and so is node 2, because it is in JP rather than HK.
        assertFalse(store.recordCountrySuccess(1, "stale", "country:HK"));
        assertFalse(store.recordCountrySuccess(2, generation, "country:HK"));
        assertTrue(store.recordCountrySuccess(1, generation, "country:HK"));
        // Successful members map the country key to the node id that succeeded.
        assertEquals(1, store.getSuccessfulMembers().getLong("country:HK"));

        // A new profile keeps the node that is still in its country; expiring this second counts as expired.
        String expiring = profile(now);
        store.saveProfile(expiring, SessionStore.encrypt(expiring));
        assertEquals(1, store.getSuccessfulMembers().getLong("country:HK"));
        assertFalse(store.recordCountrySuccess(2, store.getProfileGeneration(), "country:JP"));

        // The summary is saved only while the given token matches the stored one. After Bearer b
        // replaces it, the same call with Bearer a fails.
        assertTrue(store.saveAccountSummary("{}", "Bearer a"));
        store.saveAuthData("Bearer b");
        assertNull(store.getProfileJson());
        assertNull(store.getAccountSummary());
        assertEquals(0, store.getSuccessfulMembers().length());
        assertFalse(store.saveAccountSummary("{}", "Bearer a"));
    }
}
