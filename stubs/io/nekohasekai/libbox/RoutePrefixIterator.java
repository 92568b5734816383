// Stand-in for the libbox Go core binding (io.nekohasekai.libbox), which is not served; it runs no proxy.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> items;

    RoutePrefixIterator(List<RoutePrefix> prefixes) {
        items = prefixes.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public RoutePrefix next() {
        return items.next();
    }
}
