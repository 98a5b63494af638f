/*
 * Holds a table of named int constants for other code to refer to by name instead of by number.
 * Each value is a literal compile-time constant, so the compiler copies it into every class that
 * uses it, and a changed number takes effect there only after those classes are recompiled. There
 * are 140 entries, and their values climb by exactly one per declaration, from 2131492864 at the
 * top to 2131493003 at the bottom, so no two names share a value. There are no fields with state
 * and no methods, so no call order applies.
 */
package com.garvalio;

/**
 * Declared final so it cannot be subclassed; every member is static and is read as StyleIds.Name.
 */
public final class StyleIds {

    /**
     * Lowest value in the table. A constant's value is 2131492864 plus its position counted from
     * here, so TextAppearance, 28 entries further down, is 2131492864 + 28 = 2131492892. A new
     * entry needs a value not already used, or code comparing these ints could not tell the two
     * names apart; because the run has no gaps, the first free value is 2131493004, just past the
     * end.
     */
    public static final int AMPM_ButtonAppearance = 2131492864;
    public static final int ButtonAppearance = 2131492865;
    /**
     * Despite the similar name, this is one above ButtonAppearance (2131492866 against
     * 2131492865), so the two never compare equal.
     */
    public static final int ButtonAppearance2 = 2131492866;
    public static final int CustomDlg = 2131492867;
    /**
     * CustomDlg, CustomDlgNoDim and CustomDlgNoFloat take three adjacent values, 2131492867 to
     * 2131492869.
     */
    public static final int CustomDlgNoDim = 2131492868;
    public static final int CustomDlgNoFloat = 2131492869;
    public static final int DivideImageButton = 2131492870;
    public static final int EntryAppearance = 2131492871;
    public static final int ImageButtonAppearance = 2131492872;
    public static final int ImageButtonAppearanceOnWhite = 2131492873;
    public static final int ImageButtonAppearanceOnWhiteSmall = 2131492874;
    public static final int ImageButtonAppearanceTight = 2131492875;
    public static final int ListBox = 2131492876;
    public static final int MenuImageView = 2131492877;
    public static final int MenuListBox = 2131492878;
    public static final int PropertyEntry = 2131492879;
    /**
     * Although it is declared before PropertyEntry8LineNote, this entry is still exactly one above
     * PropertyEntry and one below that name, so values follow declaration order rather than any
     * ordering of the names.
     */
    public static final int PropertyEntry_short = 2131492880;
    public static final int PropertyEntry8LineNote = 2131492881;
    public static final int PropertyFullWidthLabel = 2131492882;
    public static final int PropertyLabel = 2131492883;
    public static final int PropertyLabelPlus = 2131492884;
    public static final int PropertyListBox = 2131492885;
    public static final int PropertyListBoxPropSize = 2131492886;
    public static final int PropertyNoWidthLabel = 2131492887;
    public static final int PropertyZeroWidthLabel = 2131492888;
    public static final int PushButton = 2131492889;
    public static final int PushButtonFull = 2131492890;
    public static final int PushImageButton = 2131492891;
    /**
     * Opens the TextAppearance group, which runs without a break through
     * TextAppearance_xxxlargePrompt. That is 87 values, from 2131492892 to 2131492978.
     */
    public static final int TextAppearance = 2131492892;
    public static final int TextAppearance_BigTitle = 2131492893;
    public static final int TextAppearance_Button = 2131492894;
    public static final int TextAppearance_ButtonBarLabel = 2131492895;
    public static final int TextAppearance_CalendarDay = 2131492896;
    public static final int TextAppearance_CalendarDayTitle = 2131492897;
    public static final int TextAppearance_Category = 2131492898;
    public static final int TextAppearance_ChartValue = 2131492899;
    public static final int TextAppearance_CheckboxLabel = 2131492900;
    public static final int TextAppearance_CheckboxLabelWhite = 2131492901;
    public static final int TextAppearance_Checkbox_Layout = 2131492902;
    /**
     * Ten adjacent values, 2131492903 to 2131492912. Info, Line2, Time and Title each have a
     * _Media partner exactly one higher, for example 2131492904 and 2131492905. The plain
     * Notification entry's own _Media partner is five higher, at 2131492908.
     */
    public static final int TextAppearance_Compat_Notification = 2131492903;
    public static final int TextAppearance_Compat_Notification_Info = 2131492904;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131492905;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131492906;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131492907;
    public static final int TextAppearance_Compat_Notification_Media = 2131492908;
    public static final int TextAppearance_Compat_Notification_Time = 2131492909;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131492910;
    public static final int TextAppearance_Compat_Notification_Title = 2131492911;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131492912;
    public static final int TextAppearance_CtrlBig = 2131492913;
    public static final int TextAppearance_CtrlSmall = 2131492914;
    public static final int TextAppearance_DialogDescription = 2131492915;
    public static final int TextAppearance_DialogLabel = 2131492916;
    public static final int TextAppearance_EntryField = 2131492917;
    public static final int TextAppearance_EntryLabel = 2131492918;
    public static final int TextAppearance_Form_Label = 2131492919;
    public static final int TextAppearance_GroupLabel = 2131492920;
    public static final int TextAppearance_Help = 2131492921;
    public static final int TextAppearance_HelpDark = 2131492922;
    public static final int TextAppearance_HelpDark_lg = 2131492923;
    public static final int TextAppearance_Item_Label = 2131492924;
    public static final int TextAppearance_LinkField = 2131492925;
    public static final int TextAppearance_ListTabWhite = 2131492926;
    public static final int TextAppearance_ListboxItem = 2131492927;
    /**
     * The three MathField/MathPad entries and the MathScriptFlipper entry take 2131492928 to
     * 2131492931 in order.
     */
    public static final int TextAppearance_MathField = 2131492928;
    public static final int TextAppearance_MathFieldTitle = 2131492929;
    public static final int TextAppearance_MathPad = 2131492930;
    public static final int TextAppearance_MathScriptFlipper = 2131492931;
    public static final int TextAppearance_MenuBarLabel = 2131492932;
    public static final int TextAppearance_MenuText = 2131492933;
    public static final int TextAppearance_MenuTextDisabled = 2131492934;
    public static final int TextAppearance_Menu_Item = 2131492935;
    public static final int TextAppearance_PDFText = 2131492936;
    public static final int TextAppearance_PWWarning = 2131492937;
    public static final int TextAppearance_RowLabel = 2131492938;
    public static final int TextAppearance_RowLabel1 = 2131492939;
    public static final int TextAppearance_RowLabel1Bold = 2131492940;
    public static final int TextAppearance_RowLabel1small = 2131492941;
    public static final int TextAppearance_RowLabel2 = 2131492942;
    public static final int TextAppearance_RowLabel2small = 2131492943;
    public static final int TextAppearance_RowLabel3 = 2131492944;
    public static final int TextAppearance_RowLabelCategory = 2131492945;
    public static final int TextAppearance_Settings = 2131492946;
    public static final int TextAppearance_SmallButtonBarLabel = 2131492947;
    public static final int TextAppearance_SpinnerItem = 2131492948;
    public static final int TextAppearance_SpinnerItemDisabled = 2131492949;
    public static final int TextAppearance_SplashLabel = 2131492950;
    public static final int TextAppearance_TextBubble = 2131492951;
    public static final int TextAppearance_blackTitle = 2131492952;
    public static final int TextAppearance_filterTitle = 2131492953;
    /**
     * In every Field/Prompt pair of the size series, the Prompt value is the Field value plus one.
     * For example, largeField is 2131492954 and largePrompt is 2131492955, and xxxlargeField is
     * 2131492977 and xxxlargePrompt is 2131492978.
     */
    public static final int TextAppearance_largeField = 2131492954;
    public static final int TextAppearance_largePrompt = 2131492955;
    /**
     * The four processDialog entries are consecutive, 2131492956 to 2131492959.
     */
    public static final int TextAppearance_processDialogMsg = 2131492956;
    public static final int TextAppearance_processDialogPaused = 2131492957;
    public static final int TextAppearance_processDialogStatus = 2131492958;
    public static final int TextAppearance_processDialogTitle = 2131492959;
    public static final int TextAppearance_regularField = 2131492960;
    public static final int TextAppearance_regularPrompt = 2131492961;
    public static final int TextAppearance_remoteField = 2131492962;
    public static final int TextAppearance_row_data = 2131492963;
    public static final int TextAppearance_sizedTitleBar = 2131492964;
    public static final int TextAppearance_smallField = 2131492965;
    public static final int TextAppearance_smallPrompt = 2131492966;
    public static final int TextAppearance_subLevelLabel = 2131492967;
    public static final int TextAppearance_subTitle = 2131492968;
    public static final int TextAppearance_titleBar = 2131492969;
    public static final int TextAppearance_verySmallField = 2131492970;
    public static final int TextAppearance_verySmallPrompt = 2131492971;
    public static final int TextAppearance_whiteShadowedBold20 = 2131492972;
    public static final int TextAppearance_xlargeField = 2131492973;
    public static final int TextAppearance_xlargePrompt = 2131492974;
    public static final int TextAppearance_xxlargeField = 2131492975;
    public static final int TextAppearance_xxlargePrompt = 2131492976;
    public static final int TextAppearance_xxxlargeField = 2131492977;
    public static final int TextAppearance_xxxlargePrompt = 2131492978;
    /**
     * First value after the TextAppearance group, 2131492979. From here on, entries are still
     * numbered one apart in declaration order.
     */
    public static final int Theme_NoBackground = 2131492979;
    public static final int Widget_Compat_NotificationActionContainer = 2131492980;
    public static final int Widget_Compat_NotificationActionText = 2131492981;
    public static final int Widget_Support_CoordinatorLayout = 2131492982;
    public static final int ___tabviewButtonAppearance = 2131492983;
    /**
     * cmdSelect, cmdSelectOnly, cmdStyle and cmdStyleOnly take 2131492984 to 2131492987, and the
     * two cmdTextView entries continue at 2131492988 and 2131492989.
     */
    public static final int cmdSelect = 2131492984;
    public static final int cmdSelectOnly = 2131492985;
    public static final int cmdStyle = 2131492986;
    public static final int cmdStyleOnly = 2131492987;
    public static final int cmdTextView = 2131492988;
    public static final int cmdTextViewMatch = 2131492989;
    public static final int dataSetRow = 2131492990;
    public static final int dialog_noframe = 2131492991;
    public static final int fieldTitle = 2131492992;
    public static final int filterEdit = 2131492993;
    public static final int filterText = 2131492994;
    public static final int formTitle = 2131492995;
    public static final int gridItemTitle = 2131492996;
    public static final int import_radio_button = 2131492997;
    public static final int listtabButtonAppearance = 2131492998;
    public static final int notificationText = 2131492999;
    public static final int notificationTitle = 2131493000;
    public static final int shadow = 2131493001;
    public static final int tabViewInner = 2131493002;
    /**
     * Highest value in the table, 2131493003. It is still positive and lies 15990644 below
     * Integer.MAX_VALUE (2147483647), so every value here fits in an int.
     */
    public static final int variableButton = 2131493003;
};
