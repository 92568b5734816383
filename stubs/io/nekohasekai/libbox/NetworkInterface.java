// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** A platform network interface as listed by PlatformInterface.getInterfaces. Type: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other. */
public final class NetworkInterface {
    String name;
    int index;
    int mtu;
    StringIterator addresses;
    int flags;
    int type;
    boolean metered;

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
