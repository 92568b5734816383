// Stands in for the Flutter engine and embedding, which are not served: the factory of the engine's numbered threads.
package app.threads;

import java.util.concurrent.ThreadFactory;

public final class CountingThreadFactory implements ThreadFactory {
    public int count;

    @Override
    public synchronized Thread newThread(Runnable runnable) {
        return new Thread(runnable, "flutter-worker-" + count++);
    }
}
