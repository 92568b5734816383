// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/**
 * A client of the command server. Connecting reports at once, as no socket is involved; the
 * stand-in runs no URL test and has no connection to close, so it pushes no data.
 */
public final class CommandClient {
    private final CommandClientHandler handler;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
    }

    public void connect() throws Exception {
        handler.connected();
    }

    public void disconnect() throws Exception {
        handler.disconnected("");
    }

    public void urlTest(String group) throws Exception {
    }

    public void closeConnection(String id) throws Exception {
    }
}
