package app.messaging;

import app.channel.ChannelResult;
import app.panel.PanelClient;

import java.nio.ByteBuffer;

/**
 * Turns method calls (PanelClient kind 13: primary is the method, secondary the arguments) and
 * their reply envelopes into bytes and back. An envelope holds either the result or an error's
 * code, message and details.
 */
public interface MethodCodec {
    ByteBuffer encodeMethodCall(PanelClient call);

    PanelClient decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    /** Hands an envelope to result: success, error, or notImplemented when there is none. */
    void decodeEnvelope(ByteBuffer envelope, ChannelResult result);

    /** The reply to a call whose handler threw: code "error", with the stack trace as details. */
    default ByteBuffer encodeError(String message, String stackTrace) {
        return encodeErrorEnvelope("error", message, stackTrace);
    }
}
