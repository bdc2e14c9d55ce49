// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): a status snapshot. The stand-in carries no traffic,
// so every counter is zero.
package io.nekohasekai.libbox;

public final class StatusMessage {

    public long getUplink() {
        return 0;
    }

    public long getDownlink() {
        return 0;
    }

    public long getUplinkTotal() {
        return 0;
    }

    public long getDownlinkTotal() {
        return 0;
    }
}
