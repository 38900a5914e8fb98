package com.example.autommssender;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int white = 2131035057;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165331;
        public static int ic_launcher_foreground = 2131165332;
    }

    public static final class id {
        private id() {}

        public static int btnExitApp = 2131230825;
        public static int btnLoadFromUrl = 2131230826;
        public static int btnProcessNext = 2131230827;
        public static int btnSelectFile = 2131230828;
        public static int btnShowHelp = 2131230829;
        public static int btnShowList = 2131230830;
        public static int etDataUrl = 2131230914;
        public static int tvStatus = 2131231224;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_AutoMmsSender = 2131755096;
        public static int Theme_AutoMmsSender = 2131755622;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
    }
}
