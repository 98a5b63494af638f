/*
 * Holds 671 named int constants as public static final fields of one final class, with no methods
 * and no instance state; other code reads them as ViewIds.name. Every initializer is an int
 * literal, so each field is a compile-time constant that javac copies into every class that reads
 * it. A changed value only reaches those classes once they are recompiled as well. Going down the
 * list the values only rise, from 2131099648 to 2131100328, so no two fields share a number and
 * any of them can serve together as case labels in one switch. Ten numbers in that range belong to
 * no field, spread over five gaps; everywhere else neighbours differ by exactly one.
 */
package com.garvalio;

/**
 * Being final, the class cannot be extended, so no subclass can shadow these fields. No
 * constructor is written, so Java supplies a public no-argument one, but every field is static and
 * no instance is needed to read them.
 */
public final class ViewIds {
    /**
     * Names mostly follow character-code order, where every capital letter sorts before every
     * lowercase letter and before the underscore, so the capitalised names AM through
     * ReadOnlyTitle come first. This field holds the lowest value in the class. All values sit
     * near 2.13 billion, so arithmetic on them has little headroom: Integer.MAX_VALUE, 2147483647,
     * is only 16383319 above the highest value, 2131100328.
     */
    public static final int AM = 2131099648;
    public static final int Buttonshelp = 2131099649;
    public static final int Calendar = 2131099650;
    public static final int Continue = 2131099651;
    /**
     * FormRunViewEven and FormRunViewOdd take 2131099652 and 2131099653 because 'E' sorts before
     * 'O'; a switch that tells them apart relies on the values staying distinct, which the rising
     * order keeps.
     */
    public static final int FormRunViewEven = 2131099652;
    public static final int FormRunViewOdd = 2131099653;
    public static final int PM = 2131099654;
    public static final int ReadOnlyGroup = 2131099655;
    public static final int ReadOnlyTitle = 2131099656;
    /**
     * accessibility_action_clickable_span at 2131099657 sorts before the custom_action names
     * because the 'a' of action is below the 'c' of custom.
     */
    public static final int accessibility_action_clickable_span = 2131099657;
    /**
     * The 32 accessibility_custom_action fields, suffixes 0 to 31, fill 2131099658 to 2131099689.
     * They follow the string order of their suffixes, not numeric order, so the value for suffix k
     * cannot be found by adding k to this field's value.
     */
    public static final int accessibility_custom_action_0 = 2131099658;
    public static final int accessibility_custom_action_1 = 2131099659;
    public static final int accessibility_custom_action_10 = 2131099660;
    public static final int accessibility_custom_action_11 = 2131099661;
    public static final int accessibility_custom_action_12 = 2131099662;
    public static final int accessibility_custom_action_13 = 2131099663;
    public static final int accessibility_custom_action_14 = 2131099664;
    public static final int accessibility_custom_action_15 = 2131099665;
    public static final int accessibility_custom_action_16 = 2131099666;
    public static final int accessibility_custom_action_17 = 2131099667;
    public static final int accessibility_custom_action_18 = 2131099668;
    public static final int accessibility_custom_action_19 = 2131099669;
    /**
     * Suffix 2 comes after 19 because characters are compared one at a time and '2' is above '1'.
     * Its value, 2131099670, is 12 above suffix 0, not 2; for example 2131099658 + 2 gives
     * 2131099660, which is the value of suffix 10.
     */
    public static final int accessibility_custom_action_2 = 2131099670;
    public static final int accessibility_custom_action_20 = 2131099671;
    public static final int accessibility_custom_action_21 = 2131099672;
    public static final int accessibility_custom_action_22 = 2131099673;
    public static final int accessibility_custom_action_23 = 2131099674;
    public static final int accessibility_custom_action_24 = 2131099675;
    public static final int accessibility_custom_action_25 = 2131099676;
    public static final int accessibility_custom_action_26 = 2131099677;
    public static final int accessibility_custom_action_27 = 2131099678;
    public static final int accessibility_custom_action_28 = 2131099679;
    public static final int accessibility_custom_action_29 = 2131099680;
    /**
     * Suffix 3, at 2131099681, follows 29, and suffixes 30 and 31 follow it. The same string
     * ordering puts 4 through 9 last, at 2131099684 to 2131099689.
     */
    public static final int accessibility_custom_action_3 = 2131099681;
    public static final int accessibility_custom_action_30 = 2131099682;
    public static final int accessibility_custom_action_31 = 2131099683;
    public static final int accessibility_custom_action_4 = 2131099684;
    public static final int accessibility_custom_action_5 = 2131099685;
    public static final int accessibility_custom_action_6 = 2131099686;
    public static final int accessibility_custom_action_7 = 2131099687;
    public static final int accessibility_custom_action_8 = 2131099688;
    public static final int accessibility_custom_action_9 = 2131099689;
    /**
     * A name that is a prefix of another sorts first, so action at 2131099690 precedes action0 to
     * action3 at 2131099691 to 2131099694.
     */
    public static final int action = 2131099690;
    public static final int action0 = 2131099691;
    public static final int action1 = 2131099692;
    public static final int action2 = 2131099693;
    public static final int action3 = 2131099694;
    /**
     * actionBack precedes action_container because 'B' (66) is below '_' (95). The lowercase
     * actionback at 2131099706 comes after action_text because '_' is below 'b' (98), so the two
     * back names hold values 11 apart.
     */
    public static final int actionBack = 2131099695;
    public static final int actionClear = 2131099696;
    public static final int actionMinus90 = 2131099697;
    public static final int actionOk = 2131099698;
    public static final int actionPlus90 = 2131099699;
    public static final int actionSave = 2131099700;
    public static final int actionZero = 2131099701;
    public static final int action_container = 2131099702;
    public static final int action_divider = 2131099703;
    public static final int action_image = 2131099704;
    public static final int action_text = 2131099705;
    public static final int actionback = 2131099706;
    public static final int actionbar = 2131099707;
    /**
     * actionclear at 2131099708 is 12 above actionClear at 2131099696. Java names are
     * case-sensitive, so both fields exist side by side, and code that spells the wrong case still
     * compiles and reads the other value.
     */
    public static final int actionclear = 2131099708;
    public static final int actions = 2131099709;
    /**
     * addButton, addButtonContainer and add_button sit on three consecutive values, 2131099710 to
     * 2131099712; the capital B sorts ahead of the underscore in add_button.
     */
    public static final int addButton = 2131099710;
    public static final int addButtonContainer = 2131099711;
    public static final int add_button = 2131099712;
    public static final int alarmGroup = 2131099713;
    public static final int alertMessage = 2131099714;
    public static final int alertTitle = 2131099715;
    public static final int alertTitlebar = 2131099716;
    public static final int alignBounds = 2131099717;
    public static final int alignMargins = 2131099718;
    /**
     * The values skip 2131099719 between alignMargins and ampm_container, the first of five gaps.
     * No field holds that number, so an int equal to it matches none of these names.
     */
    public static final int ampm_container = 2131099720;
    public static final int appendContainer = 2131099721;
    public static final int async = 2131099722;
    public static final int back = 2131099723;
    public static final int back2 = 2131099724;
    public static final int back_button = 2131099725;
    public static final int backup = 2131099726;
    public static final int backupMessage = 2131099727;
    public static final int backuplayout = 2131099728;
    public static final int barcodeGroup = 2131099729;
    public static final int barcodeImageViewer = 2131099730;
    public static final int barcode_title = 2131099731;
    public static final int bkgColorButton = 2131099732;
    public static final int bkgColorGroup = 2131099733;
    public static final int bkgColorTItle = 2131099734;
    public static final int blobHash = 2131099735;
    public static final int blocking = 2131099736;
    /**
     * bottom at 2131099738 is two above blocking at 2131099736. This is the second gap, and it
     * leaves 2131099737 unused here.
     */
    public static final int bottom = 2131099738;
    public static final int busy = 2131099739;
    public static final int buttonCmdsGroup = 2131099740;
    public static final int buttonCommandsContainer = 2131099741;
    public static final int buttonContainer = 2131099742;
    public static final int buttons = 2131099743;
    public static final int cancel = 2131099744;
    public static final int cancel_action = 2131099745;
    public static final int category = 2131099746;
    public static final int categoryContainer = 2131099747;
    /**
     * cbExpand through cbTemp sort ahead of the cb_ names because each capital letter is below the
     * underscore.
     */
    public static final int cbExpand = 2131099748;
    public static final int cbLoadLast = 2131099749;
    public static final int cbPageBreak = 2131099750;
    public static final int cbScale = 2131099751;
    public static final int cbTemp = 2131099752;
    /**
     * The cb_ run covers 25 consecutive values, from 2131099753 for cb_alarm through 2131099777
     * for cb_writeOnce.
     */
    public static final int cb_alarm = 2131099753;
    public static final int cb_backup = 2131099754;
    public static final int cb_barcode = 2131099755;
    public static final int cb_category_default = 2131099756;
    public static final int cb_clipboard = 2131099757;
    public static final int cb_default = 2131099758;
    public static final int cb_dictionary = 2131099759;
    public static final int cb_favoritePW = 2131099760;
    public static final int cb_frontPage = 2131099761;
    public static final int cb_groupBackup = 2131099762;
    public static final int cb_hidden = 2131099763;
    public static final int cb_lastDefault = 2131099764;
    public static final int cb_listClear = 2131099765;
    public static final int cb_listEdit = 2131099766;
    public static final int cb_listEditable = 2131099767;
    public static final int cb_multiSelect = 2131099768;
    public static final int cb_noWrap = 2131099769;
    public static final int cb_outline = 2131099770;
    public static final int cb_required = 2131099771;
    public static final int cb_shortCutPW = 2131099772;
    public static final int cb_showalldirs = 2131099773;
    public static final int cb_unique = 2131099774;
    public static final int cb_value = 2131099775;
    public static final int cb_vibrate = 2131099776;
    public static final int cb_writeOnce = 2131099777;
    /**
     * chart_view at 2131099781 is four above cb_writeOnce, so 2131099778 to 2131099780 belong to
     * no field. This gap and the one before filterChangesContainer are the two three-value gaps.
     */
    public static final int chart_view = 2131099781;
    public static final int checkBox = 2131099782;
    public static final int check_mark = 2131099783;
    public static final int checkedTextView = 2131099784;
    public static final int chronometer = 2131099785;
    public static final int clearGroup = 2131099786;
    /**
     * clipboardGroup at 2131099789 is three above clearGroup at 2131099786; this two-value gap
     * skips 2131099787 and 2131099788.
     */
    public static final int clipboardGroup = 2131099789;
    public static final int clipboard_title = 2131099790;
    public static final int close = 2131099791;
    public static final int color1 = 2131099792;
    public static final int color2 = 2131099793;
    public static final int colorButton = 2131099794;
    /**
     * colorButton, colorGroup, colorPickerView and colorSeekBar are consecutive from 2131099794.
     * They come after color1 and color2 because digits sort below capital letters.
     */
    public static final int colorGroup = 2131099795;
    public static final int colorPickerView = 2131099796;
    public static final int colorSeekBar = 2131099797;
    public static final int colorsContainer = 2131099798;
    public static final int command = 2131099799;
    public static final int commandView = 2131099800;
    /**
     * commandView at 2131099800 sorts before its five underscore variants, which take 2131099801
     * to 2131099805. commandlinkhelp follows them because the capital 'V' (86) is below the
     * lowercase 'l' (108).
     */
    public static final int commandView_getRemote = 2131099801;
    public static final int commandView_local = 2131099802;
    public static final int commandView_remote = 2131099803;
    public static final int commandView_report = 2131099804;
    public static final int commandView_total_field = 2131099805;
    public static final int commandlinkhelp = 2131099806;
    public static final int commandlinkhelpContainer = 2131099807;
    public static final int commandsView = 2131099808;
    /**
     * condensed and condensed_bold are neighbours at 2131099809 and 2131099810. light and
     * light_bold, and regular and regular_bold further down, show the same pattern, with each
     * plain name one below its _bold partner.
     */
    public static final int condensed = 2131099809;
    public static final int condensed_bold = 2131099810;
    public static final int connection = 2131099811;
    public static final int connectionButton = 2131099812;
    public static final int connectionHelp = 2131099813;
    public static final int connectionicon = 2131099814;
    public static final int control_tabview = 2131099815;
    public static final int controlsPage = 2131099816;
    public static final int copy = 2131099817;
    public static final int count = 2131099818;
    public static final int countGroup = 2131099819;
    public static final int countHelp = 2131099820;
    public static final int currencyGroup = 2131099821;
    public static final int currencySymbol = 2131099822;
    public static final int currencySymbolGroup = 2131099823;
    public static final int currentValue = 2131099824;
    public static final int current_title = 2131099825;
    public static final int cut = 2131099826;
    /**
     * decode at 2131099827 precedes decode_failed and decode_succeeded at 2131099828 and
     * 2131099829: the bare prefix comes first and the suffixes follow in letter order.
     */
    public static final int decode = 2131099827;
    public static final int decode_failed = 2131099828;
    public static final int decode_succeeded = 2131099829;
    public static final int defaultValue = 2131099830;
    public static final int default_title = 2131099831;
    public static final int deleteContainer = 2131099832;
    public static final int description = 2131099833;
    public static final int destinationPage = 2131099834;
    public static final int dialog_button = 2131099835;
    public static final int dictionaryGroup = 2131099836;
    public static final int dictionary_title = 2131099837;
    public static final int dirButton = 2131099838;
    public static final int dir_title = 2131099839;
    public static final int dirview = 2131099840;
    public static final int displayName = 2131099841;
    public static final int divider1 = 2131099842;
    public static final int divider2 = 2131099843;
    public static final int driveContainer = 2131099844;
    public static final int dropBoxContainer = 2131099845;
    public static final int editButton = 2131099846;
    public static final int editText = 2131099847;
    public static final int editTextContainer = 2131099848;
    public static final int editTitle = 2131099849;
    public static final int emailContainer = 2131099850;
    public static final int encoding_type_container = 2131099851;
    public static final int end = 2131099852;
    public static final int endContainer = 2131099853;
    public static final int end_padder = 2131099854;
    public static final int entryTypes = 2131099855;
    public static final int entry_count = 2131099856;
    public static final int entry_prompt = 2131099857;
    public static final int entry_tabview = 2131099858;
    public static final int entry_userDir = 2131099859;
    public static final int equals_sign = 2131099860;
    public static final int expandGroup = 2131099861;
    public static final int expandTitle = 2131099862;
    public static final int favoritePWGroup = 2131099863;
    public static final int favoritesCommandsContainer = 2131099864;
    public static final int favoritesGroup = 2131099865;
    public static final int favoritesName = 2131099866;
    public static final int fbv = 2131099867;
    public static final int field = 2131099868;
    public static final int fieldContainer = 2131099869;
    public static final int fieldName = 2131099870;
    public static final int fieldNameLabel = 2131099871;
    public static final int fieldPage = 2131099872;
    public static final int field_name = 2131099873;
    public static final int field_name_title = 2131099874;
    public static final int field_title = 2131099875;
    /**
     * fileName, fileNameContainer, fileNameTitle, fileOnlyContainer and file_name run from
     * 2131099876 to 2131099880. fileName and file_name are separate fields four apart, so the
     * underscore matters when picking one.
     */
    public static final int fileName = 2131099876;
    public static final int fileNameContainer = 2131099877;
    public static final int fileNameTitle = 2131099878;
    public static final int fileOnlyContainer = 2131099879;
    public static final int file_name = 2131099880;
    /**
     * filterChangesContainer at 2131099884 is four above file_name, leaving 2131099881 to
     * 2131099883 unused. From here to the end of the class, each value is exactly one more than
     * the one above it.
     */
    public static final int filterChangesContainer = 2131099884;
    public static final int filterObject = 2131099885;
    public static final int filterTextView = 2131099886;
    public static final int filterTitle = 2131099887;
    public static final int filter_action = 2131099888;
    public static final int filter_field_name = 2131099889;
    public static final int filter_field_name_container = 2131099890;
    public static final int filter_type = 2131099891;
    public static final int filter_value = 2131099892;
    public static final int filtericon = 2131099893;
    public static final int findField = 2131099894;
    public static final int flipfield = 2131099895;
    public static final int flipform = 2131099896;
    public static final int fliplink = 2131099897;
    public static final int fontButton = 2131099898;
    public static final int fontGroup = 2131099899;
    public static final int font_help = 2131099900;
    public static final int footer = 2131099901;
    /**
     * The eight footer_ fields fill 2131099902 to 2131099909 in the same suffix order as the
     * level_ fields further down. Each is 124 below the level_ field with the same suffix; for
     * example, footer_avg is 2131099902 and level_avg is 2131100026. Nothing in the class ties the
     * two runs together, so that distance holds only for the values as written.
     */
    public static final int footer_avg = 2131099902;
    public static final int footer_count_checked = 2131099903;
    public static final int footer_count_not_checked = 2131099904;
    public static final int footer_count_rows = 2131099905;
    public static final int footer_count_values = 2131099906;
    public static final int footer_max = 2131099907;
    public static final int footer_min = 2131099908;
    public static final int footer_total = 2131099909;
    public static final int forever = 2131099910;
    /**
     * form at 2131099911 sorts before formEventHelp and the other capitalised form names, which
     * run up to formReportGroup at 2131099921. The form_ names begin at 2131099922 with
     * form_editor because '_' is above every capital letter.
     */
    public static final int form = 2131099911;
    public static final int formEventHelp = 2131099912;
    public static final int formFavoritesGroup = 2131099913;
    public static final int formFieldContainer = 2131099914;
    public static final int formFieldGroup1 = 2131099915;
    public static final int formFieldGroup2 = 2131099916;
    public static final int formLayoutGroup = 2131099917;
    public static final int formName = 2131099918;
    public static final int formNameLabel = 2131099919;
    public static final int formNamelayout = 2131099920;
    public static final int formReportGroup = 2131099921;
    public static final int form_editor = 2131099922;
    public static final int form_name = 2131099923;
    public static final int form_name_prompt = 2131099924;
    public static final int form_name_title = 2131099925;
    public static final int form_run_controller = 2131099926;
    public static final int formatGroup = 2131099927;

