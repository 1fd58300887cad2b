package cz.alteza.duowidget;

public final class R {
    private R() {}
    public static final class layout {
        public static int widget = 0x7f080009;
        public static int widget_mini = 0x7f08000a;
        public static int widget_streak = 0x7f08000c;
        public static int widget_streak_mini = 0x7f08000d;
        public static int widget_quests = 0x7f08000b;
        public static int activity_main = 0x7f080001;
        public static int activity_help  = 0x7f080000;

        private layout() {}
    }
    public static final class id {
        public static int root = 0x7f060067;
        public static int bg = 0x7f06002a;
        public static int name_above = 0x7f06004d;
        public static int rank_above = 0x7f060061;
        public static int xp_above = 0x7f060089;
        public static int row_above = 0x7f060068;
        public static int name_me = 0x7f06004f;
        public static int rank_me = 0x7f060063;
        public static int xp_me = 0x7f06008c;
        public static int row_me = 0x7f06006a;
        public static int name_below = 0x7f06004e;
        public static int rank_below = 0x7f060062;
        public static int xp_below = 0x7f06008b;
        public static int row_below = 0x7f060069;
        public static int info = 0x7f06003d;
        public static int lang = 0x7f060046;
        public static int mode_group = 0x7f06004a;
        public static int mode_system = 0x7f06004c;
        public static int mode_light = 0x7f06004b;
        public static int mode_dark = 0x7f060049;
        public static int scheme_group = 0x7f06006c;
        public static int transp = 0x7f060083;
        public static int transp_label = 0x7f060084;
        public static int tap_open = 0x7f06007d;
        public static int copy = 0x7f06002d;
        public static int title = 0x7f060081;
        public static int user = 0x7f060085;
        public static int token = 0x7f060082;
        public static int xp = 0x7f060088;
        public static int xp_bar = 0x7f06008a;
        public static int rank = 0x7f060060;
        public static int remaining = 0x7f060064;
        public static int flame = 0x7f060038;
        public static int streak = 0x7f06006f;
        public static int days_word = 0x7f060035;
        public static int d0 = 0x7f06002e;
        public static int l0 = 0x7f06003f;
        public static int d1 = 0x7f06002f;
        public static int l1 = 0x7f060040;
        public static int d2 = 0x7f060030;
        public static int l2 = 0x7f060041;
        public static int d3 = 0x7f060031;
        public static int l3 = 0x7f060042;
        public static int d4 = 0x7f060032;
        public static int l4 = 0x7f060043;
        public static int d5 = 0x7f060033;
        public static int l5 = 0x7f060044;
        public static int d6 = 0x7f060034;
        public static int l6 = 0x7f060045;
        public static int shine = 0x7f06006d;
        public static int all_done = 0x7f060028;
        public static int q1 = 0x7f060054;
        public static int q1_bar = 0x7f060055;
        public static int q1_label = 0x7f060056;
        public static int q1_val = 0x7f060057;
        public static int q2 = 0x7f060058;
        public static int q2_bar = 0x7f060059;
        public static int q2_label = 0x7f06005a;
        public static int q2_val = 0x7f06005b;
        public static int q3 = 0x7f06005c;
        public static int q3_bar = 0x7f06005d;
        public static int q3_label = 0x7f06005e;
        public static int q3_val = 0x7f06005f;
        public static int status = 0x7f06006e;
        public static int save = 0x7f06006b;
        public static int acc_btn = 0x7f060000;
        public static int acc_status = 0x7f060001;
        public static int debug = 0x7f060036;
        public static int help = 0x7f06003a;
        public static int version = 0x7f060086;

