package com.garvalio.commands;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.text.SpannedString;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.activities.FormListChartAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.RunActState;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.LayoutPickerDialog;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.ConnectionType;
import com.garvalio.entry.FormDataSet;
import com.garvalio.export.report.ReportExecutor;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.o.param.AlertParam;
import com.garvalio.o.param.AskDeleteParam;
import com.garvalio.o.param.CommandsParam;
import com.garvalio.o.param.IntentActionParam;
import com.garvalio.o.param.LayoutParam;
import com.garvalio.o.param.MenuParam;
import com.garvalio.o.param.ReportParam;
import com.garvalio.o.param.SoundParam;
import com.garvalio.views.CommandView;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.subjects.AsyncSubject;

import static com.garvalio.commands.CommandCategory.*;
import static com.garvalio.commands.CommandParam.*;

/**
 * The commands of buttons, menus, field events and connections. Each constant carries its title,
 * help and short-name strings, the picker category, the MenuType bits of the menus that offer it,
 * its params and the step that runs it. The constant names are stored in the command JSON ("cmd")
 * and in the "buttonCmd" extra, so they are never renamed.
 *
 * Menu masks are MenuType bits: 1 LIST_STANDARD, 2 FORM_STANDARD, 4 LIST_RUNTIME, 8 FORM_RUNTIME,
 * 16 LIST_TABLE_RUNTIME, 32 LIST_PROCESS. Group type 1 marks the field commands the form view
 * applies itself; unique kind 1 is a goto and 2 a return (one of each per list).
 */
public enum CommandType {

    //  Form and record commands
    SAVE_RECORD(ResourceIds.SAVE_RECORD_cmd, ResourceIds.SAVE_RECORD_help, ResourceIds.SAVE_RECORD_sCmd,
            FORM_ACTIONS, 56, new SaveRecordStep()),
    REPLACE_RECORD(ResourceIds.REPLACE_RECORD_cmd, ResourceIds.REPLACE_RECORD_help, ResourceIds.REPLACE_RECORD_sCmd,
            FORM_ACTIONS, 40, new ReplaceRecordStep()),
    SAVE_AS_NEW(ResourceIds.SAVE_AS_NEW_cmd, ResourceIds.SAVE_AS_NEW_help, ResourceIds.SAVE_AS_NEW_sCmd,
            FORM_ACTIONS, 40, CommandType::saveAsNew),
    CLEAR_RECORD(ResourceIds.CLEAR_RECORD_cmd, ResourceIds.CLEAR_RECORD_help, ResourceIds.CLEAR_RECORD_sCmd,
            FORM_ACTIONS, 8, CommandType::clearRecord),
    DISCARD_RECORD(-1, -1, -1, FORM_ACTIONS, 0, new DiscardRecordStep()),
    DELETE_RECORD(ResourceIds.DELETE_RECORD_cmd, ResourceIds.DELETE_RECORD_help, ResourceIds.DELETE_RECORD_sCmd,
            FORM_ACTIONS, 24, CommandType::deleteRecord, ASK_DELETE),
    DELETE_NO_UPDATES(ResourceIds.DELETE_NO_UPDATES_cmd, ResourceIds.DELETE_NO_UPDATES_help, ResourceIds.DELETE_NO_UPDATES_sCmd,
            FORM_ACTIONS, 40, CommandType::deleteRecord, ASK_DELETE),
    DELETE(ResourceIds.DELETE_RECORD_cmd, ResourceIds.DELETE_RECORD_help, ResourceIds.DELETE_RECORD_sCmd,
            FORM_ACTIONS, 32, CommandType::deleteRecord, ASK_DELETE),
    DELETE_FORM(-1, -1, -1, FORM_ACTIONS, 0, CommandType::deleteRecord, ASK_DELETE),
    DELETE_FORM_RECORD(-1, -1, -1, FORM_ACTIONS, 0, CommandType::deleteRecord, ASK_DELETE),
    GOTO_FORM(ResourceIds.GOTO_FORM_cmd, ResourceIds.GOTO_FORM_help, ResourceIds.GOTO_FORM_sCmd,
            FORM_ACTIONS, 8, 0, 1, new GotoFormStep(), FORM_ALONE1),
    GOTO_FORM_LAYOUT(ResourceIds.GOTO_FORM_LAYOUT_cmd, ResourceIds.GOTO_FORM_LAYOUT_help, ResourceIds.GOTO_FORM_LAYOUT_sCmd,
            FORM_ACTIONS, 8, 0, 1, new GotoFormLayoutStep(), FORM_LAYOUT, LAYOUT, MENU_LAYOUT),
    SHOW_FORM_LAYOUT(ResourceIds.SHOW_FORM_LAYOUT_cmd, ResourceIds.SHOW_FORM_LAYOUT_help, ResourceIds.SHOW_FORM_LAYOUT_sCmd,
            FORM_SETTINGS, 8, new ShowFormLayoutStep(), FORM_LAYOUT, LAYOUT, MENU_LAYOUT),
    SWITCH_FORM(ResourceIds.SWITCH_FORM_cmd, ResourceIds.SWITCH_FORM_help, ResourceIds.SWITCH_FORM_sCmd,
            FORM_ACTIONS, 8, 0, 1, new SwitchFormStep(), FORM_ALONE1),
    SEARCH_FORM(ResourceIds.SEARCH_FORM_cmd, ResourceIds.SEARCH_FORM_help, ResourceIds.SEARCH_FORM_sCmd,
            SEARCH_FORMS, 8, new SearchFormStep(), FORM_FIELD1, FIELD_ALL1, FORM_FIELD2, FIELD_ALL2),
    PICK_LAYOUT(-1, -1, -1, FORM_SETTINGS, 0, new OpenPickerStep()),
    PICK_PDF_FORM(ResourceIds.PICK_PDF_FORM_cmd, ResourceIds.PICK_PDF_FORM_help, ResourceIds.PICK_PDF_FORM_sCmd,
            REPORT_ACTIONS, 8, LayoutPickerDialog::showPicker),
    TAKE_PICTURE(ResourceIds.TAKE_PICTURE_cmd, ResourceIds.TAKE_PICTURE_help, ResourceIds.TAKE_PICTURE_sCmd,
            ENTRY_FIELDS, 8, new TakePictureStep(), FORM_FIELD1, FIELD_PICTURE, PIC_ROTATE, PIC_CROP),
    BACKUP_FORM(ResourceIds.BACKUP_FORM_cmd, ResourceIds.BACKUP_FORM_help, ResourceIds.BACKUP_FORM_sCmd,
            OTHER_COMMANDS, 0, new BackupFormsStep()),
    BACKUP_GROUP(ResourceIds.BACKUP_GROUP_cmd, ResourceIds.BACKUP_GROUP_help, ResourceIds.BACKUP_GROUP_sCmd,
            OTHER_COMMANDS, 12, CommandType::backupGroup, STRING_BKUP_FILE, OVERWRITE_FILE),

