package com.zentetro.sdk;

public final class R {
    private R() {
    }

    public final static class anim {
        private anim() {
        }

        public final static int slide_in_left = 2130772000;
        public final static int slide_in_right = 2130772001;
        public final static int slide_out_left = 2130772002;
        public final static int slide_out_right = 2130772003;
    }

    public final static class attr {
        private attr() {
        }

        public final static int bvRadius = 2130968714;
        public final static int bvShape = 2130968715;
        public final static int bvTextSize = 2130968716;
        public final static int bvType = 2130968717;
    }

    public final static class color {
        private color() {
        }

        public final static int button_cancel_disable = 2131099698;
        public final static int button_cancel_disable_text = 2131099699;
        public final static int button_cancel_idle = 2131099700;
        public final static int button_cancel_idle_text = 2131099701;
        public final static int button_cancel_press = 2131099702;
        public final static int button_cancel_press_text = 2131099703;
        public final static int button_delete_disable = 2131099704;
        public final static int button_delete_idle = 2131099705;
        public final static int button_delete_press = 2131099706;
        public final static int button_filled_disable = 2131099707;
        public final static int button_filled_disable_text = 2131099708;
        public final static int button_filled_idle = 2131099709;
        public final static int button_filled_press = 2131099710;
        public final static int button_logout_disable = 2131099711;
        public final static int button_logout_idle = 2131099712;
        public final static int button_logout_press = 2131099713;
        public final static int button_tinted_disable = 2131099716;
        public final static int button_tinted_disable_text = 2131099717;
        public final static int button_tinted_idle = 2131099718;
        public final static int button_tinted_idle_stroke = 2131099719;
        public final static int button_tinted_idle_text = 2131099720;
        public final static int button_tinted_press = 2131099721;
        public final static int button_tinted_press_stroke = 2131099722;
        public final static int button_tinted_press_text = 2131099723;
        public final static int dialog_dim = 2131099810;
        public final static int dqv_dark_dim = 2131099815;
        public final static int dqv_dim = 2131099816;
        public final static int dqv_iris = 2131099817;
        public final static int dqv_line = 2131099818;
        public final static int dqv_line2 = 2131099819;
        public final static int dqv_list_select = 2131099820;
        public final static int dqv_main_theme = 2131099821;
        public final static int dqv_off = 2131099822;
        public final static int dqv_point_color = 2131099823;
        public final static int dqv_point_color_press = 2131099824;
        public final static int dqv_text_base = 2131099825;
        public final static int dqv_text_base2 = 2131099826;
        public final static int dqv_text_base3 = 2131099827;
        public final static int dqv_text_disable = 2131099828;
        public final static int dqv_text_gray = 2131099829;
        public final static int dqv_text_gray2 = 2131099830;
        public final static int dqv_text_gray3 = 2131099831;
        public final static int dqv_text_gray4 = 2131099832;
        public final static int dqv_text_highlight = 2131099833;
        public final static int dqv_text_highlight2 = 2131099834;
        public final static int dqv_white = 2131099835;
        public final static int dqv_white_opacity = 2131099836;
        public final static int keypad_bg_color = 2131099848;
        public final static int text_adapter_highlight = 2131100373;
        public final static int voice_bg_color = 2131100421;
    }

    public final static class dimen {
        private dimen() {
        }

        public final static int button_margin = 2131165270;
        public final static int keypad_padding = 2131165376;
        public final static int map_line_height = 2131165542;
        public final static int map_sheet_peek_height = 2131165543;
        public final static int map_side_margin = 2131165544;
        public final static int setting_margin = 2131167904;
        public final static int view_side_margin = 2131167926;
    }

    public final static class drawable {
        private drawable() {
        }

        public final static int btn_common_call = 2131230839;
        public final static int btn_common_pre = 2131230840;
        public final static int btn_common_speaker_off = 2131230841;
        public final static int btn_common_speaker_on = 2131230842;
        public final static int btn_login_close = 2131230843;
        public final static int btn_stt_close = 2131230849;
        public final static int dialog_background = 2131230989;
        public final static int dqv_main_theme = 2131230991;
        public final static int img_error = 2131231033;
        public final static int img_error_question = 2131231034;
        public final static int kw_btn_common_pre = 2131231050;
        public final static int kw_btn_keyboard = 2131231051;
        public final static int kw_btn_keyboard_mic = 2131231052;
        public final static int kw_btn_stt_mic = 2131231053;
        public final static int kw_img_waiting = 2131231054;
        public final static int rounded_rect_with_fill_keypad = 2131231107;
        public final static int rounded_rect_with_fill_recommend = 2131231108;
        public final static int rounded_rect_with_fill_speaker = 2131231109;
        public final static int text_input_cursor_black = 2131231117;
    }

