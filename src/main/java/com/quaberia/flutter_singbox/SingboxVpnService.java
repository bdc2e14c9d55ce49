/*
 * Runs a VPN tunnel as an Android foreground service. Start and stop intents drive startTunnel and
 * stopTunnel, which build or tear down a libbox command server and platform interface and post
 * state events through StatusEventBridge. Once the server is up, a command client subscribed to
 * status and logs turns each status message into a throughput-and-uptime snapshot, and a
 * disconnect it reports stops the tunnel. The running flag, startedAtMs and the static INSTANCE
 * reference are shared by these callbacks and by the static helpers, which act on the most
 * recently created service. cleanup runs before every restart and on destruction.
 */
package com.quaberia.flutter_singbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * VPN service that owns the libbox lifecycle.
 *
 * <p>Hosts a {@link CommandServer} and a {@link CommandClient} (status channel)
 * and emits live metrics through {@link StatusEventBridge}.
 */
public class SingboxVpnService extends VpnService {

    private static final String TAG = "SingboxVpnService";
    /**
     * Used both to create the channel in ensureNotificationChannel and to post every notification
     * into it.
     */
    private static final String CHANNEL_ID = "quaberia_singbox";
    /**
     * Shared by startForeground and updateNotification, so the Connected update replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 51984;

    /**
     * Dispatched in onStartCommand; ACTION_STOP is also the action behind the notification's
     * disconnect button.
     */
    public static final String ACTION_START = "com.quaberia.flutter_singbox.START";
    public static final String ACTION_STOP = "com.quaberia.flutter_singbox.STOP";
    /**
     * The config string is passed unchanged to startOrReloadService; getStringExtra gives null for
     * any extra that is absent.
     */
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_REMARK = "remark";
    /**
     * Label for the in-notification disconnect button. Optional; falls back
     * to "DISCONNECT" when missing.
     */
    public static final String EXTRA_DISCONNECT_BUTTON = "disconnect_button";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this service, so
     * destroying an older instance never clears a newer one.
     */
    private static final AtomicReference<SingboxVpnService> INSTANCE =
            new AtomicReference<>();

