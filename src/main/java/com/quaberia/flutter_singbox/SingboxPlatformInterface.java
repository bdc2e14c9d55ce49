/*
 * Connects the sing-box core (libbox) to Android's VpnService. It opens the TUN device, protects
 * outgoing sockets, maps connections to app uids, lists network interfaces, exports the system CA
 * certificates and watches the non-VPN default network. openTun builds the tunnel and keeps its
 * ParcelFileDescriptor so closeTun can release it later. startDefaultInterfaceMonitor stores the
 * listener before pushing updates through publishUpdate, and closeDefaultInterfaceMonitor clears
 * it again. close() tears down the monitor first and then the TUN.
 */
package com.quaberia.flutter_singbox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.OsConstants;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Android implementation of sing-box's PlatformInterface.
 */
public class SingboxPlatformInterface implements PlatformInterface {
    private static final String TAG = "SingboxPlatform";

    /**
     * Owning VPN service, used for protect(), for creating the Builder and for system services and
     * the PackageManager.
     */
    private final SingboxVpnService service;

    /**
     * Raw descriptor number handed back to libbox; it is reset to -1 whenever the TUN is closed
     * and otherwise mirrors tunFd.
     */
    private int tunFdInt = -1;
    /**
     * Kept so the descriptor stays owned here and can be closed; libbox only receives the int.
     */
    private ParcelFileDescriptor tunFd;
    private InterfaceUpdateListener defaultInterfaceListener;
    private ConnectivityManager.NetworkCallback networkCallback;

    public SingboxPlatformInterface(SingboxVpnService service) {
        this.service = service;
    }

    /* ---------- 1. 外出路由套接字保护 ---------- */

    @Override
    public void autoDetectInterfaceControl(int fd) throws Exception {
        // protect() takes the socket out of the VPN's routing, so its traffic leaves on the real
        // network instead of looping back into the TUN; a false result becomes an exception for
        // libbox.
        if (!service.protect(fd)) {
            throw new Exception("VpnService.protect(" + fd + ") failed");
        }
    }

    /* ---------- 2. 打开 TUN 设备（VpnService.Builder.establish） ---------- */

    @Override
    public int openTun(TunOptions options) throws Exception {
        // Releases any earlier tunnel first, so calling openTun twice does not leak the previous
        // descriptor.
        closeTun();
        VpnService.Builder builder = service.new Builder();
        builder.setSession("QuabeRia");
        builder.setMtu(options.getMTU());

        RoutePrefixIterator ipv4 = options.getInet4Address();
        // Null iterators are tolerated, so a TUN with no IPv4 or no IPv6 address is simply built
        // without one.
        while (ipv4 != null && ipv4.hasNext()) {
            RoutePrefix p = ipv4.next();
            builder.addAddress(p.address(), p.prefix());
        }
        RoutePrefixIterator ipv6 = options.getInet6Address();
        while (ipv6 != null && ipv6.hasNext()) {
            RoutePrefix p = ipv6.next();
            builder.addAddress(p.address(), p.prefix());
        }

        if (options.getAutoRoute()) {
            RoutePrefixIterator r4 = options.getInet4RouteAddress();
            if (r4 != null && r4.hasNext()) {
                while (r4.hasNext()) {
                    RoutePrefix p = r4.next();
                    builder.addRoute(p.address(), p.prefix());
                }
            } else {
                builder.addRoute("0.0.0.0", 0);
            }
            RoutePrefixIterator r6 = options.getInet6RouteAddress();
            if (r6 != null && r6.hasNext()) {
                while (r6.hasNext()) {
                    RoutePrefix p = r6.next();
                    builder.addRoute(p.address(), p.prefix());
                }
            } else {
                // The IPv6 counterpart: with no explicit IPv6 routes, all IPv6 traffic is sent
                // into the TUN through ::/0.
                builder.addRoute("::", 0);
            }
        }

        // DNS 服务器。
        try {
            // Only one DNS server value is read; an empty or missing value adds no DNS server, and
            // any error from libbox is swallowed.
            io.nekohasekai.libbox.StringBox dns = options.getDNSServerAddress();
            if (dns != null) {
                String dnsVal = dns.getValue();
                if (dnsVal != null && !dnsVal.isEmpty()) {
                    builder.addDnsServer(dnsVal);
                }
            }
        } catch (Throwable ignored) {
            // 保持非致命。
        }

        // Android VPN：allowed 列表 = 仅这些包走 TUN；disallowed 列表 = 绕过 TUN。
        StringIterator allowed = safeStringIter(options::getIncludePackage);
        while (allowed != null && allowed.hasNext()) {
            // Packages that are not installed throw NameNotFoundException and are skipped one by
            // one, so the rest of the list still applies.
            try { builder.addAllowedApplication(allowed.next()); } catch (PackageManager.NameNotFoundException ignored) {}
        }
        StringIterator disallowed = safeStringIter(options::getExcludePackage);
        while (disallowed != null && disallowed.hasNext()) {
            try { builder.addDisallowedApplication(disallowed.next()); } catch (PackageManager.NameNotFoundException ignored) {}
        }

        // establish() returns null when the app is not prepared as the active VPN, which is turned
        // into an exception here.
        ParcelFileDescriptor pfd = builder.establish();
        if (pfd == null) {
            throw new Exception("VpnService.Builder.establish() returned null");
        }
        this.tunFd = pfd;
        this.tunFdInt = pfd.getFd();
        Log.i(TAG, "TUN opened fd=" + tunFdInt);
        return tunFdInt;
    }

