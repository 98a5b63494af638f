/*
 * Holds one public static final int per color name. Each is a compile-time constant that the Java
 * compiler copies into every class that reads it, so a changed value reaches a caller only when
 * that caller is recompiled. The values form one unbroken run from 2130903040 to 2130903202,
 * rising by one per entry in declaration order. That keeps every id here distinct and lets callers
 * compare them with == or use them as switch case labels.
 */
package com.garvalio;

/** Color resource ids. */
public final class ColorIds {
    /**
     * Base of the run: each later entry equals 2130903040 plus its zero-based position, so
     * black_30 at position 1 is 2130903041 and white at position 161 is 2130903040 + 161 =
     * 2130903201. Inserting a line without renumbering everything below it would give two names
     * one value.
     */
    public static final int black = 2130903040;
    /**
     * The 30 and 40 suffixes belong to the names only; the values are just the next two steps of
     * the run, with nothing numeric linking them to black.
     */
    public static final int black_30 = 2130903041;
    public static final int black_40 = 2130903042;
    /**
     * The four bool_btn_ entries take 2130903043 to 2130903046 in the suffix order center, end,
     * off, start. The ctrl_, del_, num_ and op_ groups below use the same four suffixes in the
     * same order, so in each group start is center plus three, for example del_btn_center
     * 2130903060 and del_btn_start 2130903063.
     */
    public static final int bool_btn_center = 2130903043;
    public static final int bool_btn_end = 2130903044;
    public static final int bool_btn_off = 2130903045;
    public static final int bool_btn_start = 2130903046;
    /**
     * The names follow character-code order, where capitals come before the underscore and the
     * underscore before lower case. That is why btnFocusGray follows bool_btn_start, since o sorts
     * before t, and buttonDisabled precedes button_text, since D sorts before the underscore.
     */
    public static final int btnFocusGray = 2130903047;
    public static final int btnNormalGray = 2130903048;
    public static final int btnPressGray = 2130903049;
    public static final int buttonDisabled = 2130903050;
    public static final int button_text = 2130903051;
    public static final int categoryBkg = 2130903052;
    public static final int contents_text = 2130903053;
    /**
     * ctrl_btn_center is 2130903054, fourteen above black, and its group ends at ctrl_btn_start,
     * 2130903057.
     */
    public static final int ctrl_btn_center = 2130903054;
    public static final int ctrl_btn_end = 2130903055;
    public static final int ctrl_btn_off = 2130903056;
    public static final int ctrl_btn_start = 2130903057;
    public static final int darkblue = 2130903058;
    public static final int defaultButton = 2130903059;
    public static final int del_btn_center = 2130903060;
    public static final int del_btn_end = 2130903061;
    public static final int del_btn_off = 2130903062;
    public static final int del_btn_start = 2130903063;
    public static final int dialogWhite = 2130903064;
    public static final int disabled = 2130903065;
    public static final int encode_view = 2130903066;
    public static final int equationNameBkg = 2130903067;
    public static final int fadedblue = 2130903068;
    public static final int fieldCatBkg = 2130903069;
    public static final int fieldNameBkg = 2130903070;
    public static final int fieldNameText = 2130903071;
    public static final int filterName = 2130903072;
    public static final int filterNameBkg = 2130903073;
    public static final int filter_background = 2130903074;
    public static final int footerBkg = 2130903075;
    public static final int footerTitleBkg = 2130903076;
    public static final int formCatBkg = 2130903077;
    public static final int formNameBkg = 2130903078;
    public static final int formNameRowBkg = 2130903079;
    public static final int formNameRowText = 2130903080;
    public static final int formNameText = 2130903081;
    public static final int form_background = 2130903082;
    public static final int form_item_background = 2130903083;
    public static final int form_item_background_disabled = 2130903084;
    /**
     * The three form_item_border ids run 2130903085, 2130903086 and 2130903087 for the plain,
     * error and focus names, so the error and focus variants sit one and two above the plain
     * border.
     */
    public static final int form_item_border = 2130903085;
    public static final int form_item_border_error = 2130903086;
    public static final int form_item_border_focus = 2130903087;
    public static final int green = 2130903088;
    public static final int grey = 2130903089;
    public static final int helpEntryDarkerBkg = 2130903090;
    public static final int label_background = 2130903091;
    public static final int layoutName = 2130903092;
    public static final int layoutNameBkg = 2130903093;
    public static final int lightgrey = 2130903094;
    public static final int listDivider = 2130903095;
    /**
     * Color names in this stretch pair a plain id with a Pressed id one above it, as listTabBlue
     * 2130903096 with listTabBluePressed 2130903097, and the same holds for Disabled, Green,
     * Orange, Red and Std. The two border entries between Blue and Disabled have no pressed
     * partner.
     */
    public static final int listTabBlue = 2130903096;
    public static final int listTabBluePressed = 2130903097;
    public static final int listTabBorderFocus = 2130903098;
    public static final int listTabBorderNormal = 2130903099;
    public static final int listTabDisabled = 2130903100;
    public static final int listTabDisabledPressed = 2130903101;
    public static final int listTabGreen = 2130903102;
    public static final int listTabGreenPressed = 2130903103;
    public static final int listTabOrange = 2130903104;
    public static final int listTabOrangePressed = 2130903105;
    public static final int listTabRed = 2130903106;
    public static final int listTabRedPressed = 2130903107;
    public static final int listTabStd = 2130903108;
    public static final int listTabStdPressed = 2130903109;
    /**
     * list_line_color follows every listTab name because capital T sorts before the underscore,
     * and listbackground follows it because lower case b sorts after the underscore.
     */
    public static final int list_line_color = 2130903110;
    public static final int listbackground = 2130903111;
    public static final int listbox_background = 2130903112;
    public static final int listbox_selected_background = 2130903113;
    public static final int listheaderground = 2130903114;
    public static final int listtab_bkg = 2130903115;
    public static final int listtab_font_normal = 2130903116;
    public static final int listtab_fontcolor_states = 2130903117;
    public static final int listtab_std_font_normal = 2130903118;
    public static final int listtab_stdfontcolor_states = 2130903119;
    public static final int math_btn_text_disabled = 2130903120;
    public static final int math_btn_text_enable = 2130903121;
    public static final int math_edit = 2130903122;
    public static final int math_field_background = 2130903123;
    public static final int math_field_foreground = 2130903124;
    public static final int menuName = 2130903125;
    public static final int menuNameBkg = 2130903126;
    public static final int normalRow = 2130903127;
    public static final int notification_action_color_filter = 2130903128;
    public static final int notification_icon_bg_color = 2130903129;
    public static final int notification_material_background_media_default_color = 2130903130;
    /**
     * The num_btn_ group, 2130903131 to 2130903134, has the same center, end, off, start layout as
     * bool_btn_.
     */
    public static final int num_btn_center = 2130903131;
    public static final int num_btn_end = 2130903132;
    public static final int num_btn_off = 2130903133;
    public static final int num_btn_start = 2130903134;
    public static final int offWhite = 2130903135;
    public static final int onWhiteBtnBorderFocus = 2130903136;
    public static final int onWhiteBtnBorderNormal = 2130903137;
    public static final int op_btn_center = 2130903138;
    public static final int op_btn_end = 2130903139;
    public static final int op_btn_off = 2130903140;
    public static final int op_btn_start = 2130903141;
    public static final int opaque = 2130903142;
    public static final int orange = 2130903143;
    public static final int paramBkg = 2130903144;
    public static final int paramGray = 2130903145;
    public static final int pdfBackground = 2130903146;
    public static final int picture_background = 2130903147;
    public static final int pink = 2130903148;
    public static final int possible_result_points = 2130903149;
    public static final int pressblue = 2130903150;
    public static final int primary_text_default_material_dark = 2130903151;
    public static final int processNameBkg = 2130903152;
    public static final int prop_background = 2130903153;
    public static final int radio_button_colors = 2130903154;
    public static final int red = 2130903155;
    public static final int remoteField = 2130903156;
    public static final int reportName = 2130903157;
    public static final int reportNameBkg = 2130903158;
    public static final int result_minor_text = 2130903159;
    public static final int result_points = 2130903160;
    public static final int result_text = 2130903161;
    public static final int result_view = 2130903162;
    public static final int ripple_material_light = 2130903163;
    public static final int row_background = 2130903164;
    /**
     * Here row_press_endColor, 2130903165, is one below row_press_startColor, 2130903166, because
     * end sorts before start; the numbers do not put start ahead of end.
     */
    public static final int row_press_endColor = 2130903165;
    public static final int row_press_startColor = 2130903166;
    public static final int rptFormatNameBkg = 2130903167;
    public static final int secondary_text_default_material_dark = 2130903168;
    public static final int secondary_text_default_material_light = 2130903169;
    public static final int select_box_bkg = 2130903170;
    public static final int select_cmd_bkg = 2130903171;
    public static final int select_cmd_light_bkg = 2130903172;
    public static final int sf_yellow = 2130903173;
    public static final int signature_background = 2130903174;
    public static final int soundNameBkg = 2130903175;
    public static final int status_text = 2130903176;
    public static final int subtotal = 2130903177;
    public static final int subtotalTitleBkg = 2130903178;
    public static final int tab_background = 2130903179;
    public static final int tab_line = 2130903180;
    public static final int tab_selected = 2130903181;
    public static final int table_bkg = 2130903182;
    /**
     * The three tabview state names Normal, Pressed and Selected take 2130903183 to 2130903185 and
     * the two text names 2130903186 and 2130903187. tabview_text_colors comes last at 2130903188
     * because of its underscore.
     */
    public static final int tabviewNormal = 2130903183;
    public static final int tabviewPressed = 2130903184;
    public static final int tabviewSelected = 2130903185;
    public static final int tabviewText = 2130903186;
    public static final int tabviewTextSelected = 2130903187;
    public static final int tabview_text_colors = 2130903188;
    public static final int titlebar = 2130903189;
    public static final int total = 2130903190;
    public static final int transBackground = 2130903191;
    public static final int transBtnBorderFocus = 2130903192;
    public static final int transBtnBorderNormal = 2130903193;
    public static final int transparent = 2130903194;
    public static final int transparentGray = 2130903195;
    public static final int varNameText = 2130903196;
    public static final int variableGreen = 2130903197;
    public static final int verylightgrey = 2130903198;
    public static final int viewfinder_laser = 2130903199;
    public static final int viewfinder_mask = 2130903200;
    public static final int white = 2130903201;
    /**
     * Top of the run at 2130903040 + 162 = 2130903202, so the class holds 163 ids. The dimension
     * ids begin 65536 higher at 2130968576, so no color id can equal one of them.
     */
    public static final int writeOnceField = 2130903202;
}
