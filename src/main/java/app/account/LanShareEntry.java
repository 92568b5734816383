package app.account;

/**
 * One private IPv4 address offered for LAN sharing: the interface it sits on, its display kind
 * ("Wi‑Fi", "热点", "USB" or "网线") and the address itself.
 */
public final class LanShareEntry {
    public final String iface;
    public final String kind;
    public final String ip;

    public LanShareEntry(String iface, String kind, String ip) {
        this.iface = iface;
        this.kind = kind;
        this.ip = ip;
    }
}
