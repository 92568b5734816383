// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    int userId;
    String userName;
    String processPath;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setProcessPath(String processPath) {
        this.processPath = processPath;
    }
}
