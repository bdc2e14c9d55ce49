package com.github.ixsavel.plugins.flutter.customtabs;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int fct_ic_arrow_back = 2131165354;

        private drawable() {
        }
    }

    public static final class raw {
        public static int keep = 2131820545;

        private raw() {
        }
    }
}
