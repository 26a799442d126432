package com.mivarex.analytics;

public final class R {
    public static final class styleable {
        public static final int[] CoordinatorLayout = {0x7f04010e, 0x7f04022c};
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = {0x010100b3, 0x7f040111, 0x7f040112, 0x7f040113, 0x7f04013f, 0x7f040148, 0x7f040149};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = {0x7f0400dc, 0x7f0400dd, 0x7f0400de, 0x7f0400df, 0x7f0400e0, 0x7f0400e1};
        public static final int[] FontFamilyFont = {0x01010532, 0x01010533, 0x0101053f, 0x7f0400da, 0x7f0400e2, 0x7f0400e3};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0f0128;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0f0129;
        public static final int TextAppearance_Compat_Notification_Info_Media = 0x7f0f012a;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f012b;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 0x7f0f012c;
        public static final int TextAppearance_Compat_Notification_Media = 0x7f0f012d;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0f012e;
        public static final int TextAppearance_Compat_Notification_Time_Media = 0x7f0f012f;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0f0130;
        public static final int TextAppearance_Compat_Notification_Title_Media = 0x7f0f0131;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0f01af;
        public static final int Widget_Compat_NotificationActionText = 0x7f0f01b0;
        public static final int Widget_Support_CoordinatorLayout = 0x7f0f01bc;
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0e0136;
    }
    public static final class layout {
        public static final int notification_action = 0x7f0b0086;
        public static final int notification_action_tombstone = 0x7f0b0087;
        public static final int notification_media_action = 0x7f0b0088;
        public static final int notification_media_cancel_action = 0x7f0b0089;
        public static final int notification_template_big_media = 0x7f0b008a;
        public static final int notification_template_big_media_custom = 0x7f0b008b;
        public static final int notification_template_big_media_narrow = 0x7f0b008c;
        public static final int notification_template_big_media_narrow_custom = 0x7f0b008d;
        public static final int notification_template_custom_big = 0x7f0b008e;
        public static final int notification_template_icon_group = 0x7f0b008f;
        public static final int notification_template_lines_media = 0x7f0b0090;
        public static final int notification_template_media = 0x7f0b0091;
        public static final int notification_template_media_custom = 0x7f0b0092;
        public static final int notification_template_part_chronometer = 0x7f0b0093;
        public static final int notification_template_part_time = 0x7f0b0094;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 0x7f0a0004;
        public static final int status_bar_notification_info_maxnum = 0x7f0a0009;
    }
    public static final class id {
        public static final int action0 = 0x7f09000b;
        public static final int action_container = 0x7f090014;
        public static final int action_divider = 0x7f090016;
        public static final int action_image = 0x7f090017;
        public static final int action_text = 0x7f09001e;
        public static final int actions = 0x7f09001f;
        public static final int async = 0x7f090031;
        public static final int blocking = 0x7f09003f;
        public static final int bottom = 0x7f090043;
        public static final int cancel_action = 0x7f09004b;
        public static final int chronometer = 0x7f090057;
        public static final int end = 0x7f090095;
        public static final int end_padder = 0x7f090096;
        public static final int forever = 0x7f0900ae;
        public static final int icon = 0x7f0900c6;
        public static final int icon_group = 0x7f0900c8;
        public static final int info = 0x7f0900ed;
        public static final int italic = 0x7f0900f2;
        public static final int left = 0x7f090105;
        public static final int line1 = 0x7f09010b;
        public static final int line3 = 0x7f09010c;
        public static final int media_actions = 0x7f090133;
        public static final int none = 0x7f09014f;
        public static final int normal = 0x7f090150;
        public static final int notification_background = 0x7f090151;
        public static final int notification_main_column = 0x7f090152;
        public static final int notification_main_column_container = 0x7f090153;
        public static final int right = 0x7f090196;
        public static final int right_icon = 0x7f090197;
        public static final int right_side = 0x7f090198;
        public static final int start = 0x7f0901d2;
        public static final int status_bar_latest_event_content = 0x7f0901d3;
        public static final int tag_transition_group = 0x7f0901e0;
        public static final int text = 0x7f0901e1;
        public static final int text2 = 0x7f0901e2;
        public static final int time = 0x7f0901fb;
        public static final int title = 0x7f0901fd;
        public static final int top = 0x7f090209;
    }
    public static final class drawable {
        public static final int notification_action_background = 0x7f0800f3;
        public static final int notification_bg = 0x7f0800f4;
        public static final int notification_bg_low = 0x7f0800f5;
        public static final int notification_bg_low_normal = 0x7f0800f6;
        public static final int notification_bg_low_pressed = 0x7f0800f7;
        public static final int notification_bg_normal = 0x7f0800f8;
        public static final int notification_bg_normal_pressed = 0x7f0800f9;
        public static final int notification_icon_background = 0x7f0800fa;
        public static final int notification_template_icon_bg = 0x7f0800fb;
        public static final int notification_template_icon_low_bg = 0x7f0800fc;
        public static final int notification_tile_bg = 0x7f0800fd;
        public static final int notify_panel_notification_icon_bg = 0x7f0800fe;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f07004d;
        public static final int compat_button_inset_vertical_material = 0x7f07004e;
        public static final int compat_button_padding_horizontal_material = 0x7f07004f;
        public static final int compat_button_padding_vertical_material = 0x7f070050;
        public static final int compat_control_corner_material = 0x7f070051;
        public static final int notification_action_icon_size = 0x7f07008b;
        public static final int notification_action_text_size = 0x7f07008c;
        public static final int notification_big_circle_margin = 0x7f07008d;
        public static final int notification_content_margin_start = 0x7f07008e;
        public static final int notification_large_icon_height = 0x7f07008f;
        public static final int notification_large_icon_width = 0x7f070090;
        public static final int notification_main_column_padding_top = 0x7f070091;
        public static final int notification_media_narrow_margin = 0x7f070092;
        public static final int notification_right_icon_size = 0x7f070093;
        public static final int notification_right_side_padding_top = 0x7f070094;
        public static final int notification_small_icon_background_padding = 0x7f070095;
        public static final int notification_small_icon_size_as_large = 0x7f070096;
        public static final int notification_subtext_size = 0x7f070097;
        public static final int notification_top_pad = 0x7f070098;
        public static final int notification_top_pad_large_text = 0x7f070099;
    }
    public static final class color {
        public static final int notification_action_color_filter = 0x7f06008e;
        public static final int notification_icon_bg_color = 0x7f06008f;
        public static final int notification_material_background_media_default_color = 0x7f060090;
        public static final int primary_text_default_material_dark = 0x7f06009d;
        public static final int ripple_material_light = 0x7f0600a3;
        public static final int secondary_text_default_material_dark = 0x7f0600a4;
        public static final int secondary_text_default_material_light = 0x7f0600a5;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f050000;
    }
    public static final class attr {
        public static final int coordinatorLayoutStyle = 0x7f04009d;
        public static final int font = 0x7f0400da;
        public static final int fontProviderAuthority = 0x7f0400dc;
        public static final int fontProviderCerts = 0x7f0400dd;
        public static final int fontProviderFetchStrategy = 0x7f0400de;
        public static final int fontProviderFetchTimeout = 0x7f0400df;
        public static final int fontProviderPackage = 0x7f0400e0;
        public static final int fontProviderQuery = 0x7f0400e1;
        public static final int fontStyle = 0x7f0400e2;
        public static final int fontWeight = 0x7f0400e3;
        public static final int keylines = 0x7f04010e;
        public static final int layout_anchor = 0x7f040111;
        public static final int layout_anchorGravity = 0x7f040112;
        public static final int layout_behavior = 0x7f040113;
        public static final int layout_dodgeInsetEdges = 0x7f04013f;
        public static final int layout_insetEdge = 0x7f040148;
        public static final int layout_keyline = 0x7f040149;
        public static final int statusBarBackground = 0x7f04022c;
    }
}
