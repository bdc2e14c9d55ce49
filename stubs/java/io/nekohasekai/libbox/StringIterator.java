// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): a list of strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();

    int len();
}