    /**
     * format_help follows formatGroup at 2131099927 because 'G' is below '_', and formslistview
     * comes next because 's' is above '_'.
     */
    public static final int format_help = 2131099928;

    public static final int formslistview = 2131099929;

    public static final int frontGroup = 2131099930;

    public static final int gap = 2131099931;

    public static final int gotFocusCommandsContainer = 2131099932;

    public static final int gotFocusGroup = 2131099933;

    public static final int gotFocushelp = 2131099934;

    public static final int groupBackupGroup = 2131099935;

    public static final int groupBackup_title = 2131099936;

    public static final int groupContainer = 2131099937;

    public static final int groupListview = 2131099938;

    public static final int groupName = 2131099939;

    public static final int groupShowHide = 2131099940;

    public static final int groupVariable = 2131099941;

    public static final int groupVariableBtn = 2131099942;

    public static final int groupsName = 2131099943;

    public static final int help = 2131099944;

    public static final int hiddenGroup = 2131099945;

    public static final int hidden_title = 2131099946;

    public static final int hint = 2131099947;

    public static final int hintGroup = 2131099948;

    /**
     * hint, hintGroup and the six hint_ names fill 2131099947 to 2131099954; hintGroup sorts ahead
     * of them all for the same capital-before-underscore reason.
     */
    public static final int hint_alarm = 2131099949;

