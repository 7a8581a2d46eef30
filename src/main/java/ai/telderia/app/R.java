package ai.telderia.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040015;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        public static int gcm_defaultSenderId = 0x7f090014;
        public static int google_api_key = 0x7f090015;
        public static int google_app_id = 0x7f090016;
        public static int google_crash_reporting_api_key = 0x7f090017;
        public static int google_storage_bucket = 0x7f090018;
        public static int project_id = 0x7f090019;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
