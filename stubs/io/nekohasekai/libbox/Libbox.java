// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Static entry points of the core binding. */
public final class Libbox {
    /** Called before each new command server; the stand-in keeps no files, so it reads no option. */
    public static void setup(SetupOptions options) throws Exception {
    }

    public static StandaloneProbe newStandaloneProbe() {
        return new StandaloneProbe();
    }
}
