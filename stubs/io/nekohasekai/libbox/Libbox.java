// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Static entry points of the core binding. */
public final class Libbox {
    static volatile SetupOptions setupOptions;

    /** Called again before each new command server; the last options win. */
    public static void setup(SetupOptions options) throws Exception {
        setupOptions = options;
    }

    public static StandaloneProbe newStandaloneProbe() {
        return new StandaloneProbe();
    }
}
