// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Paths and switches handed to Libbox.setup. */
public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    boolean debug;
    long logMaxLines;
    String commandServerSecret;
    boolean oomKillerEnabled;
    boolean oomKillerDisabled;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setLogMaxLines(long logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public void setCommandServerSecret(String commandServerSecret) {
        this.commandServerSecret = commandServerSecret;
    }

    public void setOomKillerEnabled(boolean oomKillerEnabled) {
        this.oomKillerEnabled = oomKillerEnabled;
    }

    public void setOomKillerDisabled(boolean oomKillerDisabled) {
        this.oomKillerDisabled = oomKillerDisabled;
    }
}
