/*
 * Bundles an array of node records with an index and a count.
 */
package app.proxy.model;

import app.proxy.node.NodeRecord;

public abstract class NodeHolder {

    public NodeRecord[] nodes;
    public int index;
    public int count;
}
