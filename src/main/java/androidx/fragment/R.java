package androidx.fragment;

public final class R {
    private R() {}

    public static final class anim {
        public static int fragment_fast_out_extra_slow_in;

        private anim() {}

        static {
            fragment_fast_out_extra_slow_in = 0x7f01001f;
        }
    }

    public static final class animator {
        public static int fragment_close_enter;
        public static int fragment_close_exit;
        public static int fragment_fade_enter;
        public static int fragment_fade_exit;
        public static int fragment_open_enter;
        public static int fragment_open_exit;

        private animator() {}

        static {
            fragment_close_enter = 0x7f020003;
            fragment_close_exit = 0x7f020004;
            fragment_fade_enter = 0x7f020005;
            fragment_fade_exit = 0x7f020006;
            fragment_open_enter = 0x7f020007;
            fragment_open_exit = 0x7f020008;
        }
    }

    public static final class attr {
        public static int alpha = 0x7f04002e;
        public static int font = 0x7f040225;
        public static int fontProviderAuthority = 0x7f040227;
        public static int fontProviderCerts = 0x7f040228;
        public static int fontProviderFetchStrategy = 0x7f040229;
        public static int fontProviderFetchTimeout = 0x7f04022a;
        public static int fontProviderPackage = 0x7f04022b;
        public static int fontProviderQuery = 0x7f04022c;
        public static int fontStyle = 0x7f04022e;
        public static int fontVariationSettings = 0x7f04022f;
        public static int fontWeight = 0x7f040230;
        public static int ttcIndex = 0x7f0404f8;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter;
        public static int notification_icon_bg_color;
        public static int ripple_material_light;
        public static int secondary_text_default_material_light;

        private color() {}

        static {
            notification_action_color_filter = 0x7f0602fc;
            notification_icon_bg_color = 0x7f0602fd;
            ripple_material_light = 0x7f06030a;
            secondary_text_default_material_light = 0x7f06030f;
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material;
        public static int compat_button_inset_vertical_material;
        public static int compat_button_padding_horizontal_material;
        public static int compat_button_padding_vertical_material;
        public static int compat_control_corner_material;
        public static int compat_notification_large_icon_max_height;
        public static int compat_notification_large_icon_max_width;
        public static int notification_action_icon_size;
        public static int notification_action_text_size;
        public static int notification_big_circle_margin;
        public static int notification_content_margin_start;
        public static int notification_large_icon_height;
        public static int notification_large_icon_width;
        public static int notification_main_column_padding_top;
        public static int notification_media_narrow_margin;
        public static int notification_right_icon_size;
        public static int notification_right_side_padding_top;
        public static int notification_small_icon_background_padding;
        public static int notification_small_icon_size_as_large;
        public static int notification_subtext_size;
        public static int notification_top_pad;
        public static int notification_top_pad_large_text;

        private dimen() {}

        static {
            compat_button_inset_horizontal_material = 0x7f070056;
            compat_button_inset_vertical_material = 0x7f070057;
            compat_button_padding_horizontal_material = 0x7f070058;
            compat_button_padding_vertical_material = 0x7f070059;
            compat_control_corner_material = 0x7f07005a;
            compat_notification_large_icon_max_height = 0x7f07005b;
            compat_notification_large_icon_max_width = 0x7f07005c;
            notification_action_icon_size = 0x7f070304;
            notification_action_text_size = 0x7f070305;
            notification_big_circle_margin = 0x7f070306;
            notification_content_margin_start = 0x7f070307;
            notification_large_icon_height = 0x7f070308;
            notification_large_icon_width = 0x7f070309;
            notification_main_column_padding_top = 0x7f07030a;
            notification_media_narrow_margin = 0x7f07030b;
            notification_right_icon_size = 0x7f07030c;
            notification_right_side_padding_top = 0x7f07030d;
            notification_small_icon_background_padding = 0x7f07030e;
            notification_small_icon_size_as_large = 0x7f07030f;
            notification_subtext_size = 0x7f070310;
            notification_top_pad = 0x7f070311;
            notification_top_pad_large_text = 0x7f070312;
        }
    }

