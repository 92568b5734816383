/*
 * Receives messages from page JavaScript for a TurnstileView and forwards only well-formed ones to
 * its main handler as DispatchTask kind 4. A message is dropped silently if it is longer than 4600
 * characters, is unparsable JSON, lacks the view's nonce or names an unknown event type. A
 * verified event is also dropped unless its token has 1 to 4096 characters. The token is forwarded
 * only with verified events.
 */
package app.account;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public final class JsBridge {
    public final TurnstileView owner;

    public JsBridge(TurnstileView owner) {
        this.owner = owner;
    }

    @JavascriptInterface
    public void postMessage(String raw) {
        TurnstileView turnstile = owner;
        if (raw == null || raw.length() > 4600) return;
        try {
            JSONObject o = new JSONObject(raw);
            if (!turnstile.nonce.equals(o.optString("nonce"))) return;
            String type = o.optString("type");
            if (!type.matches("loaded|interactive|verifying|verified|expired|error")) return;
            String token = o.optString("token", "");
            if ("verified".equals(type) && (token.isEmpty() || token.length() > 4096)) return;
            turnstile.mainHandler.post(new DispatchTask(turnstile, type, "verified".equals(type) ? token : null, 4));
        } catch (Exception ignored) { }
    }
}
