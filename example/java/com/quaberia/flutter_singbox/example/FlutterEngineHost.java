package com.quaberia.flutter_singbox.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Plays the Flutter engine's part under Robolectric: attaches a plugin to the engine and to an
 * activity, delivers channel calls and activity results, and listens to events. It also plays
 * Android's part where Robolectric does not: it runs the services that the plugin started and
 * destroys them once they stop themselves, and it answers the VPN consent activity.
 */
public final class FlutterEngineHost implements BinaryMessenger, ActivityPluginBinding {
    public static final String METHOD_CHANNEL = "flutter_singbox";
    public static final String STATUS_CHANNEL = "flutter_singbox/status";

    private final Map<String, Object> handlers = new ConcurrentHashMap<>();
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
    private final Application context = RuntimeEnvironment.getApplication();
    private final FlutterPlugin plugin;
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final Activity activity;
    private ServiceController<? extends Service> service;
    private int startId;

    /** The activity may be null: the plugin is then attached to the engine alone. */
    public FlutterEngineHost(FlutterPlugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
        this.binding = new FlutterPlugin.FlutterPluginBinding(context, this);
    }

    /** What a channel call was answered with. */
    public static final class Answer {
        public final Object value;
        /** The error code, or null when the call succeeded. */
        public final String error;
        public final boolean notImplemented;

        Answer(Object value, String error, boolean notImplemented) {
            this.value = value;
            this.error = error;
            this.notImplemented = notImplemented;
        }

        @Override
        public String toString() {
            if (notImplemented) {
                return "not implemented";
            }
            return error != null ? "error " + error + " (" + value + ")" : String.valueOf(value);
        }
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void attach() {
        plugin.onAttachedToEngine(binding);
        if (activity != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(this);
        }
    }

    /** Detaches the plugin and destroys the service it left running. */
    public void detach() {
        if (activity != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(binding);
        if (service != null) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void listen(EventChannel.EventSink sink) {
        ((EventChannel.StreamHandler) handlers.get(STATUS_CHANNEL)).onListen(null, sink);
    }

    public void cancel() {
        ((EventChannel.StreamHandler) handlers.get(STATUS_CHANNEL)).onCancel(null);
    }

    /** Sends a call on the method channel; the answer may come later. */
    public CompletableFuture<Answer> send(String method, Map<String, Object> arguments) {
        CompletableFuture<Answer> answer = new CompletableFuture<>();
        MethodChannel.MethodCallHandler handler =
                (MethodChannel.MethodCallHandler) handlers.get(METHOD_CHANNEL);
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.complete(new Answer(result, null, false));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.complete(new Answer(errorMessage, errorCode, false));
            }

            @Override
            public void notImplemented() {
                answer.complete(new Answer(null, null, true));
            }
        });
        return answer;
    }

    /** Sends a call, waits for its answer, then lets Android act on what the call asked for. */
    public Answer call(String method, Map<String, Object> arguments) throws Exception {
        Answer answer = send(method, arguments).get(15, TimeUnit.SECONDS);
        runAndroid();
        return answer;
    }

    /**
     * Starts the services that were asked for, destroys a service that stopped itself, and runs
     * what is queued on the main looper.
     */
    public void runAndroid() throws Exception {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            if (service == null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            destroyIfStopped();
        }
        destroyIfStopped();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void destroyIfStopped() {
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** The running service, or null. */
    public Service service() {
        return service == null ? null : service.get();
    }

    /**
     * Answers the consent activity that was started for a result, as the user would. Returns false
     * when none was started.
     */
    public boolean answerConsent(boolean granted) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        if (granted) {
            // Android asks no more once consent is held.
            ShadowVpnService.setPrepareResult(null);
        }
        int resultCode = granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            if (listener.onActivityResult(request.requestCode, resultCode, null)) {
                break;
            }
        }
        return true;
    }
}