    public static final class drawable {
        public static int notification_action_background;
        public static int notification_bg;
        public static int notification_bg_low;
        public static int notification_bg_low_normal;
        public static int notification_bg_low_pressed;
        public static int notification_bg_normal;
        public static int notification_bg_normal_pressed;
        public static int notification_icon_background;
        public static int notification_template_icon_bg;
        public static int notification_template_icon_low_bg;
        public static int notification_tile_bg;
        public static int notify_panel_notification_icon_bg;

        private drawable() {}

        static {
            notification_action_background = 0x7f08017b;
            notification_bg = 0x7f08017c;
            notification_bg_low = 0x7f08017d;
            notification_bg_low_normal = 0x7f08017e;
            notification_bg_low_pressed = 0x7f08017f;
            notification_bg_normal = 0x7f080180;
            notification_bg_normal_pressed = 0x7f080181;
            notification_icon_background = 0x7f080182;
            notification_template_icon_bg = 0x7f080183;
            notification_template_icon_low_bg = 0x7f080184;
            notification_tile_bg = 0x7f080185;
            notify_panel_notification_icon_bg = 0x7f080186;
        }
    }

    public static final class id {
        public static int accessibility_action_clickable_span;
        public static int accessibility_custom_action_0;
        public static int accessibility_custom_action_1;
        public static int accessibility_custom_action_10;
        public static int accessibility_custom_action_11;
        public static int accessibility_custom_action_12;
        public static int accessibility_custom_action_13;
        public static int accessibility_custom_action_14;
        public static int accessibility_custom_action_15;
        public static int accessibility_custom_action_16;
        public static int accessibility_custom_action_17;
        public static int accessibility_custom_action_18;
        public static int accessibility_custom_action_19;
        public static int accessibility_custom_action_2;
        public static int accessibility_custom_action_20;
        public static int accessibility_custom_action_21;
        public static int accessibility_custom_action_22;
        public static int accessibility_custom_action_23;
        public static int accessibility_custom_action_24;
        public static int accessibility_custom_action_25;
        public static int accessibility_custom_action_26;
        public static int accessibility_custom_action_27;
        public static int accessibility_custom_action_28;
        public static int accessibility_custom_action_29;
        public static int accessibility_custom_action_3;
        public static int accessibility_custom_action_30;
        public static int accessibility_custom_action_31;
        public static int accessibility_custom_action_4;
        public static int accessibility_custom_action_5;
        public static int accessibility_custom_action_6;
        public static int accessibility_custom_action_7;
        public static int accessibility_custom_action_8;
        public static int accessibility_custom_action_9;
        public static int action_container;
        public static int action_divider;
        public static int action_image;
        public static int action_text;
        public static int actions;
        public static int async;
        public static int blocking;
        public static int chronometer;
        public static int dialog_button;
        public static int forever;
        public static int fragment_container_view_tag;
        public static int icon;
        public static int icon_group;
        public static int info;
        public static int italic;
        public static int line1;
        public static int line3;
        public static int normal;
        public static int notification_background;
        public static int notification_main_column;
        public static int notification_main_column_container;
        public static int right_icon;
        public static int right_side;
        public static int special_effects_controller_view_tag;
        public static int tag_accessibility_actions;
        public static int tag_accessibility_clickable_spans;
        public static int tag_accessibility_heading;
        public static int tag_accessibility_pane_title;
        public static int tag_screen_reader_focusable;
        public static int tag_transition_group;
        public static int tag_unhandled_key_event_manager;
        public static int tag_unhandled_key_listeners;
        public static int text;
        public static int text2;
        public static int time;
        public static int title;
        public static int view_tree_lifecycle_owner;
        public static int view_tree_saved_state_registry_owner;
        public static int view_tree_view_model_store_owner;
        public static int visible_removing_fragment_view_tag;

        private id() {}

