// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** URL-test results pushed to a command client; the stand-in runs no URL test and pushes none. */
public interface OutboundGroupItemIterator {
    boolean hasNext();

    OutboundGroupItem next();
}
