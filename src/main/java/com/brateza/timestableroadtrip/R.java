package com.brateza.timestableroadtrip;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_RoadTrip = 0x7f0c000b;

        private style() {}
    }

    public static final class color {
        public static int game_purple = 0x7f04000f;

        private color() {}
    }

    public static final class drawable {
        public static int splash = 0x7f06002b;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0b0003;

        private string() {}
    }
}
