package com.quaberia.flutter_singbox;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards status snapshots to the Flutter EventChannel sink on the main
 * thread.
 *
 * <p>Each snapshot has six fixed slots in fixed order.
 */
public final class StatusEventBridge {

    private StatusEventBridge() {
    }

    /**
     * Volatile because setSink and emit may run on different threads.
     */
    private static volatile EventChannel.EventSink sink;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Sets or clears the event sink. */
    static void setSink(EventChannel.EventSink s) {
        sink = s;
    }

    /**
     * Emit a status snapshot to the Dart side if a subscriber is attached.
     */
    public static void emit(
            String uptime,
            long uplinkBytes,
            long downlinkBytes,
            long uplinkTotal,
            long downlinkTotal,
            String state) {
        EventChannel.EventSink s = sink;
        if (s == null) {
            return;
        }
        // Positions are fixed: uptime, uplink, downlink, uplink total, downlink total, state.
        // Numbers are sent as strings.
        List<String> payload = new ArrayList<>(6);
        payload.add(uptime);
        payload.add(String.valueOf(uplinkBytes));
        payload.add(String.valueOf(downlinkBytes));
        payload.add(String.valueOf(uplinkTotal));
        payload.add(String.valueOf(downlinkTotal));
        payload.add(state);
        // EventSink must be called on the main thread. The sink is read again inside the post, so
        // a sink cleared after posting drops the event.
        MAIN.post(() -> {
            EventChannel.EventSink current = sink;
            if (current != null) {
                current.success(payload);
            }
        });
    }

    public static void emitState(String state) {
        // A state-only event: zero counters and zero uptime.
        emit("00:00:00", 0, 0, 0, 0, state);
    }
}
