package app.transport;

import app.bridge.Messenger;
import app.messaging.CallHandler;
import app.messaging.MessageCodec;
import app.messaging.MessageReply;
import app.messaging.StandardMethods;
import app.panel.PanelClient;

/**
 * A named channel on a messenger. Kind 10 is a method channel whose codec is a MethodCodec; its
 * handler gets each call through PanelClient's incoming call handler. Kind 9 is a message channel
 * whose codec is a MessageCodec. slot keeps what the engine holds with the channel.
 */
public final class Channel {
    public final Messenger messenger;
    public final String name;
    public final Object codec;
    public final int kind;
    public Object slot;

    /** A method channel with the standard codec. */
    public Channel(Messenger messenger, String name) {
        this(messenger, name, StandardMethods.INSTANCE, 10);
    }

    public Channel(Messenger messenger, String name, Object codec, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.kind = kind;
    }

    /** Null removes the handler; calls then get no answer from this side. */
    public void setMethodCallHandler(CallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new PanelClient(14, this, handler));
    }

    /** Calls the method on the Dart side of a standard-codec channel; no caller reads its answer. */
    public void invokeMethod(String method, Object arguments, Object result) {
        messenger.send(name, ((StandardMethods) codec).encodeMethodCall(new PanelClient(arguments, method)), null);
    }

    /** Sends a message to the Dart side; the decoded answer goes to reply, when one is given. */
    public void send(Object message, MessageReply reply) {
        MessageCodec messageCodec = (MessageCodec) codec;
        messenger.send(name, messageCodec.encode(message),
                reply == null ? null : answer -> reply.reply(messageCodec.decode(answer)));
    }
}
