/*
 * Maps names to int constants that other code uses by name. Like StyleIds, it holds only
 * compile-time literals, which are copied into callers, so changing a value means rebuilding the
 * code that uses it. The 183 values are distinct and form the unbroken run 2131230720 to
 * 2131230902. Declaration order does not match value order: user_id is listed first but carries
 * the top value. The lowest StyleIds value, 2131492864, is 261962 above this set's highest, so no
 * constant here equals one there.
 */
package com.garvalio;

/**
 * Final and made only of static members, so it is read as ViewIds2.name and never extended.
 */
public final class ViewIds2 {

     /**
      * Equals 2131230902, one above transparent_image_button at the end of the list, even though
      * it is declared first. The next free value is therefore 2131230903, not the one after the
      * last listed entry. Reusing 2131230902 would make a new name indistinguishable from this
      * one.
      */
     public static final int user_id = 2131230902;

     /**
      * Lowest value here. Each entry below adds one in declaration order, so calendar, eight
      * entries on, is 2131230720 + 8 = 2131230728.
      */
     public static final int add_button = 2131230720;
     public static final int alarm = 2131230721;
     public static final int alarm_settings = 2131230722;
     public static final int alert = 2131230723;
     public static final int alert_builder = 2131230724;
     public static final int am_pm_button = 2131230725;
     public static final int autocomplete_item = 2131230726;
     public static final int button_commands = 2131230727;
     public static final int calendar = 2131230728;
     public static final int checked_two_line_item = 2131230729;
     public static final int command_textview = 2131230730;
     public static final int command_view = 2131230731;
     public static final int commands_button = 2131230732;
     public static final int connection_button = 2131230733;
     public static final int connection_values = 2131230734;
     public static final int control_button = 2131230735;
     public static final int custom_dialog = 2131230736;
     public static final int dataset_row = 2131230737;
     public static final int date_picker = 2131230738;
     public static final int dirview = 2131230739;
     /**
      * The dlg_ entries are 18 adjacent values, from 2131230740 for dlg_change_name to 2131230757
      * for dlg_yes_no.
      */
     public static final int dlg_change_name = 2131230740;
     public static final int dlg_color_picker = 2131230741;
     public static final int dlg_create_password = 2131230742;
     public static final int dlg_csv_export = 2131230743;
     public static final int dlg_enter_password = 2131230744;
     public static final int dlg_form_shortcut = 2131230745;
     public static final int dlg_group_variable_settings = 2131230746;
     public static final int dlg_icon_picker = 2131230747;
     public static final int dlg_import_settings = 2131230748;
     public static final int dlg_list_changed = 2131230749;
     public static final int dlg_pick_dir = 2131230750;
     public static final int dlg_processing = 2131230751;
     public static final int dlg_progress_rx = 2131230752;
     public static final int dlg_screen_sizes_settings = 2131230753;
     public static final int dlg_show_errors = 2131230754;
     public static final int dlg_single_step_rx = 2131230755;
     public static final int dlg_sub_level_footer = 2131230756;
     public static final int dlg_yes_no = 2131230757;
     public static final int dragging_list_view = 2131230758;
     public static final int edit_icon = 2131230759;
     public static final int ellipsis_textview = 2131230760;
     public static final int enter_field_name = 2131230761;
     public static final int export_report = 2131230762;
     /**
      * The nine field_properties_ entries take 2131230763 to 2131230771. The control and entry
      * sub-entries sit directly after their base names, so control is 2131230763, control_general
      * is 2131230764 and control_layout is 2131230765.
      */
     public static final int field_properties_control = 2131230763;
     public static final int field_properties_control_general = 2131230764;
     public static final int field_properties_control_layout = 2131230765;
     public static final int field_properties_entry = 2131230766;
     public static final int field_properties_entry_advanced = 2131230767;
     public static final int field_properties_entry_general = 2131230768;
     public static final int field_properties_entry_layout = 2131230769;
     public static final int field_properties_label = 2131230770;
     public static final int field_properties_tab = 2131230771;
     /**
      * In the filter_ group, each of date, time and timestamp has a _control_group entry exactly
      * one above it: 2131230773/2131230774, 2131230776/2131230777 and 2131230778/2131230779.
      */
     public static final int filter_checkbox = 2131230772;
     public static final int filter_date = 2131230773;
     public static final int filter_date_control_group = 2131230774;
     public static final int filter_text = 2131230775;
     public static final int filter_time = 2131230776;
     public static final int filter_time_control_group = 2131230777;
     public static final int filter_timestamp = 2131230778;
     public static final int filter_timestamp_control_group = 2131230779;
     public static final int floating_button = 2131230780;
     public static final int form_dump = 2131230781;
     public static final int form_editor = 2131230782;
     public static final int form_field_layout = 2131230783;
     public static final int form_list_chart = 2131230784;
     public static final int form_name = 2131230785;
     public static final int form_run = 2131230786;
     public static final int group_backup_dialog = 2131230787;
     public static final int group_form_item = 2131230788;
     public static final int group_name = 2131230789;
     public static final int group_password = 2131230790;
     public static final int group_variable_item = 2131230791;
     public static final int image_button = 2131230792;
     public static final int import_list = 2131230793;
     public static final int import_settings = 2131230794;
     public static final int link_view = 2131230795;
     /**
      * The list_ entries form one run of 17 values, from list_command_item_select at 2131230796 to
      * list_view_sample_item at 2131230812.
      */
     public static final int list_command_item_select = 2131230796;
     public static final int list_connection_item = 2131230797;
     public static final int list_form_item = 2131230798;
     public static final int list_help_entry = 2131230799;
     public static final int list_tab_image = 2131230800;
     public static final int list_tab_text = 2131230801;
     public static final int list_value_item = 2131230802;
     public static final int list_values = 2131230803;
     public static final int list_values_header = 2131230804;
     public static final int list_view = 2131230805;
     public static final int list_view_backupfile_item = 2131230806;
     public static final int list_view_dialog = 2131230807;
     public static final int list_view_item = 2131230808;
     public static final int list_view_item_imagebtn = 2131230809;
     public static final int list_view_menu = 2131230810;
     public static final int list_view_report = 2131230811;
     public static final int list_view_sample_item = 2131230812;
     public static final int listbox = 2131230813;
     public static final int listbox_item = 2131230814;
     public static final int listbox_item_small = 2131230815;
     public static final int load_del_backup = 2131230816;
     public static final int main_act = 2131230817;
     public static final int main_runtime_act = 2131230818;
     /**
      * The five math_btn_ values are 2131230819 to 2131230823, and math_view follows at
      * 2131230824.
      */
     public static final int math_btn_bool_sym = 2131230819;
     public static final int math_btn_bool_word = 2131230820;
     public static final int math_btn_ctrl = 2131230821;
     public static final int math_btn_num = 2131230822;
     public static final int math_btn_ops = 2131230823;
     public static final int math_view = 2131230824;
     public static final int menu_commands = 2131230825;
     public static final int menus_list = 2131230826;
     public static final int menus_list_header = 2131230827;
     public static final int name_label = 2131230828;
     /**
      * notification and its 15 following notification_ entries occupy 16 adjacent values,
      * 2131230829 to 2131230844.
      */
     public static final int notification = 2131230829;
     public static final int notification_action = 2131230830;
     public static final int notification_action_tombstone = 2131230831;
     public static final int notification_media_action = 2131230832;
     public static final int notification_media_cancel_action = 2131230833;
     public static final int notification_template_big_media = 2131230834;
     public static final int notification_template_big_media_custom = 2131230835;
     public static final int notification_template_big_media_narrow = 2131230836;
     public static final int notification_template_big_media_narrow_custom = 2131230837;
     public static final int notification_template_custom_big = 2131230838;
     public static final int notification_template_icon_group = 2131230839;
     public static final int notification_template_lines_media = 2131230840;
     public static final int notification_template_media = 2131230841;
     public static final int notification_template_media_custom = 2131230842;
     public static final int notification_template_part_chronometer = 2131230843;
     public static final int notification_template_part_time = 2131230844;
     public static final int paragraph_view = 2131230845;
     public static final int pdf_paper_size_act = 2131230846;
     public static final int pdf_paper_size_item = 2131230847;
     /**
      * The four pdf_properties_ entries are adjacent (2131230848 to 2131230851), unlike their
      * field_properties_ namesakes. Those have sub-entries between them, so the two groups differ
      * by different amounts for each suffix: 85 for control, 83 for entry.
      */
     public static final int pdf_properties_control = 2131230848;
     public static final int pdf_properties_entry = 2131230849;
     public static final int pdf_properties_label = 2131230850;
     public static final int pdf_properties_tab = 2131230851;
     /**
      * The nine pick_ entries run from 2131230852 to 2131230860, with pick_value_dlg_recycler_view
      * directly after pick_value_dlg.
      */
     public static final int pick_add_layout = 2131230852;
     public static final int pick_encoding = 2131230853;
     public static final int pick_events_dlg = 2131230854;
     public static final int pick_fields_dlg = 2131230855;
     public static final int pick_filters_dlg = 2131230856;
     public static final int pick_layouts_dlg = 2131230857;
     public static final int pick_separator = 2131230858;
     public static final int pick_value_dlg = 2131230859;
     public static final int pick_value_dlg_recycler_view = 2131230860;
     public static final int popup_menu_item = 2131230861;
     public static final int progress_rx = 2131230862;
     public static final int prop_two_state_button = 2131230863;
     public static final int read_only_edit_text = 2131230864;
     public static final int remote_field = 2131230865;
     public static final int remote_table_connection_values = 2131230866;
     public static final int remote_total_connection_values = 2131230867;
     /**
      * The seven row_layout_ values are 2131230868 to 2131230874.
      */
     public static final int row_layout_button_item = 2131230868;
     public static final int row_layout_item = 2131230869;
     public static final int row_layout_item_category = 2131230870;
     public static final int row_layout_item_dup_category = 2131230871;
     public static final int row_layout_item_small_category = 2131230872;
     public static final int row_layout_item_sublayout = 2131230873;
     public static final int row_layout_sublayout_two = 2131230874;
     /**
      * The three save_load_ values (2131230875 to 2131230877) are followed directly by the two
      * saved_ ones (2131230878 and 2131230879).
      */
     public static final int save_load_layouts = 2131230875;
     public static final int save_load_lists = 2131230876;
     public static final int save_load_process = 2131230877;
     public static final int saved_layout_value_item = 2131230878;
     public static final int saved_list_value_item = 2131230879;
     public static final int scrolling_edit_text = 2131230880;
     public static final int scrolling_singleline_edit_text = 2131230881;
     public static final int search_dragging_list_view = 2131230882;
     public static final int search_listbox_item = 2131230883;
     /**
      * send_del_report and the four send_ entries after it take 2131230884 to 2131230888.
      */
     public static final int send_del_report = 2131230884;
     public static final int send_file_act = 2131230885;
     public static final int send_report_builder_tab = 2131230886;
     public static final int send_report_page_destination = 2131230887;
     public static final int send_report_page_report = 2131230888;
     public static final int signature_act = 2131230889;
     public static final int single_step_rx = 2131230890;
     public static final int size_picture = 2131230891;
     public static final int spinner_item = 2131230892;
     public static final int spinner_item_disabled = 2131230893;
     public static final int splash = 2131230894;
     public static final int start_import = 2131230895;
     public static final int tab_view_button = 2131230896;
     public static final int table_view = 2131230897;
     public static final int time_picker = 2131230898;
     public static final int title_bar_view = 2131230899;
     public static final int titlebar_text = 2131230900;
     /**
      * Last entry listed but not the highest value: 2131230901 is one below user_id.
      */
     public static final int transparent_image_button = 2131230901;
}
