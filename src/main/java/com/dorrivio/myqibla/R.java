package com.dorrivio.myqibla;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blue=0x7f050001;
        public static final int white=0x7f050000;
    }
    public static final class drawable {
        public static final int compass=0x7f020000;
        public static final int compass_bg=0x7f020001;
        public static final int compass_qibla=0x7f020002;
        public static final int compassnew=0x7f020003;
        public static final int empty=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int magnetic_indicator=0x7f020006;
        public static final int mecca_2=0x7f020007;
        public static final int mekka=0x7f020008;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f060001;
        public static final int imageView1=0x7f060004;
        public static final int imageView2=0x7f060003;
        public static final int textView0=0x7f060007;
        public static final int textView1=0x7f060002;
        public static final int textView2=0x7f060006;
        public static final int textView3=0x7f060005;
        public static final int version=0x7f060000;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
        public static final int main_v2=0x7f030002;
    }
    public static final class string {
        public static final int about_text1=0x7f040003;
        public static final int about_text2_authors=0x7f040004;
        public static final int about_text3_website=0x7f040005;
        public static final int about_text4_source=0x7f040006;
        public static final int about_version=0x7f040007;
        public static final int app_desc=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int desc=0x7f040002;
    }
}
