/*
 * Enumerates the command parameter kinds, binding each constant to a ParamKind plus a background
 * drawable id and a text color id. Only STRING_BKUP_FILE also carries four hint resource ids;
 * every other constant gets -1 for them. createCommand builds a default Param for a constant from
 * a map of menu keys, looking up form titles and field names through FormStore and FormItemsDao,
 * and it returns null whenever a required key or lookup comes back empty. applyParams,
 * applyValues, parseCommands, render, writeTo, checkCommand and execute all delegate to the
 * constant's ParamKind, so per-kind behaviour lives there.
 */
package com.garvalio.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.ColorIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.o.param.AskDeleteParam;
import com.garvalio.o.param.EquationParam;
import com.garvalio.o.param.FieldParam;
import com.garvalio.o.param.FormParam;
import com.garvalio.o.param.GroupVarParam;
import com.garvalio.o.param.LayoutParam;
import com.garvalio.o.param.MenuParam;
import com.garvalio.o.param.OverwriteFileParam;
import com.garvalio.o.param.OverwriteOption;
import com.garvalio.o.param.Param;
import com.garvalio.o.param.ParamContext;
import com.garvalio.o.param.ParamKind;
import com.garvalio.o.param.ReportParam;
import com.garvalio.o.param.ShowKeyboardParam;
import com.garvalio.o.param.StringParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.DatabaseAccessor;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.FormStore;
import com.garvalio.database.ListSortStore;
import com.garvalio.form.items.LinkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constants are resolved by exact name in fromName, so renaming one changes which stored strings
 * map to it.
 */
