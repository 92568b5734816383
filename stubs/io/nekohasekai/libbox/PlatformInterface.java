// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** What the core asks of the host platform. The stand-in calls openTun and the default interface monitor. */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd);

    int openTun(TunOptions options);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    boolean usePlatformAutoDetectInterfaceControl();

    boolean useProcFS();

    LocalDNSTransport localDNSTransport();

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    void clearDNSCache();

    void sendNotification(Notification notification);

    NetworkInterfaceIterator getInterfaces();

    boolean usePlatformBridge();

    String tailscaleHostname();

    boolean usePlatformShell();

    void checkPlatformShell();

    String readSystemSSHHostKey();

    String lookupSFTPServer();

    void registerMyInterface(String name);

    PlatformUser lookupUser(String username);

    ShellSession openShellSession(PlatformUser user, String shell, StringIterator args, String cwd, int term, int rows);

    BridgeSession createBridge(BridgeOptions options);

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);
}
