package com.garvotix.fertilityfriend;

public final class R {

    private R() {
    }

    public static final class color {
        public static int colorPrimary = 2131099701;
        public static int colorPrimaryDark = 2131099702;
        public static int ic_launcher_background = 2131099762;
        public static int statusBarColor = 2131100604;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230892;
        public static int ic_launcher_foreground = 2131230893;
        public static int splash = 2131230980;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_confirm = 2131296366;
        public static int radio_ovulation = 2131296649;
        public static int radio_period = 2131296650;
        public static int radio_view_type = 2131296651;
        public static int text_label = 2131296751;
        public static int wheel_image = 2131296795;
        public static int widget_root = 2131296797;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int activity_widget_config = 2131492893;
        public static int widget_cycle_wheel_small = 2131492983;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int asset_statements = 2131820576;
        public static int custom_url_scheme = 2131820613;
        public static int package_name = 2131820745;
        public static int title_activity_main = 2131820758;
        public static int widget_description = 2131820759;
        public static int widget_name = 2131820760;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132017153;
        public static int cycle_wheel_widget_info = 2132017154;
        public static int file_paths = 2132017155;

        private xml() {
        }
    }
}
