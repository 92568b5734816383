// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Log lines pushed to a command client; the stand-in pushes none. */
public interface LogIterator {
    boolean hasNext();

    LogEntry next();
}