    public final static class font {
        private font() {
        }

        public final static int fontbold = 2131296256;
        public final static int fontregular = 2131296257;
        public final static int yg750 = 2131296258;
        public final static int yg770 = 2131296259;
        public final static int yg780 = 2131296260;
    }

    public final static class id {
        private id() {
        }

        public final static int bottom_container = 2131361917;
        public final static int bottom_stt = 2131361918;
        public final static int btn_back = 2131361932;
        public final static int btn_main_keypad = 2131361935;
        public final static int btn_main_mic = 2131361936;
        public final static int button_left = 2131361945;
        public final static int button_right = 2131361946;
        public final static int cancel = 2131361950;
        public final static int closeView = 2131361996;
        public final static int delete = 2131362257;
        public final static int dialog_message = 2131362275;
        public final static int dialog_title = 2131362276;
        public final static int equalizer = 2131362323;
        public final static int filled = 2131362333;
        public final static int loadingView = 2131362468;
        public final static int logout = 2131362473;
        public final static int mainView = 2131362480;
        public final static int main_fragment = 2131362481;
        public final static int recommend_container = 2131362617;
        public final static int recommend_guide = 2131362618;
        public final static int recommend_list = 2131362619;
        public final static int recommend_msg = 2131362620;
        public final static int rect = 2131362621;
        public final static int speaker_item_container = 2131362696;
        public final static int speaker_off = 2131362697;
        public final static int speaker_on = 2131362698;
        public final static int speaker_phone = 2131362699;
        public final static int splashView = 2131362702;
        public final static int text = 2131362745;
        public final static int tinted = 2131362765;
        public final static int utterance = 2131362823;
    }

    public final static class layout {
        private layout() {
        }

        public final static int adapter_text_item = 2131558432;
        public final static int fragment_zentetro = 2131558581;
        public final static int fragment_zentetro_main = 2131558582;
        public final static int layout_comm_dialog = 2131558589;
        public final static int layout_comm_loading = 2131558590;
        public final static int view_speaker_dialog = 2131558711;
    }

    public final static class raw {
        private raw() {
        }

        public final static int aicfo_gradation = 2131755008;
        public final static int aicfo_search = 2131755009;
        public final static int aicfo_stt = 2131755010;
        public final static int kw_equalizer = 2131755014;
        public final static int stt_loading = 2131755018;
    }

    public final static class string {
        private string() {
        }

