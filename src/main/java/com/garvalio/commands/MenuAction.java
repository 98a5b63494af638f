/*
 * Defines the fixed catalogue of menu actions, each holding the MenuType bits it belongs to, icon
 * and text resource ids, two flag masks and the ordered CommandType list it expands into. A caller
 * filters actions with the mask tests isAvailableIn, matchesFlags and matchesExtraFlags, draws one
 * through showItem, and turns a chosen action into CommandGroup lists with buildCommands or
 * buildCommandsFor. The static helpers build the string maps those builders pass on, keyed by the
 * LOCAL_ and REMOTE_ constants. fromString turns a stored name back into a constant.
 */
package com.garvalio.commands;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.ConnectionLink;
import com.garvalio.views.popup.MenuPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public enum MenuAction {

    //   group mask (MenuType masks)
    //               small icon
    //                           icon
    //                                       label res id
    //                                                          title res id
    //                                                                             description res id
    //                                                                                           flags, extra flags, unused
    //                                                                                                       null or command
    SAVE (10,
            DrawableIds.replace_return_sm,
            DrawableIds.replace_return_btn,
            ResourceIds.SaveReturn,
            ResourceIds.SaveReturnTitle,
            ResourceIds.SaveReturnDes, 0x40,0x0, -1,
            new CommandType[]{CommandType.SAVE_RECORD,CommandType.BACK}),

    /**
     * Group 10 is 0x2 | 0x8, so isAvailableIn is true for FORM_STANDARD and FORM_RUNTIME only.
     * Flags 0x40 make matchesFlags require that bit, and extra flags 0 make matchesExtraFlags true
     * for any mask.
     */
    SAVE_CLEAR (10,
            DrawableIds.replace_sm,
            DrawableIds.replace_btn,
            ResourceIds.Save,
            ResourceIds.SaveTitle,
            ResourceIds.SaveDes, 0x40,0x0, -1,
            new CommandType[]{CommandType.SAVE_RECORD,CommandType.CLEAR_RECORD}),

    REPLACE (10,
            DrawableIds.replace_sm,
            DrawableIds.replace_btn,
            ResourceIds.Replace,
            ResourceIds.ReplaceTitle,
            ResourceIds.ReplaceDes, 0x20,0x0, -1,
            new CommandType[]{CommandType.SAVE_RECORD}),

    REPLACE_RETURN (10,
            DrawableIds.replace_return_sm,
            DrawableIds.replace_return_btn,
            ResourceIds.ReplaceReturn,
            ResourceIds.ReplaceReturnTitle,
            ResourceIds.ReplaceReturnDes, 0x20,0x0, -1,
            new CommandType[]{CommandType.SAVE_RECORD,CommandType.BACK}),

    /**
     * Flags 0 let matchesFlags pass for any mask. Extra flags 0x20 make matchesExtraFlags, and so
     * the last argument showItem hands the popup, true only when the caller's mask has bit 0x20.
     */
    SAVE_AS_NEW(10,
            DrawableIds.add_sm,
            DrawableIds.add_btn,
            ResourceIds.saveAsNew,
            ResourceIds.saveAsNewTitle,
            ResourceIds.saveAsNewDes, 0x0,0x20, -1,
            new CommandType[]{CommandType.SAVE_AS_NEW,CommandType.BACK}),

    CLEAR (10,
            DrawableIds.ic_clear_sm,
            DrawableIds.ic_clear,
            ResourceIds.Clear,
            ResourceIds.ClearTitle,
            ResourceIds.ClearDes, 0x0,0x20,0,
            new CommandType[]{CommandType.CLEAR_RECORD}),

    DELETE(10,
            DrawableIds.delete_sm,
            DrawableIds.delete_btn,
            ResourceIds.Delete,
            ResourceIds.DeleteTitle,
            ResourceIds.DeleteDes, 0x0,0x20,0,
            new CommandType[]{CommandType.DELETE_RECORD}),

    PICK_LAYOUT(2,
            DrawableIds.ic_layouts_sm,
            DrawableIds.ic_layouts,
            ResourceIds.pickLayout,
            ResourceIds.pickLayout,
            ResourceIds.pickLayout, 0x4,0x0,0,
            new CommandType[]{CommandType.PICK_LAYOUT}),

    GOTO_LIST (2,
            -1, -1,
            ResourceIds.viewAllEntries,
            ResourceIds.viewAllEntriesTitle,
            ResourceIds.viewAllEntriesDes, 0x80,0x0,0,
            new CommandType[]{CommandType.GO_TO_LIST}),

    ADD_ENTRY_STANDARD(1,
            DrawableIds.add_sm,
            DrawableIds.add_btn,
            ResourceIds.addEntry,
            ResourceIds.addEntryTitleList,
            ResourceIds.addEntryDes, 0x0,0x1,0,
            new CommandType[]{CommandType.LIST_CLEARED_FORM_LAYOUT_STANDARD}),

    /**
     * Flags 0xFF require all eight low bits in the mask given to matchesFlags; a mask of 0x7F
     * fails because bit 0x80 is missing.
     */
    SHOW_ENTRY_STANDARD(1,
            -1,-1,
            ResourceIds.selectEntry,
            ResourceIds.selectEntryTitleList,
            ResourceIds.selectEntryDes, 0xFF,0x1,0,
            new CommandType[]{CommandType.GOTO_FORM_LIST_LAYOUT_STANDARD}),

    ADD_ENTRY_RUNTIME(4,
            DrawableIds.add_sm,
            DrawableIds.add_btn,
            ResourceIds.addEntry,
            ResourceIds.addEntryTitleList,
            ResourceIds.addEntryDes, 0x0,0x1,0,
            new CommandType[]{CommandType.LIST_CLEARED_FORM_LAYOUT}),

    SHOW_ENTRY_RUNTIME(4,
            -1,-1,
            ResourceIds.selectEntry,
            ResourceIds.selectEntryTitleList,
            ResourceIds.selectEntryDes, 0xFF,0x1,0,
            new CommandType[]{CommandType.GOTO_FORM_LIST_LAYOUT}),

    /**
     * Group 16 is LIST_TABLE_RUNTIME's mask. The three command types become three groups in this
     * order, with the record saved first.
     */
    ADD_TABLE_ENTRY(16,
            DrawableIds.add_sm,
            DrawableIds.add_btn,
            ResourceIds.addEntry,
            ResourceIds.addEntryTitleTbl,
            ResourceIds.addEntryDes, 0x0,0x1,0,
            new CommandType[]{CommandType.SAVE_RECORD,CommandType.LIST_CLEARED_FORM_LAYOUT,CommandType.FORCE_VALUE}),

    SHOW_TABLE_ENTRY(16,
            -1,-1,
            ResourceIds.selectEntry,
            ResourceIds.selectEntryTitleTbl,
            ResourceIds.selectEntryDes, 0xFF,0x1,0,
            new CommandType[]{CommandType.SAVE_RECORD,CommandType.GOTO_FORM_LIST_LAYOUT,CommandType.DISABLE_FIELD2}),

    /**
     * Group 5 is 0x1 | 0x4, LIST_STANDARD plus LIST_RUNTIME. Flag 0x8 here and 0x10 on SHOW_LIST
     * are distinct bits, so one flag mask can admit one of the pair without the other.
     */
    SHOW_CHART(5,
            DrawableIds.ic_chart_sm,
            DrawableIds.ic_chart,
            ResourceIds.showChart,
            ResourceIds.showChartTitle,
            ResourceIds.showChartDes, 0x8,0x1,0,
            new CommandType[]{CommandType.LIST_TO_CHART}),

    SHOW_LIST(5,
            -1,-1,
            ResourceIds.showList,
            ResourceIds.showListTitle,
            ResourceIds.showListDes, 0x10,0x1,0,
            new CommandType[]{CommandType.CHART_TO_LIST}),

    LOAD_SAVE_REPORT(1,
            DrawableIds.ic_list_sm,
            DrawableIds.ic_list,
            ResourceIds.saveList,
            ResourceIds.saveListTitle,
            ResourceIds.saveListDes, 0x0,0x1,0,
            new CommandType[]{CommandType.LOAD_SAVE_LIST}),

    LOAD_SAVE_FILTER(1,
            DrawableIds.filter_sm,
            DrawableIds.filter,
            ResourceIds.saveQuery,
            ResourceIds.saveQueriesTitle,
            ResourceIds.saveQueryDes, 0x0,0x1,0,
            new CommandType[]{CommandType.LOAD_SAVE_FILTER}),

    LOAD_SAVE_PROCESS(1,
            DrawableIds.ic_process_sm,
            DrawableIds.ic_process,
            ResourceIds.saveLoadProcess,
            ResourceIds.saveLoadProcessTitle,
            ResourceIds.saveLoadProcessDes, 0x0,0x1,0,
            new CommandType[]{CommandType.LOAD_SAVE_PROCESS}),

    EDIT_FORM(1,
            DrawableIds.ic_edit_sm,
            DrawableIds.ic_edit, ResourceIds.editFormLayout,
            ResourceIds.editFormTitle,
            ResourceIds.editFormDes, 0x0,0x0,0,
            new CommandType[]{CommandType.EDIT_FORM}),

    SHOW_HIDDEN(1,
            -1,-1,
            ResourceIds.showHidden,
            -1,
            -1, 0x100,0x0,0,
            new CommandType[]{CommandType.SHOW_HIDDEN}),

    HIDE_JOINS(1,
            -1,-1,
            ResourceIds.hideJoins,
            -1,-1, 0x200,0x0,0,
            new CommandType[]{CommandType.HIDE_JOINS}),

    SHOW_JOINS(1,
            -1,-1,
            ResourceIds.showJoins,
            -1,-1, 0x400,0x0,0,
            new CommandType[]{CommandType.SHOW_JOINS}),

    /**
     * Only the small icon is set; getIconId, getTitleId and getDescId all return -1 for this
     * constant.
     */
    EDIT_PDF(1,
            DrawableIds.ic_pdf_sm,
            -1,
            ResourceIds.editPDF,
            -1,-1, 0x0,0x1,0,
            new CommandType[]{CommandType.EDIT_PDF}),

    EXPORT_REPORT(5,
            DrawableIds.ic_report_sm,
            DrawableIds.ic_report,
            ResourceIds.exportReport,
            ResourceIds.exportReportTitle,
            ResourceIds.exportReportDes, 0x0,0x1,0,
            new CommandType[]{CommandType.EXPORT_REPORT}),

    PICK_PRINT_FORM(10,
            DrawableIds.ic_pdf_sm,
            DrawableIds.ic_pdf,
            ResourceIds.printForm,
            ResourceIds.printFormTitle,
            ResourceIds.printFormDes, 0x20,0x0,-1,
            new CommandType[]{CommandType.PICK_PDF_FORM}),

    PROCESS_LIST(4,
            DrawableIds.ic_process_sm,
            DrawableIds.ic_process,
            ResourceIds.processList,
            ResourceIds.processListTitle,
            ResourceIds.processListDes, 0x8,0x1,0,
            new CommandType[]{CommandType.PICK_PROCESS_LIST}),

    BACKUP_FORM(1,
            DrawableIds.ic_backup_sm,
            DrawableIds.ic_backup,
            ResourceIds.backupForm,
            ResourceIds.backupFormTitle,
            ResourceIds.backupFormDes, 0x0,0x0,0,
            new CommandType[]{CommandType.BACKUP_FORM}),

    FORM_BACK(10,
            DrawableIds.back_sm,
            DrawableIds.back_btn,
            ResourceIds.back,
            ResourceIds.backTitleForm,
            ResourceIds.backDes, 0x0,0x0,0,
            new CommandType[]{CommandType.BACK_CHECK}),

    REPORT_BACK(5,
            DrawableIds.back_sm,
            DrawableIds.back_btn,
            ResourceIds.back,
            ResourceIds.backTitleList,
            ResourceIds.backDes, 0x0,0x0,0,
            new CommandType[]{CommandType.BACK}),

    /**
     * Group 0 contains no nonzero MenuType mask, so isAvailableIn is false for every type and
     * MenuType.buildItems never reaches this constant or its null command list.
     */
    MENU(0,
            0,
            DrawableIds.menu_btn,
            0,
            0,
            0, 0xFF,0xFF,0,
            null);

    /**
     * Bit set of MenuType.mask values, read directly by MenuType.buildItems as well as by
     * isAvailableIn.
     */
    final int groupId;
    final int smallIconId;
    final int iconId;
    final int labelId;
    final int titleId;
    final int descId;
    /**
     * Every bit here must appear in the mask given to matchesFlags; 0 matches anything.
     */
    final int flags;
    /**
     * Same rule for matchesExtraFlags, whose result showItem forwards to the popup.
     */
    final int flagsExtra;
    /**
     * Both builders return groups in this order; null only for MENU.
     */
    final CommandType[] commandTypes;

    /**
     * Keys shared by singleKeyMap and toMap, whose maps reach each CommandType through
     * buildCommands and buildCommandsFor.
     */
    public static String LOCAL_FORM_KEY = "LOCAL_FORM";
    public static String LOCAL_FIELD_KEY = "LOCAL_FIELD";
    public static String REMOTE_FORM_KEY = "REMOTE_FORM";
    public static String REMOTE_FIELD_KEY = "REMOTE_FIELD";
    public static String LOCAL_FLD_DISP_NAME_KEY = "LOCAL_FLD_DISP_NAME";
    public static String LOCAL_FLD_DB_NAME_KEY = "LOCAL_FLD_DB_NAME";

    MenuAction(int groupFlag, int smallIconRes, int iconRes, int labelRes, int titleRes, int descRes, int flag, int extraFlags, int brilliantFlags, CommandType[] c) {
        groupId = groupFlag;
        smallIconId = smallIconRes;
        iconId = iconRes;
        labelId = labelRes;
        titleId = titleRes;
        descId = descRes;
        flags = flag;
        flagsExtra = extraFlags;
        commandTypes = c;
    }

    /**
     * Builds one CommandGroup keyed by CommandGroup.NAME_KEY whose command list comes from
     * CommandType.forMenu for this menu type; the boolean is true only for LIST_PROCESS.
     * buildCommands appends it after the action's own groups.
     */
    public static CommandGroup createMenuCommand(GroupContext context, String listName, String uniqueId, List<String> supportedLanguage, CommandGroup.CommandListener listener, MenuType menuType) {
        return new CommandGroup(context,listName,uniqueId, CommandGroup.NAME_KEY,menuType == MenuType.LIST_PROCESS, supportedLanguage,true, CommandType.forMenu(context.context,menuType),listener);
    }

    /**
     * Holds only the local form entry, so the other five keys read as absent, whereas toMap stores
     * all six even when a value is null.
     */
    public static HashMap<String,String> singleKeyMap(String formDb) {
        HashMap<String,String> map = new HashMap<>(1);
        map.put(LOCAL_FORM_KEY,formDb);
        return map;
    }

    /**
     * The source link supplies the local form, local field and both field names; the destination
     * supplies only the remote form and field. Both links must be non-null.
     */
    public static HashMap<String,String> diffMap(ConnectionLink src, ConnectionLink dest) {
        return toMap(src.getFormDb(), src.getFieldName(), dest.getFormDb(), dest.getFieldName(),src.getFieldDisplayName(),src.getFieldDbName());
    }

    public static HashMap<String,String> toMap(String lForm, String lField, String rForm, String rField, String fieldDisplayName, String fieldDbName) {
        HashMap<String,String> map = new HashMap<>(6);
        map.put(LOCAL_FORM_KEY,lForm);
        map.put(LOCAL_FIELD_KEY,lField);
        map.put(REMOTE_FORM_KEY,rForm);
        map.put(REMOTE_FIELD_KEY,rField);
        map.put(LOCAL_FLD_DISP_NAME_KEY, fieldDisplayName);
        map.put(LOCAL_FLD_DB_NAME_KEY, fieldDbName);
        return map;
    }

    /**
     * The bare names SHOW_ENTRY and ADD_ENTRY map to the runtime variants, and null or empty
     * returns the default. Any other name must match a constant exactly, case included: valueOf
     * throws on a miss and the catch returns the default, so "save" gives defaultMenu while "SAVE"
     * gives SAVE.
     */
    public static MenuAction fromString(final String name, MenuAction defaultMenu) {
        try {
            if("SHOW_ENTRY".equals(name)) return SHOW_ENTRY_RUNTIME;
            if("ADD_ENTRY".equals(name)) return ADD_ENTRY_RUNTIME;
            return TextUtils.isEmpty(name) ? defaultMenu : valueOf(name);
        } catch (IllegalArgumentException ignored) {
        }
        return defaultMenu;
    }

    /**
     * The ordinal is the item id handed to the popup, so reordering the constants changes these
     * ids.
     */
    public void showItem(Context c, int typeMask, MenuPopup m) {
        m.addMenuItem(c, ordinal(), smallIconId, labelId, matchesExtraFlags(typeMask));
    }

    /**
     * True when every bit of flags is present in the argument: SAVE (0x40) passes for 0x41 and
     * fails for 0x20.
     */
    public boolean matchesFlags(int flagsToMatch) {
        return (flagsToMatch & flags) == flags;
    }

    /**
     * Returns commandTypes.length + 1 groups: one per command type in order, then the group from
     * createMenuCommand. commandTypes must be non-null, so this cannot serve MENU.
     */
    public List<CommandGroup> buildCommands(GroupContext c, String listName, String uniqueId, List<String> supportedLanguage, HashMap<String, String> map, CommandGroup.CommandListener listener, MenuType menuType) {
        ArrayList<CommandGroup> result = new ArrayList<>();
        for(CommandType ct : commandTypes) result.add(ct.createGroup(c,listName,uniqueId,supportedLanguage,map, menuType == MenuType.LIST_PROCESS,listener,menuType));
        result.add(createMenuCommand(c,listName,uniqueId,supportedLanguage,listener,menuType));
        return result;
    }

    /**
     * Same iteration without the trailing menu group. MenuType.buildItems calls it and passes
     * whether the type is LIST_PROCESS.
     */
    public List<CommandGroup> buildCommandsFor(GroupContext c, HashMap<String, String> connectionMap, boolean isNonConnectedProcessList) {
        ArrayList<CommandGroup> result = new ArrayList<>();
        for(CommandType ct : commandTypes) result.add(ct.buildGroup(c,connectionMap, isNonConnectedProcessList));
        return result;
    }

    public int getDescId() {
        return descId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getTitleId() {
        return titleId;
    }

    public boolean isAddEntry() {
        return this == ADD_ENTRY_STANDARD || this == ADD_ENTRY_RUNTIME;
    }

    public boolean isBack() {
        return this == FORM_BACK || this == REPORT_BACK;
    }

    /**
     * The int argument is a bit mask, not a MenuType; CLEAR's 0x20 passes for 0x21 and fails for
     * 0x01.
     */
    public boolean matchesExtraFlags(int menuType) {
        return (menuType & flagsExtra) == flagsExtra;
    }

    /**
     * MenuType masks are single bits, so this tests whether groupId has that bit: 10 & 8 == 8
     * makes SAVE available in FORM_RUNTIME.
     */
    public boolean isAvailableIn(MenuType menuType) {
        return (groupId & menuType.mask) == menuType.mask;
    }

    /**
     * Membership is fixed by identity, not by flags or commands, so a new constant belongs here
     * only if it is added to this list.
     */
    public boolean isReplaceLike() {
        return this == SAVE_CLEAR || this == REPLACE || this == ADD_ENTRY_STANDARD || this == ADD_ENTRY_RUNTIME;
    }

    /**
     * These are the two constants that pair SAVE_RECORD with BACK; SAVE_AS_NEW also ends with BACK
     * but is not included.
     */
    public boolean isSaveLike() {
        return this == SAVE || this == REPLACE_RETURN;
    }
}
