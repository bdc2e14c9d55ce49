// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): what the default interface monitor reports to.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive,
            boolean isConstrained);
}
