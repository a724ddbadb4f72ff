package com.syvera.admin;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent_blue = 2131034137;
        public static int background = 2131034142;
        public static int beige_background = 2131034147;
        public static int black = 2131034148;
        public static int card_bg = 2131034159;
        public static int card_red = 2131034160;
        public static int divider = 2131034207;
        public static int header_blue = 2131034212;
        public static int header_light_blue = 2131034213;
        public static int live_green = 2131034216;
        public static int live_red = 2131034217;
        public static int on_background = 2131034871;
        public static int on_primary = 2131034872;
        public static int on_secondary = 2131034873;
        public static int on_surface = 2131034874;
        public static int primary = 2131034875;
        public static int primary_dark = 2131034876;
        public static int primary_variant = 2131034885;
        public static int secondary = 2131034888;
        public static int secondary_variant = 2131034893;
        public static int status_connected = 2131034894;
        public static int status_disconnected = 2131034895;
        public static int surface = 2131034896;
        public static int text_secondary = 2131034903;
        public static int white = 2131034906;
    }

    public static final class drawable {
        private drawable() {}

        public static int btn_confirm_bg = 2131165309;
        public static int btn_reset_bg = 2131165314;
        public static int btn_resume_bg = 2131165315;
        public static int btn_test_bg = 2131165316;
        public static int card_background = 2131165317;
        public static int circle_blue_light = 2131165318;
        public static int circle_purple = 2131165319;
        public static int dialog_rounded_bg = 2131165325;
        public static int edit_result_input_bg = 2131165326;
        public static int ic_eye_off = 2131165336;
        public static int ic_eye_on = 2131165337;
        public static int ic_history = 2131165338;
        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int ic_live = 2131165342;
        public static int ic_noti = 2131165350;
        public static int ic_preview = 2131165351;
        public static int ic_profile_circle = 2131165352;
        public static int ic_sent = 2131165354;
        public static int input_field_bg = 2131165355;
        public static int live_card_background = 2131165356;
        public static int live_indicator_off = 2131165357;
        public static int live_indicator_on = 2131165358;
        public static int preview_header_bg = 2131165431;
    }

    public static final class id {
        private id() {}

        public static int ampmPicker = 2131230796;
        public static int backButton = 2131230808;
        public static int bottomNav = 2131230816;
        public static int btn2dDemo = 2131230821;
        public static int btn3DResult = 2131230822;
        public static int btn3dCancel = 2131230823;
        public static int btn3dDemo = 2131230824;
        public static int btn3dReset = 2131230825;
        public static int btn3dSave = 2131230826;
        public static int btnCancel = 2131230827;
        public static int btnCancelResult = 2131230828;
        public static int btnClearTime = 2131230829;
        public static int btnConfirmTime = 2131230830;
        public static int btnEditMessage = 2131230831;
        public static int btnEditNoti = 2131230832;
        public static int btnEyeCurrent = 2131230833;
        public static int btnEyeNew = 2131230834;
        public static int btnEyeRepeat = 2131230835;
        public static int btnLogin = 2131230836;
        public static int btnLogout = 2131230837;
        public static int btnNotiSend = 2131230838;
        public static int btnProfile = 2131230839;
        public static int btnResetResult = 2131230840;
        public static int btnSave = 2131230841;
        public static int btnSaveResult = 2131230842;
        public static int btnSentMessage = 2131230843;
        public static int cardCurrentMessage = 2131230848;
        public static int cardNotiMessage = 2131230849;
        public static int cbRemember = 2131230851;
        public static int circle1 = 2131230863;
        public static int circle2 = 2131230864;
        public static int connectionIndicator = 2131230874;
        public static int connectionStatus = 2131230875;
        public static int container = 2131230877;
        public static int currentMainNumber = 2131230886;
        public static int currentSetValue = 2131230887;
        public static int currentUpdatedTime = 2131230889;
        public static int currentValueValue = 2131230890;
        public static int dialogTitle = 2131230906;
        public static int editTitle = 2131230929;
        public static int et10am = 2131230938;
        public static int et12pm = 2131230939;
        public static int et2pm = 2131230940;
        public static int et3dResult = 2131230941;
        public static int et3dText = 2131230942;
        public static int et4pm = 2131230943;
        public static int et6pm = 2131230944;
        public static int et8am = 2131230945;
        public static int etCurrentPassword = 2131230946;
        public static int etMessage = 2131230947;
        public static int etNewPassword = 2131230948;
        public static int etPassword = 2131230949;
        public static int etRepeatPassword = 2131230950;
        public static int etResult = 2131230951;
        public static int etUsername = 2131230952;
        public static int fabAdd = 2131230956;
        public static int fragmentContainer = 2131230971;
        public static int header = 2131230983;
        public static int historyContainer = 2131230987;
        public static int hourPicker = 2131230992;
        public static int liveDescription = 2131231019;
        public static int liveIndicator = 2131231020;
        public static int liveStatusText = 2131231021;
        public static int liveSwitch = 2131231022;
        public static int loginCard = 2131231023;
        public static int minutePicker = 2131231053;
        public static int nav_auto_live = 2131231085;
        public static int nav_history = 2131231086;
        public static int nav_sent = 2131231087;
        public static int pickerSubtitle = 2131231137;
        public static int pickerTitle = 2131231138;
        public static int previewLiveBanner = 2131231143;
        public static int previewLiveIndicator = 2131231144;
        public static int previewLiveStatus = 2131231145;
        public static int previewMainNumber = 2131231146;
        public static int previewSetValue = 2131231147;
        public static int previewSlot1 = 2131231148;
        public static int previewSlot2 = 2131231149;
        public static int previewSlot3 = 2131231150;
        public static int previewSlot4 = 2131231151;
        public static int previewSlot5 = 2131231152;
        public static int previewSlot6 = 2131231153;
        public static int previewUpdatedTime = 2131231154;
        public static int previewValueValue = 2131231155;
        public static int profileIcon = 2131231156;
        public static int resultInput = 2131231163;
        public static int threeDHistoryContainer = 2131231262;
        public static int timeSlotsContainer = 2131231264;
        public static int tv3dCurrentResult = 2131231280;
        public static int tvCurrentMessage = 2131231281;
        public static int tvDate = 2131231282;
        public static int tvError = 2131231283;
        public static int tvNotiMessage = 2131231284;
        public static int tvProfileTitle = 2131231285;
    }

    public static final class layout {
        private layout() {}

        public static int activity_3d_history = 2131427356;
        public static int activity_demo2d_history = 2131427357;
        public static int activity_demo3d_history = 2131427358;
        public static int activity_login = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_profile = 2131427361;
        public static int dialog_add_demo2d = 2131427378;
        public static int dialog_add_demo3d = 2131427379;
        public static int dialog_edit_3d = 2131427380;
        public static int dialog_edit_result = 2131427381;
        public static int dialog_sent_message = 2131427382;
        public static int dialog_time_picker = 2131427383;
        public static int fragment_auto_live = 2131427384;
        public static int fragment_history = 2131427385;
        public static int fragment_preview = 2131427386;
        public static int fragment_sent = 2131427387;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int connected = 2131755055;
        public static int current_result = 2131755056;
        public static int disconnected = 2131755057;
        public static int live_off = 2131755066;
        public static int live_on = 2131755067;
        public static int server_status = 2131755177;
        public static int set_label = 2131755178;
        public static int tab_auto_live = 2131755182;
        public static int tab_history = 2131755183;
        public static int tab_sent = 2131755184;
        public static int time_slots_title = 2131755185;
        public static int value_label = 2131755186;
    }

    public static final class style {
        private style() {}

        public static int Theme_LaosAdmin = 2131821095;
    }
}
