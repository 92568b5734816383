package app.messaging;

/** Handles the decoded messages of a message channel. */
public interface MessageHandler {
    void onMessage(Object message, MessageReply reply);
}
