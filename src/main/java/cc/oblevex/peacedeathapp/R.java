package cc.oblevex.peacedeathapp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034222;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165370;
        public static int launch_background = 2131165380;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131886164;
        public static int google_api_key = 2131886165;
        public static int google_app_id = 2131886166;
        public static int google_crash_reporting_api_key = 2131886167;
        public static int google_storage_bucket = 2131886168;
        public static int project_id = 2131886286;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131951914;
        public static int NormalTheme = 2131951935;

        private style() {
        }
    }
}