    public static final int hint_clear = 2131099950;

    public static final int hint_lastDefault = 2131099951;

    public static final int hint_listEdit = 2131099952;

    public static final int hint_multiSelect = 2131099953;

    public static final int hint_title = 2131099954;

    public static final int history = 2131099955;

    public static final int horizontal = 2131099956;

    public static final int horzlistview = 2131099957;

    public static final int hour = 2131099958;

    public static final int ib_value = 2131099959;

    /**
     * icon precedes icon1 to icon3, 2131099960 to 2131099963, and iconButton follows at 2131099964
     * because digits sort below capitals.
     */
    public static final int icon = 2131099960;

    public static final int icon1 = 2131099961;

    public static final int icon2 = 2131099962;

    public static final int icon3 = 2131099963;

    public static final int iconButton = 2131099964;

    public static final int iconGroup = 2131099965;

    public static final int iconTitleGroup = 2131099966;

    public static final int icon_group = 2131099967;

    public static final int icons = 2131099968;

    public static final int ignoreFilterChanges = 2131099969;

    public static final int ignoreReportChanges = 2131099970;

    public static final int imageGroup = 2131099971;

    public static final int imageView = 2131099972;

    public static final int images = 2131099973;

    /**
     * The eight import_ fields take 2131099974 to 2131099981, in the letter order of what follows
     * the underscore.
     */
    public static final int import_add_entries = 2131099974;