        static {
            accessibility_action_clickable_span = 0x7f0a0012;
            accessibility_custom_action_0 = 0x7f0a0013;
            accessibility_custom_action_1 = 0x7f0a0014;
            accessibility_custom_action_10 = 0x7f0a0015;
            accessibility_custom_action_11 = 0x7f0a0016;
            accessibility_custom_action_12 = 0x7f0a0017;
            accessibility_custom_action_13 = 0x7f0a0018;
            accessibility_custom_action_14 = 0x7f0a0019;
            accessibility_custom_action_15 = 0x7f0a001a;
            accessibility_custom_action_16 = 0x7f0a001b;
            accessibility_custom_action_17 = 0x7f0a001c;
            accessibility_custom_action_18 = 0x7f0a001d;
            accessibility_custom_action_19 = 0x7f0a001e;
            accessibility_custom_action_2 = 0x7f0a001f;
            accessibility_custom_action_20 = 0x7f0a0020;
            accessibility_custom_action_21 = 0x7f0a0021;
            accessibility_custom_action_22 = 0x7f0a0022;
            accessibility_custom_action_23 = 0x7f0a0023;
            accessibility_custom_action_24 = 0x7f0a0024;
            accessibility_custom_action_25 = 0x7f0a0025;
            accessibility_custom_action_26 = 0x7f0a0026;
            accessibility_custom_action_27 = 0x7f0a0027;
            accessibility_custom_action_28 = 0x7f0a0028;
            accessibility_custom_action_29 = 0x7f0a0029;
            accessibility_custom_action_3 = 0x7f0a002a;
            accessibility_custom_action_30 = 0x7f0a002b;
            accessibility_custom_action_31 = 0x7f0a002c;
            accessibility_custom_action_4 = 0x7f0a002d;
            accessibility_custom_action_5 = 0x7f0a002e;
            accessibility_custom_action_6 = 0x7f0a002f;
            accessibility_custom_action_7 = 0x7f0a0030;
            accessibility_custom_action_8 = 0x7f0a0031;
            accessibility_custom_action_9 = 0x7f0a0032;
            action_container = 0x7f0a003e;
            action_divider = 0x7f0a0040;
            action_image = 0x7f0a0041;
            action_text = 0x7f0a0048;
            actions = 0x7f0a0049;
            async = 0x7f0a0063;
            blocking = 0x7f0a0076;
            chronometer = 0x7f0a00f6;
            dialog_button = 0x7f0a0137;
            forever = 0x7f0a01a9;
            fragment_container_view_tag = 0x7f0a01aa;
            icon = 0x7f0a01c9;
            icon_group = 0x7f0a01ce;
            info = 0x7f0a01d7;
            italic = 0x7f0a01de;
            line1 = 0x7f0a0232;
            line3 = 0x7f0a0233;
            normal = 0x7f0a02ad;
            notification_background = 0x7f0a02b3;
            notification_main_column = 0x7f0a02b6;
            notification_main_column_container = 0x7f0a02b7;
            right_icon = 0x7f0a0300;
            right_side = 0x7f0a0301;
            special_effects_controller_view_tag = 0x7f0a034e;
            tag_accessibility_actions = 0x7f0a037e;
            tag_accessibility_clickable_spans = 0x7f0a037f;
            tag_accessibility_heading = 0x7f0a0380;
            tag_accessibility_pane_title = 0x7f0a0381;
            tag_screen_reader_focusable = 0x7f0a0385;
            tag_transition_group = 0x7f0a0387;
            tag_unhandled_key_event_manager = 0x7f0a0388;
            tag_unhandled_key_listeners = 0x7f0a0389;
            text = 0x7f0a038b;
            text2 = 0x7f0a038c;
            time = 0x7f0a03ab;
            title = 0x7f0a03ad;
            view_tree_lifecycle_owner = 0x7f0a047d;
            view_tree_saved_state_registry_owner = 0x7f0a047f;
            view_tree_view_model_store_owner = 0x7f0a0480;
            visible_removing_fragment_view_tag = 0x7f0a0482;
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum;

        private integer() {}

        static {
            status_bar_notification_info_maxnum = 0x7f0b0044;
        }
    }

    public static final class layout {
        public static int custom_dialog;
        public static int notification_action;
        public static int notification_action_tombstone;
        public static int notification_template_custom_big;
        public static int notification_template_icon_group;
        public static int notification_template_part_chronometer;
        public static int notification_template_part_time;

        private layout() {}

