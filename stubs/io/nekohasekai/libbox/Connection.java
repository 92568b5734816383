// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** A connection as reported to a command client; the source is "ip:port". */
public interface Connection {
    String getID();

    String getInbound();

    String getSource();

    long getUplinkTotal();

    long getDownlinkTotal();
}
