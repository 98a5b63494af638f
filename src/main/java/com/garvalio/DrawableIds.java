/*
 * Declares a flat table of named int constants and nothing else: there are no methods, no mutable
 * state and no order of calls to respect. Every field is public, static, final and set from an int
 * literal, so each one is a compile-time constant. Java copies that value into any class that
 * names the field, at the time that class is compiled. Callers pass the values on to whatever API
 * takes an int. The class gives no lookup from a value back to a name, and no link between related
 * names beyond the literals themselves.
 */
package com.garvalio;

/**
 * Holds only constant fields, and because the class is final no subclass can add or hide names
 * under this type. Reading a field such as DrawableIds.add does not initialize the class, because
 * the value of a constant variable is already inlined at the place it is used. An edit to a value
 * here reaches callers only when they are recompiled. For example, a caller built while ic_edit
 * was 2131034264 keeps that literal in its own bytecode.
 */
public final class DrawableIds {
	/**
	 * Declaration order is not value order. breaks is 2131034132 and the next field, gallery, is
	 * 2131034236, yet camera, two fields later, drops back to 2131034161. To find the name for a
	 * given value you must check the fields one by one, for example by reflection over the public
	 * fields. Reading the source in order will not lead there.
	 */
	public static final int breaks = 2131034132;
	public static final int gallery = 2131034236;
	public static final int twitter = 2131034559;
	public static final int camera = 2131034161;
	public static final int picture = 2131034438;
	public static final int chart = 2131034163;
	/**
	 * The uic_ prefix, the middle letters and the tags are all part of plain identifiers. The
	 * compiler gives them no structure, and this class never groups or parses them. Code that
	 * wants every uic_i_ value has to list those constants by name, since nothing here collects
	 * them.
	 */
	public static final int uic_i_tennis = 2131034753;
	public static final int uic_h_icon_cf_google_voice = 2131034729;
	public static final int uic_l_icon_cf_fruit_ninja = 2131034794;
	public static final int uic_i_soccer = 2131034752;
	/**
	 * Similar names hold unrelated values. uic_a_icon_ar_folder is 2131034564, while
	 * uic_a_icon_cf_folder, declared later, is 2131034583, with its _black and _icon variants at
	 * 2131034584 and 2131034585. Choosing between them is up to the caller; the class offers no
	 * fallback from one to another.
	 */
	public static final int uic_a_icon_ar_folder = 2131034564;
	public static final int uic_c_icon_cf_radiant = 2131034681;
	public static final int uic_b_icon_h_hp = 2131034654;
	public static final int uic_l_icon_ri_news = 2131034811;
	public static final int uic_c_icon_ar_error = 2131034657;
	public static final int uic_a_icon_cf_calander_ics = 2131034572;
	public static final int uic_l_icon_ti_casino = 2131034813;
	public static final int uic_l_icon_y_compression = 2131034814;
	public static final int uic_h_icon_cf_draw_something = 2131034728;
	public static final int uic_l_icon_oi_telly = 2131034805;
	public static final int uic_f_icon_ar_network = 2131034704;
	public static final int uic_l_icon_cf_aceofspades = 2131034793;
	public static final int uic_i_golf = 2131034746;
	public static final int uic_l_icon_cf_restaurant_story = 2131034799;
	public static final int uic_c_icon_gi_ichat = 2131034687;
	public static final int uic_o_icon_cf_twiccab = 2131034828;
	public static final int uic_a_icon_cf_folder = 2131034583;
	public static final int uic_n_icon_cf_data_monitor = 2131034821;
	public static final int uic_m_icon_v_star_of_david = 2131034820;
	public static final int uic_b_icon_cf_baby = 2131034643;
	public static final int uic_e_icon_cf_email = 2131034700;
	public static final int uic_a_icon_y_task_schedule = 2131034635;
	public static final int uic_j_icon_cf_vw = 2131034765;
	public static final int uic_j_icon_rc_chrysler = 2131034774;
	public static final int uic_f_icon_cf_safari = 2131034712;
	public static final int uic_c_icon_d_interact = 2131034685;
	public static final int uic_h_icon_y_umpc = 2131034742;
	public static final int uic_b_icon_cf_music = 2131034649;
	public static final int uic_o_icon_cf_dolphinhd = 2131034825;
	public static final int uic_a_icon_ar_music = 2131034568;
	public static final int uic_d_icon_cf_camera_cartoon = 2131034692;
	public static final int uic_m_icon_v_candles = 2131034816;
	public static final int uic_l_icon_op_settings = 2131034807;
	public static final int uic_a_icon_cf_browser_alt = 2131034571;
	public static final int uic_a_icon_y_startmenu = 2131034633;
	public static final int uic_j_icon_cf_car = 2131034764;
	public static final int uic_j_icon_cf_acar = 2131034762;
	public static final int uic_f_icon_d_home = 2131034714;
	public static final int uic_i_hockey = 2131034747;
	public static final int uic_m_icon_v_snowflake = 2131034819;
	public static final int uic_j_icon_ct_mini_plane = 2131034768;
	public static final int uic_j_icon_cf_acarb = 2131034763;
	public static final int uic_l_icon_cf_aceofhearts = 2131034792;
	public static final int uic_a_icon_cf_memo = 2131034591;
	
