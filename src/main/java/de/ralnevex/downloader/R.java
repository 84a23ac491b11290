package de.ralnevex.downloader;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7F050019;
        public static int bg = 0x7F050022;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7F070057;
        public static int ic_stat = 0x7F070058;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7F0E0005;
    }
}
