// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): the command server that runs the service and that
// command clients connect to. It runs in-process and carries no traffic.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    /** The started server that clients connect to; null when none runs. */
    static volatile CommandServer current;

    private final PlatformInterface platform;
    private final List<String> logs = new ArrayList<>();
    private InterfaceUpdateListener monitor;

    /** The stand-in never calls the handler back, so it is not kept. */
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        current = this;
        log("command server started");
    }

    /** Opens the TUN of the first tun inbound and, with route.auto_detect_interface, the monitor. */
    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                log("tun opened, fd " + platform.openTun(new TunOptions(inbound)));
                break;
            }
        }
        JSONObject route = root.optJSONObject("route");
        if (route != null && route.optBoolean("auto_detect_interface")) {
            monitor = (name, index, expensive, constrained) ->
                    log("default interface: " + name + " (index " + index + ")");
            platform.startDefaultInterfaceMonitor(monitor);
        }
        log("service started");
    }

    public void closeService() throws Exception {
        if (monitor != null) {
            platform.closeDefaultInterfaceMonitor(monitor);
            monitor = null;
        }
        log("service closed");
    }

    public void close() {
        if (current == this) {
            current = null;
        }
    }

    synchronized void log(String line) {
        logs.add(line);
    }

    /** The log lines from index on. */
    synchronized List<String> logsFrom(int index) {
        return new ArrayList<>(logs.subList(index, logs.size()));
    }
}
