/*
 * Drives the plugin end to end under Robolectric, the way a Flutter app would. It reads a JSON
 * config and rewrites any loopback proxy outbound to a port it holds open, then attaches the
 * plugin through FlutterEngineHost with a real activity. It then walks through initialize,
 * permission, version, delay, start, status, stop and detach, printing each answer. Most steps go
 * through host.call, so started services and main-looper work settle before the next step.
 * requestPermission is sent without waiting, because a consent answer only comes once
 * answerConsent plays the consent activity. The listener socket stays open for the whole run, so
 * the rewritten port keeps accepting connections.
 */
package com.quaberia.flutter_singbox.example;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quaberia.flutter_singbox.FlutterSingboxPlugin;
import com.quaberia.flutter_singbox.shadows.ShadowVpnServiceBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Runs the plugin as a Flutter app would, against the config file given by -Dconfig (remark,
 * button and url by -Dremark, -Dbutton and -Durl), printing every answer and status event.
 * A proxy outbound whose server is 127.0.0.1 is pointed at a listener that the example opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SingboxExample {

    @Test
    public void run() throws Exception {
        // The path defaults to example/config.json relative to the working directory, and the
        // whole file is read at once as UTF-8.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config", "example/config.json"))),
                StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port. Nothing calls accept, so connects wait
        // in the backlog of 50, and the try releases the port at the end.
        try (ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            config = pointLocalProxyAt(config, listener.getLocalPort());
            // setup() takes the activity through create, start and resume, so the plugin can start
            // an activity for a result from it.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FlutterEngineHost host = new FlutterEngineHost(new FlutterSingboxPlugin(), activity);
            host.attach();
            // The status listener is registered before any call, so events fired during
            // startSingbox are printed too.
            host.listen(event -> System.out.println("status event: " + event));

            print("initializeSingbox", host.call("initializeSingbox", null));
            // Sent without waiting, because when consent is still needed the answer only arrives
            // after answerConsent, which could not run while call blocked on get.
            Future<FlutterEngineHost.Answer> permission = host.send("requestPermission", null);
            // answerConsent returns false when the plugin started no activity for a result, and
            // then nothing extra is printed.
            if (host.answerConsent(true)) {
                System.out.println("VPN consent asked for and granted");
            }
            print("requestPermission", permission.get(15, TimeUnit.SECONDS));
            print("getCoreVersion", host.call("getCoreVersion", null));
            print("getServerDelay", host.call("getServerDelay", Map.of("config", config)));

            // HashMap rather than Map.of, because remark and button are null when their properties
            // are unset, and Map.of rejects null values.
            Map<String, Object> start = new HashMap<>();
            start.put("config", config);
            start.put("remark", System.getProperty("remark"));
            start.put("notificationDisconnectButtonName", System.getProperty("button"));
            print("startSingbox", host.call("startSingbox", start));
            printService(host);
            print("isRunning", host.call("isRunning", null));
            // Long enough for a status tick of the status client.
            Thread.sleep(1500);
            // Running Android work again after the wait delivers anything posted to the main
            // looper, so the tick reaches the status listener.
            host.runAndroid();
            Map<String, Object> url = new HashMap<>();
            url.put("url", System.getProperty("url"));
            print("getConnectedServerDelay", host.call("getConnectedServerDelay", url));
            print("stopSingbox", host.call("stopSingbox", null));
            print("isRunning", host.call("isRunning", null));
            // Still inside the try, so the listener stays open until detach has destroyed the
            // service and idled the looper.
            host.detach();
        }
    }

    private static String pointLocalProxyAt(String config, int port) throws Exception {
        JSONObject root = new JSONObject(config);
        JSONArray outbounds = root.optJSONArray("outbounds");
        // optJSONArray gives null when outbounds is absent or not an array, and the null check in
        // the condition then skips the loop.
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if ("proxy".equals(outbound.optString("tag")) && "127.0.0.1".equals(outbound.optString("server"))) {
                outbound.put("server_port", port);
                System.out.println("proxy outbound pointed at a local listener on port " + port);
            }
        }
        return root.toString();
    }

    private static void print(String method, FlutterEngineHost.Answer answer) {
        System.out.println(method + " -> " + answer);
    }

    private static void printService(FlutterEngineHost host) {
        // No service is held when the start failed or the service stopped itself and was
        // destroyed.
        if (host.service() == null) {
            System.out.println("no service running");
            return;
        }
        NotificationManager manager =
                (NotificationManager) host.service().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads back what the service posted through Robolectric's NotificationManager shadow.
        // actions[0] is the disconnect action whose title came from the button property.
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ", text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ", button=" + notification.actions[0].title);
        }
        // The shadow records the last VpnService.Builder that established a TUN, so the printed
        // values are what the plugin asked Android for.
        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.getLastEstablished();
        System.out.println("VPN builder: addresses=" + builder.addresses + ", routes=" + builder.routes
                + ", dns=" + builder.dnsServers + ", allowed=" + builder.allowedApplications
                + ", disallowed=" + builder.disallowedApplications);
    }
}
