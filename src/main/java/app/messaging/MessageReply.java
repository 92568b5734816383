package app.messaging;

/** Receives a decoded reply to a message, or the answer a message handler gives back. */
public interface MessageReply {
    void reply(Object message);
}
