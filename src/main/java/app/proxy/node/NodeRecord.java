package app.proxy.node;

/**
 * One entry of a NodeHolder's node array.
 */
public final class NodeRecord {
}
