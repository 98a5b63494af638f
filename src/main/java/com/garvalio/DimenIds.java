/*
 * Holds one public static final int per dimension name, each a compile-time constant copied into
 * the classes that read it, so an edited value reaches a caller only after that caller is
 * recompiled. The values run without a gap from 2130968576 to 2130968774, one step per entry in
 * declaration order, 199 ids in all. They start 65536 above the first color id, so the two sets
 * never meet.
 */
package com.garvalio;

/** Dimension resource ids. */
public final class DimenIds {
    /**
     * Starts the run because its leading underscore sorts before every lower case first letter
     * used by the other names. Each later entry is 2130968576 plus its zero-based position, so
     * alertMessageMaxHeight is +1 and tableFudge, at position 182, is 2130968758.
     */
    public static final int _math_del_save = 2130968576;
    public static final int alertMessageMaxHeight = 2130968577;
    /**
     * The four ampm_ ids run 2130968578 to 2130968581; ampm_padding_lr lands one above
     * ampm_padding because a name sorts directly after any shorter name it extends.
     */
    public static final int ampm_margin = 2130968578;
    public static final int ampm_padding = 2130968579;
    public static final int ampm_padding_lr = 2130968580;
    public static final int ampm_text = 2130968581;
    public static final int barcodeMargin = 2130968582;
    public static final int btnRadius = 2130968583;
    public static final int btnStrokeFocus = 2130968584;
    public static final int btnStrokeNormal = 2130968585;
    public static final int buttonHeight = 2130968586;
    public static final int buttonShadow = 2130968587;
    public static final int camera_drawable_maxwidth = 2130968588;
    public static final int camera_drawable_minline = 2130968589;
    public static final int chartLines = 2130968590;
    public static final int checkbox_padding = 2130968591;
    public static final int colorSwab = 2130968592;
    /**
     * Seven compat_ ids follow, 2130968593 to 2130968599, ordered by the rest of their names, so
     * the button inset and padding pairs come before the corner and notification entries.
     */
    public static final int compat_button_inset_horizontal_material = 2130968593;
    public static final int compat_button_inset_vertical_material = 2130968594;
    public static final int compat_button_padding_horizontal_material = 2130968595;
    public static final int compat_button_padding_vertical_material = 2130968596;
    public static final int compat_control_corner_material = 2130968597;
    public static final int compat_notification_large_icon_max_height = 2130968598;
    public static final int compat_notification_large_icon_max_width = 2130968599;
    public static final int connection = 2130968600;
    public static final int defaultImageSize = 2130968601;
    public static final int defaultMargin = 2130968602;
    public static final int default_gap = 2130968603;
    public static final int directory_indent = 2130968604;
    public static final int directory_indent_padding = 2130968605;
    public static final int directory_text_size = 2130968606;
    /**
     * The dlgPad ids follow name order, Bottom 2130968607, Left 2130968608, Right 2130968609 and
     * Top 2130968610, not a geometric order, so code that steps through sides by offset from
     * dlgPadBottom must use that sequence.
     */
    public static final int dlgPadBottom = 2130968607;
    public static final int dlgPadLeft = 2130968608;
    public static final int dlgPadRight = 2130968609;
    public static final int dlgPadTop = 2130968610;
    /**
     * The edit names show the ordering rule at work: capitals L and T sort before the underscore,
     * which sorts before lower case o. That gives editLleftRightPadding, editTopBotPadding,
     * edit_padding_left, edit_padding_right and editorSpacing the values 2130968611 to 2130968615.
     */
    public static final int editLleftRightPadding = 2130968611;
    public static final int editTopBotPadding = 2130968612;
    public static final int edit_padding_left = 2130968613;
    public static final int edit_padding_right = 2130968614;
    public static final int editorSpacing = 2130968615;
    public static final int entryTopBottomPadding = 2130968616;
    public static final int error_border_width = 2130968617;
    public static final int extraScroll = 2130968618;
    public static final int fastscroll_default_thickness = 2130968619;
    public static final int fastscroll_margin = 2130968620;
    public static final int fastscroll_minimum_range = 2130968621;
    public static final int filterMargin = 2130968622;
    public static final int flip_view_margin = 2130968623;
    public static final int focusBorder = 2130968624;
    public static final int form_bottom_padding = 2130968625;
    /**
     * The form_item_ ids fall into error, focus and normal groups. Error has only lr and tb,
     * 2130968626 and 2130968627, while focus and normal also have width, so focus spans 2130968628
     * to 2130968630 and normal 2130968631 to 2130968633. Within focus or normal, width is lr plus
     * two.
     */
    public static final int form_item_error_lr = 2130968626;
    public static final int form_item_error_tb = 2130968627;
    public static final int form_item_focus_lr = 2130968628;
    public static final int form_item_focus_tb = 2130968629;
    public static final int form_item_focus_width = 2130968630;
    public static final int form_item_normal_lr = 2130968631;
    public static final int form_item_normal_tb = 2130968632;
    public static final int form_item_normal_width = 2130968633;
    /**
     * The five glow_bubble_ ids, 2130968634 to 2130968638, go bottom, corner, glow, textsize, top
     * by name, so bottom and top are four apart.
     */
    public static final int glow_bubble_bottom = 2130968634;
    public static final int glow_bubble_corner = 2130968635;
    public static final int glow_bubble_glow = 2130968636;
    public static final int glow_bubble_textsize = 2130968637;
    public static final int glow_bubble_top = 2130968638;
    public static final int graphLines = 2130968639;
    public static final int gridLineWidth = 2130968640;
    public static final int group_indent = 2130968641;
    public static final int ic_helpWidth = 2130968642;
    public static final int iconGroupPadding = 2130968643;
    public static final int iconPadding = 2130968644;
    public static final int icon_margin = 2130968645;
    public static final int image_prop_height = 2130968646;
    public static final int image_prop_width = 2130968647;
    public static final int insetColorSize = 2130968648;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2130968649;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2130968650;
    public static final int item_touch_helper_swipe_escape_velocity = 2130968651;
    /**
     * Each size name has a Field id with its Prompt id one above it: large 2130968652 and
     * 2130968653, regular 2130968731 and 2130968732, small 2130968746 and 2130968747, verySmall
     * 2130968766 and 2130968767, and the xlarge, xxlarge and xxxlarge pairs at the end. The ids do
     * not rise with the size, since largeField sits below smallField.
     */
    public static final int largeField = 2130968652;
    public static final int largePrompt = 2130968653;
    public static final int layoutChildIndent = 2130968654;
    public static final int layoutMargin = 2130968655;
    public static final int layoutScrollMargin = 2130968656;
    public static final int lineWidth = 2130968657;
    public static final int line_control_height = 2130968658;
    public static final int listPadding = 2130968659;
    public static final int listTabPadding = 2130968660;
    public static final int listTabStrokeFocus = 2130968661;
    public static final int listTabStrokeNormal = 2130968662;
    public static final int listboxMargin = 2130968663;
    public static final int margin = 2130968664;
    /**
     * The three math names with a capital after math come before the five math_ names, at
     * 2130968665 to 2130968667 and then 2130968668 to 2130968672, since capitals sort before the
     * underscore.
     */
    public static final int mathCommandTextSize = 2130968665;
    public static final int mathOperatorTextSize = 2130968666;
    public static final int mathPadding = 2130968667;
    public static final int math_button_height = 2130968668;
    public static final int math_cursor_padding = 2130968669;
    public static final int math_edit_height = 2130968670;
    public static final int math_padding = 2130968671;
    public static final int math_spacing = 2130968672;
    /**
     * maxBarcodeSize and maxMaterialRadius, 2130968673 and 2130968674, precede the four max_
     * names, which end with max_width_margin at 2130968678.
     */
    public static final int maxBarcodeSize = 2130968673;
    public static final int maxMaterialRadius = 2130968674;
    public static final int max_height = 2130968675;
    public static final int max_height_margin = 2130968676;
    public static final int max_width = 2130968677;
    public static final int max_width_margin = 2130968678;
    /**
     * Eight min names run 2130968679 to 2130968686, with min_touch_throw_speed last because of its
     * underscore.
     */
    public static final int minBCAnimateSize = 2130968679;
    public static final int minImageSize = 2130968680;
    public static final int minLineWidth = 2130968681;
    public static final int minParagraphWidth = 2130968682;
    public static final int minSFTextSize = 2130968683;
    public static final int minTextSize = 2130968684;
    public static final int minTitleWidth = 2130968685;
    public static final int min_touch_throw_speed = 2130968686;
    public static final int moveMax = 2130968687;
    public static final int moveSensitivity = 2130968688;
    public static final int normalBorder = 2130968689;
    /**
     * Fifteen notification_ ids, 2130968690 to 2130968704, are ordered by the text after the
     * prefix, so top_pad_large_text is the last one and top_pad sits just below it.
     */
    public static final int notification_action_icon_size = 2130968690;
    public static final int notification_action_text_size = 2130968691;
    public static final int notification_big_circle_margin = 2130968692;
    public static final int notification_content_margin_start = 2130968693;
    public static final int notification_large_icon_height = 2130968694;
    public static final int notification_large_icon_width = 2130968695;
    public static final int notification_main_column_padding_top = 2130968696;
    public static final int notification_media_narrow_margin = 2130968697;
    public static final int notification_right_icon_size = 2130968698;
    public static final int notification_right_side_padding_top = 2130968699;
    public static final int notification_small_icon_background_padding = 2130968700;
    public static final int notification_small_icon_size_as_large = 2130968701;
    public static final int notification_subtext_size = 2130968702;
    public static final int notification_top_pad = 2130968703;
    public static final int notification_top_pad_large_text = 2130968704;
    public static final int overDistance = 2130968705;
    public static final int paletteBorder = 2130968706;
    public static final int paragraph_text_size = 2130968707;
    public static final int pdfLayoutMargin = 2130968708;
    public static final int peak_size = 2130968709;
    public static final int pointerOffset = 2130968710;
    /**
     * Eleven popup_ ids run 2130968711 to 2130968721. The three popupview_ ids follow at
     * 2130968722 to 2130968724 because the underscore after popup sorts before v.
     */
    public static final int popup_button_height = 2130968711;
    public static final int popup_button_width = 2130968712;
    public static final int popup_corner_radius = 2130968713;
    public static final int popup_image_height = 2130968714;
    public static final int popup_image_width = 2130968715;
    public static final int popup_left_padding = 2130968716;
    public static final int popup_line_width = 2130968717;
    public static final int popup_margin = 2130968718;
    public static final int popup_padding = 2130968719;
    public static final int popup_peak = 2130968720;
    public static final int popup_small_corner_radius = 2130968721;
    public static final int popupview_listbox_Xoverlap = 2130968722;
    public static final int popupview_listbox_Yoverlap = 2130968723;
    public static final int popupview_top_margin = 2130968724;
    public static final int propButton = 2130968725;
    public static final int propMargin = 2130968726;
    public static final int propNameWidth = 2130968727;
    public static final int propWidth = 2130968728;
    public static final int propWidthPlus = 2130968729;
    public static final int radio_button_width = 2130968730;
    public static final int regularField = 2130968731;
    public static final int regularPrompt = 2130968732;
    public static final int remoteFieldHeight = 2130968733;
    public static final int rowLayoutLineGap = 2130968734;
    public static final int rowLayoutLineWidth = 2130968735;
    public static final int rowLayoutPadding = 2130968736;
    public static final int rowViewBtnTopMargin = 2130968737;
    public static final int scrollDownPos = 2130968738;
    /**
     * sfButtonPaddingLeftRight and sfButtonPaddingTopBottom, 2130968739 and 2130968740, come
     * before sf_button_padding at 2130968741.
     */
    public static final int sfButtonPaddingLeftRight = 2130968739;
    public static final int sfButtonPaddingTopBottom = 2130968740;
    public static final int sf_button_padding = 2130968741;
    public static final int signatureHeight = 2130968742;
    public static final int sizeingWdith = 2130968743;
    public static final int sizepic_bitmapsize = 2130968744;
    public static final int sizepic_minselection = 2130968745;
    public static final int smallField = 2130968746;
    public static final int smallPrompt = 2130968747;
    public static final int subtitle_corner_radius = 2130968748;
    public static final int subtitle_outline_width = 2130968749;
    public static final int subtitle_shadow_offset = 2130968750;
    public static final int subtitle_shadow_radius = 2130968751;
    /**
     * tabViewPadding at 2130968752 precedes the five tab_ ids, 2130968753 to 2130968757.
     * tableFudge and tableMargin follow at 2130968758 and 2130968759.
     */
    public static final int tabViewPadding = 2130968752;
    public static final int tab_border_margin = 2130968753;
    public static final int tab_button_top_padding = 2130968754;
    public static final int tab_corner_radius = 2130968755;
    public static final int tab_line_width = 2130968756;
    public static final int tab_top_margin = 2130968757;
    public static final int tableFudge = 2130968758;
    public static final int tableMargin = 2130968759;
    public static final int thick_line_width = 2130968760;
    public static final int thin_line = 2130968761;
    public static final int titleBarHeight = 2130968762;
    public static final int toastTop = 2130968763;
    public static final int touch_area = 2130968764;
    public static final int touch_pinch_sensitivy = 2130968765;
    public static final int verySmallField = 2130968766;
    public static final int verySmallPrompt = 2130968767;
    public static final int view_animator = 2130968768;
    public static final int xlargeField = 2130968769;
    public static final int xlargePrompt = 2130968770;
    public static final int xxlargeField = 2130968771;
    public static final int xxlargePrompt = 2130968772;
    public static final int xxxlargeField = 2130968773;
    /**
     * Last and highest id, 2130968576 + 198 = 2130968774, giving 199 entries. The integer ids in
     * MiscIds start at 2131165184, far enough above that none can match.
     */
    public static final int xxxlargePrompt = 2130968774;
}