    private void closeTun() {
        if (tunFd != null) {
            try { tunFd.close(); Log.i(TAG, "TUN closed (PFD)"); } catch (Throwable ignored) {}
            tunFd = null;
        }
        // Reset even when no descriptor was held, so the int never points at a closed descriptor.
        tunFdInt = -1;
    }

    private interface IterSupplier { StringIterator get(); }

    private StringIterator safeStringIter(IterSupplier s) {
        // Any failure from libbox while building the iterator yields null, and callers treat null
        // the same as an empty list.
        try { return s.get(); } catch (Throwable t) { return null; }
    }

    // API29+ 不使用 /proc。
    @Override
    public boolean useProcFS() {
        // True only below API 29 (Q); from Q on, owners are resolved through ConnectivityManager
        // in findConnectionOwner instead.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * 将连接解析到其 Android 所属者 uid（含包名）。
     */
    @Override
    public io.nekohasekai.libbox.ConnectionOwner findConnectionOwner(
            int ipProtocol,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort) throws Exception {
        // ConnectivityManager.getConnectionOwnerUid exists only from API 29, which matches
        // useProcFS returning false on these versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new Exception("findConnectionOwner: requires API 29+");
        }
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) throw new Exception("ConnectivityManager unavailable");
        InetSocketAddress local = new InetSocketAddress(sourceAddress, sourcePort);
        InetSocketAddress remote = new InetSocketAddress(destinationAddress, destinationPort);
        int uid = cm.getConnectionOwnerUid(ipProtocol, local, remote);
        // The platform returns INVALID_UID when no socket matches.
        if (uid == Process.INVALID_UID) throw new Exception("connection owner not found");
        // A shared uid can map to several packages; the first one becomes the user name and all of
        // them are passed on, while null packages leave the package list unset.
        String[] pkgs = service.getPackageManager().getPackagesForUid(uid);
        io.nekohasekai.libbox.ConnectionOwner owner = new io.nekohasekai.libbox.ConnectionOwner();
        owner.setUserId(uid);
        owner.setUserName(pkgs != null && pkgs.length > 0 ? pkgs[0] : "");
        if (pkgs != null) {
            java.util.List<String> names = new ArrayList<>();
            Collections.addAll(names, pkgs);
            owner.setAndroidPackageNames(new StringList(names));
        }
        return owner;
    }

    @Override public boolean underNetworkExtension() { return false; }
    @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }
    @Override public boolean includeAllNetworks() { return false; }
    @Override public void clearDNSCache() { /* nothing to flush */ }
    @Override public LocalDNSTransport localDNSTransport() { return null; }

    /* ---------- 3. 网络接口枚举 ---------- */

    @Override
    public NetworkInterfaceIterator getInterfaces() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            // Without a ConnectivityManager an empty iterator is returned instead of an error.
            return new NetIfaceIterator(new ArrayList<>());
        }

        // 遍历 cm.getAllNetworks()，按 LinkProperties 的接口名匹配 Java NetworkInterface，
        // 从中取得 index/MTU/地址/标志。
        java.util.List<NetworkInterface> javaIfaces = new ArrayList<>();
        try {
            javaIfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Throwable t) {
            Log.w(TAG, "getNetworkInterfaces failed", t);
        }

        java.util.List<io.nekohasekai.libbox.NetworkInterface> out = new ArrayList<>();
        // Only networks known to ConnectivityManager whose interface name also appears among the
        // Java interfaces are reported; for example, a "wlan0" network with no matching
        // NetworkInterface is skipped.
        for (Network network : cm.getAllNetworks()) {
            LinkProperties linkProperties = cm.getLinkProperties(network);
            NetworkCapabilities cap = cm.getNetworkCapabilities(network);
            if (linkProperties == null || cap == null) continue;
            String name = linkProperties.getInterfaceName();
            if (name == null) continue;

            NetworkInterface javaIf = null;
            for (NetworkInterface ni : javaIfaces) {
                if (name.equals(ni.getName())) { javaIf = ni; break; }
            }
            if (javaIf == null) continue;

            io.nekohasekai.libbox.NetworkInterface iface = new io.nekohasekai.libbox.NetworkInterface();
            iface.setName(name);
            iface.setIndex(javaIf.getIndex());
            // MTU lookup failures leave the MTU unset instead of dropping the interface.
            try { iface.setMTU(javaIf.getMTU()); } catch (Throwable ignored) {}

            java.util.List<String> dnsList = new ArrayList<>();
            for (InetAddress dns : linkProperties.getDnsServers()) {
                String s = dns.getHostAddress();
                if (s != null) {
                    int pct = s.indexOf('%');
                    // Drops a scope suffix, so "fe80::1%wlan0" becomes "fe80::1".
                    if (pct >= 0) s = s.substring(0, pct);
                    dnsList.add(s);
                }
            }
            iface.setDNSServer(new StringList(dnsList));

            // libbox 接口类型：0 = WIFI，1 = 蜂窝，2 = 以太网，3 = 其他。
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // The checks run in order, so a network with both Wi-Fi and cellular transports is
                // reported as type 0.
                iface.setType(0);
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                iface.setType(1);
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                iface.setType(2);
            } else {
                iface.setType(3);
            }

            // 以前缀格式规范化地址（去掉 IPv6 作用域 %，解包 ::ffff: 映射）。
            java.util.List<String> addrs = new ArrayList<>();
            for (InterfaceAddress ifa : javaIf.getInterfaceAddresses()) {
                addrs.add(toPrefix(ifa));
            }
            iface.setAddresses(new StringList(addrs));

            // 接口标志：具备 NET_CAPABILITY_INTERNET 时视为 UP/RUNNING，
            // Loopback / PointToPoint / Multicast 取自 Java 接口对象。
            int flags = 0;
            // UP and RUNNING are derived only from the INTERNET capability, not from the kernel's
            // own interface state.
            if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
            if (javaIf.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
            if (javaIf.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
            if (javaIf.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
            iface.setFlags(flags);
            // A network counts as metered whenever it lacks NOT_METERED.
            iface.setMetered(!cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

            out.add(iface);
            Log.i(TAG, "iface " + name + " idx=" + javaIf.getIndex() + " type=" + iface.getType()
                + " addrs=" + addrs);
        }
        return new NetIfaceIterator(out);
    }

    /**
     * Formats an interface address as "address/prefixLength":
     * - strip IPv6 zone % suffix
     * - unwrap a ::ffff: mapped IPv6 into the embedded IPv4 when present
     */
    private static String toPrefix(InterfaceAddress ifa) {
        // For example, an address "fe80::1%wlan0" with a prefix of 64 comes out as "fe80::1/64".
        InetAddress addr = ifa.getAddress();
        String normalized;
        if (addr instanceof Inet6Address) {
            // Re-create the address from its raw bytes, which drops the scope.
            try {
                InetAddress re = Inet6Address.getByAddress(addr.getAddress());
                normalized = re.getHostAddress();
            } catch (Throwable t) {
                normalized = addr.getHostAddress();
            }
        } else {
            normalized = addr.getHostAddress();
        }
        // Guards the substring below; with an empty name the result is just "/prefixLength".
        if (normalized == null) normalized = "";
        // Strip zone/%suffix if present
        int pct = normalized.indexOf('%');
        // Covers the fallback path, where getHostAddress of the original scoped address may still
        // carry "%scope".
        if (pct >= 0) normalized = normalized.substring(0, pct);
        return normalized + "/" + ifa.getNetworkPrefixLength();
    }

    /* ---------- 4. 默认外出接口的持续监听 ---------- */

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception {
        // Stored before anything is published, because publishUpdate returns immediately while the
        // listener is null.
        this.defaultInterfaceListener = listener;
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager no callback is registered, yet the listener stays stored
        // until closeDefaultInterfaceMonitor.
        if (cm == null) return;

        // 首次投递：选取拥有 INTERNET capability、不含 TRANSPORT_VPN 的网络。
        Network initial = findUnderlyingNetwork(cm);
        if (initial != null) {
            publishUpdate(cm, initial);
        } else {
            // Name "", index -1 signals that no usable network is present yet.
            try { listener.updateDefaultInterface("", -1, false, false); } catch (Throwable ignored) {}
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Each availability, link or capability change re-reads the network's current
                // state and republishes it in full.
                publishUpdate(cm, network);
            }
            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties lp) {
                publishUpdate(cm, network);
            }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
                publishUpdate(cm, network);
            }
            @Override
            public void onLost(Network network) {
                // Losing the network that the request was matched to reports no interface, until
                // the request is matched again.
                if (defaultInterfaceListener != null) {
                    // Reads the field rather than the captured listener, so once the monitor is
                    // closed a late callback reports nothing.
                    try { defaultInterfaceListener.updateDefaultInterface("", -1, false, false); } catch (Throwable ignored) {}
                }
            }
        };
        // requestNetwork tracks only the best matching network, the one the system routes through,
        // so a secondary network's events don't replace it. NOT_VPN keeps this app's own TUN from
        // being chosen.
        cm.requestNetwork(
            new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(),
            networkCallback);
    }

    private Network findUnderlyingNetwork(ConnectivityManager cm) {
        try {
            // Takes the first network in getAllNetworks order that is both non-VPN and
            // internet-capable, which need not be the one the request later matches.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc == null) continue;
                if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return n;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "findUnderlyingNetwork failed", t);
        }
        return null;
    }

    private void publishUpdate(ConnectivityManager cm, Network network) {
        if (defaultInterfaceListener == null) return;
        try {
            LinkProperties lp = cm.getLinkProperties(network);
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            // A missing LinkProperties or interface name gives an empty name, and the index then
            // stays -1.
            String name = (lp != null && lp.getInterfaceName() != null) ? lp.getInterfaceName() : "";
            int idx = -1;
            try {
                if (!name.isEmpty()) {
                    NetworkInterface ni = NetworkInterface.getByName(name);
                    // The index comes from the Java interface table; if the name is unknown there,
                    // -1 is sent with the name.
                    if (ni != null) idx = ni.getIndex();
                }
            } catch (Throwable ignored) {}
            // When capabilities are unavailable the network is reported as not expensive.
            boolean expensive = nc != null && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            Log.i(TAG, "default interface update: name=" + name + " idx=" + idx + " expensive=" + expensive);
            // The constrained flag is always false here.
            defaultInterfaceListener.updateDefaultInterface(name, idx, expensive, /*constrained*/false);
        } catch (Throwable t) {
            // Any failure, including one thrown by the listener itself, is logged and not passed
            // on to the ConnectivityManager callback thread.
            Log.w(TAG, "publishUpdate failed", t);
        }
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // The listener argument is not used; the single callback stored in the field is
                // what gets unregistered.
                try { cm.unregisterNetworkCallback(networkCallback); } catch (Throwable ignored) {}
            }
            networkCallback = null;
        }
        // Clearing this turns any callback still in flight into a no-op, through publishUpdate and
        // the check in onLost.
        defaultInterfaceListener = null;
    }

    /* ---------- 杂项 ---------- */

    @Override
    public StringIterator systemCertificates() {
        // 以 PEM 格式导出 AndroidCAStore 中的系统证书。
        java.util.List<String> list = new ArrayList<>();
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidCAStore");
            // AndroidCAStore needs no stream or password; load(null, null) just opens the store.
            ks.load(null, null);
            java.util.Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                java.security.cert.Certificate cert = ks.getCertificate(alias);
                if (cert == null) continue;
                java.util.Base64.Encoder enc = java.util.Base64.getEncoder();
                // The DER bytes are written as a single base64 line with no 64-character wrapping,
                // between standard PEM markers.
                String pem = "-----BEGIN CERTIFICATE-----\n" + enc.encodeToString(cert.getEncoded())
                    + "\n-----END CERTIFICATE-----";
                list.add(pem);
            }
        } catch (Throwable t) {
            // On a failure partway through, the certificates collected so far are still returned.
            Log.w(TAG, "systemCertificates failed", t);
        }
        return new StringList(list);
    }

    @Override
    public void sendNotification(Notification n) throws Exception {
        // No-op.
    }

    @Override
    public WIFIState readWIFIState() {
        return null;
    }

    /* ---------- 内部辅助 ---------- */

    void close() {
        // The monitor goes first, so no interface updates follow once the tunnel is gone; errors
        // there do not stop the TUN from closing.
        try { closeDefaultInterfaceMonitor(defaultInterfaceListener); } catch (Throwable ignored) {}
        closeTun();
    }

    // NetworkInterfaceIterator 的简化实现。
    private static final class NetIfaceIterator implements NetworkInterfaceIterator {
        /**
         * Wraps a single iterator, so each instance can be walked only once.
         */
        private final Iterator<io.nekohasekai.libbox.NetworkInterface> it;
        NetIfaceIterator(java.util.List<io.nekohasekai.libbox.NetworkInterface> list) {
            this.it = list.iterator();
        }
        @Override public boolean hasNext() { return it.hasNext(); }
        @Override public io.nekohasekai.libbox.NetworkInterface next() { return it.next(); }
    }

    // StringIterator 的简化实现。
    private static final class StringList implements StringIterator {
        /**
         * Like NetIfaceIterator, this can be walked only once and holds the list passed in, not a
         * copy of it.
         */
        private final Iterator<String> it;
        StringList(java.util.List<String> list) {
            this.it = list.iterator();
        }
        @Override public boolean hasNext() { return it.hasNext(); }
        @Override public String next() { return it.next(); }
        @Override public int len() { return 0; } // prefer hasNext/next
    }
}