	/**
	 * Blank lines between declarations only break up the list for reading. They form no block,
	 * scope or group that the compiler or reflection can see, and moving a field across them
	 * changes nothing at run time.
	 */
	public static final int ic_paper = 2131034297;
	public static final int test_background = 2131034543;
	public static final int script_bubble = 2131034486;
	public static final int uic_c_icon_ar_coding = 2131034656;
	public static final int sort_filter = 2131034506;
	public static final int category_background = 2131034162;
	public static final int field_category_background = 2131034212;
	public static final int form_category_background = 2131034224;
	public static final int group_var_background = 2131034237;
	public static final int uic_j_icon_ct_travel_bus = 2131034771;
	public static final int uic_f_icon_op_maps = 2131034715;
	public static final int uic_j_icon_ti_bus = 2131034777;
	public static final int uic_o_icon_cf_twitterc = 2131034829;
	public static final int uic_j_icon_ct_cute_vehicle = 2131034766;
	public static final int uic_d_icon_ti_camera = 2131034698;
	/**
	 * ic_form is 2131034274, and ic_form_data, ic_form_sm, ic_form_favorite and ic_forms hold
	 * 2131034275 through 2131034278, even though they are scattered through the file. Adding one
	 * to ic_form gives ic_form_data only because of the literals written here. The class itself
	 * states no such relation.
	 */
	public static final int ic_form = 2131034274;
	public static final int uic_l_icon_ri_home = 2131034810;
	public static final int uic_m_icon_v_hanuka = 2131034818;
	public static final int param_bottom_background = 2131034431;
	public static final int uic_p_icon_h_hp_itunes = 2131034838;
	public static final int uic_p_icon_cf_google_music = 2131034830;
	public static final int uic_a_icon_ar_games = 2131034566;
	public static final int uic_c_icon_y_torrent = 2131034691;
	public static final int uic_n_icon_cf_radar = 2131034822;
	public static final int uic_j_icon_d_build = 2131034773;
	public static final int uic_k_icon_bi_briefcase = 2131034779;
	/**
	 * sym_divide_disp, at 2131034510, sits one above sym_divide at 2131034509, which is declared
	 * much later. The same one-apart pairing holds for sym_plus 2131034523 with sym_plus_disp
	 * 2131034524, and for sym_times 2131034527 with sym_times_disp 2131034528. Only the literals
	 * make that so; renumbering one field leaves its partner as it was.
	 */
	public static final int sym_divide_disp = 2131034510;
	public static final int ic_web = 2131034328;
	public static final int dialogbackground = 2131034197;
	public static final int uic_l_icon_y_tools = 2131034815;
	public static final int uic_j_icon_ct_tanker = 2131034770;
	public static final int uic_e_icon_cf_email_ics = 2131034701;
	public static final int uic_k_icon_cf_subway = 2131034783;
	public static final int uic_l_icon_bi_purse = 2131034791;
	public static final int uic_l_icon_oi_gameboy = 2131034802;
	public static final int uic_j_icon_cc_mini_cooper = 2131034760;
	public static final int param_top_background = 2131034435;
	public static final int uic_i_american_football = 2131034743;
	public static final int uic_a_icon_ar_full = 2131034565;
	public static final int uic_l_icon_cf_keepcalmb = 2131034798;
	public static final int process_background = 2131034444;
	public static final int uic_b_icon_d_folder = 2131034652;
	public static final int uic_a_icon_y_xlsx = 2131034641;
	public static final int uic_d_icon_cf_gallery_frame = 2131034694;
	public static final int uic_a_icon_y_favourite = 2131034615;
	public static final int uic_a_icon_d_phonebook = 2131034603;
	public static final int uic_l_icon_oi_typewriter = 2131034806;
	public static final int uic_d_icon_cf_gallery_nokia = 2131034695;
	public static final int uic_b_icon_os_user = 2131034655;
	public static final int uic_d_icon_oi_camera = 2131034697;
	public static final int uic_k_icon_cf_navus = 2131034782;
	public static final int uic_a_icon_y_xls = 2131034640;
	public static final int uic_m_icon_v_gift = 2131034817;
	public static final int ic_forms = 2131034278;
	public static final int uic_j_icon_cc_ferrari = 2131034759;
	public static final int uic_c_icon_cf_mickeymouse = 2131034678;
	public static final int formname_background = 2131034233;
	/**
	 * Each plain-and-_sm pair is two independent constants. For example, ic_report is 2131034311
	 * and ic_report_sm is 2131034312, and ic_process is 2131034309 and ic_process_sm is
	 * 2131034310. A caller that switches to the small form names the _sm field directly, because
	 * no member here maps one to the other.
	 */
	public static final int ic_rotate_sm = 2131034317;
	public static final int ic_restore_sm = 2131034314;
	public static final int uic_i_baseball = 2131034744;
	public static final int ic_report_sm = 2131034312;
	public static final int ic_report = 2131034311;
	public static final int ic_process_sm = 2131034310;
	public static final int ic_process = 2131034309;
	public static final int ic_pro_sm = 2131034308;
	public static final int uic_f_icon_ri_address = 2131034717;
	public static final int ic_portrait_btn = 2131034306;
	public static final int ic_link_sm = 2131034289;
	public static final int uic_l_icon_cf_games = 2131034796;
	public static final int ic_layouts_sm = 2131034286;
	public static final int ic_layouts = 2131034284;
	public static final int ic_landscape_btn = 2131034282;
	public static final int ic_help = 2131034280;
	public static final int ic_gps = 2131034279;
	public static final int uic_i_basketball = 2131034745;
	public static final int ic_form_sm = 2131034277;
	public static final int report_format_background = 2131034462;
	public static final int ic_form_data = 2131034275;
	public static final int ic_file = 2131034270;
	public static final int report_background = 2131034461;
	/**
	 * The three timestamp_ constants take consecutive values: alarm is 2131034546, entry_states is
	 * 2131034547 and normal, declared further down, is 2131034548. Because they are constant
	 * expressions, all three may appear as case labels in one switch. The compiler rejects such a
	 * switch only if two of its labels share a value.
	 */
	public static final int timestamp_alarm = 2131034546;
	public static final int ic_edit_sm = 2131034265;
	public static final int ic_edit = 2131034264;
	public static final int ic_email = 2131034266;
	public static final int uic_a_icon_y_my_document = 2131034622;
	public static final int ic_alarm_off = 2131034244;
	public static final int ic_alarm_notification = 2131034243;
	public static final int ic_chevron_up = 2131034254;
	public static final int ic_chevron_right = 2131034253;
	public static final int ic_chevron_left = 2131034252;
	public static final int ic_chart = 2131034249;
	public static final int uic_a_icon_y_my_music = 2131034624;
	public static final int uic_l_icon_h_hp_control = 2131034801;
	public static final int uic_a_icon_y_rtf = 2131034629;
	public static final int uic_i_icon_cf_run_keeper = 2131034750;
	public static final int ic_calendar = 2131034248;
	public static final int uic_f_icon_cf_google_finance = 2131034706;
	public static final int ic_backup_sm = 2131034246;
	public static final int ic_backup = 2131034245;
	/**
	 * The param_ family is spread across the file, yet its values form one run. alert_bkg is
	 * 2131034430, bottom_background 2131034431, empty 2131034432, single_background 2131034433,
	 * string 2131034434 and top_background 2131034435. A new param_ constant needs a literal
	 * chosen by hand; nothing here generates or checks it.
	 */
	public static final int param_alert_bkg = 2131034430;
	public static final int timestamp_entry_states = 2131034547;
	public static final int entry_states = 2131034210;
	public static final int label_background = 2131034329;
	public static final int remote_field_bg = 2131034452;
	public static final int popup_btn_states = 2131034443;
	public static final int notification_bg = 2131034411;
	public static final int uic_f_icon_cf_catan = 2131034705;
	public static final int notification_action_background = 2131034410;

