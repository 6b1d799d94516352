package com.dallador.android.bluetoothmacfinder;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int about_menu_item=0x7f060006;
        public static final int beginbtn=0x7f060002;
        public static final int button_container=0x7f060005;
        public static final int faq_menu_item=0x7f060007;
        public static final int linearLayout1=0x7f060001;
        public static final int message_txtbox=0x7f060003;
        public static final int scrollView1=0x7f060000;
        public static final int textView1=0x7f060004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int main_menu=0x7f050000;
    }
    public static final class string {
        public static final int about=0x7f040004;
        public static final int app_name=0x7f040001;
        public static final int beginbtntxt=0x7f040002;
        public static final int endbtntxt=0x7f040003;
        public static final int faq=0x7f040005;
        public static final int hello=0x7f040000;
    }
}