    //  Field commands, applied by the form view (group type 1)
    HIDE_FIELD(ResourceIds.HIDE_FIELD_cmd, ResourceIds.HIDE_FIELD_help, ResourceIds.HIDE_FIELD_sCmd,
            ENTRY_FIELDS, 8, 1, 0, new FieldDisplayStep(), FORM_FIELD1, FIELD_CTR_ALL2),
    SHOW_FIELD(ResourceIds.SHOW_FIELD_cmd, ResourceIds.SHOW_FIELD_help, ResourceIds.SHOW_FIELD_sCmd,
            ENTRY_FIELDS, 8, 1, 0, new FieldDisplayStep(), FORM_FIELD1, FIELD_CTR_ALL2),
    DISABLE_FIELD(ResourceIds.DISABLE_FIELD_cmd, ResourceIds.DISABLE_FIELD_help, ResourceIds.DISABLE_FIELD_sCmd,
            ENTRY_FIELDS, 8, 1, 0, new EnableDisableFieldStep(), FORM_FIELD1, FIELD_CTR_ALL2),
    DISABLE_FIELD2(-1, -1, -1, ENTRY_FIELDS, 0, 1, 0, new EnableDisableFieldStep(), FORM_FIELD1, FIELD_CTR_ALL2),
    ENABLE_FIELD(ResourceIds.ENABLE_FIELD_cmd, ResourceIds.ENABLE_FIELD_help, ResourceIds.ENABLE_FIELD_sCmd,
            ENTRY_FIELDS, 8, 1, 0, new EnableDisableFieldStep(), FORM_FIELD1, FIELD_CTR_ALL2),
    SET_FOCUS(ResourceIds.SET_FOCUS_cmd, ResourceIds.SET_FOCUS_help, ResourceIds.SET_FOCUS_sCmd,
            ENTRY_FIELDS, 8, 1, 0, new SetFocusStep(), FORM_FIELD1, FIELD_ALL1),
    SET_FIELD_VALUE(-1, -1, -1, ENTRY_FIELDS, 0, 1, 0, new SetFieldValueStep(), FORM_FIELD1, FIELD_ALL1, SHOW_KBD),
    SHOW_BC_READER(ResourceIds.SHOW_BC_READER_cmd, ResourceIds.SHOW_BC_READER_help, ResourceIds.SHOW_BC_READER_sCmd,
            ENTRY_FIELDS, 8, 1, 0, new FieldDisplayStep(), FORM_FIELD1, FIELD_BARCODE_ENABLED),
    SAVE_TO_CLIPBOARD(ResourceIds.SAVE_TO_CLIPBOARD_cmd, ResourceIds.SAVE_TO_CLIPBOARD_help, ResourceIds.SAVE_TO_CLIPBOARD_sCmd,
            ENTRY_ACTIONS, 8, CommandType::copyToClipboard, FORM_FIELD1, FIELD_ALL1),
    PASTE_FROM_CLIPBOARD(ResourceIds.PASTE_FROM_CLIPBOARD_cmd, ResourceIds.PASTE_FROM_CLIPBOARD_help, ResourceIds.PASTE_FROM_CLIPBOARD_sCmd,
            ENTRY_ACTIONS, 8, CommandType::pasteFromClipboard, FORM_FIELD1, FIELD_ALL1),
    NOTIFY_FIELD(ResourceIds.NOTIFY_FIELD_cmd, ResourceIds.NOTIFY_FIELD_help, ResourceIds.NOTIFY_FIELD_sCmd,
            ENTRY_ACTIONS, 8, new NotifyFieldStep(), ALERT, SOUND, FORM_FIELD1, FIELD_ALL1),

    //  Return and execution control
    BACK(ResourceIds.BACK_cmd, ResourceIds.BACK_help, ResourceIds.BACK_sCmd,
            RETURN_BACK, 28, 0, 2, new BackStep()),
    BACK_CHECK(ResourceIds.BACK_CHECK_cmd, ResourceIds.BACK_CHECK_help, ResourceIds.BACK_CHECK_sCmd,
            RETURN_BACK, 8, 0, 2, CommandType::backCheck),
    POP_FORMS(ResourceIds.POP_cmd, ResourceIds.POP_help, ResourceIds.POP_sCmd,
            RETURN_BACK, 8, 0, 2, new PopFormsStep()),
    STOP(ResourceIds.STOP_cmd, ResourceIds.STOP_help, ResourceIds.STOP_sCmd,
            EXECUTION_CONTROL, 60, (exec, group) -> exec.stopExecuting(group)),
    CONTINUE(ResourceIds.CONTINUE_cmd, ResourceIds.CONTINUE_help, ResourceIds.CONTINUE_sCmd,
            EXECUTION_CONTROL, 60, (exec, group) -> exec.done(group, null)),
    IF_VALUE(ResourceIds.IF_VALUE_cmd, ResourceIds.IF_VALUE_help, ResourceIds.IF_VALUE_sCmd,
            EXECUTION_CONTROL, 60, new IfValueStep(), FORM_EQUATION, IF_TEST, COMMANDS),
    PUSH(ResourceIds.PUSH_cmd, ResourceIds.PUSH_help, ResourceIds.PUSH_sCmd,
            EXECUTION_CONTROL, 60, CommandType::runCommands, FORM_ALONE1, COMMANDS),
    SHOW_ALERT(ResourceIds.SHOW_ALERT_cmd, ResourceIds.SHOW_ALERT_help, ResourceIds.SHOW_ALERT_sCmd,
            EXECUTION_CONTROL, 60, CommandType::showAlert, ALERT),
    PLAY_SOUND(ResourceIds.PLAY_SOUND_cmd, ResourceIds.PLAY_SOUND_help, ResourceIds.PLAY_SOUND_sCmd,
            OTHER_COMMANDS, 60, CommandType::playSound, SOUND),
    DO_URI(ResourceIds.DO_URI_cmd, ResourceIds.DO_URI_help, ResourceIds.DO_URI_sCmd,
            OTHER_COMMANDS, 60, CommandType::doUri, INTENT_ACTION, FORM_FIELD1, FIELD_ALL1),
    SET_MENU(ResourceIds.SET_MENU_cmd, ResourceIds.SET_MENU_help, ResourceIds.SET_MENU_sCmd,
            FORM_SETTINGS, 8, new SetMenuStep(), MENU_FORM),

