// Stands in for the Flutter engine and embedding, which are not served: the answer path of one message.
package app.bridge;

import java.nio.ByteBuffer;

public interface BinaryReply {
    /** Null means no answer, as when no handler took the message. */
    void reply(ByteBuffer reply);
}
