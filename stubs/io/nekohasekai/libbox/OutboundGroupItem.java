// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** One outbound's last URL test: time in epoch seconds, delay in ms. */
public interface OutboundGroupItem {
    String getTag();

    long getURLTestTime();

    int getURLTestDelay();
}