    //  Values and variables
    PUT_VARIABLE(ResourceIds.PUT_VARIABLE_cmd, ResourceIds.PUT_VARIABLE_help, ResourceIds.PUT_VARIABLE_sCmd,
            PUT_VALUES, 60, new PutVariableStep(), GROUP_VAR, FORM_FIELD1, FIELD_ALL1),
    SET_VARIABLE(ResourceIds.SET_VARIABLE_cmd, ResourceIds.SET_VARIABLE_help, ResourceIds.SET_VARIABLE_sCmd,
            PUT_VALUES, 60, new SetVariableStep(), GROUP_VAR, FORM_EQUATION, EQUATION),
    FORCE_VARIABLE(ResourceIds.FORCE_VARIABLE_cmd, ResourceIds.FORCE_VARIABLE_help, ResourceIds.FORCE_VARIABLE_sCmd,
            PUT_VALUES, 60, new SetVariableStep(), GROUP_VAR, FORM_EQUATION, EQUATION),
    CLEAR_VARIABLE(ResourceIds.CLEAR_VARIABLE_cmd, ResourceIds.CLEAR_VARIABLE_help, ResourceIds.CLEAR_VARIABLE_sCmd,
            PUT_VALUES, 60, new ClearVariableStep(), GROUP_VAR),
    MATH_VALUE(ResourceIds.MATH_VALUE_cmd, ResourceIds.MATH_VALUE_help, ResourceIds.MATH_VALUE_sCmd,
            PUT_VALUES, 60, new MathValueStep(), FORM_EQUATION, FIELD_NUM_EQUATION, EQUATION),
    FORCE_VALUE(ResourceIds.FORCE_VALUE_cmd, ResourceIds.FORCE_VALUE_help, ResourceIds.FORCE_VALUE_sCmd,
            PUT_VALUES, 56, new ForceValueStep(), FORM_FIELD1, FIELD_ALL1),

    //  List commands
    GOTO_FORM_LIST(ResourceIds.GOTO_FORM_LIST_cmd, ResourceIds.GOTO_FORM_LIST_help, ResourceIds.GOTO_FORM_LIST_sCmd,
            LIST_ACTIONS, 20, 0, 1, new GotoFormListStep(), FORM_ALONE1),
    GOTO_FORM_LIST_LAYOUT(ResourceIds.GOTO_FORM_LIST_LAYOUT_cmd, ResourceIds.GOTO_FORM_LIST_LAYOUT_help, ResourceIds.GOTO_FORM_LIST_LAYOUT_sCmd,
            LIST_ACTIONS, 20, 0, 1, new GotoFormListLayoutStep(), FORM_LAYOUT, LAYOUT, MENU_LAYOUT),
    GOTO_FORM_LIST_LAYOUT_STANDARD(-1, -1, -1, CORE_LIST, 0, 0, 1, new GotoFormListStandardLayoutStep(),
            FORM_LAYOUT, LAYOUT, MENU_LAYOUT),
    LIST_GOTO_FORM(ResourceIds.LIST_GOTO_FORM_cmd, ResourceIds.LIST_GOTO_FORM_help, ResourceIds.LIST_GOTO_FORM_sCmd,
            LIST_ACTIONS, 20, 0, 1, new ListGotoFormStep(), FORM_ALONE1),
    LIST_GOTO_FORM_LAYOUT(ResourceIds.LIST_GOTO_FORM_LAYOUT_cmd, ResourceIds.LIST_GOTO_FORM_LAYOUT_help, ResourceIds.LIST_GOTO_FORM_LAYOUT_sCmd,
            LIST_ACTIONS, 20, 0, 1, new ListGotoFormLayoutStep(), FORM_LAYOUT, LAYOUT, MENU_LAYOUT),
    LIST_CLEARED_FORM(ResourceIds.LIST_CLRD_FORM_cmd, ResourceIds.LIST_CLRD_FORM_help, ResourceIds.LIST_CLRD_FORM_sCmd,
            LIST_ACTIONS, 20, 0, 1, new ListClearedFormStep(), FORM_ALONE1),
    LIST_CLEARED_FORM_LAYOUT(ResourceIds.LIST_CLRD_FORM_LAYOUT_cmd, ResourceIds.LIST_CLRD_FORM_LAYOUT_help, ResourceIds.LIST_CLRD_FORM_LAYOUT_sCmd,
            LIST_ACTIONS, 20, 0, 1, new ListClearedFormLayoutStep(), FORM_LAYOUT, LAYOUT, MENU_LAYOUT),
    LIST_CLEARED_FORM_LAYOUT_STANDARD(-1, -1, -1, CORE_LIST, 0, 0, 1, new ListClearedFormLayoutStandardStep(),
            FORM_LAYOUT, LAYOUT, MENU_LAYOUT),
    GO_TO_LIST(-1, -1, -1, CORE_FORM, 0, new OpenChartStep()),
    LIST_TO_CHART(ResourceIds.LIST_TO_CHART_cmd, ResourceIds.LIST_TO_CHART_help, ResourceIds.LIST_TO_CHART_sCmd,
            CHART_ACTIONS, 4, new FinishWithNullStep()),
    CHART_TO_LIST(ResourceIds.CHART_TO_LIST_cmd, ResourceIds.CHART_TO_LIST_help, ResourceIds.CHART_TO_LIST_sCmd,
            CHART_ACTIONS, 4, new FinishWithNullStep()),
    PICK_PROCESS_LIST(ResourceIds.PICK_PROCESS_LIST_cmd, ResourceIds.PICK_PROCESS_LIST_help, ResourceIds.PICK_PROCESS_LIST_sCmd,
            LIST_ACTIONS, 4, new FinishWithNullStep()),
    RUN_LIST_PROCESS(ResourceIds.RUN_LIST_PROCESS_cmd, ResourceIds.RUN_LIST_PROCESS_help, ResourceIds.RUN_LIST_PROCESS_sCmd,
            LIST_ACTIONS, 60, new RunListProcessStep(), FORM_ALONE1, QUERY, PROCESSES),
    PROCESS_LIST(ResourceIds.PROCESS_LIST_cmd, ResourceIds.PROCESS_LIST_help, ResourceIds.PROCESS_LIST_sCmd,
            LIST_ACTIONS, 4, new ProcessListStep(), PROCESSES),
    REPROCESS_REMOTES(ResourceIds.REPROCESS_REMOTES_cmd, ResourceIds.REPROCESS_REMOTES_help, ResourceIds.REPROCESS_REMOTES_sCmd,
            LIST_ACTIONS, 4, new ReprocessRemotesStep()),
    LOAD_SAVE_LIST(-1, -1, -1, LIST_SETTINGS, 0, new FinishWithNullStep()),
    LOAD_SAVE_FILTER(-1, -1, -1, LIST_SETTINGS, 0, new FinishWithNullStep()),
    LOAD_SAVE_PROCESS(-1, -1, -1, LIST_SETTINGS, 0, new FinishWithNullStep()),
    EDIT_FORM(-1, -1, -1, CORE_LIST, 0, new FinishWithNullStep()),
    EDIT_PDF(-1, -1, -1, CORE_LIST, 0, new FinishWithNullStep()),
    SHOW_HIDDEN(-1, -1, -1, LIST_SETTINGS, 0, new FinishWithNullStep()),
    HIDE_JOINS(-1, -1, -1, LIST_SETTINGS, 0, new FinishWithNullStep()),
    SHOW_JOINS(-1, -1, -1, LIST_SETTINGS, 0, new FinishWithNullStep()),

