// Stands in for the Flutter engine and embedding, which are not served: the callback told whether Dart handled a key event.
package app.embedding;

public interface KeyEventCallback {
    void setHandled(boolean handled);
}