        static {
            custom_dialog = 0x7f0d0044;
            notification_action = 0x7f0d00ce;
            notification_action_tombstone = 0x7f0d00cf;
            notification_template_custom_big = 0x7f0d00d0;
            notification_template_icon_group = 0x7f0d00d1;
            notification_template_part_chronometer = 0x7f0d00d2;
            notification_template_part_time = 0x7f0d00d3;
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow;

        private string() {}

        static {
            status_bar_notification_info_overflow = 0x7f1300e2;
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification;
        public static int TextAppearance_Compat_Notification_Info;
        public static int TextAppearance_Compat_Notification_Line2;
        public static int TextAppearance_Compat_Notification_Time;
        public static int TextAppearance_Compat_Notification_Title;
        public static int Widget_Compat_NotificationActionContainer;
        public static int Widget_Compat_NotificationActionText;

        private style() {}

        static {
            TextAppearance_Compat_Notification = 0x7f1401ce;
            TextAppearance_Compat_Notification_Info = 0x7f1401cf;
            TextAppearance_Compat_Notification_Line2 = 0x7f1401d0;
            TextAppearance_Compat_Notification_Time = 0x7f1401d1;
            TextAppearance_Compat_Notification_Title = 0x7f1401d2;
            Widget_Compat_NotificationActionContainer = 0x7f14033c;
            Widget_Compat_NotificationActionText = 0x7f14033d;
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int FontFamily_fontProviderSystemFontFamily = 6;
        public static int FragmentContainerView_android_name = 0;
        public static int FragmentContainerView_android_tag = 1;
        public static int Fragment_android_id = 1;
        public static int Fragment_android_name = 0;
        public static int Fragment_android_tag = 2;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem;
        public static int[] FontFamily;
        public static int[] FontFamilyFont;
        public static int[] Fragment;
        public static int[] FragmentContainerView;
        public static int[] GradientColor;
        public static int[] GradientColorItem;

        private styleable() {}

        static {
            int[] colorStateListItemAttrs = new int[5];
            colorStateListItemAttrs[0] = 16843173;
            colorStateListItemAttrs[1] = 16843551;
            colorStateListItemAttrs[2] = 16844359;
            colorStateListItemAttrs[3] = 0x7f04002e;
            colorStateListItemAttrs[4] = 0x7f04028f;
            ColorStateListItem = colorStateListItemAttrs;
            FontFamily = new int[]{0x7f040227, 0x7f040228, 0x7f040229, 0x7f04022a, 0x7f04022b, 0x7f04022c, 0x7f04022d};
            int[] fontFamilyFontAttrs = new int[10];
            fontFamilyFontAttrs[0] = 16844082;
            fontFamilyFontAttrs[1] = 16844083;
            fontFamilyFontAttrs[2] = 16844095;
            fontFamilyFontAttrs[3] = 16844143;
            fontFamilyFontAttrs[4] = 16844144;
            fontFamilyFontAttrs[5] = 0x7f040225;
            fontFamilyFontAttrs[6] = 0x7f04022e;
            fontFamilyFontAttrs[7] = 0x7f04022f;
            fontFamilyFontAttrs[8] = 0x7f040230;
            fontFamilyFontAttrs[9] = 0x7f0404f8;
            FontFamilyFont = fontFamilyFontAttrs;
            int[] fragmentAttrs = new int[3];
            fragmentAttrs[0] = 16842755;
            fragmentAttrs[1] = 16842960;
            fragmentAttrs[2] = 16842961;
            Fragment = fragmentAttrs;
            FragmentContainerView = new int[]{16842755, 16842961};
            int[] gradientColorAttrs = new int[12];
            gradientColorAttrs[0] = 16843165;
            gradientColorAttrs[1] = 16843166;
            gradientColorAttrs[2] = 16843169;
            gradientColorAttrs[3] = 16843170;
            gradientColorAttrs[4] = 16843171;
            gradientColorAttrs[5] = 16843172;
            gradientColorAttrs[6] = 16843265;
            gradientColorAttrs[7] = 16843275;
            gradientColorAttrs[8] = 16844048;
            gradientColorAttrs[9] = 16844049;
            gradientColorAttrs[10] = 16844050;
            gradientColorAttrs[11] = 16844051;
            GradientColor = gradientColorAttrs;
            GradientColorItem = new int[]{16843173, 16844052};
        }
    }
}
