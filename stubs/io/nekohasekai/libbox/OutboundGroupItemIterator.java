// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** URL-test results pushed to a command client after a URL test. */
public interface OutboundGroupItemIterator {
    boolean hasNext();

    OutboundGroupItem next();
}
