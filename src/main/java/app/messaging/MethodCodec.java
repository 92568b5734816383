package app.messaging;

import app.panel.PanelClient;

import java.nio.ByteBuffer;

/**
 * Turns method calls (PanelClient kind 13: primary is the method, secondary the arguments) from
 * bytes, and their reply envelopes into bytes. An envelope holds either the result or an error's
 * code, message and details.
 */
public interface MethodCodec {
    PanelClient decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    /** The reply to a call whose handler threw: code "error", with the stack trace as details. */
    default ByteBuffer encodeError(String message, String stackTrace) {
        return encodeErrorEnvelope("error", message, stackTrace);
    }
}
