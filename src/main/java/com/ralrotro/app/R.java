package com.ralrotro.app;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_mapmates_logo = 0x7f010001;
        public static final int ic_megaphone = 0x7f010002;
        public static final int ic_satellite = 0x7f010003;
        public static final int ic_settings_gear = 0x7f010004;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }
}
