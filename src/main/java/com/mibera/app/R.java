package com.mibera.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ink = 2131099755;
        public static int primary = 2131100412;
        public static int secondary = 2131100423;
        public static int surface = 2131100428;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_app = 2131230880;
        public static int ic_back = 2131230882;
        public static int ic_calendar = 2131230883;
        public static int ic_check = 2131230890;
        public static int ic_circle = 2131230891;
        public static int ic_notification = 2131230902;
        public static int ic_plus = 2131230903;
        public static int ic_refresh = 2131230904;
        public static int ic_settings = 2131230906;
        public static int ic_star = 2131230907;
        public static int widget_surface = 2131230984;

        private drawable() {
        }
    }

    public static final class id {
        public static int detail_back = 2131296390;
        public static int detail_kind = 2131296391;
        public static int detail_list = 2131296392;
        public static int detail_open_app = 2131296393;
        public static int detail_row_label = 2131296394;
        public static int detail_row_root = 2131296395;
        public static int detail_row_text = 2131296396;
        public static int detail_title = 2131296397;
        public static int detail_when = 2131296398;
        public static int quick_task_ai_enabled = 2131296596;
        public static int quick_task_ai_instructions = 2131296597;
        public static int quick_task_save = 2131296598;
        public static int quick_task_title = 2131296599;
        public static int row_check = 2131296610;
        public static int row_divider = 2131296611;
        public static int row_heading = 2131296612;
        public static int row_root = 2131296614;
        public static int row_star = 2131296615;
        public static int row_time = 2131296616;
        public static int row_title = 2131296617;
        public static int widget_add = 2131296735;
        public static int widget_completed = 2131296736;
        public static int widget_date = 2131296737;
        public static int widget_empty = 2131296738;
        public static int widget_list = 2131296739;
        public static int widget_refresh = 2131296740;
        public static int widget_refresh_progress = 2131296741;
        public static int widget_root = 2131296742;
        public static int widget_settings = 2131296743;
        public static int widget_starred = 2131296744;
        public static int widget_status = 2131296745;
        public static int widget_task_tabs = 2131296746;
        public static int widget_title = 2131296747;
        public static int widget_uncompleted = 2131296748;

        private id() {
        }
    }

    public static final class layout {
        public static int agenda_widget = 2131492892;
        public static int widget_day = 2131492973;
        public static int widget_detail = 2131492974;
        public static int widget_detail_row = 2131492975;
        public static int widget_row = 2131492976;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int caltik_reminder = 2131755008;
        public static int completion_tick = 2131755009;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int task_widget_description = 2131820743;
        public static int widget_description = 2131820744;
        public static int widget_empty = 2131820745;
        public static int widget_refresh = 2131820746;
        public static int widget_settings = 2131820747;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MibeRa = 2131886625;
        public static int Theme_MibeRa_QuickAdd = 2131886626;

        private style() {
        }
    }

    public static final class xml {
        public static int agenda_widget = 2132017152;
        public static int task_widget = 2132017153;

        private xml() {
        }
    }
}