        private id() {}
    }
    public static final class drawable {
        public static int streak_base = 0x7f05002c;
        public static int streak_shine = 0x7f05002d;
        public static int day_missed = 0x7f050008;
        public static int day_done = 0x7f050000;
        public static int day_done_blue = 0x7f050001;
        public static int day_done_brown = 0x7f050002;
        public static int day_done_green = 0x7f050003;
        public static int day_done_pink = 0x7f050004;
        public static int day_done_purple = 0x7f050005;
        public static int day_done_red = 0x7f050006;
        public static int day_today = 0x7f050009;
        public static int day_today_blue = 0x7f05000a;
        public static int day_today_brown = 0x7f05000b;
        public static int day_today_green = 0x7f05000c;
        public static int day_today_pink = 0x7f05000d;
        public static int day_today_purple = 0x7f05000e;
        public static int day_today_red = 0x7f05000f;
        public static int day_future = 0x7f050007;
        public static int ic_flame = 0x7f050010;
        public static int me_bg = 0x7f050011;
        public static int me_bg_blue = 0x7f050012;
        public static int me_bg_brown = 0x7f050013;
        public static int me_bg_green = 0x7f050014;
        public static int me_bg_pink = 0x7f050015;
        public static int me_bg_purple = 0x7f050016;
        public static int me_bg_red = 0x7f050017;
        public static int me_row = 0x7f050018;
        public static int pill = 0x7f050025;
        public static int pill_blue = 0x7f050026;
        public static int pill_brown = 0x7f050027;
        public static int pill_green = 0x7f050028;
        public static int pill_pink = 0x7f050029;
        public static int pill_purple = 0x7f05002a;
        public static int pill_red = 0x7f05002b;
        public static int widget_bg = 0x7f05002e;
        public static int widget_bg_white = 0x7f05002f;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_fg = 0x7f090001;

        private mipmap() {}
    }
    public static final class xml {
        public static int widget_info = 0x7f0e0001;
        public static int widget_mini_info = 0x7f0e0002;
        public static int widget_streak_info = 0x7f0e0004;
        public static int widget_streak_mini_info = 0x7f0e0005;
        public static int widget_quests_info = 0x7f0e0003;
        public static int quest_reader = 0x7f0e0000;

        private xml() {}
    }
    public static final class style {
        public static int Row = 0x7f0c000b;
        public static int MiniSide = 0x7f0c0003;
        public static int Rank = 0x7f0c000a;
        public static int Name = 0x7f0c0004;
        public static int Xp = 0x7f0c0014;
        public static int StreakBar = 0x7f0c000c;
        public static int DayLabel = 0x7f0c0002;
        public static int DayCell = 0x7f0c0000;
        public static int DayDot  = 0x7f0c0001;
        public static int QuestHead  = 0x7f0c0006;
        public static int QuestRow   = 0x7f0c0008;
        public static int QuestLabel = 0x7f0c0007;
        public static int QuestBar   = 0x7f0c0005;
        public static int QuestVal   = 0x7f0c0009;

        private style() {}
    }
    public static final class plurals {
        public static int s_days = 0x7f0a000b;
        public static int q_acc90 = 0x7f0a0001;
        public static int q_acc80 = 0x7f0a0000;
        public static int q_combo = 0x7f0a0002;
        public static int q_xp = 0x7f0a000a;
        public static int q_five = 0x7f0a0003;
        public static int q_ten = 0x7f0a0008;
        public static int q_listen = 0x7f0a0005;
        public static int q_speak = 0x7f0a0007;
        public static int q_perfect = 0x7f0a0006;
        public static int q_lessons = 0x7f0a0004;
        public static int q_time = 0x7f0a0009;

        private plurals() {}
    }
    public static final class color {
        public static int ic_bg = 0x7f030002;

