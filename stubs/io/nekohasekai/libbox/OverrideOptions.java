// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

/** Overrides for a service start; the callers set none. */
public final class OverrideOptions {
}