	public static final int timestamp_normal = 2131034548;
	public static final int row_states = 2131034478;
	public static final int row_normal = 2131034476;
	public static final int row_pressed = 2131034477;
	/**
	 * The tab between int and the name is ordinary whitespace to the compiler. The field is
	 * list_line, referenced as DrawableIds.list_line, with the value 2131034338.
	 */
	public static final int 	list_line = 2131034338;
	public static final int list_view_group_states = 2131034342;
	
	public static final int param_single_background = 2131034433;
	public static final int replace_return_sm = 2131034459;
	/**
	 * The notification_ constants fill 2131034410 through 2131034420, from
	 * notification_action_background to notification_tile_bg, but they are declared in no order.
	 * notification_template_icon_low_bg, at 2131034419, appears before notification_bg_low at
	 * 2131034412, and notification_bg_normal at 2131034415 only comes near the end of the file.
	 */
	public static final int notification_template_icon_low_bg = 2131034419;

	public static final int notification_bg_low = 2131034412;
	public static final int notification_template_icon_bg = 2131034418;
	public static final int notification_bg_low_normal = 2131034413;
	/**
	 * Each of these fields is a constant expression, so it may be used anywhere Java requires one:
	 * a case label, an annotation element value, or the initializer of another constant. ic_pdf is
	 * 2131034299, while its small form ic_pdf_sm, 2131034300, is declared much later.
	 */
	public static final int ic_pdf = 2131034299;
	public static final int ic_phone = 2131034301;
	public static final int ic_picture = 2131034302;
	public static final int ic_pinch_in = 2131034303;
	public static final int ic_pinch_out = 2131034304;
	public static final int notification_bg_low_pressed = 2131034414;
	public static final int param_string = 2131034434;
	public static final int param_empty = 2131034432;
	public static final int ic_barcode_go = 2131034247;
	public static final int uic_h_icon_os_chair = 2131034738;
	public static final int uic_a_icon_ar_documents = 2131034560;
	public static final int arrow_left_right = 2131034116;
	public static final int uic_l_icon_os_cup_coffee = 2131034809;
	/**
	 * rect_gray is 2131034450, while solid_rect_gray is 2131034505 and solid_rect_blue is
	 * 2131034504. Names that share a word do not share a range, so a caller cannot find a colour
	 * variant by offset from the plain name.
	 */
	public static final int rect_gray = 2131034450;
	public static final int ic_clock = 2131034257;
	public static final int ic_chevron_down = 2131034251;
	public static final int ic_chart_sm = 2131034250;
	public static final int solid_rect_gray = 2131034505;
	public static final int button_states = 2131034156;
	public static final int divide_image_btn_states = 2131034201;
	public static final int uic_a_icon_cf_notepad_leather = 2131034596;
	public static final int replace_return = 2131034457;
	public static final int math_btn_del_states = 2131034389;
	public static final int back_sm = 2131034131;
	public static final int uic_a_icon_y_default = 2131034612;
	public static final int ic_clear_sm = 2131034256;
	public static final int selected_background = 2131034491;
	public static final int uic_k_icon_cf_browser_ics = 2131034780;
	public static final int ic_clear = 2131034255;
	public static final int uic_a_icon_y_search = 2131034630;
	public static final int sorted = 2131034507;
	public static final int replace_sm = 2131034460;
	/**
	 * checkbox_states, at 2131034176, closes a run of thirteen checkbox_ constants. The six
	 * checkbox_btn_ variants for off and on, each plain, disabled or pressed, take 2131034164 to
	 * 2131034169. The six plain checkbox_ variants take 2131034170 to 2131034175. A caller that
	 * needs a checked, disabled box names checkbox_on_disabled, 2131034174; nothing here derives
	 * it from the two states.
	 */
	public static final int checkbox_states = 2131034176;
	public static final int add_btn = 2131034113;
	public static final int btn_silver_middle_states = 2131034144;
	public static final int uic_k_icon_cf_browserb = 2131034781;
	public static final int sym_greater_equal = 2131034513;
	public static final int adjust_width = 2131034115;
	public static final int list_list_item_states = 2131034340;
	public static final int filter = 2131034217;
	public static final int math_btn_ctrl_states = 2131034385;
	public static final int tb_btn_states = 2131034542;
	public static final int uic_b_icon_cf_babyesp = 2131034644;
	public static final int transparent_btn_normal = 2131034553;
	/**
	 * The four fields ending in _icon_title hold 2131034482 through 2131034485 and are declared
	 * apart from each other. A caller that picks one of them by some mode must hold that choice
	 * itself, because the class stores no flag and no mapping.
	 */
	public static final int garvalio_dba_icon_title = 2131034482;
	public static final int btn_disabled = 2131034134;
	public static final int btn_pressed = 2131034137;
	public static final int equation_background = 2131034211;
	public static final int signature_disabled = 2131034502;
	
	public static final int garvalio_icon_title = 2131034483;
	public static final int btn_silver_middle_focus = 2131034143;
	public static final int arrowl = 2131034124;
	public static final int rounded_rect_filter = 2131034474;
	public static final int checkmark_blank = 2131034178;
	public static final int layout_background_top = 2131034333;

	public static final int label_box = 2131034330;
	public static final int checkbox_on_disabled = 2131034174;
	public static final int checkbox_on = 2131034173;
	public static final int checkbox_btn_on = 2131034167;
	public static final int sym_less_equal = 2131034515;
	public static final int arrowbl = 2131034122;
	public static final int checkbox_off_disabled = 2131034171;
	public static final int checkbox_off = 2131034170;
	public static final int uic_l_icon_cf_keepcalm = 2131034797;
	public static final int uic_h_icon_cf_livejournal = 2131034730;
	public static final int checkbox_btn_off_pressed = 2131034166;
	/**
	 * math_btn_colors is 2131034381 and math_btn_num_colors is 2131034390. Each sits in the value
	 * range of the math_btn_ families next to it, yet each is declared on its own line with its
	 * own literal.
	 */
	public static final int math_btn_colors = 2131034381;
	
	public static final int shape_divider = 2131034500;
	public static final int uic_l_icon_d_safe = 2131034800;
	public static final int checkbox_btn_on_pressed = 2131034169;
	
	public static final int empty_connection_background = 2131034204;
	public static final int command_button_states = 2131034183;
	public static final int math_function_background = 2131034402;
	public static final int checkbox_btn_off_disabled = 2131034165;
	
