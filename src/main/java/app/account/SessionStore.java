/*
 * Keeps the login session in a private SharedPreferences file and reads auth data, profile and
 * account summary back through AES-GCM, using a key held in the Android keystore. Saving auth data
 * rotates a profile generation and a session revision, and clearing rotates the generation.
 * Callers capture these tokens and pass them back to recordCountrySuccess or verifyThenClear,
 * which act only while the tokens still match, so work started under an older session cannot
 * change a newer one. Token checks run under the static sessionLock.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// ════════════════════════════════════════════════════════════════════════
// 会话持久化（SharedPreferences + AndroidKeyStore）
// ════════════════════════════════════════════════════════════════════════

public final class SessionStore {

    /**
     * AccountActionTask reads this same file name directly for its login check, so a rename here
     * must be made there too.
     */
    private static final String PREFS = "mi1980_session";
    /**
     * Alias of the keystore AES key; changing it makes every stored encrypted value undecryptable,
     * and decrypt reports that as null.
     */
    private static final String KEY_ALIAS = "demoapp_session_key";
    private static final String KEY_AUTH_DATA = "auth_data";
    private static final String KEY_PROFILE_JSON = "profile_json";
    private static final String KEY_PROFILE_SAVED_AT = "profile_saved_at";
    private static final String KEY_PROFILE_REFRESH = "profile_refresh_revision";
    private static final String KEY_NODE_INDEX = "node_index";
    private static final String KEY_CHOICE = "choice_key";
    private static final String KEY_ACCOUNT_SUMMARY = "account_summary";
    private static final String KEY_SESSION_REVISION = "session_revision";
    private static final String KEY_PROFILE_GENERATION = "profile_generation";
    /**
     * Holds a JSON object that maps each country to the node id that last worked there, e.g.
     * {"JP":42}.
     */
    private static final String KEY_COUNTRY_SUCCESSFUL_MEMBERS = "country_successful_members";

    /**
     * Static, so instances built from different contexts still serialize against each other.
     */
    public static final Object sessionLock = new Object();
    /**
     * Typed as Object, but every method casts it to SharedPreferences, so the Object constructor
     * needs a SharedPreferences or the first access throws ClassCastException.
     */
    public final Object prefs;

    public SessionStore(Object prefs) {
        this.prefs = prefs;
    }

    public SessionStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A new login drops every cached item tied to the old one and gets fresh generation and
     * revision tokens, so results captured under the previous tokens no longer match.
     */
    public void saveAuthData(String authData) {
        synchronized (sessionLock) {
            ((SharedPreferences) prefs).edit()
                    .putString(KEY_AUTH_DATA, encrypt(authData))
                    .putString(KEY_PROFILE_GENERATION,
                            java.util.UUID.randomUUID().toString())
                    .putString(KEY_SESSION_REVISION,
                            java.util.UUID.randomUUID().toString())
                    .remove(KEY_PROFILE_JSON)
                    .remove(KEY_PROFILE_SAVED_AT)
                    .remove(KEY_PROFILE_REFRESH)
                    .remove(KEY_ACCOUNT_SUMMARY)
                    .remove(KEY_COUNTRY_SUCCESSFUL_MEMBERS)
                    .apply();
        }
    }

    /**
     * Returns null both when nothing is stored and when the stored value fails to decrypt, for
     * example after the keystore key is gone.
     */
    public String getAuthData() {
        String v = ((SharedPreferences) prefs).getString(KEY_AUTH_DATA, null);
        return v == null ? null : decrypt(v);
    }

    /**
     * Returns an empty string when logged out; a stored login without a revision gets a random
     * one, written once and returned from then on.
     */
    public String getSessionRevision() {
        synchronized (sessionLock) {
            if (getAuthData() == null) return "";
            String current = ((SharedPreferences) prefs).getString(KEY_SESSION_REVISION, "");
            if (current.isEmpty()) {
                current = java.util.UUID.randomUUID().toString();
                ((SharedPreferences) prefs).edit().putString(KEY_SESSION_REVISION, current).apply();
            }
            return current;
        }
    }

    /**
     * Keeps a remembered country success only if its node still appears for that country in the
     * new profile: {"JP":42} survives only if node 42 is still listed under JP. A country whose
     * lookup throws is dropped. profileJson is parsed for the check, while storedProfile is the
     * value saved. The save time is stored in seconds.
     */
    public void saveProfile(String profileJson, String storedProfile) {
        org.json.JSONObject previous = getSuccessfulMembers();
        org.json.JSONObject retained = new org.json.JSONObject();
        java.util.Iterator<String> countries = previous.keys();
        while (countries.hasNext()) {
            String country = countries.next();
            long nodeId = previous.optLong(country, -1);
            try {
                if (NodeUtil.getNodeIdsForCountry(profileJson, country).contains(nodeId)) {
                    retained.put(country, nodeId);
                }
            } catch (Exception ignored) {
            }
        }
        ((SharedPreferences) prefs).edit()
                .putString(KEY_PROFILE_JSON, storedProfile)
                .putLong(KEY_PROFILE_SAVED_AT, System.currentTimeMillis() / 1000L)
                .putString(KEY_PROFILE_GENERATION,
                        java.util.UUID.randomUUID().toString())
                .remove(KEY_PROFILE_REFRESH)
                .putString(KEY_COUNTRY_SUCCESSFUL_MEMBERS, retained.toString())
                .apply();
    }

    public String getProfileJson() {
        String v = ((SharedPreferences) prefs).getString(KEY_PROFILE_JSON, null);
        return v == null ? null : decrypt(v);
    }

    /**
     * True once a refresh revision is set; saveProfile and saveAuthData both remove it.
     */
    public boolean hasProfileRefreshRevision() {
        synchronized (sessionLock) {
            return !((SharedPreferences) prefs).getString(KEY_PROFILE_REFRESH, "").isEmpty();
        }
    }

    /**
     * Returns an empty string when no generation is stored and either the auth data or the profile
     * is missing.
     */
    public String getProfileGeneration() {
        synchronized (sessionLock) {
            String value = ((SharedPreferences) prefs).getString(KEY_PROFILE_GENERATION, "");
            if (value.isEmpty() && ((SharedPreferences) prefs).contains(KEY_AUTH_DATA)
                    && ((SharedPreferences) prefs).contains(KEY_PROFILE_JSON)) {
                // A stored session without a generation gets one assigned once.
                value = java.util.UUID.randomUUID().toString();
                ((SharedPreferences) prefs).edit().putString(KEY_PROFILE_GENERATION, value).apply();
            }
            return value;
        }
    }

    /**
     * Records nodeId for country only when generation matches the current one, a login exists,
     * data.expires_at (in seconds) is still in the future, and the profile lists that node for the
     * country. It also returns true when that node is already stored, in which case it skips the
     * write. Any parse or lookup error returns false.
     */
    public boolean recordCountrySuccess(long nodeId, String generation, String country) {
        synchronized (sessionLock) {
            if (generation == null || generation.isEmpty()
                    || !generation.equals(getProfileGeneration())
                    || getAuthData() == null) {
                return false;
            }
            try {
                String profile = getProfileJson();
                org.json.JSONObject root = new org.json.JSONObject(profile);
                org.json.JSONObject data = root.getJSONObject("data");
                if (data.getLong("expires_at") <= System.currentTimeMillis() / 1000L
                        || !NodeUtil.getNodeIdsForCountry(profile, country).contains(nodeId)) {
                    return false;
                }
                org.json.JSONObject members = getSuccessfulMembers();
                if (members.optLong(country, -1) != nodeId) {
                    members.put(country, nodeId);
                    ((SharedPreferences) prefs).edit().putString(KEY_COUNTRY_SUCCESSFUL_MEMBERS,
                            members.toString()).apply();
                }
                return true;
            } catch (Exception error) {
                return false;
            }
        }
    }

    /**
     * Returns an empty object when the key is missing or holds invalid JSON, so callers can
     * iterate it without a null check.
     */
    public org.json.JSONObject getSuccessfulMembers() {
        try {
            return new org.json.JSONObject(
                    ((SharedPreferences) prefs).getString(KEY_COUNTRY_SUCCESSFUL_MEMBERS, "{}"));
        } catch (Exception error) {
            return new org.json.JSONObject();
        }
    }

    /**
     * Stores the summary only when it is non-empty and authData equals the current login, so a
     * summary fetched for a login that has since changed is dropped.
     */
    public boolean saveAccountSummary(String summary, String authData) {
        synchronized (sessionLock) {
            if (summary == null || summary.isEmpty()
                    || !authData.equals(getAuthData())) {
                return false;
            }
            ((SharedPreferences) prefs).edit().putString(KEY_ACCOUNT_SUMMARY, encrypt(summary)).apply();
        }
        return true;
    }

    public String getAccountSummary() {
        String v = ((SharedPreferences) prefs).getString(KEY_ACCOUNT_SUMMARY, null);
        return v == null ? null : decrypt(v);
    }

    /** @return whether the change was committed; an empty value removes the key. */
    public boolean putPreference(String key, String v) {
        // Uses commit, unlike the other writers, so the boolean reports whether the change was
        // written before the method returns.
        SharedPreferences.Editor edit = ((SharedPreferences) prefs).edit();
        return v.isEmpty()
                ? edit.remove(key).commit()
                : edit.putString(key, v).commit();
    }

    public String getChoiceKey() {
        return ((SharedPreferences) prefs).getString(KEY_CHOICE, null);
    }

    public void clearAll() {
        synchronized (sessionLock) {
            clearSessionData();
        }
    }

    /**
     * Clears the session only if it is still the one the caller captured. When authData and
     * sessionRevision are both given, both must match the current login and revision. When
     * authData is null, profileGeneration must match instead. Any other mix fails. On a match,
     * commit runs and then the data is cleared, all under the lock.
     */
    public boolean verifyThenClear(String authData, String sessionRevision,
                                   String profileGeneration, Runnable commit) {
        synchronized (sessionLock) {
            boolean matches = authData != null && sessionRevision != null
                    ? authData.equals(getAuthData()) && sessionRevision.equals(getSessionRevision())
                    : authData == null && profileGeneration != null
                        && profileGeneration.equals(getProfileGeneration());
            if (!matches) return false;
            // Runs the caller's action before the session data is cleared.
            commit.run();
            clearSessionData();
            return true;
        }
    }

    /**
     * Removes every session key but writes a fresh profile generation instead of removing it, so
     * generations captured before the clear stop matching. It takes no lock itself; clearAll and
     * verifyThenClear hold it around the call.
     */
    public void clearSessionData() {
        ((SharedPreferences) prefs).edit()
                .remove(KEY_AUTH_DATA)
                .remove(KEY_PROFILE_JSON)
                .remove(KEY_PROFILE_SAVED_AT)
                .remove(KEY_PROFILE_REFRESH)
                .remove(KEY_SESSION_REVISION)
                .remove(KEY_ACCOUNT_SUMMARY)
                .remove(KEY_NODE_INDEX)
                .remove(KEY_CHOICE)
                .remove(KEY_COUNTRY_SUCCESSFUL_MEMBERS)
                .putString(KEY_PROFILE_GENERATION,
                        java.util.UUID.randomUUID().toString())
                .apply();
    }

    // ── AES-GCM 加解密 ──

    public static String encrypt(String text) {
        // The output is Base64 with no line wrapping: the IV the cipher chose at init, followed by
        // the ciphertext and GCM tag. Any failure is logged and returns null.
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, obtainKey());
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            byte[] combined = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(data, 0, combined, iv.length, data.length);
            return Base64.encodeToString(combined, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("MI1980Poc", "encrypt failed", e);
            return null;
        }
    }

    public static String decrypt(String encoded) {
        try {
            byte[] combined = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Takes the first 12 bytes as the IV with a 128-bit tag, which is the layout encrypt
            // writes.
            GCMParameterSpec spec = new GCMParameterSpec(128, combined, 0, 12);
            cipher.init(Cipher.DECRYPT_MODE, obtainKey(), spec);
            // Tampered, truncated or foreign data fails the tag check here and, like bad Base64,
            // yields null.
            byte[] plain = cipher.doFinal(combined, 12, combined.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("MI1980Poc", "decrypt failed", e);
            return null;
        }
    }

    /**
     * Returns the AES key stored under the alias. On first use it creates a 256-bit key limited to
     * GCM with no padding. An entry of any other type under the alias also leads to generation.
     */
    public static SecretKey obtainKey()
            throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException,
            CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }

        KeyGenerator gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }
}
