// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): log lines handed to a command client.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class LogIterator {
    private final Iterator<String> lines;

    LogIterator(List<String> lines) {
        this.lines = lines.iterator();
    }

    public boolean hasNext() {
        return lines.hasNext();
    }

    public LogEntry next() {
        return new LogEntry(lines.next());
    }
}
