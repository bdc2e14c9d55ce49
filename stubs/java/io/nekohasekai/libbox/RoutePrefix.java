// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): an address with its prefix length.
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    /** From "address/prefix". */
    RoutePrefix(String text) throws Exception {
        int slash = text.indexOf('/');
        if (slash < 0) {
            throw new Exception("not an address/prefix: " + text);
        }
        address = text.substring(0, slash);
        prefix = Integer.parseInt(text.substring(slash + 1));
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
