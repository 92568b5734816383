// Stands in for the Flutter engine and embedding, which are not served: the engine's native interface.
package io.flutter.embedding.engine;

public final class FlutterJNI {
    /** No engine runs here, so there are no surface controls. */
    public boolean IsSurfaceControlEnabled() {
        return false;
    }
}
