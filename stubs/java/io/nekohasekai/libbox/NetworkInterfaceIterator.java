// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): a list of network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
