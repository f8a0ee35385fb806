package gr.fenvenex.filmo;

public final class R {
    private R() {}

    public static final class raw {
        public static int filmo_playback_ca = 0x7f0b0000;
        public static int filmo_updates_ca = 0x7f0b0001;

        private raw() {}
    }

    public static final class drawable {
        public static int filmo_launcher = 0x7f050051;
        public static int filmo_tv_banner = 0x7f050052;
        public static int tmdb_attribution = 0x7f050066;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        public static int development_status = 0x7f0c000e;

        private string() {}
    }

    public static final class xml {
        public static int filmo_network_security = 0x7f0f0000;

        private xml() {}
    }
}
