// Stand-in for Android's VpnService.Builder under Robolectric, whose own builder can't run on the
// JVM: it keeps what is set, checks packages against the PackageManager and establishes a pipe.
package com.quaberia.flutter_singbox.shadows;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    /** The descriptor establish() handed out. */
    public ParcelFileDescriptor descriptor;

    /** The builder that last established a tunnel, or null. */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    public static void reset() {
        lastEstablished = null;
    }

    /**
     * Android rejects an invalid address or prefix length with IllegalArgumentException; this
     * method and the next two record whatever they are given.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        allowedApplications.add(checkInstalled(packageName));
        return realBuilder;
    }

    /**
     * Android throws UnsupportedOperationException when allowed and disallowed applications are
     * mixed on one builder; this stub fills both lists.
     */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        disallowedApplications.add(checkInstalled(packageName));
        return realBuilder;
    }

    private String checkInstalled(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return packageName;
    }

    /**
     * Never null, unlike Android; the write end is closed, so reads see end of stream.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        descriptor = pipe[0];
        lastEstablished = this;
        return descriptor;
    }
}
