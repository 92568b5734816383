// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Callbacks of a command client. */
public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void initializeClashMode(StringIterator modeList, String currentMode);

    void setDefaultLogLevel(int level);

    void updateClashMode(String mode);

    void writeConnectionEvents(ConnectionEvents events);

    void writeGroups(OutboundGroupIterator groups);

    void writeLogs(LogIterator messages);

    void writeOutbounds(OutboundGroupItemIterator outbounds);

    void writeStatus(StatusMessage status);
}
