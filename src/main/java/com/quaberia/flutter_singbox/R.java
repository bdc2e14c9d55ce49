package com.quaberia.flutter_singbox;

public final class R {
    private R() {}
}
