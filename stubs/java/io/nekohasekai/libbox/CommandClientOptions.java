// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): the options of a command client.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
    /** In nanoseconds. */
    long statusInterval;
    final List<Integer> commands = new ArrayList<>();

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }

    public void addCommand(int command) {
        commands.add(command);
    }
}
