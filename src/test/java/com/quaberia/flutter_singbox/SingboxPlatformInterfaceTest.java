/*
 * Calls SingboxPlatformInterface the way the core does, against a SingboxVpnService that is
 * created but never started. The calls cover TUN opening through a libbox CommandServer, interface
 * control, connection owner lookup, interface listing, the default interface monitor and system
 * certificate export. Each test gets a new service and platform, and afterwards the platform is
 * closed before the service is destroyed and the builder record is cleared. Networks are faked
 * through Robolectric's ConnectivityManager shadow and matched to the JVM's own interfaces, so the
 * loopback interface lo must exist on the host running the tests.
 */
package com.quaberia.flutter_singbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.system.OsConstants;

import com.quaberia.flutter_singbox.shadows.ShadowVpnServiceBuilder;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.StringIterator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs 11-16: SingboxPlatformInterface called as the core calls it. */
@RunWith(RobolectricTestRunner.class)
public class SingboxPlatformInterfaceTest {
    private ServiceController<SingboxVpnService> controller;
    private SingboxVpnService service;
    private SingboxPlatformInterface platform;
    private ConnectivityManager connectivity;

    @Before
    public void create() {
        // Only onCreate runs and onStartCommand is never called, so the service opens no tunnel of
        // its own.
        controller = Robolectric.buildService(SingboxVpnService.class).create();
        service = controller.get();
        platform = new SingboxPlatformInterface(service);
        connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void close() {
        platform.close();
        controller.destroy();
        ShadowVpnServiceBuilder.reset();
    }

    /** Has the core open the TUN of a config with this tun inbound. */
    private ShadowVpnServiceBuilder openTun(String tun) throws Exception {
        // A CommandServer with a null handler and this platform makes the core parse the config
        // and call back into the platform to open the TUN. The tun fields are spliced in as raw
        // JSON text, so callers must pass valid key-value pairs.
        new CommandServer(null, platform).startOrReloadService(
                "{\"inbounds\":[{\"type\":\"tun\"," + tun + "}]}", new OverrideOptions());
        return ShadowVpnServiceBuilder.getLastEstablished();
    }

    /**
     * Drains a libbox StringIterator into a list. The iterator is used up, so each read needs a
     * fresh one from its source.
     */
    private static List<String> list(StringIterator iterator) {
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

    @Test
    public void openTunEstablishesAndASecondOpenClosesTheFirst() throws Exception {
        // Two addresses, explicit routes and one excluded package. Only the IPv4 address, without
        // its prefix, becomes a DNS server, and the IPv6 one does not.
        ShadowVpnServiceBuilder first = openTun("\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],"
                + "\"auto_route\":true,\"route_address\":[\"10.0.0.0/8\",\"fc00::/7\"],"
                + "\"exclude_package\":[\"com.quaberia.flutter_singbox\"]");
        assertEquals(List.of("172.19.0.1/30", "fdfe::1/126"), first.addresses);
        assertEquals(List.of("10.0.0.0/8", "fc00::/7"), first.routes);
        assertEquals(List.of("172.19.0.1"), first.dnsServers);
        assertEquals(List.of("com.quaberia.flutter_singbox"), first.disallowedApplications);
        assertTrue(first.descriptor.getFileDescriptor().valid());

        // Opening a second TUN must close the first descriptor, and closing the platform closes
        // the current one.
        ShadowVpnServiceBuilder second = openTun("\"address\":\"172.19.0.1/30\"");
        assertFalse(first.descriptor.getFileDescriptor().valid());
        platform.close();
        assertFalse(second.descriptor.getFileDescriptor().valid());
    }

    @Test
    public void openTunRoutesFallBackToEverythingOnlyWithAutoRoute() throws Exception {
        assertEquals(List.of("0.0.0.0/0", "::/0"),
                openTun("\"address\":\"172.19.0.1/30\",\"auto_route\":true").routes);
        assertEquals(List.of(), openTun("\"address\":\"172.19.0.1/30\"").routes);
    }

    @Test
    public void openTunSkipsAnUnknownPackage() throws Exception {
        // The package that is not installed is skipped without failing the open, and only the
        // installed one is allowed.
        assertEquals(List.of("com.quaberia.flutter_singbox"), openTun("\"address\":\"172.19.0.1/30\","
                + "\"include_package\":[\"com.example.missing\",\"com.quaberia.flutter_singbox\"]").allowedApplications);
    }

    @Test
    public void autoDetectInterfaceControlThrowsWhenAndroidRefuses() {
        // The call must raise an exception when Android refuses, not return quietly.
        assertThrows(Exception.class, () -> platform.autoDetectInterfaceControl(3));
    }

    @Test
    public void findConnectionOwnerNamesThePackagesOfTheUid() throws Exception {
        // Reads whatever uid the shadow reports for a lookup, so the packages can be tied to it.
        // Protocol 6 is TCP.
        int uid = connectivity.getConnectionOwnerUid(6, null, null);
        // Two packages share the uid: the owner's user name is the first, and all of them are
        // listed in order.
        shadowOf(service.getPackageManager()).setPackagesForUid(uid, "com.example.a", "com.example.b");
        ConnectionOwner owner = platform.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443);
        assertEquals(uid, owner.getUserId());
        assertEquals("com.example.a", owner.getUserName());
        assertEquals(List.of("com.example.a", "com.example.b"), list(owner.getAndroidPackageNames()));
    }

    /**
     * Registers a fake network whose link properties name the interface and give one scoped
     * link-local IPv6 DNS server. Its capabilities get the transport and the listed capabilities.
     * For TRANSPORT_VPN, NOT_VPN is removed, so the network reads as a VPN.
     */
    private Network network(int id, String name, int transport, int... capabilities) throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        shadowOf(connectivity).addNetwork(network, null);
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(name);
        // %1 is a scope id, and the later expected DNS string has it stripped.
        properties.addDnsServer(InetAddress.getByName("fe80::1%1"));
        shadowOf(connectivity).setLinkProperties(network, properties);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        if (transport == NetworkCapabilities.TRANSPORT_VPN) {
            shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        }
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        shadowOf(connectivity).setNetworkCapabilities(network, caps);
        return network;
    }

