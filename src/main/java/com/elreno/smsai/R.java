package com.elreno.smsai;

public final class R {
    private R() { }

    public static final class color {
        public static int brand = 0x7f050021;
        public static int brand_dark = 0x7f050022;
        public static int card = 0x7f05002d;
        public static int danger = 0x7f050032;
        public static int ink = 0x7f050063;
        public static int muted = 0x7f0502f2;
        public static int ok = 0x7f0502f5;
        public static int paper = 0x7f0502f6;
        public static int warn = 0x7f05030d;

        private color() { }
    }

    public static final class drawable {
        public static int bg_input = 0x7f070079;
        public static int ic_launcher_foreground = 0x7f070091;

        private drawable() { }
    }

    public static final class id {
        public static int activateButton = 0x7f080045;
        public static int autoReplySwitch = 0x7f080058;
        public static int delayInput = 0x7f080090;
        public static int deviceInfoText = 0x7f080098;
        public static int grantButton = 0x7f0800cf;
        public static int ignoreInput = 0x7f0800e0;
        public static int licenseStatusText = 0x7f0800f2;
        public static int licenseUrlInput = 0x7f0800f3;
        public static int logText = 0x7f0800f9;
        public static int messageInput = 0x7f080115;
        public static int poweredByText = 0x7f08016b;
        public static int recipientInput = 0x7f080171;
        public static int saveButton = 0x7f08017b;
        public static int sendButton = 0x7f080193;
        public static int serverConfigText = 0x7f080194;
        public static int statusCard = 0x7f0801b6;
        public static int statusText = 0x7f0801b7;

        private id() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() { }
    }

    public static final class style {
        public static int Theme_SmsAiReply = 0x7f100274;

        private style() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() { }
    }
}
