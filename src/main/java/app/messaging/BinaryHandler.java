package app.messaging;

import app.bridge.BinaryReply;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Receives the encoded messages of one channel from the messenger; the answer goes to reply. */
public interface BinaryHandler {
    void onMessage(ByteBuffer message, BinaryReply reply) throws IOException;
}