        private color() {}
    }
    public static final class string {
        public static int app_name = 0x7f0b0007;
        public static int widget_name = 0x7f0b005b;
        public static int widget_streak_name = 0x7f0b005e;
        public static int widget_quests_name = 0x7f0b005c;
        public static int widget_mini_name = 0x7f0b005a;
        public static int widget_streak_mini_name = 0x7f0b005d;
        public static int loading = 0x7f0b0036;
        public static int w_unknown = 0x7f0b0059;
        public static int w_ended = 0x7f0b0055;
        public static int w_ended_short = 0x7f0b0056;
        public static int w_left = 0x7f0b0057;
        public static int w_set_token = 0x7f0b0058;
        public static int unit_d = 0x7f0b0054;
        public static int s_done_today = 0x7f0b0050;
        public static int s_xp_today = 0x7f0b0051;
        public static int diag_quests = 0x7f0b0015;
        public static int diag_result = 0x7f0b0016;
        public static int diag_shape = 0x7f0b0017;
        public static int q_title = 0x7f0b004c;
        public static int q_title_err = 0x7f0b004d;
        public static int q_units = 0x7f0b004f;
        public static int q_practice = 0x7f0b0049;
        public static int q_levels = 0x7f0b0043;
        public static int q_stories = 0x7f0b004b;
        public static int q_start_streak = 0x7f0b004a;
        public static int q_extend_streak = 0x7f0b0041;
        public static int q_chess_lessons = 0x7f0b003b;
        public static int q_chess_play = 0x7f0b003c;
        public static int q_chess_win = 0x7f0b003d;
        public static int q_chess_win1 = 0x7f0b003e;
        public static int q_match = 0x7f0b0044;
        public static int q_metrics = 0x7f0b0045;
        public static int q_mistakes = 0x7f0b0046;
        public static int q_chests = 0x7f0b003f;
        public static int q_open_app = 0x7f0b0048;
        public static int q_lb_move = 0x7f0b0042;
        public static int q_new_lessons = 0x7f0b0047;
        public static int q_top3 = 0x7f0b004e;
        public static int q_all_done = 0x7f0b003a;
        public static int q_done_count = 0x7f0b0040;
        public static int err_token = 0x7f0b001c;
        public static int err_user_nf = 0x7f0b001d;
        public static int err_no_token = 0x7f0b0019;
        public static int err_no_user = 0x7f0b001a;
        public static int err_no_league = 0x7f0b0018;
        public static int err_not_in_cohort = 0x7f0b001b;
        public static int last_error = 0x7f0b002b;
        public static int hint_tap_open = 0x7f0b0028;
        public static int hint_variants = 0x7f0b0029;
        public static int btn_save  = 0x7f0b000c;
        public static int btn_test  = 0x7f0b000d;
        public static int btn_help  = 0x7f0b000b;
        public static int btn_copy  = 0x7f0b000a;
        public static int toast_saved = 0x7f0b0053;
        public static int copied      = 0x7f0b0014;
        public static int lbl_token = 0x7f0b0032;
        public static int lbl_user  = 0x7f0b0034;
        public static int lbl_lang  = 0x7f0b002f;
        public static int lbl_mode  = 0x7f0b0030;
        public static int lbl_transp = 0x7f0b0033;
        public static int lbl_tap_open = 0x7f0b0031;
        public static int acc_desc  = 0x7f0b0000;
        public static int acc_label = 0x7f0b0003;
        public static int acc_hint  = 0x7f0b0002;
        public static int btn_acc   = 0x7f0b0009;
        public static int acc_on    = 0x7f0b0005;
        public static int acc_off   = 0x7f0b0004;
        public static int help_token_1 = 0x7f0b0022;
        public static int help_token_2 = 0x7f0b0023;
        public static int help_token_h = 0x7f0b0024;
        public static int help_code    = 0x7f0b0021;
        public static int help_user    = 0x7f0b0025;
        public static int help_user_h  = 0x7f0b0026;
        public static int help_acc     = 0x7f0b001f;
        public static int help_acc_h   = 0x7f0b0020;
        public static int help_warning = 0x7f0b0027;
        public static int acc_explain  = 0x7f0b0001;
        public static int lbl_color = 0x7f0b002e;
        public static int col_pink   = 0x7f0b0011;
        public static int col_purple = 0x7f0b0012;
        public static int col_red    = 0x7f0b0013;
        public static int col_blue   = 0x7f0b000e;
        public static int col_brown  = 0x7f0b000f;
        public static int col_green  = 0x7f0b0010;
        public static int lang_system = 0x7f0b002a;
        public static int lbl_about = 0x7f0b002c;
        public static int lbl_version = 0x7f0b0035;
        public static int lbl_author = 0x7f0b002d;
        public static int author_info = 0x7f0b0008;
        public static int mode_system = 0x7f0b0039;
        public static int mode_light  = 0x7f0b0038;
        public static int mode_dark   = 0x7f0b0037;
        public static int error = 0x7f0b001e;

        private string() {}
    }
}
