// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): one log line.
package io.nekohasekai.libbox;

public final class LogEntry {
    private final String message;

    LogEntry(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
