// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Receives one result per probed outbound; status "ok" marks a measured delay. */
public interface StandaloneProbeHandler {
    void onResult(String tag, int delayMs, String status);
}
