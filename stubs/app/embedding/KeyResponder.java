// Stands in for the Flutter engine and embedding, which are not served: a responder that passes key events on to Dart.
package app.embedding;

import android.view.KeyEvent;

public interface KeyResponder {
    void handleEvent(KeyEvent event, KeyEventCallback callback);
}
