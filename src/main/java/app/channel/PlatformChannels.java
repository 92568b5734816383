package app.channel;

import app.bridge.ChannelBridge;
import app.engine.EngineMessenger;
import app.plugin.MessageCodecs;
import app.plugin.PluginMessenger;

public final class PlatformChannels {
    public final ChannelBridge channel;

    public PlatformChannels(PluginMessenger pluginMessenger) {
        // Both constructors build the same JSON-coded bridge, bound to either the key-event or the
        // system channel.
        this.channel = new ChannelBridge(pluginMessenger, "flutter/keyevent", MessageCodecs.JSON, 9);
    }

    public PlatformChannels(EngineMessenger engineMessenger) {
        this.channel = new ChannelBridge(engineMessenger, "flutter/system", MessageCodecs.JSON, 9);
    }
}
