package online.tallevio.app;

/**
 * Resource IDs of this APK.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f040000;
        public static int app_logo = 0x7f040001;
        public static int tv_banner = 0x7f040015;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int loading_text = 0x7f080012;
        public static int retry_button = 0x7f080013;
        public static int retry_text = 0x7f080014;
        public static int search_hint = 0x7f080015;
        public static int search_label = 0x7f080016;
        public static int search_settings_description = 0x7f080017;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {}
    }

    public static final class xml {
        public static int searchable = 0x7f0b0000;
        public static int update_file_paths = 0x7f0b0001;

        private xml() {}
    }
}
