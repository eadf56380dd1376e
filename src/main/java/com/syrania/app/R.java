package com.syrania.app;

public final class R {

    private R() {}

    public static final class color {
        public static int syrania_blue = 2131099717;
        public static int syrania_blue_dark = 2131099718;
        public static int syrania_green = 2131099719;
        public static int syrania_icon_background = 2131099720;
        public static int syrania_muted = 2131099721;
        public static int syrania_orange = 2131099722;
        public static int syrania_surface = 2131099723;
        public static int syrania_text = 2131099724;
        public static int white = 2131099761;

        private color() {}
    }

    public static final class drawable {
        public static int approved_driver_dashboard = 2131230799;
        public static int ic_launcher_background = 2131230839;
        public static int ic_launcher_foreground = 2131230840;
        public static int syrania_brand = 2131230845;
        public static int syrania_driver = 2131230846;
        public static int syrania_driver_map = 2131230847;
        public static int syrania_home_arrival = 2131230848;
        public static int syrania_launcher_foreground = 2131230849;
        public static int syrania_live_bus = 2131230850;
        public static int syrania_login_approved = 2131230851;
        public static int syrania_normal_home_school = 2131230852;
        public static int syrania_parent = 2131230853;
        public static int syrania_preparing_bus = 2131230854;
        public static int syrania_safety_shield = 2131230855;
        public static int syrania_school_arrival = 2131230856;
        public static int syrania_trial_school_bus = 2131230857;
        public static int syrania_welcome_route = 2131230858;

        private drawable() {}
    }

    public static final class id {
        public static int root = 2131296392;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class raw {
        public static int arrived_at_school = 2131623936;
        public static int buzzer_sound = 2131623937;
        public static int driver_arrived = 2131623938;
        public static int entire_trip_completed = 2131623939;
        public static int going_to_next_student = 2131623941;
        public static int going_to_school = 2131623942;
        public static int notification = 2131623943;
        public static int student_pickup = 2131623944;
        public static int trip_finished = 2131623945;
        public static int trip_started = 2131623946;

        private raw() {}
    }

    public static final class string {
        public static int alerts_channel_description = 2131689499;
        public static int alerts_channel_name = 2131689500;
        public static int app_name = 2131689504;
        public static int default_web_client_id = 2131689533;
        public static int syrania_support_url = 2131689548;
        public static int location_channel_description = 2131689549;
        public static int location_channel_name = 2131689550;
        public static int offline_message = 2131689551;
        public static int offline_title = 2131689552;
        public static int retry = 2131689553;
        public static int tracking_message = 2131689556;
        public static int tracking_title = 2131689557;

        private string() {}
    }

    public static final class style {
        public static int Theme_Syrania = 2131755282;
        public static int Theme_Syrania_Base = 2131755283;

        private style() {}
    }

    public static final class xml {
        public static int invite_share_paths = 2131886081;

        private xml() {}
    }
}
