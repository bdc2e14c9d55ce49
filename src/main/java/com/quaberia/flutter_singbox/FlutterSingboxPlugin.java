/*
 * Bridges Dart calls on the flutter_singbox method channel to the libbox core and to
 * SingboxVpnService, and passes status events out through an event channel. Most calls are queued
 * on one background thread, so they run one at a time in arrival order and answer their Result
 * from that thread. requestPermission runs on the calling thread instead, because it needs the
 * current Activity. Libbox setup happens lazily before initialize or start, and the Activity is
 * tracked across attach and config-change cycles.
 */
package com.quaberia.flutter_singbox;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.SetupOptions;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as an ActivityResultListener so the result of the VPN consent dialog comes back to
 * onActivityResult.
 */
public class FlutterSingboxPlugin implements FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {

    private static final String TAG = "FlutterSingbox";
    /**
     * onActivityResult matches only the VPN code; the notification code is passed to
     * requestPermissions but is not matched anywhere in this class.
     */
    private static final int REQUEST_CODE_VPN_PERMISSION = 51969;
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 51970;

    private Context applicationContext;
    private Activity activity;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Result of the one requestPermission call waiting on the VPN consent dialog, or null when no
     * call is waiting.
     */
    private MethodChannel.Result pendingPermissionResult;
    /**
     * One worker thread runs tasks strictly one after another, so a slow delay measurement holds
     * back a later startSingbox or stopSingbox.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Becomes true only after Libbox.setup returns, and is read and written under the instance
     * lock in ensureLibboxSetup.
     */
    private boolean libboxSetupDone = false;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();

        methodChannel = new MethodChannel(binding.getBinaryMessenger(), "flutter_singbox");
        eventChannel = new EventChannel(binding.getBinaryMessenger(), "flutter_singbox/status");

