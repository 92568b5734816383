// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

public interface ConnectionEventIterator {
    boolean hasNext();

    ConnectionEvent next();
}
