package com.jaltevia.goldenboot.resources;

public final class R {
    public static final class style {
        public static final int AppBaseTheme = 0x7f0c0005;

        public static final int AppTheme = 0x7f0c0006;

    }

    public static final class drawable {
        public static final int ic_stat_notify_msg = 0x7f060086;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f05004a;
        public static final int activity_vertical_margin = 0x7f05004b;
    }
}
