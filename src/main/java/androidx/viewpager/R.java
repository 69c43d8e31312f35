package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static final int font = 2130903627;
        public static final int fontProviderAuthority = 2130903629;
        public static final int fontProviderCerts = 2130903630;
        public static final int fontProviderFetchStrategy = 2130903632;
        public static final int fontProviderFetchTimeout = 2130903633;
        public static final int fontProviderPackage = 2130903634;
        public static final int fontProviderQuery = 2130903635;
        public static final int fontStyle = 2130903637;
        public static final int fontVariationSettings = 2130903638;
        public static final int fontWeight = 2130903639;
        public static final int ttcIndex = 2130904469;
        public static final int alpha = 2130903092;

        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131035055;
        public static final int notification_icon_bg_color = 2131035056;
        public static final int secondary_text_default_material_light = 2131035073;
        public static final int ripple_material_light = 2131035071;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099734;
        public static final int compat_button_inset_vertical_material = 2131099735;
        public static final int compat_button_padding_horizontal_material = 2131099736;
        public static final int compat_button_padding_vertical_material = 2131099737;
        public static final int compat_control_corner_material = 2131099738;
        public static final int compat_notification_large_icon_max_height = 2131099739;
        public static final int compat_notification_large_icon_max_width = 2131099740;
        public static final int notification_action_icon_size = 2131100657;
        public static final int notification_action_text_size = 2131100658;
        public static final int notification_big_circle_margin = 2131100659;
        public static final int notification_content_margin_start = 2131100660;
        public static final int notification_large_icon_height = 2131100661;
        public static final int notification_large_icon_width = 2131100662;
        public static final int notification_main_column_padding_top = 2131100663;
        public static final int notification_media_narrow_margin = 2131100664;
        public static final int notification_right_icon_size = 2131100665;
        public static final int notification_right_side_padding_top = 2131100666;
        public static final int notification_small_icon_background_padding = 2131100667;
        public static final int notification_small_icon_size_as_large = 2131100668;
        public static final int notification_subtext_size = 2131100669;
        public static final int notification_top_pad = 2131100670;
        public static final int notification_top_pad_large_text = 2131100671;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165434;
        public static final int notification_bg = 2131165435;
        public static final int notification_bg_low = 2131165436;
        public static final int notification_bg_low_normal = 2131165437;
        public static final int notification_bg_low_pressed = 2131165438;
        public static final int notification_bg_normal = 2131165439;
        public static final int notification_bg_normal_pressed = 2131165440;
        public static final int notification_icon_background = 2131165442;
        public static final int notification_template_icon_bg = 2131165446;
        public static final int notification_template_icon_low_bg = 2131165447;
        public static final int notification_tile_bg = 2131165448;
        public static final int notify_panel_notification_icon_bg = 2131165449;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131230780;
        public static final int action_divider = 2131230782;
        public static final int action_image = 2131230783;
        public static final int action_text = 2131230789;
        public static final int actions = 2131230790;
        public static final int async = 2131230809;
        public static final int blocking = 2131230824;
        public static final int chronometer = 2131230847;
        public static final int forever = 2131230935;
        public static final int icon = 2131230959;
        public static final int icon_group = 2131230961;
        public static final int info = 2131230971;
        public static final int italic = 2131230974;
        public static final int line1 = 2131230985;
        public static final int line3 = 2131230986;
        public static final int normal = 2131231075;
        public static final int notification_background = 2131231077;
        public static final int notification_main_column = 2131231078;
        public static final int notification_main_column_container = 2131231079;
        public static final int right_icon = 2131231140;
        public static final int right_side = 2131231141;
        public static final int tag_transition_group = 2131231228;
        public static final int tag_unhandled_key_event_manager = 2131231229;
        public static final int tag_unhandled_key_listeners = 2131231230;
        public static final int text = 2131231233;
        public static final int text2 = 2131231234;
        public static final int time = 2131231254;
        public static final int title = 2131231259;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296329;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131427438;
        public static final int notification_action_tombstone = 2131427439;
        public static final int notification_template_custom_big = 2131427440;
        public static final int notification_template_icon_group = 2131427441;
        public static final int notification_template_part_chronometer = 2131427442;
        public static final int notification_template_part_time = 2131427443;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131820817;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886602;
        public static final int TextAppearance_Compat_Notification_Info = 2131886603;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886604;
        public static final int TextAppearance_Compat_Notification_Time = 2131886605;
        public static final int TextAppearance_Compat_Notification_Title = 2131886606;
        public static final int Widget_Compat_NotificationActionContainer = 2131887005;
        public static final int Widget_Compat_NotificationActionText = 2131887006;

        private style() {}
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130903092, 2130903763};
        public static final int ColorStateListItem_android_color = 0;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_lStar = 2;
        public static final int ColorStateListItem_alpha = 3;
        public static final int ColorStateListItem_lStar = 4;
        public static final int[] FontFamily = new int[]{2130903629, 2130903630, 2130903631, 2130903632, 2130903633, 2130903634, 2130903635, 2130903636};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFallbackQuery = 2;
        public static final int FontFamily_fontProviderFetchStrategy = 3;
        public static final int FontFamily_fontProviderFetchTimeout = 4;
        public static final int FontFamily_fontProviderPackage = 5;
        public static final int FontFamily_fontProviderQuery = 6;
        public static final int FontFamily_fontProviderSystemFontFamily = 7;
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903627, 2130903637, 2130903638, 2130903639, 2130904469};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_type = 2;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;

        private styleable() {}
    }
}
