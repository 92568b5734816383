package app.messaging;

import java.nio.ByteBuffer;

/** Turns the messages of a message channel into bytes and back; null stays null. */
public interface MessageCodec {
    ByteBuffer encode(Object message);

    Object decode(ByteBuffer message);
}