        public final static int app_restart = 2131820585;
        public final static int button_keypad = 2131820591;
        public final static int consult_cancel_message = 2131820626;
        public final static int consult_cancel_title = 2131820627;
        public final static int consult_company_name = 2131820628;
        public final static int consult_contents = 2131820629;
        public final static int consult_date = 2131820630;
        public final static int consult_edit_title = 2131820631;
        public final static int consult_regist = 2131820632;
        public final static int consult_regist_title = 2131820633;
        public final static int consult_warning_msg = 2131820634;
        public final static int dqv_address = 2131820654;
        public final static int dqv_agree = 2131820655;
        public final static int dqv_api_error = 2131820656;
        public final static int dqv_app_info = 2131820657;
        public final static int dqv_argument_msg = 2131820658;
        public final static int dqv_argument_title = 2131820659;
        public final static int dqv_company_name = 2131820660;
        public final static int dqv_complete = 2131820661;
        public final static int dqv_confirm = 2131820662;
        public final static int dqv_essential = 2131820663;
        public final static int dqv_hearing = 2131820664;
        public final static int dqv_how_about_this_question = 2131820665;
        public final static int dqv_keyboard = 2131820666;
        public final static int dqv_keyboard_recommend_default = 2131820667;
        public final static int dqv_keyboard_recommend_message = 2131820668;
        public final static int dqv_my_location = 2131820669;
        public final static int dqv_network_error = 2131820670;
        public final static int dqv_no = 2131820671;
        public final static int dqv_please_use_later = 2131820672;
        public final static int dqv_policy_msg = 2131820673;
        public final static int dqv_press_button = 2131820674;
        public final static int dqv_recommend_menu = 2131820675;
        public final static int dqv_return_app = 2131820676;
        public final static int dqv_say_it_like_this = 2131820677;
        public final static int dqv_sir = 2131820678;
        public final static int dqv_speaker_call = 2131820679;
        public final static int dqv_speaker_off = 2131820680;
        public final static int dqv_speaker_on = 2131820681;
        public final static int dqv_yes = 2131820682;
        public final static int err_fail_title = 2131820683;
        public final static int err_fail_turn = 2131820684;
        public final static int err_msg_zentetro_1 = 2131820685;
        public final static int err_msg_zentetro_10 = 2131820686;
        public final static int err_msg_zentetro_100 = 2131820687;
        public final static int err_msg_zentetro_101 = 2131820688;
        public final static int err_msg_zentetro_102 = 2131820689;
        public final static int err_msg_zentetro_103 = 2131820690;
        public final static int err_msg_zentetro_11 = 2131820691;
        public final static int err_msg_zentetro_12 = 2131820692;
        public final static int err_msg_zentetro_13 = 2131820693;
        public final static int err_msg_zentetro_2 = 2131820694;
        public final static int err_msg_zentetro_200 = 2131820695;
        public final static int err_msg_zentetro_201 = 2131820696;
        public final static int err_msg_zentetro_202 = 2131820697;
        public final static int err_msg_zentetro_3 = 2131820698;
        public final static int err_msg_zentetro_4 = 2131820699;
        public final static int err_msg_zentetro_5 = 2131820700;
        public final static int err_msg_zentetro_6 = 2131820701;
        public final static int err_msg_zentetro_7 = 2131820702;
        public final static int err_msg_zentetro_8 = 2131820703;
        public final static int err_msg_zentetro_9 = 2131820704;
        public final static int err_msg_inside_601 = 2131820705;
        public final static int err_msg_inside_602 = 2131820706;
        public final static int err_msg_inside_603 = 2131820707;
        public final static int err_msg_inside_900 = 2131820708;
        public final static int err_msg_inside_90000 = 2131820709;
        public final static int err_msg_inside_90001 = 2131820710;
        public final static int err_msg_inside_901 = 2131820711;
        public final static int err_msg_inside_902 = 2131820712;
        public final static int err_msg_inside_903 = 2131820713;
        public final static int err_msg_inside_910 = 2131820714;
        public final static int err_msg_inside_911 = 2131820715;
        public final static int err_msg_inside_912 = 2131820716;
        public final static int err_msg_inside_920 = 2131820717;
        public final static int err_msg_inside_921 = 2131820718;
        public final static int err_msg_inside_930 = 2131820719;
        public final static int fail_login_info = 2131820725;
        public final static int keypad_hint = 2131820761;
        public final static int map_clear = 2131820796;
        public final static int map_filter = 2131820797;
        public final static int map_kakao = 2131820798;
        public final static int map_kakao_error = 2131820799;
        public final static int map_kakao_not_available = 2131820800;
        public final static int map_naver = 2131820801;
        public final static int map_naver_error = 2131820802;
        public final static int map_navi_search = 2131820803;
        public final static int map_no_data = 2131820804;
        public final static int map_no_trade = 2131820805;
        public final static int map_route = 2131820806;
        public final static int map_route_max = 2131820807;
        public final static int map_search = 2131820808;
        public final static int map_search_data = 2131820809;
        public final static int map_search_fail_counterpartname = 2131820810;
        public final static int map_tamp_error = 2131820811;
        public final static int map_tmap = 2131820812;
        public final static int map_trade = 2131820813;
        public final static int msg_zentetro_1 = 2131820834;
        public final static int network_error = 2131820871;
        public final static int record_save = 2131820891;
        public final static int search_multi_navigation = 2131820893;
        public final static int search_navigation = 2131820894;
        public final static int secure_tts = 2131821070;
        public final static int stt_listening = 2131821080;
        public final static int tts_on_off = 2131821100;
        public final static int tts_on_speaker = 2131821101;
        public final static int tts_on_stop = 2131821102;
        public final static int tts_on_voice = 2131821103;
        public final static int tts_setting = 2131821104;
        public final static int tts_speaker = 2131821105;
        public final static int tts_voice = 2131821106;
    }

    public final static class style {
        private style() {
        }

        public final static int ZentetroDatePickerTheme = 2131886354;
        public final static int ZentetroDialogStyle = 2131886355;
        public final static int ZentetroPickerTheme = 2131886356;
        public final static int ZentetroTimePickerTheme = 2131886357;
        public final static int Theme_Zentetro_Transparent = 2131886652;
        public final static int Theme_NoWiredStrapInNavigationBar = 2131886732;
    }

    public final static class styleable {
        private styleable() {
        }

        public final static int[] BasicButtonView = {2130968714, 2130968715, 2130968716, 2130968717};
        public final static int BasicButtonView_bvRadius = 0;
        public final static int BasicButtonView_bvShape = 1;
        public final static int BasicButtonView_bvTextSize = 2;
        public final static int BasicButtonView_bvType = 3;
    }
}
