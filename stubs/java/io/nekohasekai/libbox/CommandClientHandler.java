// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): what a command client calls back.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void writeLogs(LogIterator messages);

    void writeStatus(StatusMessage status);

    void initializeClashMode(StringIterator modes, String currentMode);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents events);

    void writeGroups(OutboundGroupIterator message);

    void setDefaultLogLevel(int level);
}