    //  Reports and export
    SHOW_REPORT(ResourceIds.SHOW_REPORT_cmd, ResourceIds.SHOW_REPORT_help, ResourceIds.SHOW_REPORT_sCmd,
            REPORT_ACTIONS, 12, new ShowReportStep(), FORM_REPORT, QUERY, REPORT, MENU_REPORT),
    SHOW_REPORT_STANDARD(-1, -1, -1, CORE_LIST, 0, new ShowReportStandardStep(), FORM_REPORT, QUERY, REPORT),
    SEL_REPORT(ResourceIds.SEL_REPORT_cmd, ResourceIds.SEL_REPORT_help, ResourceIds.SEL_REPORT_sCmd,
            REPORT_ACTIONS, 4, new FinishWithNullStep(), FORM_REPORT, REPORT, MENU_TABLE_REPORT),
    EXPORT_REPORT(ResourceIds.EXPORT_REPORT_cmd, ResourceIds.EXPORT_REPORT_help, ResourceIds.EXPORT_REPORT_sCmd,
            REPORT_ACTIONS, 60, new ExportReportStep(), FORM_REPORT, CommandParam.SEND_REPORT),
    SEND_REPORT(ResourceIds.SEND_REPORT_cmd, ResourceIds.SEND_REPORT_help, ResourceIds.SEND_REPORT_sCmd,
            REPORT_ACTIONS, 60, new SendReportStep(), FORM_REPORT, CommandParam.SEND_REPORT),
    SEND_FORM_REPORT(-1, -1, -1, REPORT_ACTIONS, 0, new ExportReportStep(), FORM_REPORT, REPORT, CommandParam.SEND_REPORT),
    SEND_LIST_REPORT(-1, -1, -1, REPORT_ACTIONS, 0, new SendReportStep(), FORM_REPORT, REPORT, CommandParam.SEND_REPORT),
    SEND_EMAIL_DIRECT(-1, -1, -1, REPORT_ACTIONS, 0, new ExportReportStep(), FORM_REPORT, CommandParam.SEND_REPORT),
    SEND_EMAIL_STARTING_GARVALIO_ACTIVITY(-1, -1, -1, REPORT_ACTIONS, 0, new SendReportStep(), FORM_REPORT, CommandParam.SEND_REPORT),
    EXPORT_CSV_RPT(ResourceIds.EXPORT_CSV_RPT_cmd, ResourceIds.EXPORT_CSV_RPT_help, ResourceIds.EXPORT_CSV_RPT_sCmd,
            REPORT_ACTIONS, 60, ReportExecutor::exportFormReport, FORM_REPORT, QUERY, REPORT, RPT_FORMAT),
    EXPORT_TXT_RPT(ResourceIds.EXPORT_TXT_RPT_cmd, ResourceIds.EXPORT_TXT_RPT_help, ResourceIds.EXPORT_TXT_RPT_sCmd,
            REPORT_ACTIONS, 60, ReportExecutor::exportFormReport, FORM_REPORT, QUERY, REPORT, RPT_FORMAT),
    PRINT_PDF_FORM(ResourceIds.PRINT_PDF_FORM_cmd, ResourceIds.PRINT_PDF_FORM_help, ResourceIds.PRINT_PDF_FORM_sCmd,
            REPORT_ACTIONS, 8, (exec, group) -> exec.executeWithLayout(group, group.getReportParam().getGuid()), FORM_REPORT, PDF_REPORT),
    PRINT_TXT_FORM(ResourceIds.PRINT_TXT_FORM_cmd, ResourceIds.PRINT_TXT_FORM_help, ResourceIds.PRINT_TXT_FORM_sCmd,
            REPORT_ACTIONS, 8, ReportExecutor::printTextForm, FORM_REPORT, REPORT),

