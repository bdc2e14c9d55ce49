/*
 * Exercises each method-channel call of FlutterSingboxPlugin and its status event stream through
 * FlutterEngineHost, with a fresh Robolectric activity per test. Before each test the plugin is
 * attached and every status event is recorded. After each test detach destroys any service left
 * running, and the builder shadow's record is cleared so no test sees another's TUN. A status
 * event is a six-element list whose last element is the connection state, and states() pulls those
 * out so tests compare state sequences. Because host.call runs started services and the main
 * looper after each answer, assertions after it see the Android side already settled.
 */
package com.quaberia.flutter_singbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.VpnService;

import com.quaberia.flutter_singbox.example.FlutterEngineHost;
import com.quaberia.flutter_singbox.example.FlutterEngineHost.Answer;
import com.quaberia.flutter_singbox.shadows.ShadowVpnServiceBuilder;

import io.nekohasekai.libbox.CommandServerHandler;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** The channel calls and status events of jobs 1-10, through the plugin as the engine joins it. */
@RunWith(RobolectricTestRunner.class)
public class FlutterSingboxPluginTest {
    /**
     * The smallest config here is one tun inbound with a /30 IPv4 address and auto_route, plus one
     * direct outbound. Tests derive variants from it by plain string replacement, so the address
     * text must stay as written.
     */
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],"
            + "\"auto_route\":true}],\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}]}";

    /**
     * A thread-safe list, since events may be added outside the test thread while tests read or
     * clear it.
     */
    private final List<List<?>> events = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private Activity activity;
    private FlutterEngineHost host;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new FlutterEngineHost(new FlutterSingboxPlugin(), activity);
        host.attach();
        // Each event is cast to List, so an event of another shape fails in the listener with a
        // ClassCastException.
        host.listen(event -> events.add((List<?>) event));
    }

    @After
    public void detach() {
        host.detach();
        ShadowVpnServiceBuilder.reset();
    }

    /**
     * Alternating keys and values go into a HashMap, so null values are allowed. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key. Example: args("url", "x") gives
     * {url=x}.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Index 5 is the state: the tick test shows element 0 is a time and elements 1 to 4 are
     * numeric strings.
     */
    private List<Object> states() {
        List<Object> states = new ArrayList<>();
        for (List<?> event : events) {
            states.add(event.get(5));
        }
        return states;
    }

    /**
     * Callers then inspect the notification and builder, which call has already had the service
     * produce.
     */
    private void start() throws Exception {
        assertNull(host.call("startSingbox", args("config", CONFIG, "remark", "Home",
                "notificationDisconnectButtonName", "Stop")).error);
    }

    /**
     * Takes the first notification posted to the application's NotificationManager, and throws
     * IndexOutOfBoundsException if none was posted.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void initializeSingboxSetsUpTheCoreDirectories() throws Exception {
        assertNull(host.call("initializeSingbox", null).error);
        assertTrue(new File(context.getFilesDir(), "singbox").isDirectory());
        assertTrue(new File(context.getCacheDir(), "singbox").isDirectory());
    }

    @Test
    public void initializeSingboxFailsWhenSetupThrowsAndIsTriedAgain() throws Exception {
        // A plain file where the working directory should be makes setup fail. Once the file is
        // removed, a second initialize must succeed, so a failure does not stick.
        File working = new File(context.getFilesDir(), "singbox");
        assertTrue(working.createNewFile());
        assertEquals("INIT_FAILED", host.call("initializeSingbox", null).error);
        assertTrue(working.delete());
        assertNull(host.call("initializeSingbox", null).error);
    }

    @Test
    public void requestPermissionAnswersAtOnceWhenConsentIsHeld() throws Exception {
        // A null prepare result means VpnService.prepare returns no intent, so consent counts as
        // held and the answer is true without any activity. The notification permission is still
        // requested.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, host.call("requestPermission", null).value);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void requestPermissionAnswersTheConsentResult() throws Exception {
        // Denied comes first, because a grant sets the prepare result to null and would leave no
        // consent activity for a second round.
        for (boolean granted : new boolean[] {false, true}) {
            CompletableFuture<Answer> answer = host.send("requestPermission", null);
            // The answer stays pending until the consent activity returns.
            assertFalse(answer.isDone());
            assertTrue(host.answerConsent(granted));
            assertEquals(granted, answer.get(5, TimeUnit.SECONDS).value);
        }
    }

    @Test
    public void requestPermissionWithoutActivity() throws Exception {
        // The activity-bound host is detached first, so its service and looper work are torn down
        // before the replacement takes over the handlers. The @After method then detaches the
        // replacement.
        host.detach();
        host = new FlutterEngineHost(new FlutterSingboxPlugin(), null);
        host.attach();
        assertEquals("NO_ACTIVITY", host.call("requestPermission", null).error);
    }

    @Test
    public void startSingboxBringsTheTunnelUp() throws Exception {
        start();
        // Compares the exact sequence, so one event too many or too few fails here.
        assertEquals(List.of("CONNECTING", "CONNECTED", "CONNECTED"), states());
        Notification notification = notification();
        assertEquals("Home", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", notification.actions[0].title.toString());
        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.getLastEstablished();
        assertEquals(List.of("172.19.0.1/30"), builder.addresses);
        // With auto_route and no route_address, the routes fall back to both default routes. The
        // DNS server is the /30 address without its prefix.
        assertEquals(List.of("0.0.0.0/0", "::/0"), builder.routes);
        assertEquals(List.of("172.19.0.1"), builder.dnsServers);
    }

    @Test
    public void startSingboxRejectsAMissingOrBadConfig() throws Exception {
        // A call without config fails as BAD_ARGS, and unparsable JSON fails as START_FAILED.
        // Neither leaves a service running.
        assertEquals("BAD_ARGS", host.call("startSingbox", args("remark", "Home")).error);
        assertEquals("START_FAILED", host.call("startSingbox", args("config", "not json")).error);
        assertNull(host.service());
        assertEquals(false, host.call("isRunning", null).value);
    }

    @Test
    public void startSingboxWhileRunningRebuildsTheTunnel() throws Exception {
        start();
        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.getLastEstablished();
        events.clear();
        // Only the address differs, so the assertions can tell the rebuilt TUN from the first.
        assertNull(host.call("startSingbox", args("config", CONFIG.replace("172.19.0.1/30", "10.9.0.1/24"))).error);
        // The rebuild must close the first TUN's descriptor, not keep it open beside the new one.
        assertFalse(first.descriptor.getFileDescriptor().valid());
        assertEquals(List.of("10.9.0.1/24"), ShadowVpnServiceBuilder.getLastEstablished().addresses);
        // Only the last state is checked: the tunnel must end connected after the rebuild.
        assertEquals("CONNECTED", states().get(states().size() - 1));
        assertEquals(true, host.call("isRunning", null).value);
    }

    @Test
    public void statusEventsTickWhileConnectedAndStopOnCancel() throws Exception {
        start();
        events.clear();
        // 1500 ms allows at least one status tick, and runAndroid then drains what was posted to
        // the main looper.
        Thread.sleep(1500);
        host.runAndroid();
        assertFalse(events.isEmpty());
        List<?> tick = events.get(0);
        assertEquals(6, tick.size());
        // Element 0 must be a time in HH:MM:SS form. Four counters follow, all "0" with no
        // traffic, and then the state.
        assertTrue(tick.get(0).toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(List.of("0", "0", "0", "0", "CONNECTED"), tick.subList(1, 6));
        // After cancel no tick may reach the sink, even after the same wait.
        host.cancel();
        events.clear();
        Thread.sleep(1500);
        host.runAndroid();
        assertEquals(List.of(), events);
    }

    /**
     * This is the shared ending for every stop path. After Android work runs, the last two states
     * must be DISCONNECTING then DISCONNECTED, the TUN descriptor closed and the service destroyed
     * for stopping itself. isRunning must then answer false.
     */
    private void assertStopped(ShadowVpnServiceBuilder builder) throws Exception {
        host.runAndroid();
        assertEquals(List.of("DISCONNECTING", "DISCONNECTED"), states().subList(states().size() - 2, states().size()));
        assertFalse(builder.descriptor.getFileDescriptor().valid());
        assertNull(host.service());
        assertEquals(false, host.call("isRunning", null).value);
    }

    @Test
    public void stopSingboxTearsTheTunnelDown() throws Exception {
        start();
        assertNull(host.call("stopSingbox", null).error);
        assertStopped(ShadowVpnServiceBuilder.getLastEstablished());
    }

    @Test
    public void disconnectButtonRevokeAndCoreStopTakeTheStopPath() throws Exception {
        start();
        // Sends the disconnect button's PendingIntent as a tap would.
        notification().actions[0].actionIntent.send();
        assertStopped(ShadowVpnServiceBuilder.getLastEstablished());

        // Each path restarts first, since the previous one left nothing running.
        start();
        ((VpnService) host.service()).onRevoke();
        assertStopped(ShadowVpnServiceBuilder.getLastEstablished());

        start();
        // The core's stop request arrives through a private nested handler, so it is built by
        // reflection with the running service as its outer instance.
        Class<?> handlerType = Class.forName(SingboxVpnService.class.getName() + "$SingboxCommandServerHandler");
        java.lang.reflect.Constructor<?> constructor = handlerType.getDeclaredConstructor(SingboxVpnService.class);
        constructor.setAccessible(true);
        ((CommandServerHandler) constructor.newInstance(host.service())).serviceStop();
        assertStopped(ShadowVpnServiceBuilder.getLastEstablished());
    }

    @Test
    public void stopSingboxWithNothingRunning() throws Exception {
        assertNull(host.call("stopSingbox", null).error);
        // Stopping with nothing running answers without error and emits no status event.
        assertEquals(List.of(), events);
    }

    @Test
    public void isRunningFollowsTheTunnel() throws Exception {
        assertEquals(false, host.call("isRunning", null).value);
        start();
        assertEquals(true, host.call("isRunning", null).value);
    }

    @Test
    public void getCoreVersionGivesTheCoreVersion() throws Exception {
        // The answer must equal libbox's own version string.
        assertEquals(io.nekohasekai.libbox.Libbox.version(), host.call("getCoreVersion", null).value);
    }

    /**
     * Two loopback outbounds: a direct one at port 1 first, and a socks one tagged proxy at the
     * given port. A delay measured against the listener shows the proxy-tagged outbound was
     * chosen.
     */
    private static String proxyConfig(int port) {
        return "{\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\",\"server\":\"127.0.0.1\",\"server_port\":1},"
                + "{\"type\":\"socks\",\"tag\":\"proxy\",\"server\":\"127.0.0.1\",\"server_port\":" + port + "}]}";
    }

    @Test
    public void getServerDelayConnectsToTheProxyServer() throws Exception {
        // A backlog of 1 is enough: the kernel completes the TCP handshake without accept being
        // called, which is all a connect needs.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int delay = (Integer) host.call("getServerDelay", args("config", proxyConfig(listener.getLocalPort()))).value;
            assertTrue(delay >= 0);
        }
    }

    @Test
    public void getServerDelayFailsWithoutAReachableProxy() throws Exception {
        int closedPort;
        // The port comes from a listener that is closed right away, so a connect to it is refused.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = listener.getLocalPort();
        }
        // Failure is -1, not an error answer, in three cases: a refused proxy, a config without a
        // proxy outbound, and unparsable JSON.
        assertEquals(-1, host.call("getServerDelay", args("config", proxyConfig(closedPort))).value);
        assertEquals(-1, host.call("getServerDelay", args("config", CONFIG)).value);
        assertEquals(-1, host.call("getServerDelay", args("config", "not json")).value);
    }

    @Test
    public void getConnectedServerDelaySendsAUrlTestThroughTheTunnel() throws Exception {
        // Before start there is no tunnel, so the answer is -1. After start with only a direct
        // outbound it is 0.
        assertEquals(-1, host.call("getConnectedServerDelay", args("url", "https://example.com")).value);
        start();
        assertEquals(0, host.call("getConnectedServerDelay", args("url", "https://example.com")).value);
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        // Unknown method names get notImplemented rather than an error code.
        assertTrue(host.call("connect", null).notImplemented);
    }
}
