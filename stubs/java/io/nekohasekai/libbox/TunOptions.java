// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): the TUN options, read from a tun inbound of the
// config: mtu, address, auto_route, route_address, include_package and exclude_package.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final List<String> includePackage;
    private final List<String> excludePackage;

    TunOptions(JSONObject inbound) throws Exception {
        mtu = inbound.optInt("mtu", 9000);
        autoRoute = inbound.optBoolean("auto_route");
        split(strings(inbound, "address"), inet4Address, inet6Address);
        split(strings(inbound, "route_address"), inet4RouteAddress, inet6RouteAddress);
        includePackage = strings(inbound, "include_package");
        excludePackage = strings(inbound, "exclude_package");
    }

    /** Parses each prefix into the IPv4 or the IPv6 list. */
    private static void split(List<String> texts, List<RoutePrefix> inet4, List<RoutePrefix> inet6)
            throws Exception {
        for (String text : texts) {
            RoutePrefix prefix = new RoutePrefix(text);
            (prefix.address().contains(":") ? inet6 : inet4).add(prefix);
        }
    }

    /** A string or an array of strings under key. */
    private static List<String> strings(JSONObject object, String key) {
        List<String> list = new ArrayList<>();
        Object value = object.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }

    public int getMTU() {
        return mtu;
    }

    public RoutePrefixIterator getInet4Address() {
        return new RoutePrefixIterator(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return new RoutePrefixIterator(inet6Address);
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return new RoutePrefixIterator(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return new RoutePrefixIterator(inet6RouteAddress);
    }

    /** The first IPv4 address of the TUN, where the core answers DNS. */
    public StringBox getDNSServerAddress() throws Exception {
        if (inet4Address.isEmpty()) {
            throw new Exception("no IPv4 address on the TUN");
        }
        return new StringBox(inet4Address.get(0).address());
    }

    public StringIterator getIncludePackage() {
        return new Strings(includePackage);
    }

    public StringIterator getExcludePackage() {
        return new Strings(excludePackage);
    }

    private static final class Strings implements StringIterator {
        private final List<String> list;
        private final Iterator<String> iterator;

        Strings(List<String> list) {
            this.list = list;
            this.iterator = list.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public String next() {
            return iterator.next();
        }

        @Override
        public int len() {
            return list.size();
        }
    }
}
