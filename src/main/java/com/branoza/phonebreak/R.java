package com.branoza.phonebreak;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int icon_background = 2130837508;
    }

    public static final class drawable {
        private drawable() {}

        public static int icon_foreground = 2130968582;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class xml {
        private xml() {}

        public static int update_network_security = 2131492864;
        public static int update_paths = 2131492865;
    }
}