	public static final int sym_plus_disp = 2131034524;
	public static final int formname_only_background = 2131034235;
	public static final int checkbox_btn_on_disabled = 2131034168;
	public static final int math_transparent_background = 2131034403;
	public static final int math_btn_op_states = 2131034398;
	public static final int uic_f_icon_cf_maps = 2131034711;
	public static final int btn_silver_l_states = 2131034140;
	public static final int solid_rect_blue = 2131034504;
	public static final int transparent_btn_states = 2131034555;
	public static final int list_list_background = 2131034339;
	public static final int math_field_background = 2131034401;
	/**
	 * The doubled space before the name is ignored by the compiler. The field is ic_del, with the
	 * value 2131034263.
	 */
	public static final int  ic_del = 2131034263;
	public static final int math_btn_num_colors = 2131034390;
	
	public static final int transparent_btn_pressed = 2131034554;
	public static final int button_colors = 2131034154;
	public static final int divide_image_btn_focus = 2131034198;
	public static final int arrowr = 2131034125;
	public static final int uic_c_icon_cf_homeicswhite = 2131034675;
	public static final int divide_image_btn_pressed = 2131034200;
	public static final int sym_less = 2131034514;
	public static final int divide_image_btn_normal = 2131034199;
	public static final int entry_error_disabled = 2131034207;
	public static final int sym_times_disp = 2131034528;
	public static final int sym_times = 2131034527;
	public static final int transparent_edit_states = 2131034558;
	public static final int listtab_std_pressed = 2131034373;
	public static final int arrowbr = 2131034123;
	public static final int pushbutton_states = 2131034448;
	public static final int sym_rpren_disp = 2131034526;
	public static final int transparent_edit_focus = 2131034556;
	public static final int sym_rpren = 2131034525;
	public static final int sym_plus = 2131034523;

	public static final int transparent_edit_normal = 2131034557;
	/**
	 * Each math_btn_ family has the same four variants, off, on, pressed and states, on four
	 * consecutive values. bool uses 2131034377 to 2131034380, ctrl 2131034382 to 2131034385, del
	 * 2131034386 to 2131034389, num 2131034391 to 2131034394 and op 2131034395 to 2131034398.
	 * math_btn_ctrl_on, 2131034383, is declared after math_btn_ctrl_pressed, 2131034384, so source
	 * order within a family follows no rule.
	 */
	public static final int math_btn_ctrl_off = 2131034382;
	public static final int math_btn_ctrl_pressed = 2131034384;
	public static final int math_btn_ctrl_on = 2131034383;
	public static final int math_btn_op_off = 2131034395;
	public static final int math_btn_op_on = 2131034396;
	public static final int math_btn_op_pressed = 2131034397;
	public static final int button_bkg_normal = 2131034152;
	public static final int sf_button_normal = 2131034496;
	public static final int uic_a_icon_cf_folder_black = 2131034584;
	public static final int math_btn_num_off = 2131034391;
	public static final int math_btn_num_on = 2131034392;
	public static final int uic_k_icon_ti_air_tickets = 2131034786;
	public static final int math_btn_num_pressed = 2131034393;
	public static final int listtab_std_normal = 2131034372;
	public static final int math_btn_bool_states = 2131034380;
	
	public static final int math_btn_bool_off = 2131034377;
	public static final int math_btn_bool_on = 2131034378;
	public static final int math_btn_bool_pressed = 2131034379;
	/**
	 * Identifiers are matched exactly, underscores included. buttonbar_states, 2131034157, is a
	 * different name from buttonbarbackground 2131034158, buttonbarbuttondown 2131034159 and
	 * buttonbarbuttonup 2131034160. A reference that drops or adds an underscore does not compile.
	 */
	public static final int buttonbarbuttonup = 2131034160;
	public static final int listtab_blue_pressed = 2131034353;
	public static final int entry_normal = 2131034209;
	public static final int listtab_blue_normal = 2131034352;
	public static final int buttonbarbuttondown = 2131034159;
	
	public static final int tb_btn_pressed = 2131034541;
	public static final int entry_focused = 2131034208;
	public static final int listtab_std_states = 2131034374;
	
	public static final int buttonbarbackground = 2131034158;
	
	public static final int math_bubble_background = 2131034399;

	public static final int uic_a_icon_y_srt_sub = 2131034632;
	public static final int rightpull = 2131034463;
	public static final int math_variable_background = 2131034404;
	public static final int listbox_selected_background = 2131034347;
	public static final int leftpull = 2131034334;
	/**
	 * The listbox_ constants run from listbox_focused, 2131034343, to
	 * listbox_transparent_background, 2131034349. Between them lie item_colors, item_states,
	 * normal and selected_background, and listbox_states at 2131034348 is declared far from the
	 * rest.
	 */
	public static final int listbox_focused = 2131034343;
	public static final int listbox_normal = 2131034346;
	
	public static final int listbox_transparent_background = 2131034349;
	public static final int listbox_item_colors = 2131034344;
	public static final int listbox_item_states = 2131034345;
	public static final int flipperedge = 2131034223;
	public static final int pdf_item_moving = 2131034436;
	public static final int lowercornermark = 2131034375;

	public static final int cornermark = 2131034185;
	/**
	 * uparrow holds 2131034839. Integer.MAX_VALUE is 2147483647, so only 16448808 separates them.
	 * Any int arithmetic on these values that adds more than that wraps to a negative number
	 * without an error.
	 */
	public static final int uparrow = 2131034839;
	public static final int properties = 2131034445;
	public static final int math_edit = 2131034400;
	
	public static final int pushbutton_up = 2131034449;
	
	public static final int arrow_up_down = 2131034120;
	public static final int uic_b_icon_cf_gadu = 2131034646;
	public static final int signature_error = 2131034503;
	public static final int signature_background = 2131034501;
	public static final int pushbutton_disabled = 2131034447;
	public static final int layout_background_bot = 2131034332;
	public static final int ic_table_add_pressed = 2131034322;
	public static final int ic_table_add_btn = 2131034320;
	
	public static final int list_divider = 2131034335;
	
	public static final int table_view_bg = 2131034529;
	