    public static final int import_clear_old = 2131099975;

    public static final int import_create_new = 2131099976;

    public static final int import_pick_form = 2131099977;

    public static final int import_pick_key = 2131099978;

    public static final int import_replace_entries = 2131099979;

    public static final int import_use_existing = 2131099980;

    public static final int import_use_layout = 2131099981;

    public static final int info = 2131099982;

    public static final int init = 2131099983;

    public static final int initGroup = 2131099984;

    public static final int inithelp = 2131099985;

    public static final int italic = 2131099986;

    public static final int item_touch_helper_previous_elevation = 2131099987;

    public static final int label = 2131099988;

    public static final int labelHelp = 2131099989;

    public static final int labelPage = 2131099990;

    public static final int label_paragraph = 2131099991;

    public static final int label_prompt = 2131099992;

    public static final int lastDefaultGroup = 2131099993;

    public static final int launchCommands = 2131099994;

    public static final int launchEntry = 2131099995;

    public static final int launchList = 2131099996;

    public static final int launch_product_query = 2131099997;

    public static final int layoutNameGroup = 2131099998;

    public static final int layoutPage = 2131099999;

    /**
     * The capitalised lb fields, lbAddTimestamp to lbSendReport, fill 17 values from 2131100000 to
     * 2131100016, and lb_encoding_type follows them at 2131100017.
     */
    public static final int lbAddTimestamp = 2131100000;

