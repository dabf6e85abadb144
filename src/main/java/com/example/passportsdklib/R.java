package com.example.passportsdklib;

public final class R {

    public static final class anim {
        public static final int passport_push_left_in = 0x7f040000;
        public static final int passport_push_left_out = 0x7f040001;
        public static final int passport_push_right_in = 0x7f040002;
        public static final int passport_push_right_out = 0x7f040003;
    }

    public static final class color {
        public static final int passport_color_activity_regist_page_psw_retrieve_btn_disable = 0x7f060015;
        public static final int passport_color_activity_regist_page_psw_retrieve_btn_enable = 0x7f060016;
        public static final int passport_color_view_cleantextview_text = 0x7f060017;
        public static final int passport_color_view_linkedbtn_btn_disable = 0x7f060018;
        public static final int passport_color_view_linkedbtn_btn_enable = 0x7f060019;
    }

    public static final class drawable {
        public static final int passport_activity_base_loading = 0x7f020046;
        public static final int passport_activity_login_btn_qq = 0x7f020047;
        public static final int passport_activity_login_btn_regist = 0x7f020048;
        public static final int passport_activity_login_btn_sina = 0x7f020049;
        public static final int passport_activity_login_btn_wx = 0x7f02004a;
        public static final int passport_activity_regist_bg_et = 0x7f02004b;
        public static final int passport_activity_regist_btn_accept_down = 0x7f02004c;
        public static final int passport_activity_regist_btn_accept_normal = 0x7f02004d;
        public static final int passport_activity_regist_btn_enable = 0x7f02004e;
        public static final int passport_activity_regist_btn_retrieve = 0x7f02004f;
        public static final int passport_activity_regist_btn_retrieve_down = 0x7f020050;
        public static final int passport_activity_regist_btn_retrieve_normal = 0x7f020051;
        public static final int passport_activity_sso_btn_dynasticuser = 0x7f020052;
        public static final int passport_activity_sso_btn_sogou = 0x7f020053;
        public static final int passport_btn_back = 0x7f020054;
        public static final int passport_btn_back_normal = 0x7f020055;
        public static final int passport_btn_clear = 0x7f020056;
        public static final int passport_btn_clear_normal = 0x7f020057;
        public static final int passport_btn_refresh = 0x7f020058;
        public static final int passport_btn_refresh_normal = 0x7f020059;
        public static final int passport_icon_head_bg = 0x7f02005a;
        public static final int passport_icon_head_def = 0x7f02005b;
        public static final int passport_icon_loading = 0x7f02005c;
        public static final int passport_icon_qq = 0x7f02005d;
        public static final int passport_icon_sina = 0x7f02005e;
        public static final int passport_icon_sogou = 0x7f02005f;
        public static final int passport_icon_warning = 0x7f020060;
        public static final int passport_icon_wechat = 0x7f020061;
    }

