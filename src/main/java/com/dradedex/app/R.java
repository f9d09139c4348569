package com.dradedex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int white = 0x7f05005b;

        private color() {}
    }

    public static final class drawable {
        public static int splash_1 = 0x7f07006a;
        public static int splash_2 = 0x7f07006b;
        public static int splash_3 = 0x7f07006c;
        public static int splash_4 = 0x7f07006d;
        public static int splash_5 = 0x7f07006e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int api_timeout = 0x7f0d001c;
        public static int app_name = 0x7f0d001d;
        public static int app_version_display = 0x7f0d001e;
        public static int app_version_title = 0x7f0d001f;
        public static int appearance_apply_language = 0x7f0d0020;
        public static int appearance_auto_theme_desc = 0x7f0d0021;
        public static int appearance_auto_theme_title = 0x7f0d0022;
        public static int appearance_auto_theme_toggle = 0x7f0d0023;
        public static int appearance_clear_global_bg = 0x7f0d0024;
        public static int appearance_language_label = 0x7f0d0025;
        public static int appearance_set_global_bg = 0x7f0d0026;
        public static int appearance_theme_dark = 0x7f0d0027;
        public static int appearance_theme_label = 0x7f0d0028;
        public static int appearance_theme_light = 0x7f0d0029;
        public static int appearance_theme_system = 0x7f0d002a;
        public static int appearance_title = 0x7f0d002b;
        public static int attachment_section = 0x7f0d002c;
        public static int audio_permission_required = 0x7f0d002d;
        public static int auto_theme_confirm = 0x7f0d002e;
        public static int auto_theme_day_message = 0x7f0d002f;
        public static int auto_theme_day_title = 0x7f0d0030;
        public static int auto_theme_disable_future = 0x7f0d0031;
        public static int auto_theme_dismiss = 0x7f0d0032;
        public static int auto_theme_night_message = 0x7f0d0033;
        public static int auto_theme_night_title = 0x7f0d0034;
        public static int auto_theme_settings_hint = 0x7f0d0035;
        public static int avatar = 0x7f0d0036;
        public static int avatar_from_gallery = 0x7f0d0037;
        public static int avatar_url_hint = 0x7f0d0038;
        public static int back_press_exit = 0x7f0d0039;
        public static int bg_scope_message = 0x7f0d003a;
        public static int bg_scope_title = 0x7f0d003b;
        public static int camera_permission_required = 0x7f0d0043;
        public static int cancel = 0x7f0d0044;
        public static int character_actions = 0x7f0d0045;
        public static int character_bg = 0x7f0d0046;
        public static int character_chat_hint = 0x7f0d0047;
        public static int character_chat_subtitle = 0x7f0d0048;
        public static int character_clear_bg = 0x7f0d0049;
        public static int character_desc_hint = 0x7f0d004a;
        public static int character_greeting_hint = 0x7f0d004b;
        public static int character_more = 0x7f0d004c;
        public static int character_my_profile = 0x7f0d004d;
        public static int character_name_hint = 0x7f0d004e;
        public static int character_opening = 0x7f0d004f;
        public static int character_panel = 0x7f0d0050;
        public static int character_params = 0x7f0d0051;
        public static int character_profile_edit = 0x7f0d0052;
        public static int character_regenerate = 0x7f0d0053;
        public static int character_retract_last = 0x7f0d0054;
        public static int character_search_off = 0x7f0d0055;
        public static int character_search_on = 0x7f0d0056;
        public static int character_set_bg = 0x7f0d0057;
        public static int character_settings = 0x7f0d0058;
        public static int character_storyline = 0x7f0d0059;
        public static int character_text_model_settings = 0x7f0d005a;
        public static int character_title = 0x7f0d005b;
        public static int character_user_persona_hint = 0x7f0d005c;
        public static int chat_cd_edit_title = 0x7f0d005d;
        public static int chat_cd_open_conversations = 0x7f0d005e;
        public static int chat_cd_preferences = 0x7f0d005f;
        public static int chat_chip_clear_bg = 0x7f0d0060;
        public static int chat_chip_current_chat = 0x7f0d0061;
        public static int chat_chip_current_image = 0x7f0d0062;
        public static int chat_chip_main_bg = 0x7f0d0063;
        public static int chat_chip_mode_chat = 0x7f0d0064;
        public static int chat_chip_mode_image = 0x7f0d0065;
        public static int chat_context_divider = 0x7f0d0066;
        public static int chat_subtitle_image = 0x7f0d0067;
        public static int chat_subtitle_new = 0x7f0d0068;
        public static int chat_title_image = 0x7f0d0069;
        public static int chat_title_main = 0x7f0d006a;
        public static int choose_background = 0x7f0d006b;
        public static int choose_language = 0x7f0d006c;
        public static int clear_all_conversations = 0x7f0d006d;
        public static int clear_all_warning = 0x7f0d006e;
        public static int confirm_clear = 0x7f0d0071;
        public static int context_divider = 0x7f0d0072;
        public static int context_limit = 0x7f0d0073;
        public static int copy_text = 0x7f0d0074;
        public static int create_character = 0x7f0d0075;
        public static int delete_character = 0x7f0d0078;
        public static int delete_character_confirm = 0x7f0d0079;
        public static int delete_message = 0x7f0d007a;
        public static int edit_character = 0x7f0d007c;
        public static int edit_message = 0x7f0d007d;
        public static int edit_system_prompt = 0x7f0d007e;
        public static int empty_chat_badge = 0x7f0d007f;
        public static int empty_chat_desc = 0x7f0d0080;
        public static int empty_chat_hint = 0x7f0d0081;
        public static int empty_chat_image_mode = 0x7f0d0082;
        public static int empty_chat_multimodal = 0x7f0d0083;
        public static int empty_chat_title = 0x7f0d0084;
        public static int expand_full_text = 0x7f0d0085;
        public static int export = 0x7f0d0086;
        public static int file_not_supported = 0x7f0d0087;
        public static int file_upload = 0x7f0d0088;
        public static int go_settings = 0x7f0d0089;
        public static int historical_tokens = 0x7f0d008a;
        public static int image_badge = 0x7f0d008b;
        public static int image_batch_label = 0x7f0d008c;
        public static int image_batch_mode = 0x7f0d008d;
        public static int image_constraints_label = 0x7f0d008e;
        public static int image_constraints_placeholder = 0x7f0d008f;
        public static int image_constraints_summary = 0x7f0d0090;
        public static int image_continue_from_result = 0x7f0d0091;
        public static int image_desc = 0x7f0d0092;
        public static int image_edit_continue = 0x7f0d0093;
        public static int image_error_prefix = 0x7f0d0094;
        public static int image_generate_action = 0x7f0d0095;
        public static int image_generating = 0x7f0d0096;
        public static int image_generating_action = 0x7f0d0097;
        public static int image_model_unset = 0x7f0d0098;
        public static int image_not_supported = 0x7f0d0099;
        public static int image_prompt_placeholder = 0x7f0d009a;
        public static int image_prompt_title = 0x7f0d009b;
        public static int image_provider_status = 0x7f0d009c;
        public static int image_reference_desc = 0x7f0d009d;
        public static int image_reference_remove = 0x7f0d009e;
        public static int image_reference_replace = 0x7f0d009f;
        public static int image_reference_title = 0x7f0d00a0;
        public static int image_reference_upload = 0x7f0d00a1;
        public static int image_save_album = 0x7f0d00a2;
        public static int image_style_preset = 0x7f0d00a3;
        public static int image_title = 0x7f0d00a4;
        public static int image_upload = 0x7f0d00a5;
        public static int import_action = 0x7f0d00a6;
        public static int input_message = 0x7f0d00a9;
        public static int json_import_export = 0x7f0d00aa;
        public static int load_models = 0x7f0d00ab;
        public static int memory_content_label = 0x7f0d00e4;
        public static int memory_edit_title = 0x7f0d00e5;
        public static int memory_empty = 0x7f0d00e6;
        public static int memory_pool_title = 0x7f0d00e7;
        public static int memory_source_format = 0x7f0d00e8;
        public static int memory_title = 0x7f0d00e9;
        public static int memory_type_label = 0x7f0d00ea;
        public static int message_copied = 0x7f0d00eb;
        public static int model_settings = 0x7f0d00ec;
        public static int more_actions = 0x7f0d00ed;
        public static int multimodal_hint = 0x7f0d00ee;
        public static int my_persona = 0x7f0d00ef;
        public static int network_connected = 0x7f0d00f1;
        public static int network_connected_detail = 0x7f0d00f2;
        public static int network_disconnected = 0x7f0d00f3;
        public static int network_disconnected_detail = 0x7f0d00f4;
        public static int network_reconnected = 0x7f0d00f5;
        public static int network_reconnected_detail = 0x7f0d00f6;
        public static int new_character = 0x7f0d00f7;
        public static int new_chat = 0x7f0d00f8;
        public static int new_conversation = 0x7f0d00f9;
        public static int no_characters_hint = 0x7f0d00fa;
        public static int no_characters_yet = 0x7f0d00fb;
        public static int parameters = 0x7f0d00ff;
        public static int permission_title = 0x7f0d0100;
        public static int photo = 0x7f0d0101;
        public static int quick_phrases = 0x7f0d0102;
        public static int regenerate = 0x7f0d0105;
        public static int regenerate_reply = 0x7f0d0106;
        public static int remove = 0x7f0d0107;
        public static int reply_to = 0x7f0d0108;
        public static int restore_background = 0x7f0d0109;
        public static int retract_last_round = 0x7f0d010a;
        public static int retry = 0x7f0d010b;
        public static int role_settings = 0x7f0d010c;
        public static int save = 0x7f0d010d;
        public static int save_parameters = 0x7f0d010e;
        public static int save_settings = 0x7f0d010f;
        public static int send = 0x7f0d0112;
        public static int sending = 0x7f0d0113;
        public static int settings_title = 0x7f0d0114;
        public static int speech_unavailable = 0x7f0d0115;
        public static int start_speaking = 0x7f0d0116;
        public static int status_title = 0x7f0d0118;
        public static int stop = 0x7f0d0119;
        public static int story_create_title = 0x7f0d011a;
        public static int story_length_label = 0x7f0d011b;
        public static int story_model_optional_label = 0x7f0d011c;
        public static int story_model_optional_placeholder = 0x7f0d011d;
        public static int story_opening_desc = 0x7f0d011e;
        public static int story_opening_title = 0x7f0d011f;
        public static int story_premise_label = 0x7f0d0120;
        public static int story_premise_placeholder = 0x7f0d0121;
        public static int story_start = 0x7f0d0122;
        public static int story_style_label = 0x7f0d0123;
        public static int story_title_label = 0x7f0d0124;
        public static int story_title_placeholder = 0x7f0d0125;
        public static int story_workshop = 0x7f0d0126;
        public static int supports_file = 0x7f0d0127;
        public static int supports_image = 0x7f0d0128;
        public static int system_prompt = 0x7f0d012a;
        public static int tab_character = 0x7f0d012c;
        public static int tab_chat = 0x7f0d012d;
        public static int tab_image = 0x7f0d012e;
        public static int tab_settings = 0x7f0d012f;
        public static int tags_label = 0x7f0d0130;
        public static int test_connection = 0x7f0d0132;
        public static int text_model_settings = 0x7f0d0133;
        public static int version_label = 0x7f0d0136;
        public static int vision_api_key = 0x7f0d0137;
        public static int vision_base_url = 0x7f0d0138;
        public static int vision_config_desc = 0x7f0d0139;
        public static int vision_config_title = 0x7f0d013a;
        public static int vision_model_name = 0x7f0d013b;
        public static int voice_input = 0x7f0d013c;
        public static int web_search = 0x7f0d013d;

        private string() {}
    }

    public static final class style {
        public static int Theme_Hana = 0x7f0e010d;
        public static int Theme_Hana_Splash = 0x7f0e010e;

        private style() {}
    }
}
