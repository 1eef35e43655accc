package com.c520.meetingnotes;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int light_bars = 0x7F010000;
    }

    public static final class color {
        private color() {}

        public static int canvas = 0x7F020000;
        public static int danger = 0x7F020001;
        public static int hairline = 0x7F020002;
        public static int ink = 0x7F020003;
        public static int ink_muted = 0x7F020004;
        public static int ink_subtle = 0x7F020005;
        public static int launcher_line = 0x7F020006;
        public static int launcher_rec = 0x7F020007;
        public static int on_primary = 0x7F020008;
        public static int primary = 0x7F020009;
        public static int print_fill = 0x7F02000A;
        public static int print_ink = 0x7F02000B;
        public static int print_muted = 0x7F02000C;
        public static int print_paper = 0x7F02000D;
        public static int print_rule = 0x7F02000E;
        public static int recording = 0x7F02000F;
        public static int success = 0x7F020010;
        public static int surface_1 = 0x7F020011;
        public static int surface_2 = 0x7F020012;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7F030000;
        public static int ic_launcher_foreground = 0x7F030001;
        public static int ic_launcher_monochrome = 0x7F030002;
        public static int ic_mic = 0x7F030003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F040000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F050000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7F060000;
        public static int BaseTheme = 0x7F060001;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7F070000;
    }
}
