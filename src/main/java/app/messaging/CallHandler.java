package app.messaging;

import app.channel.ChannelResult;
import app.panel.PanelClient;

/** Handles the decoded method calls of a method channel; call is a PanelClient of kind 13. */
public interface CallHandler {
    void onMethodCall(PanelClient call, ChannelResult result);
}