public enum CommandParam {
    FORM_ALONE1(ParamKind.FORM, DrawableIds.formname_only_background, ColorIds.formNameText),
    FORM_ALONE2(ParamKind.FORM, DrawableIds.formname_only_background, ColorIds.formNameText),
    FORM_FIELD1(ParamKind.FORM, DrawableIds.formname_background, ColorIds.formNameText),
    FORM_FIELD2(ParamKind.FORM, DrawableIds.formname_background, ColorIds.formNameText),
    FORM_REPORT(ParamKind.FORM, DrawableIds.formname_background, ColorIds.formNameText),
    FORM_LAYOUT(ParamKind.FORM, DrawableIds.formname_background, ColorIds.formNameText),
    FORM_EQUATION(ParamKind.FORM, DrawableIds.formname_background, ColorIds.formNameText),
    FIELD_ALL1(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_ALL2(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_ALL_TEMP1(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_ALL_TEMP_REMOTES2(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_CTR_ALL2(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_CTR_LABEL(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_MATH(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_PICTURE(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_NUM_EQUATION(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_TEXT_EQUATION(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    FIELD_BARCODE_ENABLED(ParamKind.FIELD, DrawableIds.fieldname_shadow_bkg, ColorIds.fieldNameText),
    REPORT(ParamKind.STD_REPORT, DrawableIds.report_background, ColorIds.reportName),
    QUERY(ParamKind.QUERY, DrawableIds.filter_center_background, ColorIds.filterName),
    FORM_QUERY(ParamKind.QUERY, DrawableIds.filter_center_background, ColorIds.filterName),
    PDF_REPORT(ParamKind.PDF_REPORT, DrawableIds.report_background, ColorIds.reportName),
    LAYOUT(ParamKind.LAYOUT, DrawableIds.layout_background_bot, ColorIds.layoutName),
    LAYOUT_LINK(ParamKind.LAYOUT, DrawableIds.layout_background_top, ColorIds.layoutName),
    MENU_FORM(ParamKind.MENU, DrawableIds.menu_background, ColorIds.menuName),
    MENU_TABLE_REPORT(ParamKind.MENU, DrawableIds.menu_background, ColorIds.menuName),
    MENU_REPORT(ParamKind.MENU, DrawableIds.menu_background, ColorIds.menuName),
    MENU_LAYOUT(ParamKind.MENU, DrawableIds.menu_background_bottom, ColorIds.menuName),
    PROCESSES(ParamKind.PROCESS, DrawableIds.process_background, ColorIds.white),
    EQUATION(ParamKind.EQUATION, DrawableIds.equation_background, ColorIds.black),
    IF_TEST(ParamKind.EQUATION, DrawableIds.test_background, ColorIds.black),
    RPT_FORMAT(ParamKind.REPORT_FORMAT, DrawableIds.report_format_background, ColorIds.black),
    PIC_ROTATE(ParamKind.PICTURE_ROTATE, DrawableIds.param_top_background, ColorIds.black),
    PIC_CROP(ParamKind.PICTURE_CROP, DrawableIds.param_bottom_background, ColorIds.black),
    ASK_DELETE(ParamKind.ASK_DELETE, DrawableIds.param_single_background, ColorIds.black),
    INTENT_ACTION(ParamKind.INTENT, DrawableIds.report_format_background, ColorIds.black),
    COMMANDS(ParamKind.COMMAND, DrawableIds.param_single_background, ColorIds.darkblue),
    GROUP_VAR(ParamKind.GROUP_VAR, DrawableIds.group_var_background, ColorIds.black),
    SOUND(ParamKind.SOUND, DrawableIds.sound_background, ColorIds.white),
    ALERT(ParamKind.ALERT, DrawableIds.param_alert_bkg, ColorIds.white),
    /**
     * STRING_BKUP_FILE is the only constant built with the seven-argument constructor, so it is
     * the only one whose hint getters return real resource ids.
     */
    STRING_BKUP_FILE(ParamKind.STRING, DrawableIds.param_string, ColorIds.darkblue, ResourceIds.enterBackupFilename,
            ResourceIds.enterFilename, ResourceIds.backupGroupFile, ResourceIds.backupGroupHelp),
    OVERWRITE_FILE(ParamKind.OVERWRITE_FILE, DrawableIds.param_single_background, ColorIds.black),
    SHOW_KBD(ParamKind.SHOW_KBD, DrawableIds.param_bottom_background, ColorIds.black),
    SEND_REPORT(ParamKind.SEND_REPORT, DrawableIds.param_alert_bkg, ColorIds.white);

    private final int background;
    public final ParamKind type;
    /**
     * These four hint ids hold -1 for every constant except STRING_BKUP_FILE.
     */
    private final int backupFilenameHint;
    private final int filenameHint;
    private final int backupGroupFile;
    private final int backupGroupHelp;
    private final int textColor;

    CommandParam(ParamKind type, int background, int textColor) {
        // -1 marks each of the four hint ids as unset.
        this(type, background, textColor, -1, -1, -1, -1);
    }

    CommandParam(ParamKind type, int background, int textColor, int backupFilenameHint, int filenameHint,
                 int backupGroupFile, int backupGroupHelp) {
        this.type = type;
        this.background = background;
        this.textColor = textColor;
        this.backupFilenameHint = backupFilenameHint;
        this.filenameHint = filenameHint;
        this.backupGroupFile = backupGroupFile;
        this.backupGroupHelp = backupGroupHelp;
    }

    /**
     * A null or empty name returns defaultType directly. An unknown name makes valueOf throw
     * IllegalArgumentException, which is swallowed, so defaultType is returned as well. valueOf is
     * case-sensitive: "FORM_ALONE1" yields FORM_ALONE1, while "form_alone1" yields defaultType.
     */
    public static CommandParam fromName(String type, CommandParam defaultType) {
        try {
            if (TextUtils.isEmpty(type))
                return defaultType;
            return CommandParam.valueOf(type);
        } catch (IllegalArgumentException e) {
        }
        return defaultType;
    }

    /**
     * Builds a default param from catMethod's keys and returns null for constants with no builder
     * or when a lookup fails, so callers must handle null. current_phone is read only by
     * ASK_DELETE.
     */
    public Param createCommand(boolean isRemote, GroupAccess access, HashMap<String, String> catMethod, boolean current_phone) {
        String name;
        switch (this) {
            case REPORT:
                String reportFormname;
                // The accessor is opened before the lookups and released in the finally block, so
                // it is returned even if either lookup throws.
                DatabaseAccessor dbAccessor = ListSortStore.open(access);
                try {
                    // The value under LOCAL_FORM_KEY is first turned into a sync id, and that sync
                    // id is then used to fetch the first name for the report.
                    String normalized = FormStore.getSyncIdByDbName(access.sysAccess, catMethod.get(MenuAction.LOCAL_FORM_KEY));
                    reportFormname = ListSortStore.getFirstName(access, normalized);
                } finally {
                    dbAccessor.release();
                }
                return new ReportParam(REPORT, false, reportFormname, "Default");
            // These cases read LOCAL_FORM_KEY. The two log lines tell a missing key apart from a
            // key whose title lookup came back empty.
            case FORM_REPORT:
            case FORM_ALONE1:
            case FORM_FIELD1:
            case FORM_EQUATION:
                name = catMethod.get(MenuAction.LOCAL_FORM_KEY);
                if (!TextUtils.isEmpty(name)) {
                    String dbName = FormStore.getTitleByDbName(access, name);
                    if (!TextUtils.isEmpty(dbName))
                        return new FormParam(this, isRemote, name, dbName);
                    Log.d("SF", name() + " formName empty ");
                } else {
                    Log.d("SF", name() + " formDbName empty ");
                }
                return null;
            // These cases read REMOTE_FORM_KEY and behave like FORM_FIELD2 below, returning null
            // without logging.
            case FORM_LAYOUT:
            case FORM_ALONE2:
                name = catMethod.get(MenuAction.REMOTE_FORM_KEY);
                if (!TextUtils.isEmpty(name)) {
                    String dbName = FormStore.getTitleByDbName(access, name);
                    if (!TextUtils.isEmpty(dbName))
                        return new FormParam(this, isRemote, name, dbName);
                }
                return null;
            case FORM_FIELD2:
                name = catMethod.get(MenuAction.REMOTE_FORM_KEY);
                if (!TextUtils.isEmpty(name)) {
                    String dbName = FormStore.getTitleByDbName(access, name);
                    if (!TextUtils.isEmpty(dbName))
                        return new FormParam(this, isRemote, name, dbName);
                }
                return null;
            // Field params for these constants resolve the form and field from the LOCAL_ keys.
            case FIELD_BARCODE_ENABLED:
            case FIELD_NUM_EQUATION:
            case FIELD_TEXT_EQUATION:
            case FIELD_PICTURE:
            case FIELD_ALL1:
            case FIELD_CTR_LABEL:
            case FIELD_MATH:
            case FIELD_ALL_TEMP1:
                return buildParam(access, MenuAction.LOCAL_FORM_KEY, MenuAction.LOCAL_FIELD_KEY, catMethod, isRemote);
            // These constants resolve the form and field from the REMOTE_ keys instead.
            case FIELD_CTR_ALL2:
            case FIELD_ALL2:
            case FIELD_ALL_TEMP_REMOTES2:
                return buildParam(access, MenuAction.REMOTE_FORM_KEY, MenuAction.REMOTE_FIELD_KEY, catMethod, isRemote);
            case EQUATION:
                // The map key is the constant's own name, "EQUATION".
                name = catMethod.get(EQUATION.name());
                if (!TextUtils.isEmpty(name))
                    return new EquationParam(this, isRemote, name);
                return null;
            case GROUP_VAR:
                name = catMethod.get(GROUP_VAR.name());
                if (!TextUtils.isEmpty(name))
                    return new GroupVarParam(this, isRemote, name);
                return null;
            case ASK_DELETE:
                // catMethod is not consulted for this case.
                return AskDeleteParam.createFor(current_phone);
            case LAYOUT_LINK:
            case LAYOUT:
                return LayoutParam.createCurrentDefault(this);
            case MENU_FORM:
            case MENU_TABLE_REPORT:
            case MENU_REPORT:
            case MENU_LAYOUT:
                return new MenuParam(this, isRemote, MenuParam.MenuType.STANDARD);
            case STRING_BKUP_FILE:
                return new StringParam(STRING_BKUP_FILE, isRemote, "GroupBackup");
            case OVERWRITE_FILE:
                return new OverwriteFileParam(isRemote, OverwriteOption.OVERWRITE);
            case SHOW_KBD:
                return ShowKeyboardParam.createDefault();
            // SOUND, PROCESSES and IF_TEST, along with every constant not listed above (for
            // example QUERY, PDF_REPORT, ALERT, COMMANDS), produce null.
            case SOUND:
            case PROCESSES:
            case IF_TEST:
            default:
                return null;
        }
    }

    /**
     * Returns null when the form name, its sync id or the field title is empty. The prompt and db
     * name come from FormItemsDao first, then fall back to the map's LOCAL_FLD_DISP_NAME_KEY and
     * LOCAL_FLD_DB_NAME_KEY, whichever formKey was passed. Both values must end up non-empty for a
     * FieldParam to be built.
     */
    private FieldParam buildParam(GroupAccess access, String formKey, String fieldKey, HashMap<String, String> catMethod, boolean isRemote) {
        String formName = catMethod.get(formKey);
        if (TextUtils.isEmpty(formName))
            return null;
        String fieldTitle = catMethod.get(fieldKey);
        String formDbName = FormStore.getSyncIdByDbName(access.sysAccess, formName);
        if (TextUtils.isEmpty(formDbName) || TextUtils.isEmpty(fieldTitle))
            return null;
        // The finally block releases the DAO on every exit from the try, including the return of
        // the built FieldParam.
        FormItemsDao formItemsDao = FormItemsDao.create(access);
        try {
            String prompt = formItemsDao.getPromptOrTitle(formDbName, fieldTitle);
            if (TextUtils.isEmpty(prompt))
                prompt = catMethod.get(MenuAction.LOCAL_FLD_DISP_NAME_KEY);
            String db_name = formItemsDao.getDbnameByTitle(formDbName, fieldTitle);
            if (TextUtils.isEmpty(db_name))
                db_name = catMethod.get(MenuAction.LOCAL_FLD_DB_NAME_KEY);
            if (!TextUtils.isEmpty(prompt) && !TextUtils.isEmpty(db_name))
                return new FieldParam(this, isRemote, fieldTitle, prompt, db_name);
        } finally {
            formItemsDao.release();
        }
        return null;
    }

    public void applyParams(GroupAccess access, JSONObject catMethod, String ruleName) {
        // Delegates to the ParamKind, so every constant sharing a kind (for example all FORM_
        // constants) applies commands the same way.
        type.applyCommands(access, catMethod, ruleName);
    }

    public void applyValues(JSONObject catMethod, String key, String value) {
        type.putCommands(catMethod, key, value);
    }

    /**
     * Creates a param from the JSON object for each given entry; entries that fail to parse are skipped.
     */
    public static List<Param> parseCommands(CommandParam[] params, JSONObject catMethod) {
        // The result keeps the order of params and may be shorter than params when some entries
        // are skipped.
        ArrayList<Param> result = new ArrayList<>();
        for (CommandParam param : params)
            try {
                // Only JSONException is caught; any other exception thrown by createParam
                // propagates out of this method.
                result.add(param.getType().createParam(param, catMethod));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return result;
    }

    public void render(ParamContext paramContext, Param paramItem, Param.ParamListView listView) {
        // Passes this constant along so the shared ParamKind knows which CommandParam it is
        // rendering.
        type.addListItems(paramContext, paramItem, this, listView);
    }

    public String writeTo(Context context, GroupAccess access, FileOutputStream out, int phoneRemote,
                          StringBuilder indent, List<String> commands, JSONObject catMethod, String paramKey)
            throws IOException {
        // Returns whatever the kind's writeParam returns; an IOException from the stream
        // propagates to the caller.
        return type.writeParam(context, access, out, phoneRemote, indent, commands, catMethod, paramKey);
    }

    public boolean checkCommand(GroupAccess access, JSONObject catMethod, ArrayList<String> errors,
                                LinkUtils.FormResolver linkResolver, String ruleName) {
        // The errors list and resolver are handed to the kind's parseCommand unchanged, and its
        // boolean is returned as is.
        return getType().parseCommand(access, catMethod, errors, linkResolver, ruleName);
    }

    public int getBackground() {
        return background;
    }

    public int getBackupFilenameHint() {
        return backupFilenameHint;
    }

    public int getFilenameHint() {
        return filenameHint;
    }

    public int getBackupGroupFile() {
        return backupGroupFile;
    }

    public int getBackupGroupHelp() {
        return backupGroupHelp;
    }

    public ParamKind getType() {
        return type;
    }

    public int getTextColor() {
        return textColor;
    }

    public void execute(CommandGroup context, JSONObject catMethod, boolean isRemote) throws JSONException {
        // A JSONException raised while reading catMethod propagates to the caller.
        getType().setParamFromJson(this, context, catMethod, isRemote);
    }

    /**
     * Only the four MENU_ constants have a group; any other constant throws
     * IllegalArgumentException, so call this only on menu params. MENU_FORM and MENU_LAYOUT share
     * FORM_RUNTIME.
     */
    public MenuType getMenuGroup() {
        switch (this) {
            case MENU_FORM:
            case MENU_LAYOUT:
                return MenuType.FORM_RUNTIME;
            case MENU_TABLE_REPORT:
                return MenuType.LIST_TABLE_RUNTIME;
            case MENU_REPORT:
                return MenuType.LIST_RUNTIME;
            default:
                throw new IllegalArgumentException("CommandParam.getMenuGroup for " + name());
        }
    }
}
