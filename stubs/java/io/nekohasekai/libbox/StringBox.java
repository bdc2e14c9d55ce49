// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): a boxed string.
package io.nekohasekai.libbox;

public final class StringBox {
    private final String value;

    StringBox(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
