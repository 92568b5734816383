// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** A batch of connection events pushed to a command client; the stand-in pushes none. */
public interface ConnectionEvents {
    ConnectionEventIterator iterator();
}