    public static final int lbField1 = 2131100001;

    public static final int lbField2 = 2131100002;

    public static final int lbFilter1 = 2131100003;

    public static final int lbFilterReport = 2131100004;

    public static final int lbForm1 = 2131100005;

    public static final int lbForm2 = 2131100006;

    public static final int lbFormLayout = 2131100007;

    public static final int lbFormOnly = 2131100008;

    public static final int lbFormReport = 2131100009;

    public static final int lbLayout = 2131100010;

    public static final int lbMenu = 2131100011;

    public static final int lbReport = 2131100012;

    public static final int lbReportType = 2131100013;

    public static final int lbSelect = 2131100014;

    public static final int lbSelectOnly = 2131100015;

    public static final int lbSendReport = 2131100016;

    public static final int lb_encoding_type = 2131100017;

    /**
     * Three Btn and Help pairs, for delete, empty and full, sit on 2131100018 to 2131100023. Each
     * Btn value is one below its Help value because 'B' sorts before 'H'.
     */
    public static final int ld_deleteBtn = 2131100018;

    public static final int ld_deleteHelp = 2131100019;

    public static final int ld_emptyBtn = 2131100020;

    public static final int ld_emptyHelp = 2131100021;

    public static final int ld_fullBtn = 2131100022;

    public static final int ld_fullHelp = 2131100023;

    public static final int left = 2131100024;

    public static final int leftPull = 2131100025;

    /**
     * level_avg to level_total fill 2131100026 to 2131100033, each 124 above the footer_ field
     * with the same suffix; for example, level_total is 2131100033 and footer_total is 2131099909.
     */
    public static final int level_avg = 2131100026;

    public static final int level_count_checked = 2131100027;

    public static final int level_count_not_checked = 2131100028;

    public static final int level_count_rows = 2131100029;

    public static final int level_count_values = 2131100030;

    public static final int level_max = 2131100031;

    public static final int level_min = 2131100032;

    public static final int level_total = 2131100033;

    public static final int light = 2131100034;

    public static final int light_bold = 2131100035;

    public static final int line1 = 2131100036;

    public static final int line3 = 2131100037;

    public static final int linearLayout = 2131100038;

    public static final int linkGroup = 2131100039;

    public static final int linkHelpContainer = 2131100040;

    public static final int linkhelp = 2131100041;

    public static final int listEditGroup = 2131100042;

    public static final int listFooterLayout = 2131100043;

    public static final int listTabImageButton = 2131100044;

    public static final int listTabTextButton = 2131100045;

    /**
     * listView at 2131100046 and listview at 2131100060 differ only in the case of one letter, yet
     * their values are 14 apart. The thirteen names between them, such as listViewGroup, the
     * list_view_ fields and listbox_Layout, sort after the capital V and before the lowercase v.
     */
    public static final int listView = 2131100046;