	public static final int transparent_btn_focus = 2131034552;
	public static final int ic_add_pressed_btn = 2131034241;
	public static final int sf_button_focused = 2131034494;
	public static final int sf_button_pressed = 2131034497;
	public static final int popup_btn_pressed = 2131034442;
	public static final int sym_minus = 2131034520;
	/**
	 * The doubled space before the name is ignored. remote_field_background 2131034451,
	 * remote_field_bg 2131034452 and remote_field_bkg 2131034453 are three separate fields with
	 * three separate values, despite the near-identical names.
	 */
	public static final int  remote_field_background = 2131034451;
	public static final int sym_minus_disp = 2131034521;
	public static final int uic_l_icon_ri_search = 2131034812;
	public static final int selected_highlight = 2131034493;
	public static final int on_white_btn_pressed = 2131034426;
	public static final int garvalio_pro_icon_title = 2131034485;
	public static final int arrowb = 2131034121;
	public static final int add = 2131034112;
	public static final int uic_j_icon_rc_pagani = 2131034776;
	/**
	 * The date_ constants run from date_focused 2131034187 through date_inactive, date_normal,
	 * date_pressed, date_selected and date_selected_focused to date_states 2131034193, in value
	 * order but not in declaration order. A switch over them can take all seven as case labels.
	 */
	public static final int date_normal = 2131034189;
	public static final int sym_maximum = 2131034518;
	public static final int math_btn_del_pressed = 2131034388;
	public static final int math_btn_del_off = 2131034386;
	public static final int sym_lpren_disp = 2131034517;
	public static final int math_btn_del_on = 2131034387;
	public static final int sym_lpren = 2131034516;
	
	public static final int uic_k_icon_op_browser = 2131034785;
	public static final int button_bkg_focused = 2131034150;
	public static final int btn_silver_middle_touch = 2131034145;
	public static final int button_normal = 2131034155;
	public static final int sym_greater = 2131034512;
	public static final int ic_fix_right = 2131034272;
	public static final int garvalio_plus_icon_title = 2131034484;
	public static final int date_selected = 2131034191;
	public static final int date_selected_focused = 2131034192;
	public static final int date_states = 2131034193;
	public static final int date_pressed = 2131034190;
	public static final int arrow_move_sm = 2131034118;
	/**
	 * The replace_ family takes 2131034454 to 2131034460. In order these are replace, replace_btn,
	 * replace_ns, replace_return, replace_return_btn, replace_return_sm and replace_sm, declared
	 * across the whole file. Renaming any of them means changing every source reference, because
	 * the compiler resolves each reference by its exact name.
	 */
	public static final int replace_btn = 2131034455;
	public static final int ic_fix_left = 2131034271;
	public static final int on_white_btn_focus = 2131034424;
	public static final int thumb_color_seek = 2131034545;
	public static final int date_inactive = 2131034188;
	public static final int pdf_item_normal = 2131034437;
	public static final int row_layout_states = 2131034475;
	public static final int back = 2131034129;
	public static final int on_white_btn_normal = 2131034425;
	public static final int remote_field_bkg = 2131034453;
	public static final int uic_e_icon_y_mail = 2131034703;
	public static final int arrow_move = 2131034117;
	public static final int sym_divide = 2131034509;
	/**
	 * transparent is 2131034551. The transparent_btn_ focus, normal, pressed and states constants
	 * follow at 2131034552 to 2131034555, and transparent_edit_ focus, normal and states at
	 * 2131034556 to 2131034558, so the three prefixes form one unbroken run of values.
	 */
	public static final int transparent = 2131034551;
	public static final int list_list_selected_background = 2131034341;
	public static final int sound_background = 2131034508;
	public static final int flipper = 2131034222;
	public static final int menu_background_bottom = 2131034406;
	public static final int btn_silver_middle = 2131034142;
	public static final int sf_button_layout_states = 2131034495;
	public static final int menu_background = 2131034405;
	public static final int hide_sm = 2131034240;
	public static final int btn_checked = 2131034133;
	public static final int ic_connection = 2131034258;
	public static final int ic_form_favorite = 2131034276;
	public static final int arrowtl = 2131034127;
	public static final int arrowtr = 2131034128;
	public static final int arrowt = 2131034126;
	public static final int downarrow = 2131034202;
	public static final int menu_states = 2131034409;
	public static final int main_titlebar = 2131034376;
	
	public static final int uic_i_volleyball = 2131034754;
	public static final int uic_a_icon_cf_folder_icon = 2131034585;
	
	public static final int sailform_plus_icon = 2131034480;
	public static final int arrow_top_right = 2131034119;
	public static final int notification_tile_bg = 2131034420;
	public static final int tabview_states = 2131034536;
	/**
	 * The btn_silver_ constants cover 2131034138 to 2131034149 in three blocks of four, for l,
	 * middle and r. Each block is plain, focus, states and touch, so btn_silver_l is 2131034138
	 * and btn_silver_r_touch is 2131034149.
	 */
	public static final int btn_silver_l_focus = 2131034139;
	public static final int btn_silver_l_touch = 2131034141;
 		
	public static final int add_sm = 2131034114;
 		
	public static final int btn_silver_r_focus = 2131034147;
	public static final int btn_silver_r_touch = 2131034149;
	
	public static final int btn_silver_l = 2131034138;
	public static final int btn_silver_r = 2131034146;
	
	public static final int menu_category_background = 2131034408;
	public static final int closedfolder = 2131034181;
	/**
	 * on and off are two separate ints, 2131034423 and 2131034422. The class has no
	 * boolean-to-value mapping, so a caller that toggles between them picks one with its own
	 * condition.
	 */
	public static final int on = 2131034423;
	public static final int openfolder = 2131034429;
	public static final int replace_return_btn = 2131034458;
	
	public static final int off = 2131034422;

