// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): a plain type in the project's signatures.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