    public static final int listViewGroup = 2131100047;

    public static final int list_view_button = 2131100048;

    public static final int list_view_image = 2131100049;

    public static final int list_view_image_favorite = 2131100050;

    public static final int list_view_subtext1 = 2131100051;

    public static final int list_view_subtext2 = 2131100052;

    public static final int list_view_text1 = 2131100053;

    public static final int list_view_text1_container = 2131100054;

    public static final int list_view_text2 = 2131100055;

    public static final int listbox_Layout = 2131100056;

    public static final int listbox_item = 2131100057;

    public static final int listheader = 2131100058;

    public static final int listvalues = 2131100059;

    public static final int listview = 2131100060;

    public static final int loadCommandsContainer = 2131100061;

    public static final int loadLastGroup = 2131100062;

    public static final int loadLastTitle = 2131100063;

    public static final int load_append = 2131100064;

    public static final int localFormFieldhelp = 2131100065;

    public static final int localFormReporthelp = 2131100066;

    public static final int lostFocusCommandsContainer = 2131100067;

    public static final int lostFocusGroup = 2131100068;

    public static final int lostFocushelp = 2131100069;

    public static final int lv = 2131100070;

    public static final int mainLayout = 2131100071;

    public static final int mainProgress = 2131100072;

    public static final int mainView = 2131100073;

    public static final int marginLayout = 2131100074;

    public static final int materialListview = 2131100075;

    public static final int math = 2131100076;

    public static final int mathGroup = 2131100077;

    public static final int mathhelp = 2131100078;

    public static final int mathview = 2131100079;

    public static final int maxLayout = 2131100080;

    public static final int media_actions = 2131100081;

    public static final int menu = 2131100082;

    public static final int menu_icon = 2131100083;

    public static final int menu_text = 2131100084;

    public static final int menu_text_disabled = 2131100085;

    public static final int message = 2131100086;

    public static final int message1 = 2131100087;

    public static final int message2 = 2131100088;

    public static final int messageContainer = 2131100089;

    public static final int messageGroup = 2131100090;

    public static final int messageGroup1 = 2131100091;

    public static final int messageGroup2 = 2131100092;

    public static final int messageTitle = 2131100093;

    public static final int minute = 2131100094;

    public static final int monospace = 2131100095;

    public static final int month = 2131100096;

    public static final int multiSelectGroup = 2131100097;

    /**
     * n0 to n9 hold 2131100098 to 2131100107, so within that run, adding a digit d to the value of
     * n0 gives the value of the field whose name ends in d. The field after n9 does not continue
     * that pattern.
     */
    public static final int n0 = 2131100098;

    public static final int n1 = 2131100099;

    public static final int n2 = 2131100100;

    public static final int n3 = 2131100101;

    public static final int n4 = 2131100102;

    public static final int n5 = 2131100103;

    public static final int n6 = 2131100104;

    public static final int n7 = 2131100105;

    public static final int n8 = 2131100106;

    public static final int n9 = 2131100107;

    /**
     * The 19 names from nAnd to nTimes follow at 2131100108 to 2131100126, ordered by the capital
     * letter after the n. They come after the ten digit names because digits sort below capitals.
     */
    public static final int nAnd = 2131100108;

    public static final int nComma = 2131100109;

    public static final int nCommand = 2131100110;

    public static final int nDel = 2131100111;

    public static final int nDivide = 2131100112;

    public static final int nEPren = 2131100113;

    public static final int nEquals = 2131100114;

    public static final int nField = 2131100115;

    public static final int nGreater = 2131100116;

    public static final int nLess = 2131100117;

    public static final int nMinus = 2131100118;

    public static final int nMod = 2131100119;

    public static final int nNot = 2131100120;

    public static final int nOr = 2131100121;

    public static final int nPlus = 2131100122;

    public static final int nPoint = 2131100123;

    public static final int nQuote = 2131100124;

    public static final int nSPren = 2131100125;

    public static final int nTimes = 2131100126;

    /**
     * name at 2131100127 comes after nTimes because a lowercase 'a' is above every capital letter.
     */
    public static final int name = 2131100127;

    public static final int name_label = 2131100128;

    public static final int narrowIcon = 2131100129;

    public static final int narrowTitle = 2131100130;

    public static final int noConnections = 2131100131;

    public static final int noValues = 2131100132;

    public static final int noWrapGroup = 2131100133;

    public static final int noWrap_title = 2131100134;

    public static final int none = 2131100135;

    public static final int normal = 2131100136;

    public static final int notification_background = 2131100137;

    public static final int notification_main_column = 2131100138;

    public static final int notification_main_column_container = 2131100139;

    public static final int numberLayoutGroup = 2131100140;

    public static final int numbers = 2131100141;

    public static final int numbersTitle = 2131100142;

    /**
     * ok, okCancel and okOnly take three consecutive values from 2131100143: the bare name first,
     * then 'C' before 'O'.
     */
    public static final int ok = 2131100143;

    public static final int okCancel = 2131100144;