	/**
	 * From here to the end of the class, each value is larger than the one declared before it. For
	 * example, back_btn 2131034130, btn_focused 2131034135 and btn_normal 2131034136 rise in turn.
	 * Values skipped inside this run, such as 2131034131, belong to fields declared earlier, here
	 * back_sm.
	 */
	public static final int back_btn = 2131034130;
	public static final int btn_focused = 2131034135;
	public static final int btn_normal = 2131034136;
	public static final int btn_silver_r_states = 2131034148;
	public static final int button_bkg_layout_states = 2131034151;
	public static final int button_bkg_pressed = 2131034153;
	public static final int buttonbar_states = 2131034157;
	public static final int checkbox_btn_off = 2131034164;
	public static final int checkbox_off_pressed = 2131034172;
	public static final int checkbox_on_pressed = 2131034175;
	public static final int checkmark = 2131034177;
	public static final int chevron_button_states = 2131034179;
	public static final int close = 2131034180;
	public static final int command_background = 2131034182;
	public static final int connection = 2131034184;
	public static final int cut_paste = 2131034186;
	public static final int date_focused = 2131034187;
	public static final int delete_btn = 2131034194;
	public static final int delete_sm = 2131034195;
	public static final int delpicture = 2131034196;
	public static final int dragging_row_states = 2131034203;
	public static final int entry_disabled = 2131034205;
	public static final int entry_error = 2131034206;
	public static final int fieldname_background = 2131034213;
	public static final int fieldname_shadow = 2131034214;
	public static final int fieldname_shadow_bkg = 2131034215;
	public static final int filebitmap = 2131034216;
	public static final int filter_center_background = 2131034218;
	public static final int filter_clear_btn = 2131034219;
	public static final int filter_sm = 2131034220;
	public static final int filter_value_background = 2131034221;
	public static final int form_item_disabled = 2131034225;
	public static final int form_item_error = 2131034226;
	public static final int form_item_error_disabled = 2131034227;
	public static final int form_item_error_focus = 2131034228;
	public static final int form_item_error_states = 2131034229;
	public static final int form_item_normal = 2131034230;
	public static final int form_item_normal_focus = 2131034231;
	public static final int form_item_states = 2131034232;
	public static final int formname_label_background = 2131034234;
	public static final int help_text_normal = 2131034238;
	public static final int hide = 2131034239;
	public static final int ic_alarm = 2131034242;
	public static final int ic_copy = 2131034259;
	public static final int ic_copy_full = 2131034260;
	public static final int ic_copy_full_btn = 2131034261;
	public static final int ic_copy_full_sm = 2131034262;
	public static final int ic_favorite = 2131034267;
	public static final int ic_favorite_off = 2131034268;
	public static final int ic_favorite_on = 2131034269;
	public static final int ic_floating = 2131034273;
	public static final int ic_landscape = 2131034281;
	public static final int ic_landscape_sm = 2131034283;
	public static final int ic_layouts_btn = 2131034285;
	public static final int ic_link = 2131034287;
	public static final int ic_link_narrow = 2131034288;
	public static final int ic_list = 2131034290;
	public static final int ic_list_sm = 2131034291;
	public static final int ic_long_press = 2131034292;
	public static final int ic_math = 2131034293;
	public static final int ic_menu = 2131034294;
	public static final int ic_move = 2131034295;
	public static final int ic_move_sm = 2131034296;
	public static final int ic_paper_sm = 2131034298;
	public static final int ic_pdf_sm = 2131034300;
	public static final int ic_portrait = 2131034305;
	public static final int ic_portrait_sm = 2131034307;
	public static final int ic_restore = 2131034313;
	public static final int ic_rotate = 2131034315;
	public static final int ic_rotate_btn = 2131034316;
	public static final int ic_scissors = 2131034318;
	public static final int ic_table_add = 2131034319;
	public static final int ic_table_add_layers = 2131034321;
	public static final int ic_table_add_states = 2131034323;
	public static final int ic_today = 2131034324;
	public static final int ic_varaiable = 2131034325;
	public static final int ic_varaiable_btn = 2131034326;
	public static final int ic_varaiable_sm = 2131034327;
	public static final int label_line = 2131034331;
	public static final int list_divider_dark = 2131034336;
	public static final int list_help_bkg = 2131034337;
	public static final int listbox_states = 2131034348;
	public static final int listpicker = 2131034350;
	/**
	 * The listtab_ colour families each use focus, normal, pressed and states on four consecutive
	 * values. blue uses 2131034351 to 2131034354, disabled 2131034355 to 2131034358, green up to
	 * 2131034362, orange up to 2131034366, red up to 2131034370, and std 2131034371 to 2131034374,
	 * the last three of which are declared earlier in the file.
	 */
	public static final int listtab_blue_focus = 2131034351;
	public static final int listtab_blue_states = 2131034354;
	public static final int listtab_disabled_focus = 2131034355;
	public static final int listtab_disabled_normal = 2131034356;
	public static final int listtab_disabled_pressed = 2131034357;
	public static final int listtab_disabled_states = 2131034358;
	public static final int listtab_green_focus = 2131034359;
	public static final int listtab_green_normal = 2131034360;
	public static final int listtab_green_pressed = 2131034361;
	public static final int listtab_green_states = 2131034362;
	public static final int listtab_orange_focus = 2131034363;
	public static final int listtab_orange_normal = 2131034364;
	public static final int listtab_orange_pressed = 2131034365;
	public static final int listtab_orange_states = 2131034366;
	public static final int listtab_red_focus = 2131034367;
	public static final int listtab_red_normal = 2131034368;
	public static final int listtab_red_pressed = 2131034369;
	public static final int listtab_red_states = 2131034370;
	public static final int listtab_std_focus = 2131034371;
	public static final int math_btn_num_states = 2131034394;
	public static final int menu_btn = 2131034407;
	public static final int notification_bg_normal = 2131034415;
	public static final int notification_bg_normal_pressed = 2131034416;
	public static final int notification_icon_background = 2131034417;
	public static final int notify_panel_notification_icon_bg = 2131034421;
	public static final int on_white_btn_states = 2131034427;
	public static final int open_dir = 2131034428;
	public static final int popup_btn_focused = 2131034439;
	public static final int popup_btn_normal = 2131034440;
	public static final int popup_btn_off = 2131034441;
	public static final int props_background = 2131034446;
	public static final int replace = 2131034454;
	public static final int replace_ns = 2131034456;
	/**
	 * Each of rotate_left, rotate_right and rotate_zero has a plain, _btn and _sm form on three
	 * consecutive values. left uses 2131034464 to 2131034466, right 2131034467 to 2131034469 and
	 * zero 2131034470 to 2131034472.
	 */
	public static final int rotate_left = 2131034464;
	public static final int rotate_left_btn = 2131034465;
	public static final int rotate_left_sm = 2131034466;
	public static final int rotate_right = 2131034467;
	public static final int rotate_right_btn = 2131034468;
	public static final int rotate_right_sm = 2131034469;
	public static final int rotate_zero = 2131034470;
	public static final int rotate_zero_btn = 2131034471;
	public static final int rotate_zero_sm = 2131034472;
	public static final int rounded_rect_dark_blue = 2131034473;
	public static final int sailform_pro_icon = 2131034481;
	public static final int search_btn = 2131034487;
	public static final int select_box = 2131034488;
	public static final int select_box_selected = 2131034489;
	public static final int select_box_transparent = 2131034490;
	public static final int selected_category_background = 2131034492;
	public static final int sfbutton_dn = 2131034498;
	public static final int sfbutton_up = 2131034499;
	public static final int sym_equals = 2131034511;
	public static final int sym_minimum = 2131034519;
	public static final int sym_not_equals = 2131034522;
	/**
	 * The tabview_ constants run from tabview_focus, 2131034530, through focus_pressed,
	 * focus_selected, normal, pressed and selected to 2131034535. tabview_states at 2131034536 is
	 * declared earlier, and tabview_text_colors follows at 2131034537.
	 */
	public static final int tabview_focus = 2131034530;
	public static final int tabview_focus_pressed = 2131034531;
	public static final int tabview_focus_selected = 2131034532;
	public static final int tabview_normal = 2131034533;
	public static final int tabview_pressed = 2131034534;
	public static final int tabview_selected = 2131034535;
	public static final int tabview_text_colors = 2131034537;
	/**
	 * tb_btn_colors is 2131034538, tb_btn_focus 2131034539 and tb_btn_normal 2131034540. The
	 * pressed and states forms, 2131034541 and 2131034542, are declared earlier in the file, so
	 * the family is whole only across both places.
	 */
	public static final int tb_btn_colors = 2131034538;
	public static final int tb_btn_focus = 2131034539;
	public static final int tb_btn_normal = 2131034540;
	public static final int text_bubble = 2131034544;
	public static final int titlebar = 2131034549;
	public static final int totals = 2131034550;
	/**
	 * The uic_a_ constants declared from here interleave by value with those declared earlier.
	 * uic_a_icon_ar_documents, 2131034560, comes before this line's 2131034561, and
	 * uic_a_icon_ar_folder, 2131034564, falls between this field and uic_a_icon_ar_movies at
	 * 2131034567.
	 */
	public static final int uic_a_icon_ar_downloads = 2131034561;
	public static final int uic_a_icon_ar_favorites = 2131034562;
	public static final int uic_a_icon_ar_favorites_star = 2131034563;
	public static final int uic_a_icon_ar_movies = 2131034567;
	public static final int uic_a_icon_ar_pictures = 2131034569;
	public static final int uic_a_icon_cf_appdrawer = 2131034570;
	public static final int uic_a_icon_cf_calculator = 2131034573;
	public static final int uic_a_icon_cf_calulator = 2131034574;
	public static final int uic_a_icon_cf_documentsgo = 2131034575;
	public static final int uic_a_icon_cf_file = 2131034576;
	public static final int uic_a_icon_cf_fileb = 2131034577;
	public static final int uic_a_icon_cf_filecab = 2131034578;
	public static final int uic_a_icon_cf_filecab_blue = 2131034579;
	public static final int uic_a_icon_cf_filecab_metal = 2131034580;
	public static final int uic_a_icon_cf_filecab_red = 2131034581;
	public static final int uic_a_icon_cf_filecab_white = 2131034582;
	public static final int uic_a_icon_cf_gameboid = 2131034586;
	public static final int uic_a_icon_cf_gameboidcolour = 2131034587;
	public static final int uic_a_icon_cf_googlesdocs = 2131034588;
	public static final int uic_a_icon_cf_groupme = 2131034589;
	public static final int uic_a_icon_cf_groupmeb = 2131034590;
	public static final int uic_a_icon_cf_news_alt = 2131034592;
	public static final int uic_a_icon_cf_news_altb = 2131034593;
	public static final int uic_a_icon_cf_notepad = 2131034594;
	public static final int uic_a_icon_cf_notepad_black = 2131034595;
	public static final int uic_a_icon_cf_notepadb = 2131034597;
	public static final int uic_a_icon_cf_phone = 2131034598;
	public static final int uic_a_icon_cf_polaris_office = 2131034599;
	public static final int uic_a_icon_cf_qr_scanner = 2131034600;
	public static final int uic_a_icon_cf_shopping_list = 2131034601;
	public static final int uic_a_icon_cf_simtoolkit = 2131034602;
	public static final int uic_a_icon_d_school = 2131034604;
	public static final int uic_a_icon_h_hp_blank = 2131034605;
	public static final int uic_a_icon_h_hp_folderdocuments = 2131034606;
	public static final int uic_a_icon_h_hp_pictures = 2131034607;
	public static final int uic_a_icon_op_calculator = 2131034608;
	public static final int uic_a_icon_ri_rss = 2131034609;
	public static final int uic_a_icon_y_activex = 2131034610;
	public static final int uic_a_icon_y_controlpanel = 2131034611;
	public static final int uic_a_icon_y_doc = 2131034613;
	public static final int uic_a_icon_y_download = 2131034614;
	public static final int uic_a_icon_y_font = 2131034616;
	public static final int uic_a_icon_y_game = 2131034617;
	public static final int uic_a_icon_y_history = 2131034618;
	public static final int uic_a_icon_y_link = 2131034619;
	public static final int uic_a_icon_y_live = 2131034620;
	public static final int uic_a_icon_y_msstyle = 2131034621;
	public static final int uic_a_icon_y_my_movie = 2131034623;
	public static final int uic_a_icon_y_namecard = 2131034625;
	public static final int uic_a_icon_y_ppt = 2131034626;
	public static final int uic_a_icon_y_pptx = 2131034627;
	public static final int uic_a_icon_y_program = 2131034628;
	public static final int uic_a_icon_y_set = 2131034631;
	public static final int uic_a_icon_y_subscription = 2131034634;
	public static final int uic_a_icon_y_theme = 2131034636;
	public static final int uic_a_icon_y_ttf = 2131034637;
	public static final int uic_a_icon_y_txt = 2131034638;
	public static final int uic_a_icon_y_vbs = 2131034639;
	public static final int uic_a_icon_y_xml = 2131034642;
	/**
	 * Within the rising run, a name's letter after uic_ matches a contiguous stretch of values
	 * here. The uic_b_ fields fall between 2131034643 and 2131034655, but several of them, such as
	 * uic_b_icon_cf_baby at 2131034643, are declared earlier. The run alone does not list a family
	 * in full.
	 */
	public static final int uic_b_icon_cf_friendcaster = 2131034645;
	public static final int uic_b_icon_cf_hangingwithfriends = 2131034647;
	public static final int uic_b_icon_cf_latitude = 2131034648;
	public static final int uic_b_icon_cf_my_verizon = 2131034650;
	public static final int uic_b_icon_cf_themes = 2131034651;
	public static final int uic_b_icon_d_people = 2131034653;
	public static final int uic_c_icon_ar_errorb = 2131034658;
	public static final int uic_c_icon_ar_star_icon = 2131034659;
	public static final int uic_c_icon_cf_beejive = 2131034660;
	public static final int uic_c_icon_cf_black_yellow = 2131034661;
	public static final int uic_c_icon_cf_browser = 2131034662;
	public static final int uic_c_icon_cf_crossword = 2131034663;
	public static final int uic_c_icon_cf_dollar_sign = 2131034664;
	public static final int uic_c_icon_cf_downloads = 2131034665;
	public static final int uic_c_icon_cf_droid_x_forums = 2131034666;
	public static final int uic_c_icon_cf_dropbox_copied = 2131034667;
	public static final int uic_c_icon_cf_films = 2131034668;
	public static final int uic_c_icon_cf_flashlight = 2131034669;
	public static final int uic_c_icon_cf_gifstitch = 2131034670;
	public static final int uic_c_icon_cf_google_currents = 2131034671;
	public static final int uic_c_icon_cf_google_drive = 2131034672;
	public static final int uic_c_icon_cf_gtasks = 2131034673;
	public static final int uic_c_icon_cf_home_ics = 2131034674;
	public static final int uic_c_icon_cf_lock = 2131034676;
	public static final int uic_c_icon_cf_message_new = 2131034677;
	public static final int uic_c_icon_cf_norton = 2131034679;
	public static final int uic_c_icon_cf_nstools = 2131034680;
	public static final int uic_c_icon_cf_reddionic = 2131034682;
	public static final int uic_c_icon_cf_steam = 2131034683;
	public static final int uic_c_icon_cf_wifi = 2131034684;
	public static final int uic_c_icon_d_paint = 2131034686;
	public static final int uic_c_icon_gi_safari = 2131034688;
	public static final int uic_c_icon_op_chat = 2131034689;
	public static final int uic_c_icon_op_phone = 2131034690;
	public static final int uic_d_icon_cf_gallery = 2131034693;
	public static final int uic_d_icon_cf_instagram = 2131034696;
	public static final int uic_d_icon_y_camera = 2131034699;
	public static final int uic_e_icon_cf_hotmail = 2131034702;
	public static final int uic_f_icon_cf_google_places = 2131034707;
	public static final int uic_f_icon_cf_google_placesb = 2131034708;
	public static final int uic_f_icon_cf_home = 2131034709;
	public static final int uic_f_icon_cf_homewhite = 2131034710;
	public static final int uic_f_icon_cf_safari_black = 2131034713;
	public static final int uic_f_icon_op_weather = 2131034716;
	public static final int uic_f_icon_ti_property = 2131034718;
	/**
	 * uic_g_icon_cf_calander_google is 2131034719, and the uic_g_ fields continue to 2131034726.
	 * No uic_g_ constant appears outside this stretch of the rising run.
	 */
	public static final int uic_g_icon_cf_calander_google = 2131034719;
	public static final int uic_g_icon_cf_clock = 2131034720;
	public static final int uic_g_icon_cf_fancywidgets = 2131034721;
	public static final int uic_g_icon_cf_htc_one_x_on = 2131034722;
	public static final int uic_g_icon_cf_scoreboard = 2131034723;
	public static final int uic_g_icon_cf_worldclock = 2131034724;
	public static final int uic_g_icon_op_calendar = 2131034725;
	public static final int uic_g_icon_op_clock = 2131034726;
	public static final int uic_h_icon_ar_computer = 2131034727;
	public static final int uic_h_icon_cf_pc_white = 2131034731;
	public static final int uic_h_icon_d_monitor = 2131034732;
	public static final int uic_h_icon_d_pen = 2131034733;
	public static final int uic_h_icon_d_pencil = 2131034734;
	public static final int uic_h_icon_d_printer = 2131034735;
	public static final int uic_h_icon_h_hp_tower = 2131034736;
	public static final int uic_h_icon_ip_iphone = 2131034737;
	public static final int uic_h_icon_y_computer = 2131034739;
	public static final int uic_h_icon_y_my_computer = 2131034740;
	public static final int uic_h_icon_y_print = 2131034741;
	public static final int uic_i_icon_cf_basketball = 2131034748;
	public static final int uic_i_icon_cf_football = 2131034749;
	public static final int uic_i_icon_cf_stickcricket = 2131034751;
	/**
	 * uic_j_car, at 2131034755, has no icon tag in its name, unlike its neighbours, but to the
	 * compiler it is the same kind of int constant. Code must use the name exactly as written.
	 */
	public static final int uic_j_car = 2131034755;
	public static final int uic_j_icon_cc_childhood_dream = 2131034756;
	public static final int uic_j_icon_cc_classic_camaro = 2131034757;
	public static final int uic_j_icon_cc_cool = 2131034758;
	public static final int uic_j_icon_cc_yellow_chevelot = 2131034761;
	public static final int uic_j_icon_ct_fuel_tanker = 2131034767;
	public static final int uic_j_icon_ct_sailing_ship = 2131034769;
	public static final int uic_j_icon_ct_truck = 2131034772;
	public static final int uic_j_icon_rc_dodge = 2131034775;
	public static final int uic_k_icon_bi_backpack = 2131034778;
	public static final int uic_k_icon_d_world = 2131034784;
	public static final int uic_k_icon_ti_globe = 2131034787;
	public static final int uic_k_icon_ti_knapsack = 2131034788;
	public static final int uic_k_icon_ti_travel = 2131034789;
	public static final int uic_k_icon_y_entire_network = 2131034790;
	public static final int uic_l_icon_cf_g_shopper = 2131034795;
	public static final int uic_l_icon_oi_radio = 2131034803;
	public static final int uic_l_icon_oi_telephone = 2131034804;
	public static final int uic_l_icon_os_coffee_machine = 2131034808;
	public static final int uic_n_icon_op_graph = 2131034823;
	public static final int uic_o_icon_ar_fella = 2131034824;
	public static final int uic_o_icon_cf_tweetdeck = 2131034826;
	public static final int uic_o_icon_cf_tweetdeckc = 2131034827;
	public static final int uic_p_icon_cf_microphone = 2131034831;
	public static final int uic_p_icon_cf_music_green = 2131034832;
	public static final int uic_p_icon_cf_music_orange = 2131034833;
	public static final int uic_p_icon_cf_music_purple = 2131034834;
	public static final int uic_p_icon_cf_music_record_player = 2131034835;
	public static final int uic_p_icon_cf_piano = 2131034836;
	/**
	 * This field ends the rising run at 2131034837, but it is not the largest value in the class.
	 * uic_p_icon_h_hp_itunes at 2131034838 and uparrow at 2131034839 are declared earlier, so a
	 * search for the maximum has to cover the whole class, not just the tail.
	 */
	public static final int uic_p_icon_h_hp_garageband = 2131034837;
}
