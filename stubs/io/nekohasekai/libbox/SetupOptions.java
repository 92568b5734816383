// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Paths and switches handed to Libbox.setup; the stand-in reads none of them. */
public final class SetupOptions {
    public void setBasePath(String basePath) {
    }

    public void setWorkingPath(String workingPath) {
    }

    public void setTempPath(String tempPath) {
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
    }

    public void setDebug(boolean debug) {
    }

    public void setLogMaxLines(long logMaxLines) {
    }

    public void setCommandServerSecret(String commandServerSecret) {
    }

    public void setOomKillerEnabled(boolean oomKillerEnabled) {
    }

    public void setOomKillerDisabled(boolean oomKillerDisabled) {
    }
}