    public static final int okOnly = 2131100145;

    public static final int onChangeCommandsContainer = 2131100146;

    public static final int onChangeGroup = 2131100147;

    public static final int onChangehelp = 2131100148;

    public static final int onLVItemClick = 2131100149;

    public static final int onLoadGroup = 2131100150;

    public static final int orientationLandscape = 2131100151;

    public static final int orientationPortrait = 2131100152;

    public static final int outlineGroup = 2131100153;

    public static final int outline_title = 2131100154;

    public static final int pageBreakGroup = 2131100155;

    public static final int pageBreakTitle = 2131100156;

    public static final int palette = 2131100157;

    public static final int paragraphLayout = 2131100158;

    /**
     * password, password1, password2 and passwordBtn run from 2131100159 to 2131100162.
     * password_warning follows passwordRequired at 2131100164 because 'R' is below '_'.
     */
    public static final int password = 2131100159;

    public static final int password1 = 2131100160;

    public static final int password2 = 2131100161;

    public static final int passwordBtn = 2131100162;

    public static final int passwordRequired = 2131100163;

    public static final int password_warning = 2131100164;

    public static final int paste = 2131100165;

    public static final int paused = 2131100166;

    public static final int pdfLayout = 2131100167;

    public static final int pdfLayoutContainer = 2131100168;

    public static final int pdfOrientationContainer = 2131100169;

    public static final int pdfPageSize = 2131100170;

    public static final int pdfPageSizeContainer = 2131100171;

    public static final int percent = 2131100172;

    public static final int pic_view = 2131100173;

    public static final int pictureDirGroup = 2131100174;

    public static final int pictureDirLb = 2131100175;

    public static final int playringtone = 2131100176;

    public static final int popupviewlayout = 2131100177;

    public static final int progressBar = 2131100178;

    public static final int progressBarContainer = 2131100179;

    public static final int progressRx = 2131100180;

    public static final int progresses = 2131100181;

    public static final int promptColorButton = 2131100182;

    public static final int promptColorGroup = 2131100183;

    public static final int promptColorTItle = 2131100184;

    public static final int promptLayout = 2131100185;

    public static final int prompt_image = 2131100186;

    public static final int prompt_title = 2131100187;

    public static final int pwLayout = 2131100188;

    public static final int quit = 2131100189;

    public static final int radio = 2131100190;

    public static final int rb_launch_cmds = 2131100191;

    public static final int rb_show_form = 2131100192;

    public static final int rb_show_list = 2131100193;

    public static final int recylerview = 2131100194;

    public static final int regular = 2131100195;

    public static final int regular_bold = 2131100196;

    public static final int remoteContainer = 2131100197;

    public static final int remoteFormFieldhelp = 2131100198;

    public static final int remoteTableHelp = 2131100199;

    public static final int remoteTotalHelp = 2131100200;

    public static final int reportChangesContainer = 2131100201;

    public static final int reportPage = 2131100202;

    /**
     * reportSaveListsContainer1 and 2 come before reportSavedList1 and 2 because 'L' (76) is below
     * 'd' (100), which gives 2131100203 to 2131100206 in that order.
     */
    public static final int reportSaveListsContainer1 = 2131100203;

    public static final int reportSaveListsContainer2 = 2131100204;

    public static final int reportSavedList1 = 2131100205;

    public static final int reportSavedList2 = 2131100206;

    public static final int requiredGroup = 2131100207;

    public static final int required_title = 2131100208;

    public static final int restart_preview = 2131100209;

    public static final int return_scan_result = 2131100210;

    public static final int right = 2131100211;

    public static final int rightPull = 2131100212;

    public static final int right_icon = 2131100213;

    public static final int right_side = 2131100214;

    public static final int ringtone = 2131100215;

    public static final int ringtoneGroup = 2131100216;

    public static final int row_container = 2131100217;

    public static final int garvalio_image = 2131100218;

    public static final int sans = 2131100219;

    public static final int save = 2131100220;

    public static final int saveFilterChanges = 2131100221;

    public static final int saveReportChanges = 2131100222;

    public static final int scaleGroup = 2131100223;

    public static final int scaleTitle = 2131100224;

    public static final int screenSizeTitle = 2131100225;

    public static final int screenSizes = 2131100226;

    /**
     * search and searchText are neighbours at 2131100227 and 2131100228; secondaryCount follows
     * because 'c' is above 'a'.
     */
    public static final int search = 2131100227;

    public static final int searchText = 2131100228;

    public static final int secondaryCount = 2131100229;

    public static final int secondaryPercent = 2131100230;

    public static final int secondaryProgressBar = 2131100231;

    public static final int secondaryProgressBarContainer = 2131100232;

    public static final int sendToAdr = 2131100233;

    public static final int sendToMessage = 2131100234;

    public static final int sendToSubject = 2131100235;

    public static final int separator = 2131100236;

    public static final int separatorTitle = 2131100237;

    public static final int separator_type_container = 2131100238;

    public static final int serif = 2131100239;

    public static final int settings = 2131100240;

    public static final int settingsField = 2131100241;

    public static final int settingsForm = 2131100242;

