package app.account;

/**
 * One encrypted DNS server from the profile: type "https" or "tls", host, port and, for DoH, the
 * path. Built by CoreConfigs.parseDnsEndpoint, which has already checked every part.
 */
public final class DnsEndpoint {
    public final String type;
    public final String host;
    public final int port;
    public final String path;

    public DnsEndpoint(String type, String host, int port, String path) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.path = path;
    }
}
