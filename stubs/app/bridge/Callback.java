// Stands in for the Flutter engine and embedding, which are not served: the handlers of the engine's own channels and the holders it hands them in.
// The stand-in engine serves none of its own channels, so every call to them is not implemented.
package app.bridge;

import app.channel.ChannelResult;
import app.messaging.CallHandler;
import app.panel.PanelClient;

public final class Callback implements CallHandler {
    public final int kind;
    public Object target;

    public Callback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onMethodCall(PanelClient call, ChannelResult result) {
        result.notImplemented();
    }
}
