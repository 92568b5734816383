// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

public final class PlatformUser {
    String username;
    int uid;
    int gid;
    String homeDir;
    String shell;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public void setHomeDir(String homeDir) {
        this.homeDir = homeDir;
    }

    public void setShell(String shell) {
        this.shell = shell;
    }
}
