package dev.calvelor.nzb720;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_widget_orbit = 0x7f040007;
        public static int tmdb_attribution_logo = 0x7f040015;
        public static int widget_background_orbital = 0x7f040016;
        public static int widget_background_printed = 0x7f040017;
        public static int widget_background_soft = 0x7f040018;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_detail = 0x7f05005b;
        public static int widget_icon = 0x7f05005c;
        public static int widget_root = 0x7f05005d;
        public static int widget_title = 0x7f05005e;

        private id() {
        }
    }

    public static final class layout {
        public static int upcoming_media_widget = 0x7f070009;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int upcoming_media_widget_name = 0x7f09005a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Nzb720 = 0x7f0a000a;
        public static int Theme_Nzb720_Neutral = 0x7f0a000b;
        public static int Theme_Nzb720_Orbital = 0x7f0a000c;
        public static int Theme_Nzb720_Printed = 0x7f0a000d;
        public static int Theme_Nzb720_Soft = 0x7f0a000e;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int network_security_config = 0x7f0c0002;
        public static int upcoming_media_widget_info = 0x7f0c0003;

        private xml() {
        }
    }
}
