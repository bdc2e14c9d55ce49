// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): a client of the running command server. Every status
// interval it writes the status (status command 1) and the server's new log lines (log command 0).
package io.nekohasekai.libbox;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile CommandServer server;
    private ScheduledExecutorService ticker;
    private int logIndex;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        CommandServer running = CommandServer.current;
        if (running == null) {
            throw new Exception("command server not running");
        }
        server = running;
        handler.connected();
        ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "libbox-command-client");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(this::tick, options.statusInterval, options.statusInterval,
                TimeUnit.NANOSECONDS);
    }

    private void tick() {
        CommandServer running = server;
        if (running == null) {
            return;
        }
        if (options.commands.contains(1)) {
            handler.writeStatus(new StatusMessage());
        }
        if (options.commands.contains(0)) {
            List<String> lines = running.logsFrom(logIndex);
            logIndex += lines.size();
            if (!lines.isEmpty()) {
                handler.writeLogs(new LogIterator(lines));
            }
        }
    }

    public void disconnect() throws Exception {
        server = null;
        if (ticker != null) {
            ticker.shutdownNow();
            ticker.awaitTermination(1, TimeUnit.SECONDS);
        }
    }

    /**
     * This stub only adds the URL to the server's log and tests nothing, unlike the sing-box core,
     * where the call asks the command server to run a URL test.
     */
    public void urlTest(String url) throws Exception {
        CommandServer running = server;
        if (running == null) {
            throw new Exception("not connected");
        }
        running.log("URL test: " + url);
    }
}
