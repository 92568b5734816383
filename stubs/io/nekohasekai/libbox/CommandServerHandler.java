// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** The host side of a command server: reload/stop requests, system proxy and debug output. */
public interface CommandServerHandler {
    void serviceReload();

    void serviceStop();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);

    void writeDebugMessage(String message);

    void triggerNativeCrash();

    int connectSSHAgent();
}
