// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): a list of route prefixes.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> prefixes;

    RoutePrefixIterator(List<RoutePrefix> prefixes) {
        this.prefixes = prefixes.iterator();
    }

    public boolean hasNext() {
        return prefixes.hasNext();
    }

    public RoutePrefix next() {
        return prefixes.next();
    }
}
