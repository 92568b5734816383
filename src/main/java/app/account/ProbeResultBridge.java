/*
 * Holds two untyped objects whose types depend on the callback that uses them. fetchWithSession
 * expects a PanelClient and an auth string, onMethodCall a FlutterHostActivity and a Messenger,
 * and onResult a LatencyProbeController and a StandaloneProbe. Each method casts on entry, so
 * building an instance with the wrong pair makes that method throw ClassCastException.
 */
package app.account;

import app.channel.ChannelResult;

import app.bridge.Messenger;
import app.messaging.CallHandler;

import app.panel.PanelClient;
import app.panel.ApiClient;

import io.mi1980.poc.FlutterHostActivity;
import io.nekohasekai.libbox.StandaloneProbe;
import io.nekohasekai.libbox.StandaloneProbeHandler;

// The types of the two held objects depend on which callback is used.
public final class ProbeResultBridge implements CallHandler, StandaloneProbeHandler {
    public final Object owner;
    public final Object target;

    public ProbeResultBridge(Object owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    public String fetchWithSession(String method, String path, String body) throws ApiException {
        PanelClient owner = (PanelClient) this.owner;
        String target = (String) this.target;
        ApiClient client = (ApiClient) owner.secondary;
        // Sends only if the auth data captured earlier still equals the current session's. After a
        // login change the request stops before it is sent, with code 0.
        if (!target.equals(((SessionStore) client.first).getAuthData())) {
            throw new ApiException(0, "登录状态已变化，请重新读取");
        }
        return client.sendRequest(method, path, body, target);
    }

    @Override
    public void onMethodCall(PanelClient call, ChannelResult result) {
        FlutterHostActivity activity = (FlutterHostActivity) owner;
        Messenger options = (Messenger) target;
        try {
            // The method name is in call.primary and the show argument in call.secondary. Any
            // exception, including a failed cast, is reported as a turnstile error.
            if ("show".equals(call.primary)) {
                CoreConfigs.showSecurityOverlay(activity, options, call.secondary);
                result.success(null);
            } else if ("hide".equals(call.primary)) {
                // Locks on CoreConfigs.class around the shared overlay field, then destroys the
                // overlay before clearing the field, so repeated hides do nothing.
                synchronized (CoreConfigs.class) {
                    TurnstileView overlay = CoreConfigs.securityOverlay;
                    if (overlay != null) {
                        overlay.destroy();
                        CoreConfigs.securityOverlay = null;
                    }
                }
                result.success(null);
            } else {
                result.notImplemented();
            }
        } catch (Exception ignored) {
            result.error("turnstile", "无法加载安全验证", null);
        }
    }

    @Override
    public void onResult(String tag, int pingResult, String status) {
        LatencyProbeController controller = (LatencyProbeController) owner;
        StandaloneProbe activeProbe = (StandaloneProbe) target;
        synchronized (controller) {
            // Records a result only if this probe is still current, testing is still on and the
            // tag was registered beforehand. Status "ok" with 35 stores 35, and any other status
            // or a negative ping stores -1.
            if (controller.probe == activeProbe && controller.testing && controller.latencyByTag.containsKey(tag)) {
                controller.latencyByTag.put(tag, "ok".equals(status) && pingResult >= 0 ? pingResult : -1);
            }
        }
    }
}