    //  Remote fields and connections (configured by the link editors, run by the controls). The
    //  connection commands carry the names of the ConnectionType constants.
    LOCAL_FIELD(ResourceIds.LOCAL_FIELD_cmd, ResourceIds.LOCAL_FIELD_help, ResourceIds.LOCAL_FIELD_sCmd,
            REMOTES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL1),
    REMOTE_FIELD(ResourceIds.REMOTE_FIELD_cmd, ResourceIds.REMOTE_FIELD_help, ResourceIds.REMOTE_FIELD_sCmd,
            REMOTES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL1),
    REMOTE_MATCH(ResourceIds.REMOTE_FIELD_cmd, ResourceIds.REMOTE_FIELD_help, ResourceIds.REMOTE_FIELD_sCmd, REMOTES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL1),
    SEARCH_REMOTE(ResourceIds.SEARCH_REMOTE_cmd, ResourceIds.SEARCH_REMOTE_help, ResourceIds.SEARCH_REMOTE_sCmd,
            SEARCH_FORMS, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL1),
    TOTAL_REMOTE(ResourceIds.TOTAL_REMOTE_cmd, ResourceIds.TOTAL_REMOTE_help, ResourceIds.TOTAL_REMOTE_sCmd,
            REMOTES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_MATH),
    REMOTE_MIN(ResourceIds.REMOTE_MIN_cmd, ResourceIds.REMOTE_MIN_help, ResourceIds.REMOTE_MIN_sCmd,
            REMOTES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_MATH),
    REMOTE_MAX(ResourceIds.REMOTE_MAX_cmd, ResourceIds.REMOTE_MAX_help, ResourceIds.REMOTE_MAX_sCmd,
            REMOTES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_MATH),
    REMOTE_COUNT(ResourceIds.REMOTE_COUNT_cmd, ResourceIds.REMOTE_COUNT_help, ResourceIds.REMOTE_COUNT_sCmd,
            REMOTES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL1),
    REMOTE_COUNT_ALL(ResourceIds.REMOTE_COUNT_ALL_cmd, ResourceIds.REMOTE_COUNT_ALL_help, ResourceIds.REMOTE_COUNT_ALL_sCmd,
            REMOTES, 0, new ConnectionStep()),
    REMOTE_COUNT_ALL_QUERY(ResourceIds.REMOTE_COUNT_ALL_QUERY_cmd, ResourceIds.REMOTE_COUNT_ALL_QUERY_help, ResourceIds.REMOTE_COUNT_ALL_QUERY_sCmd,
            REMOTES, 0, new ConnectionStep(), FORM_FIELD1, QUERY),
    PUT_VALUE(ResourceIds.PUT_VALUE_cmd, ResourceIds.PUT_VALUE_help, ResourceIds.PUT_VALUE_sCmd,
            PUT_VALUES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL2),
    GET_VALUE(ResourceIds.GET_VALUE, ResourceIds.GET_VALUE_help, ResourceIds.GET_VALUE_s,
            PUT_VALUES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL2),
    CL_GET_VALUE(-1, -1, -1, PUT_VALUES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL2),
    ADD_TO(ResourceIds.ADD_TO, ResourceIds.ADD_TO_help, ResourceIds.ADD_TO_s,
            PUT_VALUES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL2),
    SUBTRACT_FROM(ResourceIds.SUBTRACT_FROM, ResourceIds.SUBTRACT_FROM_help, ResourceIds.SUBTRACT_FROM_s,
            PUT_VALUES, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL2),
    PICK_LIST(ResourceIds.PICK_LIST, ResourceIds.PICK_LIST_help, ResourceIds.PICK_LIST_s,
            SEARCH_FORMS, 0, new ConnectionStep(), FORM_FIELD1, FORM_QUERY, FIELD_ALL2, LAYOUT_LINK, MENU_LAYOUT),
    SEARCH_ONLY(ResourceIds.SEARCH_ONLY, ResourceIds.SEARCH_ONLY_help, ResourceIds.SEARCH_ONLY_s,
            SEARCH_FORMS, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL2),
    SEARCH_LIST(ResourceIds.SEARCH_LIST, ResourceIds.SEARCH_LIST_help, ResourceIds.SEARCH_LIST_s,
            SEARCH_FORMS, 0, new ConnectionStep(), FORM_FIELD1, FORM_QUERY, FIELD_ALL2, LAYOUT_LINK, MENU_LAYOUT),
    SEARCH_LIST_ONCE(ResourceIds.SEARCH_LIST_ONCE, ResourceIds.SEARCH_LIST_ONCE_help, ResourceIds.SEARCH_LIST_ONCE_s,
            SEARCH_FORMS, 0, new ConnectionStep(), FORM_FIELD1, FORM_QUERY, FIELD_ALL2, LAYOUT_LINK, MENU_LAYOUT),
    SEARCH_LIST_ANY(ResourceIds.SEARCH_LIST_ANY, ResourceIds.SEARCH_LIST_ANY_help, ResourceIds.SEARCH_LIST_ANY_s,
            SEARCH_FORMS, 0, new ConnectionStep(), FORM_FIELD1, FORM_QUERY, FIELD_ALL2, LAYOUT_LINK, MENU_LAYOUT),
    SEARCH_CREATE(ResourceIds.SEARCH_CREATE, ResourceIds.SEARCH_CREATE_help, ResourceIds.SEARCH_CREATE_s,
            SEARCH_FORMS, 0, new ConnectionStep(), FORM_FIELD1, FIELD_ALL2);

    private final int titleRes;
    private final int helpRes;
    private final int shortRes;
    private final CommandCategory category;
    private final int menuMask;
    private final int groupType;
    private final int uniqueKind;
    private final CommandParam[] params;
    private final CommandExecuter.ExecuteStep step;
    /**
     * Set for the compound commands only: old JSON of these is remapped to the next command.
     */
    private CommandType next;
    private CommandView.ControlSlot[] actions;

    /**
     * The shared steps come after the constants: a constant reaches them through the
     * forwarders SaveRecordStep, ExportReportStep, BackStep and their siblings at call time.
     */
    static final CommandExecuter.ExecuteStep saveRecordStep = (exec, group) -> {
        // SAVE_RECORD and REPLACE_RECORD: validate and write the root record in place.
        FormDataSet dataSet = exec.getRootRecord();
        String error = dataSet.saveNow(exec.getContext(), exec.getDatabase(dataSet.getFormDetails()), 0);
        return error == null ? exec.done(group, dataSet) : exec.errorText(group, error);
    };
    static final CommandExecuter.ExecuteStep exportReportStep = ReportExecutor::exportReport;
    static final CommandExecuter.ExecuteStep finishStep = (exec, group) -> exec.done(CommandStatus.FINISH, group);

    static {
        SEND_FORM_REPORT.next = SEND_REPORT;
        SEND_LIST_REPORT.next = EXPORT_REPORT;
    }

    CommandType(int titleRes, int helpRes, int shortRes, CommandCategory category, int menuMask,
                CommandExecuter.ExecuteStep step, CommandParam... params) {
        this(titleRes, helpRes, shortRes, category, menuMask, 0, 0, step, params);
    }

    CommandType(int titleRes, int helpRes, int shortRes, CommandCategory category, int menuMask, int groupType,
                int uniqueKind, CommandExecuter.ExecuteStep step, CommandParam... params) {
        this.titleRes = titleRes;
        this.helpRes = helpRes;
        this.shortRes = shortRes;
        this.category = category;
        this.menuMask = menuMask;
        this.groupType = groupType;
        this.uniqueKind = uniqueKind;
        this.step = step;
        // A command without params has null, which the slot code treats as "picker only".
        this.params = params.length > 0 ? params : null;
    }

    /**
     * Lenient valueOf: a null, empty or unknown name gives def.
     */
    public static CommandType fromName(String name, CommandType def) {
        try {
            return TextUtils.isEmpty(name) ? def : valueOf(name);
        } catch (IllegalArgumentException ignored) {
        }
        return def;
    }

    public static CommandType fromString(String name, CommandType def) {
        return fromName(name, def);
    }

    public static CommandType findByName(String name, CommandType def) {
        return fromName(name, def);
    }

    /**
     * The command stored for a connection "type"; connection commands carry the connection's name.
     */
    public static CommandType fromConnection(ConnectionType connectionType) {
        return fromName(connectionType.name(), null);
    }

    /**
     * Picker items of the commands offered in one menu type, grouped under category headers.
     */
    public static List<ListBoxObjectItem<CommandType>> forMenu(Context context, MenuType menuType) {
        ArrayList<CommandType> commands = new ArrayList<>();
        for (CommandCategory category : CommandCategory.values()) {
            for (CommandType command : values()) {
                if (command.category == category && menuType.matchesMask(command.menuMask)) {
                    commands.add(command);
                }
            }
        }
        return buildChoices(context, commands, true);
    }

