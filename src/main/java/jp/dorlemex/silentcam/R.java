package jp.dorlemex.silentcam;

/* AAPT normally generates this from the resources. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034165;
        public static int panel = 2131034180;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_pill = 2131165263;
        public static int bg_round_button = 2131165264;
        public static int bg_shutter = 2131165265;
        public static int focus_ring = 2131165274;
        public static int ic_flash_auto = 2131165281;
        public static int ic_flash_off = 2131165282;
        public static int ic_flash_on = 2131165283;
        public static int ic_flip = 2131165284;
        public static int ic_launcher_foreground = 2131165285;
    }

    public static final class id {
        private id() {}

        public static int flashButton = 2131230811;
        public static int flashOverlay = 2131230812;
        public static int flipButton = 2131230813;
        public static int focusRing = 2131230814;
        public static int holdHint = 2131230819;
        public static int modeLabel = 2131230834;
        public static int preview = 2131230846;
        public static int qualityButton = 2131230849;
        public static int screenButton = 2131230855;
        public static int shutterButton = 2131230874;
        public static int statusText = 2131230881;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int flash_mode = 2131558436;
        public static int hold_still = 2131558437;
        public static int quality_mode = 2131558438;
        public static int screen_fix = 2131558439;
        public static int shutter = 2131558441;
        public static int switch_lens = 2131558443;
    }

    public static final class style {
        private style() {}

        public static int Theme_SilentCamera = 2131624202;
    }
}
