// Stands in for the Flutter engine and embedding, which are not served: the engine's messenger (its Dart executor).
// No Dart runs here. A caller plays the Dart side through fromDart, and what the host sends to Dart
// is kept in toDart.
package app.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bridge.BinaryReply;
import app.bridge.Messenger;
import app.messaging.BinaryHandler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public final class EngineMessenger implements Messenger {
    public final HashMap<String, BinaryHandler> handlers = new HashMap<>();
    /** Each message the host sent to Dart, as {channel, message}. */
    public final ArrayList<Object[]> toDart = new ArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public synchronized void setMessageHandler(String channel, BinaryHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The host sends to Dart: the message is kept, and answered with null, as no Dart handler runs. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply reply) {
        synchronized (this) {
            toDart.add(new Object[] {channel, message});
        }
        if (reply != null) {
            reply.reply(null);
        }
    }

    /**
     * Dart sends to the host: the channel's handler gets the message on the main looper, as in the
     * engine, and answers through reply. Without a handler, or when the handler throws, the answer
     * is null.
     */
    public void fromDart(String channel, ByteBuffer message, BinaryReply reply) {
        mainHandler.post(() -> {
            BinaryHandler handler;
            synchronized (this) {
                handler = handlers.get(channel);
            }
            if (handler == null) {
                reply.reply(null);
                return;
            }
            try {
                handler.onMessage(message, reply);
            } catch (Exception e) {
                Log.e("EngineMessenger", "Uncaught exception in the handler of " + channel, e);
                reply.reply(null);
            }
        });
    }
}
