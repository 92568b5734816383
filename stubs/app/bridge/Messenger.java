// Stands in for the Flutter engine and embedding, which are not served: its binary messenger between the host and Dart.
package app.bridge;

import app.messaging.BinaryHandler;

import java.nio.ByteBuffer;

public interface Messenger {
    /** Sends an encoded message to the Dart side; its answer, or null, goes to reply when given. */
    void send(String channel, ByteBuffer message, BinaryReply reply);

    /** Sets, or with null removes, the host's handler of a channel. */
    void setMessageHandler(String channel, BinaryHandler handler);
}