    @Test
    public void getInterfacesMatchesNetworksToJavaInterfaces() throws Exception {
        // Clears the shadow's default networks, so only the three registered below exist.
        shadowOf(connectivity).clearAllNetworks();
        // Wi-Fi and cellular both name the JVM's lo, while missing0 has no Java interface and must
        // be dropped, leaving two results.
        network(1, "lo", NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        network(2, "lo", NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        network(3, "missing0", NetworkCapabilities.TRANSPORT_ETHERNET);
        java.net.NetworkInterface lo = java.net.NetworkInterface.getByName("lo");

        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        List<io.nekohasekai.libbox.NetworkInterface> found = new ArrayList<>();
        while (interfaces.hasNext()) {
            found.add(interfaces.next());
        }
        assertEquals(2, found.size());
        // Sorted by type so Wi-Fi comes first, and cellular is expected to have type 1.
        found.sort((a, b) -> a.getType() - b.getType());
        io.nekohasekai.libbox.NetworkInterface wifi = found.get(0);
        assertEquals("lo", wifi.getName());
        assertEquals(lo.getIndex(), wifi.getIndex());
        assertEquals(lo.getMTU(), wifi.getMTU());
        assertEquals(List.of("fe80:0:0:0:0:0:0:1"), list(wifi.getDNSServer()));
        assertTrue(list(wifi.getAddresses()).contains("127.0.0.1/8"));
        // Only up, running and loopback are checked, and point-to-point must be absent. All other
        // flags are masked off.
        int upLoopback = OsConstants.IFF_UP | OsConstants.IFF_RUNNING | OsConstants.IFF_LOOPBACK;
        assertEquals(upLoopback, wifi.getFlags() & (upLoopback | OsConstants.IFF_POINTOPOINT));
        // Wi-Fi lacks NOT_METERED here, so it counts as metered. Cellular was given NOT_METERED
        // and does not.
        assertTrue(wifi.getMetered());
        io.nekohasekai.libbox.NetworkInterface cellular = found.get(1);
        assertEquals(1, cellular.getType());
        // Cellular has no INTERNET capability here and must report IFF_UP clear, although it names
        // the same lo interface.
        assertEquals(0, cellular.getFlags() & OsConstants.IFF_UP);
        assertFalse(cellular.getMetered());
    }

    @Test
    public void defaultInterfaceMonitorPublishesTheUnderlyingNetwork() throws Exception {
        shadowOf(connectivity).clearAllNetworks();
        // The VPN network is registered first but must be skipped, so the monitor reports the
        // underlying Wi-Fi.
        network(1, "tun9", NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Network wifi = network(2, "lo", NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        int index = java.net.NetworkInterface.getByName("lo").getIndex();
        List<String> updates = new ArrayList<>();
        io.nekohasekai.libbox.InterfaceUpdateListener listener =
                (name, interfaceIndex, expensive, constrained) -> updates.add(name + "/" + interfaceIndex + "/" + expensive);

        platform.startDefaultInterfaceMonitor(listener);
        // The monitor must have registered a callback, and the test drives the first one by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(wifi);
        callback.onLost(wifi);
        // Start and onAvailable each report lo with its index and expensive true, because Wi-Fi is
        // metered. Loss reports an empty name, index -1 and false.
        assertEquals(List.of("lo/" + index + "/true", "lo/" + index + "/true", "/-1/false"), updates);

        platform.closeDefaultInterfaceMonitor(listener);
        // Closing must unregister the callback, and a late call on the old callback must not reach
        // the listener.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        callback.onAvailable(wifi);
        assertEquals(3, updates.size());
    }

    /** The Android CA store, which the JVM lacks, holding one certificate. */
    public static final class CaStore extends KeyStoreSpi {
        /**
         * Set by the certificate test before the provider is registered. Every alias returns this
         * one certificate.
         */
        static Certificate ca;

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(List.of("system:ca")); }
        @Override public Certificate engineGetCertificate(String alias) { return ca; }
        /**
         * Load ignores its stream and password, so KeyStore.load on this store succeeds with any
         * input.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { }
        /**
         * Reports any alias as present and the size as 1, which matches the single alias listed
         * above.
         */
        @Override public boolean engineContainsAlias(String alias) { return true; }
        @Override public int engineSize() { return 1; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return true; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
    }

    @Test
    public void systemCertificatesExportsTheCaStoreAsPem() throws Exception {
        // With no AndroidCAStore provider in the JVM, the export yields an empty list rather than
        // failing.
        assertEquals(List.of(), list(platform.systemCertificates()));

        // A fixed DER-encoded X.509 certificate, given as Base64.
        byte[] der = Base64.getDecoder().decode("MIIBPDCB46ADAgECAghRmvc+5/u8tzAKBggqhkjOPQQDAjASMRAwDgYDVQQDEwdUZXN0IENBMCAXDTI2MTIxODA" +
            "wMTEyMloYDzIxMjYxMTI0MDAxMTIyWjASMRAwDgYDVQQDEwdUZXN0IENBMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQ" +
            "cDQgAEn9PJ+KiwsR/4l6+MIhcpn/VkZqzWCNK7RNZDgyf0COfJ/HtL6kQ78BDrg3NN5Tlqa1YgsBlATZPt6+zC" +
            "3pGmhKMhMB8wHQYDVR0OBBYEFF3T8daK2LpJYyZhpxEZx8KB1+zFMAoGCCqGSM49BAMCA0gAMEUCIQDgt8tV4f6" +
            "VaEkqKNkTPZ5voLfLYPu1a8Iy5atvAN4jSAIgav1g3G7rhnERl1BMUS/+uZ/q9rVtKSHf20nbWWnfJg8=");
        CaStore.ca = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        // Registers CaStore under the KeyStore type AndroidCAStore, the type the platform code is
        // expected to request.
        Provider provider = new Provider("TestAndroidCAStore", "1", "") { };
        provider.put("KeyStore.AndroidCAStore", CaStore.class.getName());
        Security.addProvider(provider);
        try {
            // Expected PEM: the DER re-encoded as one unwrapped Base64 line between the BEGIN and
            // END markers, with no trailing newline.
            assertEquals(List.of("-----BEGIN CERTIFICATE-----\n" + Base64.getEncoder().encodeToString(der)
                    + "\n-----END CERTIFICATE-----"), list(platform.systemCertificates()));
        } finally {
            // Removing the provider in finally keeps it out of later tests in the same JVM, even
            // when the assertion fails.
            Security.removeProvider(provider.getName());
        }
    }
}