    public static List<ListBoxObjectItem<CommandType>> fromMenuType(Context context, MenuType menuType) {
        return forMenu(context, menuType);
    }

    public static List<ListBoxObjectItem<CommandType>> getDefaultType(Context context, MenuType menuType) {
        return forMenu(context, menuType);
    }

    public static List<ListBoxObjectItem<CommandType>> menuOptions(Context context, MenuType menuType) {
        return forMenu(context, menuType);
    }

    /**
     * Picker items of the connection commands a field may still get. requirementMask holds the
     * bits of requirementMask(): a required connection needs nullAllowed, one that forbids edit
     * needs edit and one that forbids adding needs add.
     */
    public static List<ListBoxObjectItem<CommandType>> requirementOptions(Context context, int requirementMask) {
        ArrayList<CommandType> commands = new ArrayList<>();
        for (CommandType command : values()) {
            ConnectionType type = command.getConnectionType();
            if (type != null
                    && (!type.isRequired() || (requirementMask & 2) != 0)
                    && (!type.forbidsEdit() || (requirementMask & 4) != 0)
                    && (!type.forbidsAdd() || (requirementMask & 1) != 0)) {
                commands.add(command);
            }
        }
        return buildChoices(context, commands, false);
    }

    public static List<ListBoxObjectItem<CommandType>> forConnection(Context context, int requirementMask) {
        return requirementOptions(context, requirementMask);
    }

    /**
     * One item per command, labelled with its title and help. With categories, the first item of
     * each category run also carries the category header.
     */
    public static List<ListBoxObjectItem<CommandType>> buildChoices(Context context, List<CommandType> commands, boolean withCategories) {
        ArrayList<ListBoxObjectItem<CommandType>> items = new ArrayList<>(commands.size());
        CommandCategory last = null;
        for (CommandType command : commands) {
            String header = null;
            if (withCategories && command.category != last) {
                header = command.category.getLabel(context);
                last = command.category;
            }
            items.add(new ListBoxObjectItem<>(command, header, command.category.getBackgroundColor(),
                    SpannedString.valueOf(command.getLabel(context)), false, -1, command.helpRes, -1));
        }
        return items;
    }

    /**
     * Bits: 1 add, 2 nullAllowed, 4 edit, 8 backAllowed, 16 addAllowed.
     */
    public static int requirementMask(boolean add, boolean nullAllowed, boolean edit, boolean backAllowed, boolean addAllowed) {
        return (add ? 1 : 0) | (nullAllowed ? 2 : 0) | (edit ? 4 : 0) | (backAllowed ? 8 : 0) | (addAllowed ? 16 : 0);
    }

    public static int combineRequirements(boolean add, boolean nullAllowed, boolean edit, boolean backAllowed, boolean addAllowed) {
        return requirementMask(add, nullAllowed, edit, backAllowed, addAllowed);
    }

    /**
     * Opens the form of param 0 (the root record's form when there is none): mode 1 on a new
     * record, 2 and 3 on the current record of that form, 3 searching when it has none.
     */
    static Observable<CommandResult> runFormCommand(CommandType type, CommandExecuter exec, CommandGroup group, int mode) throws ValueMessageException {
        FormDataSet dataSet = group.getFormAt(0) != null ? exec.findDataSet(group, 0, 3) : exec.getRootRecord();
        if (dataSet == null) {
            return exec.failed(group);
        }
        long recId = mode == 1 || !dataSet.hasRecord() ? -1L : dataSet.getRecId();
        Intent intent = FormRunAct.createRecordIntent(exec.getContext(), dataSet.getForm(), mode == 3, recId, mode == 1, getLayoutGuid(group));
        return startActivity(type, exec, group, intent, dataSet.getForm().getTableName());
    }

    /**
     * Opens the form of param 0 on the executer's list position (root query and start index).
     */
    static Observable<CommandResult> runFormList(CommandType type, CommandExecuter exec, CommandGroup group) {
        String layoutGuid = getLayoutGuid(group);
        RunActState state = exec.root != null
                ? RunActState.forListPos(exec.root, exec.startIndex, layoutGuid)
                : RunActState.forNoRecord(layoutGuid);
        Intent intent = FormRunAct.createFormIntent(exec.getContext(), getFormGuid(exec, group), false, state, "CommandType " + type);
        return startActivity(type, exec, group, intent, exec.getFormDbName(group, 0));
    }

    /**
     * Opens the list screen of the report's form; the report is named in "reportTitle".
     */
    static Observable<CommandResult> runReport(CommandType type, CommandExecuter exec, CommandGroup group) {
        Intent intent = FormListChartAct.makeIntent(exec.getContext(), getFormGuid(exec, group), false);
        ReportParam report = group.getReportParam();
        if (report != null) {
            intent.putExtra("reportTitle", report.getName());
        }
        return startActivity(type, exec, group, intent, exec.getFormDbName(group, 0));
    }

    private static String getFormGuid(CommandExecuter exec, CommandGroup group) {
        String dbName = exec.getFormDbName(group, 0);
        return dbName != null
                ? FormStore.getSyncIdByDbName(exec.getContext().groupAccess.sysAccess, dbName)
                : exec.getLocation();
    }

    private static String getLayoutGuid(CommandGroup group) {
        LayoutParam layout = group.getLayoutParam();
        return layout != null ? layout.getLayoutGuid() : null;
    }

    /**
     * SHOW_FORM_LAYOUT hands the intent to the form view, which switches in place. The others start
     * the activity with the rest of the chain and stop this one; SWITCH_FORM also closes this
     * activity.
     */
    private static Observable<CommandResult> startActivity(CommandType type, CommandExecuter exec, CommandGroup group, Intent intent, String dbName) {
        MenuParam menu = group.getMenuParam();
        if (menu != null && menu.getCommands() != null) {
            intent.putExtra("menuCommands", menu.getCommands().toString());
        }
        if (type == SHOW_FORM_LAYOUT) {
            return exec.done(group, intent);
        }
        exec.addCommandExtra(dbName, intent, "commands", group);
        exec.getCurrentActivity().startActivity(intent);
        if (type == SWITCH_FORM) {
            exec.getCurrentActivity().finish();
        }
        return exec.stopExecuting(group);
    }

    private static Observable<CommandResult> saveAsNew(CommandExecuter exec, CommandGroup group) {
        FormDataSet dataSet = exec.getRootRecord();
        String error = dataSet.saveOrError(exec.getContext(), BaseField.UpdateMode.UPDATE_UI, exec.getDatabase(dataSet.getFormDetails()), 0);
        return error == null ? exec.done(group, dataSet) : exec.errorText(group, error);
    }

