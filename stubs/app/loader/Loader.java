// Stands in for the Flutter engine and embedding, which are not served: the loader of the engine's native library.
package app.loader;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;

public final class Loader {
    public boolean ready;
    public boolean started;
    public FlutterJNI flutterJni;
    public ExecutorService executor;
}
