package app.channel;

import app.bridge.BinaryReply;
import app.messaging.MethodCodec;
import app.panel.PanelClient;
import app.transport.Channel;

/**
 * The answer to one method call. Kind 1 is made by a channel's incoming call handler (owner, a
 * PanelClient whose secondary is the channel): the answer is encoded with that channel's codec and
 * handed to delegate, the messenger's binary reply. notImplemented answers with no envelope.
 */
public class ChannelResult {
    public final int kind;
    public final Object owner;
    public final Object delegate;

    public ChannelResult(int kind, Object owner, Object delegate) {
        this.kind = kind;
        this.owner = owner;
        this.delegate = delegate;
    }

    public void success(Object result) {
        ((BinaryReply) delegate).reply(codec().encodeSuccessEnvelope(result));
    }

    public void error(String code, String message, Object details) {
        ((BinaryReply) delegate).reply(codec().encodeErrorEnvelope(code, message, details));
    }

    public void notImplemented() {
        ((BinaryReply) delegate).reply(null);
    }

    private MethodCodec codec() {
        return (MethodCodec) ((Channel) ((PanelClient) owner).secondary).codec;
    }
}