    /**
     * Empties the root record into a new one with its defaults; the next save inserts a row.
     */
    private static Observable<CommandResult> clearRecord(CommandExecuter exec, CommandGroup group) {
        FormDataSet dataSet = exec.getRootRecord();
        dataSet.clearRecord(exec.getContext(), BaseField.UpdateMode.UPDATE_UI, 0);
        return exec.done(group, dataSet);
    }

    /**
     * Asks first unless the ASK_DELETE param says not to; the record goes only on OK.
     */
    private static Observable<CommandResult> deleteRecord(CommandExecuter exec, CommandGroup group) {
        FormDataSet dataSet = exec.getRootRecord();
        Runnable delete;
        int titleRes;
        int messageRes;
        switch (group.getRootCmd()) {
            case DELETE_FORM:
                delete = new DeleteFormTask(dataSet, exec);
                titleRes = ResourceIds.deleteFormTitle;
                messageRes = ResourceIds.deleteFormDes;
                break;
            case DELETE_NO_UPDATES:
                delete = new DeleteNoUpdatesTask(dataSet, exec);
                titleRes = ResourceIds.DeleteNoUpdateTitle;
                messageRes = ResourceIds.DeleteNoUpdateDes;
                break;
            case DELETE_FORM_RECORD:
                delete = new DeleteFormRecordTask(dataSet, exec);
                titleRes = ResourceIds.DeleteTitle;
                messageRes = ResourceIds.DeleteDes;
                break;
            default:
                delete = new DeleteRecordTask(dataSet, exec);
                titleRes = ResourceIds.DeleteThisTitle;
                messageRes = ResourceIds.DeleteThisMessage;
                break;
        }
        AskDeleteParam ask = group.getAskDeleteParam();
        if (ask != null && ask.getSelected().isDontOverwrite()) {
            delete.run();
            return exec.done(group, dataSet);
        }
        AsyncSubject<CommandResult> result = AsyncSubject.create();
        exec.getCurrentActivity().runOnUiThread(new ShowChoiceDialogTask(exec, titleRes, messageRes,
                ResourceIds.Cancel, DrawableIds.delete_btn, delete, CommandStatus.DONE, group, dataSet, result, CommandStatus.FAILED));
        return result.asObservable();
    }

    /**
     * Unchanged data finishes; changed data asks: OK saves, Ignore drops the changes.
     */
    private static Observable<CommandResult> backCheck(CommandExecuter exec, CommandGroup group) {
        if (!exec.getRootRecord().hasPendingUpload()) {
            return exec.done(CommandStatus.FINISH, group);
        }
        AsyncSubject<CommandResult> result = AsyncSubject.create();
        exec.getCurrentActivity().runOnUiThread(new ShowChoiceDialogTask(exec, ResourceIds.saveChanges,
                ResourceIds.yourDataChanged, ResourceIds.ignore, -1, null, CommandStatus.SAVE_CHANGES, group, null, result,
                CommandStatus.IGNORE_CHANGES));
        return result.asObservable();
    }

    private static Observable<CommandResult> backupGroup(CommandExecuter exec, CommandGroup group) {
        AsyncSubject<CommandResult> result = AsyncSubject.create();
        ((BasePermissionActivity) exec.getCurrentActivity()).requestWriteStoragePermission(ResourceIds.permissionBackGroups)
                .subscribe(new GroupBackupPermissionTask(exec, group, result));
        return result.asObservable();
    }