    public static final class id {
        public static final int login_webview = 0x7f0c0063;
        public static final int passport_activity_base_content = 0x7f0c002e;
        public static final int passport_activity_base_title = 0x7f0c0026;
        public static final int passport_activity_base_title_left = 0x7f0c0027;
        public static final int passport_activity_base_title_left_iv = 0x7f0c0028;
        public static final int passport_activity_base_title_left_tv = 0x7f0c0029;
        public static final int passport_activity_base_title_right = 0x7f0c002b;
        public static final int passport_activity_base_title_right_iv = 0x7f0c002c;
        public static final int passport_activity_base_title_right_tv = 0x7f0c002d;
        public static final int passport_activity_base_title_tv = 0x7f0c002a;
        public static final int passport_activity_base_toast = 0x7f0c002f;
        public static final int passport_activity_base_toast_tv = 0x7f0c0030;
        public static final int passport_activity_findpsw_page_webview_wv = 0x7f0c0031;
        public static final int passport_activity_login_account_et = 0x7f0c0032;
        public static final int passport_activity_login_forget_btn = 0x7f0c0035;
        public static final int passport_activity_login_login_btn = 0x7f0c0034;
        public static final int passport_activity_login_psw_et = 0x7f0c0033;
        public static final int passport_activity_login_qq_btn = 0x7f0c0037;
        public static final int passport_activity_login_wechat_btn = 0x7f0c0038;
        public static final int passport_activity_login_weibo_btn = 0x7f0c0036;
        public static final int passport_activity_regist_page_account = 0x7f0c0039;
        public static final int passport_activity_regist_page_account_btn = 0x7f0c003b;
        public static final int passport_activity_regist_page_account_et = 0x7f0c003a;
        public static final int passport_activity_regist_page_protocol = 0x7f0c0043;
        public static final int passport_activity_regist_page_protocol_wv = 0x7f0c0044;
        public static final int passport_activity_regist_page_psw = 0x7f0c003c;
        public static final int passport_activity_regist_page_psw_accept_btn = 0x7f0c0041;
        public static final int passport_activity_regist_page_psw_btngroup = 0x7f0c003f;
        public static final int passport_activity_regist_page_psw_psw_et = 0x7f0c003e;
        public static final int passport_activity_regist_page_psw_read_btn = 0x7f0c0042;
        public static final int passport_activity_regist_page_psw_retrieve_btn = 0x7f0c0040;
        public static final int passport_activity_regist_page_psw_verifycode_et = 0x7f0c003d;
        public static final int passport_activity_sso_bottom = 0x7f0c004f;
        public static final int passport_activity_sso_check_info_tip = 0x7f0c0045;
        public static final int passport_activity_sso_dynastic = 0x7f0c0046;
        public static final int passport_activity_sso_dynastic_user = 0x7f0c0047;
        public static final int passport_activity_sso_login_ll1 = 0x7f0c0049;
        public static final int passport_activity_sso_login_ll1_qq = 0x7f0c004c;
        public static final int passport_activity_sso_login_ll1_sogou = 0x7f0c004a;
        public static final int passport_activity_sso_login_ll1_wx = 0x7f0c004b;
        public static final int passport_activity_sso_login_ll2 = 0x7f0c004d;
        public static final int passport_activity_sso_login_ll2_sina = 0x7f0c004e;
        public static final int passport_activity_sso_other_login_tip = 0x7f0c0048;
        public static final int passport_activity_sso_regist = 0x7f0c0050;
        public static final int passport_dialog_checkcode_cancel = 0x7f0c0059;
        public static final int passport_dialog_checkcode_change_tv = 0x7f0c0058;
        public static final int passport_dialog_checkcode_commit = 0x7f0c005a;
        public static final int passport_dialog_checkcode_content_ll = 0x7f0c0056;
        public static final int passport_dialog_checkcode_et = 0x7f0c0055;
        public static final int passport_dialog_checkcode_iv = 0x7f0c0057;
        public static final int passport_dialog_checkcode_ll = 0x7f0c0051;
        public static final int passport_dialog_checkcode_title = 0x7f0c0052;
        public static final int passport_dialog_checkcode_toast = 0x7f0c0053;
        public static final int passport_dialog_checkcode_toast_tv = 0x7f0c0054;
        public static final int passport_view_cleantextview_et = 0x7f0c005b;
        public static final int passport_view_cleantextview_iv = 0x7f0c005c;
        public static final int passport_view_loading = 0x7f0c005d;
        public static final int passport_view_logined_user_icon = 0x7f0c005e;
        public static final int passport_view_logined_user_icon_from = 0x7f0c0060;
        public static final int passport_view_logined_user_icon_front = 0x7f0c0061;
        public static final int passport_view_logined_user_icon_icon = 0x7f0c005f;
        public static final int passport_view_logined_user_name = 0x7f0c0062;
        public static final int sogou_game_sdk_dialog = 0x7f0c0087;
    }

    public static final class integer {
        public static final int passport_dimen_cleantextview_clean_padding_bottom = 0x7f080000;
        public static final int passport_dimen_cleantextview_clean_padding_left = 0x7f080001;
        public static final int passport_dimen_cleantextview_clean_padding_right = 0x7f080002;
        public static final int passport_dimen_cleantextview_clean_padding_top = 0x7f080003;
        public static final int passport_dimen_cleantextview_text_padding_bottom = 0x7f080004;
        public static final int passport_dimen_cleantextview_text_padding_left = 0x7f080005;
        public static final int passport_dimen_cleantextview_text_padding_right = 0x7f080006;
        public static final int passport_dimen_cleantextview_text_padding_top = 0x7f080007;
        public static final int passport_dimen_cleantextview_text_textsize = 0x7f080008;
        public static final int passport_dimen_sso_dynasticuser_padding_left = 0x7f080009;
    }

    public static final class layout {
        public static final int passport_activity_base = 0x7f03000b;
        public static final int passport_activity_findpsw = 0x7f03000c;
        public static final int passport_activity_login = 0x7f03000d;
        public static final int passport_activity_regist = 0x7f03000e;
        public static final int passport_activity_sso = 0x7f03000f;
        public static final int passport_dialog_checkcode = 0x7f030010;
        public static final int passport_view_cleantextview = 0x7f030011;
        public static final int passport_view_loading = 0x7f030012;
        public static final int passport_view_logined_user = 0x7f030013;
        public static final int passport_web_view = 0x7f030014;
        public static final int sogou_game_sdk_dialog = 0x7f030020;
    }

    public static final class string {
        public static final int passport_string_content_regist_retrieve_verifycode_btn = 0x7f090026;
        public static final int passport_string_content_sso_bottom_regist = 0x7f090027;
        public static final int passport_string_content_sso_bottom_tip = 0x7f090028;
        public static final int passport_string_content_sso_check_info = 0x7f090029;
        public static final int passport_string_content_sso_other_login = 0x7f09002a;
        public static final int passport_string_title_findpassword = 0x7f09002b;
        public static final int passport_string_title_login = 0x7f09002c;
        public static final int passport_string_title_regist_page1 = 0x7f09002d;
        public static final int passport_string_title_regist_page2 = 0x7f09002e;
        public static final int passport_string_title_regist_page3 = 0x7f09002f;
        public static final int passport_string_title_sso = 0x7f090030;
        public static final int passport_string_titleright_login = 0x7f090031;
    }
}
