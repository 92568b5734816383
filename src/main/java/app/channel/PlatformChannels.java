/*
 * Holds one JSON-coded Channel, named flutter/keyevent when built from a Messenger or
 * flutter/system when built from an EngineMessenger; both constructors pass the same trailing
 * value 9.
 */
package app.channel;

import app.bridge.Messenger;
import app.engine.EngineMessenger;
import app.plugin.MessageCodecs;
import app.transport.Channel;

public final class PlatformChannels {
    public final Channel channel;

    public PlatformChannels(Messenger pluginMessenger) {
        this.channel = new Channel(pluginMessenger, "flutter/keyevent", MessageCodecs.JSON, 9);
    }

    public PlatformChannels(EngineMessenger engineMessenger) {
        this.channel = new Channel(engineMessenger, "flutter/system", MessageCodecs.JSON, 9);
    }
}