    public static final int shortCutCommandsContainer = 2131100243;

    public static final int shortCutGroup = 2131100244;

    public static final int shortCutPwGroup = 2131100245;

    public static final int shortcutTitle = 2131100246;

    public static final int showAllDirsContainer = 2131100247;

    public static final int signature = 2131100248;

    public static final int sortImage = 2131100249;

    public static final int sortlist = 2131100250;

    public static final int sp_currency = 2131100251;

    public static final int sp_format = 2131100252;

    public static final int sp_format_group = 2131100253;

    public static final int sp_listbox = 2131100254;

    public static final int sp_numberLayout = 2131100255;

    public static final int spinner_item = 2131100256;

    public static final int splash_description = 2131100257;

    public static final int splashview = 2131100258;

    public static final int start = 2131100259;

    public static final int startContainer = 2131100260;

    public static final int startOfWeek = 2131100261;

    public static final int status = 2131100262;

    /**
     * status precedes status_bar_latest_event_content by one, at 2131100262 and 2131100263, the
     * bare prefix sorting first.
     */
    public static final int status_bar_latest_event_content = 2131100263;

    public static final int subText = 2131100264;

    public static final int subTitle = 2131100265;

    public static final int subject = 2131100266;

    public static final int subjectContainer = 2131100267;

    public static final int subjectTitle = 2131100268;

    public static final int subtotals = 2131100269;

    public static final int surfaceView = 2131100270;

    public static final int sysDirRB = 2131100271;

    public static final int tableView = 2131100272;

    public static final int tableViewAddButton = 2131100273;

    public static final int tabview = 2131100274;

    /**
     * The eight tag_ fields take 2131100275 to 2131100282, with their suffixes in letter order.
     */
    public static final int tag_accessibility_actions = 2131100275;

    public static final int tag_accessibility_clickable_spans = 2131100276;

    public static final int tag_accessibility_heading = 2131100277;

    public static final int tag_accessibility_pane_title = 2131100278;

    public static final int tag_screen_reader_focusable = 2131100279;

    public static final int tag_transition_group = 2131100280;

    public static final int tag_unhandled_key_event_manager = 2131100281;

    public static final int tag_unhandled_key_listeners = 2131100282;

    /**
     * text, text1, text2 and textButton run from 2131100283, and textContainer, textView1,
     * textView1Bottom and textView2 continue to 2131100290. textView1Bottom sits between the 1 and
     * 2 names because it is a longer string with the same start.
     */
    public static final int text = 2131100283;

    public static final int text1 = 2131100284;

    public static final int text2 = 2131100285;

    public static final int textButton = 2131100286;

    public static final int textContainer = 2131100287;

    public static final int textView1 = 2131100288;

    public static final int textView1Bottom = 2131100289;

    public static final int textView2 = 2131100290;

    public static final int time = 2131100291;

    /**
     * title, titleBar and titlebar are three separate fields, at 2131100292, 2131100293 and
     * 2131100297. The capital B puts titleBar, titleBarView, titleContainer and titleGroup ahead
     * of the lowercase titlebar.
     */
    public static final int title = 2131100292;

    public static final int titleBar = 2131100293;

    public static final int titleBarView = 2131100294;

    public static final int titleContainer = 2131100295;

    public static final int titleGroup = 2131100296;

    public static final int titlebar = 2131100297;

    public static final int titlebarIcon = 2131100298;

    public static final int titlebarText = 2131100299;

    public static final int titlebar_back = 2131100300;

    public static final int titlebar_button = 2131100301;

    public static final int titlebar_image = 2131100302;

    public static final int titlebar_save = 2131100303;

    public static final int titlebar_text = 2131100304;

    /**
     * titlecontainer at 2131100305 and titleContainer at 2131100295 are separate fields ten apart,
     * told apart only by the case of one letter.
     */
    public static final int titlecontainer = 2131100305;

    public static final int titlename = 2131100306;

    public static final int top = 2131100307;

    public static final int topPanelContainer = 2131100308;

    public static final int type_container = 2131100309;

    public static final int type_title = 2131100310;

    public static final int uniqueGroup = 2131100311;

    public static final int unique_title = 2131100312;

    public static final int userDirRB = 2131100313;

    public static final int valueTitleHelp = 2131100314;

    public static final int valuesGroup = 2131100315;

    public static final int valueshelp = 2131100316;

    public static final int varDeleteButton = 2131100317;

    public static final int varEditContainer = 2131100318;

    public static final int varEditText = 2131100319;

    public static final int var_text = 2131100320;

    public static final int vertical = 2131100321;

    public static final int viewgroup = 2131100322;

    public static final int wideContainer = 2131100323;

    public static final int wideIcon = 2131100324;

    public static final int wideTitle = 2131100325;

    public static final int writeOnceGroup = 2131100326;

    public static final int writeOnce_title = 2131100327;

    /**
     * year closes the table at 2131100328, 680 above the first value, 2131099648. The 681 numbers
     * in that range hold 671 fields, and the other 10 are the unused values in the five gaps.
     */
    public static final int year = 2131100328;


}