    private static Observable<CommandResult> copyToClipboard(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 0, 1);
        if (field == null) {
            return exec.failed(group);
        }
        AsyncSubject<CommandResult> result = AsyncSubject.create();
        exec.getCurrentActivity().runOnUiThread(new CopyFieldTextTask(exec, field.getField().getFormattedValue(), result, group));
        return result.asObservable();
    }

    private static Observable<CommandResult> pasteFromClipboard(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 0, 1);
        if (field == null) {
            return exec.failed(group);
        }
        AsyncSubject<CommandResult> result = AsyncSubject.create();
        exec.getCurrentActivity().runOnUiThread(new PasteFieldTask(exec, field, result, group));
        return result.asObservable();
    }

    private static Observable<CommandResult> showAlert(CommandExecuter exec, CommandGroup group) {
        AlertParam alert = group.getAlertParam();
        if (alert == null) {
            return exec.failed(group);
        }
        AsyncSubject<CommandResult> result = AsyncSubject.create();
        exec.getCurrentActivity().runOnUiThread(new ShowOptionDialogTask(exec, alert, group, result));
        return result.asObservable();
    }

    /**
     * Runs the commands of the COMMANDS param as a nested chain.
     */
    static Observable<CommandResult> runCommands(CommandExecuter exec, CommandGroup group) {
        CommandsParam commands = (CommandsParam) group.findCommand(CommandsParam.class);
        if (commands == null) {
            return exec.failed(group);
        }
        return exec.runNested(exec.getContext(), group, commands.getCommands())
                .flatMap(new StopExecutingFilter(exec));
    }

    private static Observable<CommandResult> playSound(CommandExecuter exec, CommandGroup group) {
        SoundParam sound = group.getSoundParam();
        Ringtone ringtone = sound != null && sound.hasUri() ? RingtoneManager.getRingtone(exec.getAppContext(), sound.getUri()) : null;
        if (ringtone == null) {
            return exec.failed(group);
        }
        ringtone.play();
        return exec.done(group, null);
    }

    /**
     * Starts the intent action of param 0 on the URI held in the field of params 1 and 2.
     */
    private static Observable<CommandResult> doUri(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        IntentActionParam action = (IntentActionParam) group.findCommand(IntentActionParam.class);
        BaseField field = exec.findField(group, 1, 1);
        if (action == null || field == null) {
            return exec.failed(group);
        }
        exec.openUri(exec.getCurrentActivity(), action.getAction().getAction(), field.getField().getFormattedValue());
        return exec.done(group, null);
    }

    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return step.execute(exec, group);
    }

    /**
     * The lines of an ERRORS result: the command title, then the exception text.
     */
    public List<String> getErrorMessages(CommandExecuter exec, ValueMessageException e) {
        List<String> lines = new ArrayList<>();
        lines.add(titleRes > 0 ? exec.getAppContext().getString(titleRes) : name());
        lines.add(e.getMessageText());
        return lines;
    }

    public CommandParam[] getParams() {
        return params;
    }

    /**
     * Slot 0 holds the command picker, slot i the param i - 1.
     */
    public int getSlotIndex() {
        return params != null ? params.length + 1 : 1;
    }

    public boolean acceptsForm(int ix) {
        return params != null && ix > 0 && ix <= params.length && params[ix - 1].getType() == com.garvalio.o.param.ParamKind.FORM;
    }

    public CommandType getNext() {
        return next;
    }

    public boolean isCompound() {
        return next != null;
    }

    public boolean isEditable() {
        return params != null;
    }

    /**
     * Connection commands are stored as a connection query ("type", form, filter, field, layout,
     * menu) instead of a list of values.
     */
    public boolean isFormCommand() {
        return getConnectionType() != null;
    }

    /**
     * The "type" a connection query is stored under. The parts of remote table and total links
     * (LOCAL_FIELD, REMOTE_MATCH, TOTAL_REMOTE ...) are no connections; ConnectionLink reads them as
     * GET_VALUE.
     */
    public ConnectionType getTypeKey() {
        return ConnectionType.fromString(name(), ConnectionType.GET_VALUE);
    }

    /**
     * Null for commands that are not connections.
     */
    public ConnectionType getConnectionType() {
        return ConnectionType.fromString(name(), null);
    }

    public CommandView.ControlSlot[] getActions() {
        prepare();
        return actions;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public String getLabel(Context context) {
        return titleRes > 0 ? context.getString(titleRes) : name();
    }

    public String getDisplayName(Context context) {
        return shortRes > 0 ? context.getString(shortRes) : getLabel(context);
    }

    public int getGroupType() {
        return groupType;
    }

    public int getCode() {
        return uniqueKind;
    }

    public int getLinkType() {
        return uniqueKind;
    }

    public int uniqueKind() {
        return uniqueKind;
    }

    /**
     * Builds the list-box slots of the params once: forms, filters, fields, reports, layouts,
     * menus and the overwrite and encoding choices go to their list boxes, every other param to
     * the text rows.
     */
    public synchronized void prepare() {
        if (actions != null) {
            return;
        }
        int n = params != null ? params.length : 0;
        CommandView.ControlSlot[] slots = new CommandView.ControlSlot[n];
        boolean second = false;
        int texts = 0;
        for (int i = 0; i < n; i++) {
            CommandParam previous = i > 0 ? params[i - 1] : null;
            switch (params[i]) {
                case FORM_ALONE1:
                case FORM_ALONE2:
                    slots[i] = CommandView.formOnlyControl;
                    break;
                case FORM_REPORT:
                    slots[i] = CommandView.formReportControl;
                    break;
                case FORM_LAYOUT:
                    slots[i] = CommandView.formLayoutControl;
                    break;
                case LAYOUT:
                case LAYOUT_LINK:
                    slots[i] = CommandView.layoutControl;
                    break;
                case QUERY:
                case FORM_QUERY:
                    slots[i] = previous == FORM_REPORT ? CommandView.filterReportControl : CommandView.filter1Control;
                    break;
                case REPORT:
                case PDF_REPORT:
                    slots[i] = CommandView.reportControl;
                    break;
                case MENU_FORM:
                case MENU_TABLE_REPORT:
                case MENU_REPORT:
                case MENU_LAYOUT:
                case OVERWRITE_FILE:
                case RPT_FORMAT:
                    slots[i] = CommandView.menuControl;
                    break;
                default:
                    if (params[i].getType() == com.garvalio.o.param.ParamKind.FORM) {
                        slots[i] = second ? CommandView.form2Control : CommandView.form1Control;
                    } else if (params[i].getType() == com.garvalio.o.param.ParamKind.FIELD) {
                        slots[i] = second ? CommandView.field2Control : CommandView.field1Control;
                        second = true;
                    } else {
                        // A text row under a report sits at the bottom of the report group.
                        slots[i] = texts++ > 0 ? CommandView.textControl2
                                : previous == REPORT ? CommandView.textControl1Bottom : CommandView.textControl1;
                    }
                    break;
            }
        }
        actions = slots;
    }

    /**
     * The default group of this command: the picker of the menu type with this command chosen and
     * its params built from keyMap.
     */
    public CommandGroup createGroup(GroupContext context, String formDbName, String formName, List<String> linkNames,
                                    HashMap<String, String> keyMap, boolean listProcess,
                                    CommandGroup.CommandListener listener, MenuType menuType) {
        CommandGroup group = new CommandGroup(context, formDbName, formName, CommandGroup.NAME_KEY, listProcess, linkNames,
                true, forMenu(context.context, menuType), listener);
        group.addParams(context, this, buildGroup(context, keyMap, listProcess).getCommands(), formDbName);
        return group;
    }

    /**
     * A group of this command whose params are built from the names in map.
     */
    public CommandGroup buildGroup(GroupContext context, HashMap<String, String> map, boolean nonConnectedProcessList) {
        CommandGroup group = new CommandGroup(context, this);
        if (params != null) {
            for (CommandParam param : params) {
                group.addCommand(param.createCommand(false, context.groupAccess, map, nonConnectedProcessList));
            }
        }
        return group;
    }

    public CommandGroup createCommand(GroupContext context, HashMap<String, String> map, boolean nonConnectedProcessList) {
        return buildGroup(context, map, nonConnectedProcessList);
    }

    /**
     * Backup: each param value refers to forms by guid instead of database name.
     */
    public void updateForBackup(GroupAccess access, JSONArray values, String destSyncId) throws JSONException {
        for (int i = 0; params != null && i < params.length && i < values.length(); i++) {
            params[i].applyParams(access, values.getJSONObject(i), destSyncId);
        }
    }

    /**
     * Restore: form references to sourceFormDb are renamed to destFormDb.
     */
    public void updateForRestore(JSONArray values, String destFormDb, String sourceFormDb) throws JSONException {
        for (int i = 0; params != null && i < params.length && i < values.length(); i++) {
            params[i].applyValues(values.getJSONObject(i), destFormDb, sourceFormDb);
        }
    }

    /**
     * Writes one line: the command name followed by its params. A form param passes its name on to
     * the field param after it.
     */
    public void print(Context context, GroupAccess access, FileOutputStream os, int indent, List<String> errors,
                      JSONArray values) throws IOException, JSONException {
        StringBuilder line = new StringBuilder(name());
        String formDbName = null;
        for (int i = 0; params != null && i < params.length && i < values.length(); i++) {
            String result = params[i].writeTo(context, access, os, indent, line, errors, values.getJSONObject(i), formDbName);
            if (result != null) {
                formDbName = result;
            }
        }
        if (line.length() > 0) {
            SailUtils.writeIndentedLine(os, indent, line.toString());
        }
    }

    /**
     * True when any param value was rewritten.
     */
    public boolean relink(JSONArray values, GroupAccess access, ArrayList<String> messages,
                          LinkUtils.FormResolver resolver, String formDbToMatch) throws JSONException {
        boolean changed = false;
        for (int i = 0; params != null && i < params.length && i < values.length(); i++) {
            changed |= params[i].checkCommand(access, values.getJSONObject(i), messages, resolver, formDbToMatch);
        }
        return changed;
    }
}
