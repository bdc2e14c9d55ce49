/*
 * Declares an empty final class that has no fields, methods or constructors.
 */
package com.quaberia.flutter_singbox;

public final class SingboxVpnService$$ExternalSyntheticBackportWithForwarding0 {
}
