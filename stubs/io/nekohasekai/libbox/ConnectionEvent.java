// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** One connection event; type 2 is a close. */
public interface ConnectionEvent {
    Connection getConnection();

    long getType();
}
