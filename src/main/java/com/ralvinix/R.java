package com.ralvinix;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 0x7f0b001e;
        public static int activity_reminder = 0x7f0b001f;
        public static int activity_document = 0x7f0b001c;
        public static int activity_keepalive = 0x7f0b001d;
        private layout() {}
    }

    public static final class id {
        public static int rName = 0x7f08007e;
        public static int rDose = 0x7f08007c;
        public static int rTime = 0x7f080081;
        public static int rNote = 0x7f08007f;
        public static int rTaken = 0x7f080080;
        public static int rLater10 = 0x7f08007d;
        public static int docBack = 0x7f08004f;
        public static int docTitle = 0x7f080050;
        public static int docWeb = 0x7f080051;
        public static int webview = 0x7f0800c1;
        public static int kaSteps = 0x7f080069;
        public static int kaStatus = 0x7f080068;
        public static int kaGo = 0x7f080065;
        public static int kaBack = 0x7f080063;
        public static int kaRom = 0x7f080067;
        public static int kaBattery = 0x7f080064;
        public static int kaOverlay = 0x7f080066;
        private id() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_RalviNix = 0x7f0e010a;
        public static int Theme_RalviNix_FullScreen = 0x7f0e010b;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;
        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050035;
        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }
}
