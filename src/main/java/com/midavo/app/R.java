package com.midavo.app;

/**
 * R class - defines resource IDs
 */
public final class R {
    
    /* View IDs */
    public static final class id {
        public static final int w_root = 0x7f030007;
        public static final int w_city = 0x7f030004;
        public static final int w_prayer = 0x7f030006;
        public static final int w_time = 0x7f030008;
        public static final int w_chrono = 0x7f030003;
        public static final int w_left = 0x7f030005;
        public static final int np_root = 0x7f030001;       // الإشعارات المستمرة لمواقيت الصلاة
        public static final int np_title = 0x7f030002;
        public static final int np_cd = 0x7f030000;
    }
    
    /* Colors */
    public static final class color {
        public static final int midavo_bg = 0x7f010001;
        public static final int midavo_gold = 0x7f010002;
        public static final int icon_bg = 0x7f010000;
    }
    
    /* Drawables */
    public static final class drawable {
        public static final int ic_check = 0x7f020001;    // Check icon
        public static final int ic_bell = 0x7f020000;      // Bell icon للإشعارات
        public static final int ic_prayer = 0x7f020008;    // Prayer clock icon
        public static final int ic_clock = 0x7f020002;     // Clock icon
        public static final int ic_gear = 0x7f020005;      // Gear icon
        public static final int ic_close = 0x7f020003;     // Close icon
        public static final int ic_play = 0x7f020007;      // Play icon
        public static final int ic_water = 0x7f02000a;     // Water icon
        public static final int ic_pill = 0x7f020006;      // Pill icon
        public static final int ic_download = 0x7f020004;  // Download icon
        public static final int ic_stat = 0x7f020009;      // Status bar icon
        public static final int widget_bg = 0x7f02000b;    // Widget background
    }
    
    /* Strings */
    public static final class string {
        public static final int app_name = 0x7f070000;
        public static final int widget_desc = 0x7f070001;
        public static final int widget_name = 0x7f070002;
    }
    
    /* Layouts */
    public static final class layout {
        public static final int notif_prayer = 0x7f040000;
        public static final int widget_midavo = 0x7f040001;
    }

    /* Mipmaps */
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
        public static final int ic_launcher_round = 0x7f050001;
    }

    /* Styles */
    public static final class style {
        public static final int AppTheme = 0x7f080000;
    }

    /* XML */
    public static final class xml {
        public static final int widget_info = 0x7f090000;
    }

    /* Adhan + reminder sounds */
    public static final class raw {
        public static final int a1 = 0x7f060000;
        public static final int a2 = 0x7f060002;
        public static final int a3 = 0x7f060003;
        public static final int a4 = 0x7f060004;
        public static final int a5 = 0x7f060005;
        public static final int a6 = 0x7f060006;
        public static final int a7 = 0x7f060007;
        public static final int a8 = 0x7f060008;
        public static final int a9 = 0x7f060009;
        public static final int a10 = 0x7f060001;
        public static final int salawat = 0x7f06000a; // صلاة على النبي
        public static final int wm1 = 0x7f06000b;
        public static final int wm2 = 0x7f06000d;
        public static final int wm3 = 0x7f06000e;
        public static final int wm4 = 0x7f06000f;
        public static final int wm5 = 0x7f060010;
        public static final int wm6 = 0x7f060011;
        public static final int wm7 = 0x7f060012;
        public static final int wm8 = 0x7f060013;
        public static final int wm9 = 0x7f060014;
        public static final int wm10 = 0x7f06000c;
    }
}
