// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Named by the platform and client callbacks only; the stand-in never hands one out. */
public interface StatusMessage {
}
