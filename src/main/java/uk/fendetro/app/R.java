package uk.fendetro.app;

public final class R {
    private R() {
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {
        }
    }

    public static final class drawable {
        public static int fendetro_launcher_foreground = 0x7f040001;
        public static int fendetro_launcher_monochrome = 0x7f040002;
        public static int fendetro_avatar = 0x7f040000;
        public static int fendetro_mascot = 0x7f040003;
        public static int ic_add = 0x7f040004;
        public static int ic_back = 0x7f040005;
        public static int ic_fendetro = 0x7f040006;
        public static int ic_bookmark = 0x7f040007;
        public static int ic_bookmark_filled = 0x7f040008;
        public static int ic_close = 0x7f040009;
        public static int ic_more = 0x7f04000a;
        public static int ic_next = 0x7f04000f;
        public static int ic_nav_library = 0x7f04000c;
        public static int ic_nav_queue = 0x7f04000d;
        public static int ic_nav_home = 0x7f04000b;
        public static int ic_nav_search = 0x7f04000e;
        public static int ic_pause = 0x7f040010;
        public static int ic_play = 0x7f040011;
        public static int ic_previous = 0x7f040012;

        private drawable() {
        }
    }

    public static final class color {
        public static int fendetro_icon_background = 0x7f020002;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }
}