        // StatusEventBridge holds the sink while a Dart listener is subscribed; it is set back to
        // null on cancel and on detach.
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                StatusEventBridge.setSink(events);
            }

            @Override
            public void onCancel(Object arguments) {
                StatusEventBridge.setSink(null);
            }
        });

        methodChannel.setMethodCallHandler(this::onMethodCall);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        StatusEventBridge.setSink(null);
        // shutdown lets tasks that are already queued finish, but any later submit is rejected.
        executor.shutdown();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Registered again on every attach, because a config change gives a new binding.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // While no Activity is attached, requestPermission answers NO_ACTIVITY.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the VPN consent result is consumed; other codes return false so other listeners can
        // handle them. RESULT_OK maps to true, and any other code, such as the user backing out,
        // maps to false.
        if (requestCode == REQUEST_CODE_VPN_PERMISSION && pendingPermissionResult != null) {
            boolean granted = resultCode == Activity.RESULT_OK;
            pendingPermissionResult.success(granted);
            pendingPermissionResult = null;
            return true;
        }
        return false;
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "initializeSingbox":
                // Once setup has succeeded, repeated initializeSingbox calls return success at
                // once.
                executor.submit(() -> {
                    try {
                        ensureLibboxSetup();
                        result.success(null);
                    } catch (Throwable t) {
                        Log.e(TAG, "initializeSingbox failed", t);
                        result.error("INIT_FAILED", t.getMessage(), null);
                    }
                });
                break;

            case "requestPermission":
                requestPermissions(result);
                break;

            case "startSingbox": {
                // remark and the button name are optional; config is checked before anything is
                // queued, so a missing config fails immediately with BAD_ARGS.
                String remark = call.argument("remark");
                String config = call.argument("config");
                String disconnectButton = call.argument("notificationDisconnectButtonName");
                if (config == null) {
                    result.error("BAD_ARGS", "config is required", null);
                    return;
                }
                executor.submit(() -> {
                    try {
                        ensureLibboxSetup();
                        // checkConfig runs before the intent is built, so a config it rejects ends
                        // in START_FAILED and the service is never started.
                        Libbox.checkConfig(config);
                        Intent svc = new Intent(applicationContext, SingboxVpnService.class);
                        svc.setAction(SingboxVpnService.ACTION_START);
                        svc.putExtra(SingboxVpnService.EXTRA_CONFIG, config);
                        svc.putExtra(SingboxVpnService.EXTRA_REMARK, remark != null ? remark : "Example Tunnel");
                        svc.putExtra(SingboxVpnService.EXTRA_DISCONNECT_BUTTON, disconnectButton);
                        // From Android O onward the service is started as a foreground service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            applicationContext.startForegroundService(svc);
                        } else {
                            applicationContext.startService(svc);
                        }
                        // Success means the start intent was sent, not that the tunnel is up.
                        result.success(null);
                    } catch (Throwable t) {
                        Log.e(TAG, "startSingbox failed", t);
                        result.error("START_FAILED", t.getMessage(), null);
                    }
                });
                break;
            }

            case "stopSingbox":
                executor.submit(() -> {
                    try {
                        // Stop is requested through a static call on SingboxVpnService rather than
                        // through an intent.
                        SingboxVpnService.requestStop();
                        result.success(null);
                    } catch (Throwable t) {
                        Log.e(TAG, "stopSingbox failed", t);
                        result.error("STOP_FAILED", t.getMessage(), null);
                    }
                });
                break;

            case "isRunning":
                executor.submit(() -> result.success(SingboxVpnService.isAnyInstanceRunning()));
                break;

            case "getCoreVersion":
                executor.submit(() -> {
                    try {
                        result.success(Libbox.version());
                    } catch (Throwable t) {
                        // Fall back to a generic name if the version can't be read.
                        result.success("sing-box");
                    }
                });
                break;

            case "getConnectedServerDelay": {
                String url = call.argument("url");
                executor.submit(() -> {
                    try {
                        // url may be null and is passed on unchanged; any exception becomes -1
                        // instead of an error reply.
                        result.success(SingboxVpnService.measureConnectedDelay(url));
                    } catch (Throwable t) {
                        Log.e(TAG, "getConnectedServerDelay failed", t);
                        // -1 signals failure.
                        result.success(-1);
                    }
                });
                break;
            }

            case "getServerDelay": {
                String config = call.argument("config");
                // measureTcpDelay catches its own failures and returns -1, so this task needs no
                // try block.
                executor.submit(() -> result.success(measureTcpDelay(config)));
                break;
            }

            default:
                result.notImplemented();
        }
    }

    private void requestPermissions(MethodChannel.Result result) {
        if (activity == null) {
            result.error("NO_ACTIVITY", "Plugin not attached to an Activity", null);
            return;
        }
        // On Android 13 and later, notification permission is requested without waiting for the
        // answer, and the VPN check below goes ahead at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Best-effort; we still require the VPN permission below.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_CODE_POST_NOTIFICATIONS);
            }
        }
        // prepare returns null when the app already holds VPN consent, so the call is answered
        // true at once; otherwise the returned intent opens the system consent dialog.
        Intent intent = VpnService.prepare(activity);
        if (intent == null) {
            result.success(true);
        } else {
            // Completed later by onActivityResult. A call still waiting on an earlier dialog is
            // answered first, so its Result is not dropped.
            if (pendingPermissionResult != null) {
                pendingPermissionResult.error("PERMISSION_SUPERSEDED",
                        "A newer requestPermission call took its place", null);
            }
            // Only one Result is kept, because a newer call replaces any earlier one.
            pendingPermissionResult = result;
            activity.startActivityForResult(intent, REQUEST_CODE_VPN_PERMISSION);
        }
    }

    /**
     * Measures a TCP connect to the server of the outbound tagged `proxy`
     * in `outbounds`. Returns a latency in ms, or -1 on failure.
     */
    private static int measureTcpDelay(String config) {
        // A null or empty config, a parse error, a missing outbounds array, or a proxy entry
        // without server or server_port all give -1.
        if (config == null || config.isEmpty()) return -1;
        String host = null;
        int port = 0;
        try {
            JSONObject root = new JSONObject(config);
            JSONArray outbounds = root.optJSONArray("outbounds");
            if (outbounds == null) return -1;
            // Example: outbounds [{tag:direct},{tag:proxy,server:h,server_port:443}] skips the
            // first entry, takes h and 443 from the second, then stops the loop.
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject o = outbounds.optJSONObject(i);
                if (o == null) continue;
                // Only the first outbound tagged `proxy` is used.
                if ("proxy".equals(o.optString("tag"))) {
                    host = o.optString("server", null);
                    port = o.optInt("server_port", 0);
                    break;
                }
            }
        } catch (Throwable t) {
            return -1;
        }
        if (host == null || port == 0) return -1;

        // The InetSocketAddress is built after start, so its hostname lookup counts toward the
        // delay; a host that cannot be resolved makes connect throw and gives -1.
        long start = System.currentTimeMillis();
        try (Socket s = new Socket()) {
            // connect waits at most 3000 ms, and a timeout also returns -1.
            s.connect(new InetSocketAddress(host, port), 3000);
            return (int) (System.currentTimeMillis() - start);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Sets up libbox once; later calls do nothing.
     */
    private synchronized void ensureLibboxSetup() throws Exception {
        if (libboxSetupDone) return;
        File filesDir = applicationContext.getFilesDir();
        File working = new File(filesDir, "singbox");
        // Working files go under filesDir/singbox and temporary files under cacheDir/singbox,
        // while the base path is filesDir itself.
        File tempDir = new File(applicationContext.getCacheDir(), "singbox");
        if (!working.exists()) working.mkdirs();
        if (!tempDir.exists()) tempDir.mkdirs();

        SetupOptions opts = new SetupOptions();
        opts.setBasePath(filesDir.getAbsolutePath());
        opts.setWorkingPath(working.getAbsolutePath());
        opts.setTempPath(tempDir.getAbsolutePath());
        opts.setCommandServerListenPort(8964);
        opts.setCommandServerSecret("<COMMAND_SERVER_SECRET>");
        Libbox.setup(opts);
        // The flag is set last, so if any earlier step throws it stays false and a later call runs
        // setup again from the start.
        libboxSetupDone = true;
    }
}