    /**
     * Checked together with running in stopTunnel to tell whether anything is left to tear down.
     */
    private CommandServer commandServer;
    private CommandClient statusClient;
    private SingboxPlatformInterface platformInterface;
    /**
     * Wall-clock start time of the current tunnel; writeStatus subtracts it from the current time
     * to compute uptime.
     */
    private final AtomicLong startedAtMs = new AtomicLong(0L);
    /**
     * Volatile so the static helpers and the status handler see the values written by startTunnel
     * and cleanup.
     */
    private volatile boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE.set(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is started or stopped.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            String config = intent.getStringExtra(EXTRA_CONFIG);
            String remark = intent.getStringExtra(EXTRA_REMARK);
            String disconnectLabel = intent.getStringExtra(EXTRA_DISCONNECT_BUTTON);
            startTunnel(config, remark, disconnectLabel);
        } else if (ACTION_STOP.equals(action)) {
            stopTunnel();
        }
        // Every branch returns START_NOT_STICKY, so the system does not recreate the service with
        // a pending intent if it kills it.
        return START_NOT_STICKY;
    }

    private void startTunnel(String config, String remark, String disconnectLabel) {
        // A second start tears the current tunnel down fully before a new one is built. It does not
        // go through stopTunnel, whose stopSelf would make Android destroy the restarted service.
        if (running) {
            Log.w(TAG, "startTunnel called while already running; restarting");
            cleanup();
        }
        StatusEventBridge.emitState("CONNECTING");
        // The service enters the foreground with a Connecting notification before any libbox work;
        // the same id is later updated to Connected.
        startForeground(NOTIFICATION_ID, buildNotification(remark, "Connecting", disconnectLabel));

        try {
            platformInterface = new SingboxPlatformInterface(this);
            commandServer = new CommandServer(new SingboxCommandServerHandler(), platformInterface);
            // The server is started before the config is loaded into it, and running becomes true
            // only after both calls return, so a throw from either leaves it false.
            commandServer.start();
            commandServer.startOrReloadService(config, new OverrideOptions());
            running = true;
            startedAtMs.set(System.currentTimeMillis());
            // Failures inside startStatusClient are caught there, so the tunnel stays up even
            // without live metrics.
            startStatusClient();
            updateNotification(remark, "Connected", disconnectLabel);
            // formatDuration(0) gives "00:00:00", so the first snapshot shows zero uptime and zero
            // traffic.
            StatusEventBridge.emit(formatDuration(0), 0, 0, 0, 0, "CONNECTED");
        } catch (Throwable t) {
            Log.e(TAG, "startTunnel failed", t);
            running = false;
            cleanup();
            StatusEventBridge.emitState("DISCONNECTED");
            stopForeground(true);
            stopSelf();
        }
    }

    private void stopTunnel() {
        // If nothing was started or everything is already torn down, the state events are skipped
        // and only the service is stopped.
        if (!running && commandServer == null) {
            stopForeground(true);
            stopSelf();
            return;
        }
        StatusEventBridge.emitState("DISCONNECTING");
        cleanup();
        StatusEventBridge.emitState("DISCONNECTED");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Synchronized so two overlapping calls cannot close the same object twice. Each field is
     * nulled after closing, so a repeat call, such as onDestroy after stopTunnel, only logs.
     */
    private synchronized void cleanup() {
        Log.i(TAG, "cleanup begin");
        // Cleared first so the status handler's disconnected callback, fired during teardown, does
        // not call stopTunnel again.
        running = false;
        // Tear down in order:
        //   1. status client.
        //   2. closeService() on the command server.
        //   3. commandServer.close().
        //   4. platformInterface.close().
        if (statusClient != null) {
            // Errors from disconnect are swallowed so the rest of the teardown still runs.
            try { statusClient.disconnect(); } catch (Throwable ignored) {}
            statusClient = null;
        }
        if (commandServer != null) {
            try {
                // A failed closeService is only logged; the server is still closed below.
                commandServer.closeService();
            } catch (Throwable t) {
                Log.w(TAG, "closeService failed", t);
            }
            // Short pause between closing the service and closing the server.
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            try {
                commandServer.close();
            } catch (Throwable t) {
                Log.w(TAG, "commandServer.close failed", t);
            }
            // Nulled even when close threw, so later calls skip this block.
            commandServer = null;
        }
        if (platformInterface != null) {
            platformInterface.close();
            platformInterface = null;
        }
        Log.i(TAG, "cleanup done");
    }

    @Override
    public void onDestroy() {
        // Covers destruction without a stop intent; after stopTunnel it finds every field already
        // null.
        cleanup();
        INSTANCE.compareAndSet(this, null);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // The system calls this when VPN permission is taken away; it is handled like a stop
        // request.
        stopTunnel();
        super.onRevoke();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    // --- Command client ----------------------------------------------------

    private void startStatusClient() {
        try {
            CommandClientOptions options = new CommandClientOptions();
            options.setStatusInterval(1_000_000_000L); // 1 second
            // Subscribe to status (1) and log (0) commands.
            options.addCommand(1);
            options.addCommand(0);
            // SingboxStatusHandler receives the connect, disconnect, log and status callbacks of
            // this client.
            statusClient = Libbox.newCommandClient(new SingboxStatusHandler(), options);
            statusClient.connect();
        } catch (Throwable t) {
            // If newCommandClient throws, statusClient stays null; if connect throws, the client
            // is kept but not connected.
            Log.w(TAG, "status client init failed", t);
        }
    }

    // --- Notifications -----------------------------------------------------

    private Notification buildNotification(String remark, String stateLabel, String disconnectLabel) {
        ensureNotificationChannel();

        // The button targets this service with ACTION_STOP, so a tap goes through onStartCommand
        // to stopTunnel.
        Intent stopIntent = new Intent(this, SingboxVpnService.class).setAction(ACTION_STOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds;
        // Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent stopPi = PendingIntent.getService(
                this, 0, stopIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Content title is the server remark when known; falls back to
        // "QuabeRia" when no remark is passed.
        String title = (remark == null ? "QuabeRia" : remark);

        // Ongoing prevents swiping it away, and only-alert-once keeps the Connecting to Connected
        // update silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(stateLabel)
                // Framework lock icon.
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        // Caller supplies the button label; an English fallback is used when
        // it is missing or empty.
        String stopLabel = (disconnectLabel == null || disconnectLabel.isEmpty())
                ? "DISCONNECT"
                : disconnectLabel;
        // Icon 0 means the action has no icon, only the label.
        builder.addAction(0, stopLabel, stopPi);
        return builder.build();
    }

    private void updateNotification(String remark, String stateLabel, String disconnectLabel) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(NOTIFICATION_ID, buildNotification(remark, stateLabel, disconnectLabel));
        }
    }

    private void ensureNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once; an existing channel is left as it is.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        nm.createNotificationChannel(channel);
    }

    /**
     * Example: 3725 seconds gives h=1, m=2, s=5, so "01:02:05". Hours are not capped, so 90000
     * seconds gives "25:00:00".
     */
    private static String formatDuration(long seconds) {
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    // --- Inner types -------------------------------------------------------

    /** Handles control messages from {@link CommandServer}. */
    private final class SingboxCommandServerHandler implements CommandServerHandler {

        @Override
        public void serviceStop() throws Exception {
            // A stop requested by libbox goes through the full stop path, including stopSelf.
            stopTunnel();
        }

        @Override
        public void serviceReload() throws Exception {
        }

        @Override
        public SystemProxyStatus getSystemProxyStatus() throws Exception {
            // Empty status: no system proxy is configured.
            return new SystemProxyStatus();
        }

        @Override
        public void setSystemProxyEnabled(boolean isEnabled) throws Exception {
            // Accepted but ignored.
        }

        @Override
        public void writeDebugMessage(String message) {
            if (message != null) {
                Log.d(TAG, message);
            }
        }
    }

    /** Handles status/log messages from {@link CommandClient}. */
    private final class SingboxStatusHandler implements CommandClientHandler {

        @Override
        public void connected() {
            // Reported once the status client has connected.
            StatusEventBridge.emitState("CONNECTED");
        }

        @Override
        public void disconnected(String message) {
            Log.w(TAG, "libbox reported disconnect: " + message);
            StatusEventBridge.emitState("DISCONNECTED");
            // The running check keeps a disconnect reported during cleanup, when running is
            // already false, from re-entering stopTunnel.
            if (running) {
                stopTunnel();
            }
        }

        @Override
        public void clearLogs() {
            // No-op.
        }

        @Override
        public void writeLogs(LogIterator messages) {
            // Forward libbox log messages to logcat; entries without a
            // message are skipped.
            if (messages == null) return;
            // Errors from the iterator are caught so they do not reach libbox.
            try {
                while (messages.hasNext()) {
                    LogEntry entry = messages.next();
                    if (entry == null) continue;
                    String msg = entry.getMessage();
                    if (msg != null) {
                        Log.i("singbox", msg);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "writeLogs failed", t);
            }
        }

        @Override
        public void writeStatus(StatusMessage status) {
            // The four throughput values fill four of the six event-channel slots.
            long up = status.getUplink();
            long down = status.getDownlink();
            long upTotal = status.getUplinkTotal();
            long downTotal = status.getDownlinkTotal();
            Log.i(TAG, "status up=" + up + "/" + upTotal + " down=" + down + "/" + downTotal);
            // Integer division truncates. Example: a start 125500 ms ago gives 125 seconds, which
            // formats as "00:02:05".
            String uptime = formatDuration((System.currentTimeMillis() - startedAtMs.get()) / 1000L);
            // Every status message reports CONNECTED along with the current counters.
            StatusEventBridge.emit(uptime, up, down, upTotal, downTotal, "CONNECTED");
        }

        @Override
        public void initializeClashMode(StringIterator modes, String currentMode) {
            // No-op.
        }

        @Override
        public void updateClashMode(String newMode) {
            // No-op.
        }

        @Override
        public void writeConnectionEvents(ConnectionEvents events) {
            // No-op.
        }

        @Override
        public void writeGroups(OutboundGroupIterator message) {
            // No-op.
        }

        @Override
        public void setDefaultLogLevel(int level) {
            // No-op.
        }
    }

    /**
     * Triggers a URL test through the status client. Returns 0 when the test
     * was triggered, -1 when no tunnel is running or the call failed.
     */
    public static int measureConnectedDelay(String url) {
        SingboxVpnService svc = INSTANCE.get();
        // The instance must exist and have a running tunnel before the status client is used.
        if (svc == null || !svc.running) {
            return -1;
        }
        CommandClient client = svc.statusClient;
        if (client == null) {
            return -1;
        }
        try {
            // A null url falls back to a built-in default target.
            String target = url != null ? url : "https://google.com/generate_204";
            client.urlTest(target);
            // A return of 0 means only that the test was requested; no delay value comes back from
            // here.
            return 0;
        } catch (Throwable t) {
            Log.w(TAG, "measureConnectedDelay failed", t);
            return -1;
        }
    }

    /** Visible only inside the package. */
    boolean isRunning() {
        return running;
    }

    // --- App lifecycle hook ------------------------------------------------

    /**
     * Ask any currently-running VPN service to tear down. Does nothing when
     * no instance exists.
     */
    public static void requestStop() {
        SingboxVpnService svc = INSTANCE.get();
        if (svc == null) {
            return;
        }
        // stopTunnel also stops the service when no tunnel is up.
        svc.stopTunnel();
    }

    /** Returns true when a tunnel is currently up. */
    public static boolean isAnyInstanceRunning() {
        SingboxVpnService svc = INSTANCE.get();
        // Only the instance held in INSTANCE is checked.
        return svc != null && svc.running;
    }
}
