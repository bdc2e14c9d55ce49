// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): a plain type the project passes on.
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
