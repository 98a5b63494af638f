/*
 * Represents a command parameter that points at a form by its database name, together with the
 * form's display name and an optional hash of its data set. Static helpers rewrite the JSON form
 * of such a parameter between storage shapes. updateForBackup swaps the local dbName for the
 * form's sync id, or for "this" when it names the form being backed up. resolveFormDbName reverses
 * that on restore, and renameDbName follows a form rename. fromJson and toJson round-trip an
 * instance, and equality and hashing use only the dbName.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.grouplist.ListLoaders;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FormParam extends Param {

    private final String dbName;
    final String formName;
    /**
     * Tells whether dataSetHash holds a real value. A separate flag is needed because any int,
     * zero included, can be a legitimate hash.
     */
    private boolean hasDataSetHash;
    private int dataSetHash;

    public FormParam(CommandParam type, boolean simpleBinding, String dbName,
                     String formName) {
        super(type, simpleBinding);
        this.dbName = dbName;
        this.formName = formName;
    }

    /**
     * The only place the hash is assigned, and it always raises the flag together with the value.
     */
    private void setDataSetHash(int hash) {
        dataSetHash = hash;
        hasDataSetHash = true;
    }

    /**
     * Prepares a stored param for a backup file by replacing the dbName key with formGuid, the
     * sync id looked up for the param's own dbName. When that id equals the dbName argument, the
     * literal "this" is written instead, so resolveFormDbName can map it back to whichever form is
     * being restored. A failed put is only logged, and then the remove below is not reached.
     */
    public static void updateForBackup(GroupAccess sysAccess, JSONObject container, String dbName) {
        // for backup files
        String paramDbName = container.optString("dbName");
        // formGuid keyed off name of form
        String formGuid = FormStore.getSyncIdByDbName(sysAccess.sysAccess, paramDbName);
        String value = dbName.equals(formGuid) ? "this" : formGuid;
        try {
            container.put("formGuid", value);
            container.remove("dbName");
        } catch (JSONException e) {
            Log.d("SF", "updateParamForBackup " + e.getMessage());
        }
    }

    public static void renameDbName(JSONObject container, String oldName, String dbName2) {
        String name = container.optString("dbName");
        // Only an exact match with oldName is rewritten; containers naming any other form are left
        // untouched.
        if (name.equals(oldName)) {
            try {
                container.put("dbName", dbName2);
            } catch (JSONException e) {
                Log.d("SF", "updateParamForNewName " + e.getMessage());
            }
        }
    }

    /**
     * Appends a readable description of a form param to paramText and returns its guid. A stored
     * formGuid is used as is, and only when it is absent is the guid looked up from dbName. With
     * neither key, it records an error and returns null.
     */
    public static String appendFormInfo(GroupAccess sysAccess, FileOutputStream outfs,
                                        int oldFormat, StringBuilder paramText, List<String> errors,
                                        JSONObject json) {
        String guid = json.optString("formGuid");
        String formName = json.optString("formName");
        String formDbName = null;
        if (TextUtils.isEmpty(guid)) {
            formDbName = json.optString("dbName");
            if (TextUtils.isEmpty(formDbName)) {
                errors.add("No Guild or dbName for " + formName);
                paramText.append(">>>>>>>>>>>>>>>>>> Form Missing " + formName);
                return null;
            }
            guid = FormStore.getSyncIdByDbName(sysAccess.sysAccess, formDbName);
        }
        // A non-empty formGuid never reaches the error branch, so this catches a dbName whose
        // lookup found no form; the empty or null guid is still returned.
        if (TextUtils.isEmpty(guid)) {
            errors.add("Form Not Found " + formName);
            paramText.append(">>>>>>>>>>>>>>>>>> Form Missing " + formName)
                    .append(" (" + formDbName + ")<<<<<<<<<<<<<<<<<<<");
        } else {
            paramText
                    .append(" " + formName + " (" + formDbName + ")");
        }
        return guid;
    }

    public static void showFormList(ParamContext pContext,
                                    Param parent, CommandParam parentType, ParamListView callback) {
        // When the parent is itself a FormParam, its dbName is passed to the loader as the owner
        // key; any other parent passes null.
        String ownerParamKey = parent != null && parent instanceof FormParam ? ((FormParam) parent).getDbName() : null;
        String itemSelection = CommandGroup.NAME_KEY;
        ListLoaders.loadFavoriteItems(pContext, parentType, false, ownerParamKey, itemSelection,
                callback);
    }

    /**
     * The restore-side inverse of updateForBackup, turning formGuid back into a local dbName.
     * "this" maps to currentDbName, and any other guid goes through the resolver. It returns true
     * only when the container now holds dbName and no longer holds formGuid.
     */
    public static boolean resolveFormDbName(GroupAccess sysAccess, JSONObject container,
                                            ArrayList<String> issues, LinkUtils.FormResolver resolver,
                                            String currentDbName) {
        String formGuid = container.optString("formGuid");
        // A container without formGuid always returns false. An issue is recorded only if dbName
        // is missing too, so an already-resolved container returns false silently.
        if (TextUtils.isEmpty(formGuid)) {
            if (TextUtils.isEmpty(container.optString("dbName"))) {
                issues.add("No Guild or dbName for " + container.optString("formName"));
            }
            return false;
        }
        String dbName;
        if (formGuid.equals("this")) {
            dbName = currentDbName;
        } else {
            dbName = resolver.lookupFormDb(sysAccess, formGuid);
        }
        if (TextUtils.isEmpty(dbName)) {
            issues.add("Remote Form " + container.optString("formName") + " is missing.");
            return false;
        }
        try {
            container.put("dbName", dbName);
            container.remove("formGuid");
            return true;
        } catch (JSONException e) {
            issues.add("ERROR: " + e.getMessage());
            return false;
        }
    }

    public static FormParam fromJson(JSONObject container, boolean enabled) throws JSONException {
        String type = container.getString("type");
        CommandParam commandParam = CommandParam.fromName(type, null);
        // Only form-related CommandParam types are accepted; an unknown type name, for which
        // fromName returns null, also throws.
        if (commandParam == null
            || (commandParam != CommandParam.FORM_ALONE1
            && commandParam != CommandParam.FORM_ALONE2
            && commandParam != CommandParam.FORM_FIELD1
            && commandParam != CommandParam.FORM_FIELD2
            && commandParam != CommandParam.FORM_REPORT
            && commandParam != CommandParam.FORM_LAYOUT
            && commandParam != CommandParam.FORM_EQUATION
            && commandParam != CommandParam.FIELD_TEXT_EQUATION
            && commandParam != CommandParam.FIELD_TEXT_EQUATION)) {
            throw new JSONException("FormParam: Type not correct " + type);
        }
        // dbName is required and getString throws when it is absent, while formName is optional.
        String dbName = container.getString("dbName");
        String formName = container.optString("formName");
        FormParam param = new FormParam(commandParam, enabled, dbName, formName);
        // The hash is restored only when present, so isDataSetHashSet survives a toJson/fromJson
        // round trip.
        if (container.has("dataSetHash")) {
            param.setDataSetHash(container.getInt("dataSetHash"));
        }
        return param;
    }

    /**
     * Reads the layout written by writeExtra, which uses the formDb key rather than dbName. Both
     * keys are required, and simpleBinding is always true.
     */
    public static FormParam fromFormJson(CommandParam paramType, JSONObject container) throws JSONException {
        String formName = container.getString("formName");
        String dbName = container.getString("formDb");
        CommandParam param = paramType;
        return new FormParam(param, true, dbName, formName);
    }

    public boolean isDataSetHashSet() {
        return hasDataSetHash;
    }

    /**
     * Stores the hash of the named form's data set, but only when it is a different form from
     * currentDbName and the context finds it; otherwise any earlier hash is kept. Example: dbName
     * "a" with currentDbName "b" takes the hash of data set "a", while currentDbName "a" changes
     * nothing.
     */
    public void updateDataSetHash(GroupContext context, String currentDbName) {
        if (!dbName.equals(currentDbName)) {
            FormDataSet formDataSet = context.getDataSetByName(dbName, 0);
            if (formDataSet != null) {
                setDataSetHash(formDataSet.hashCode());
            }
        }
    }

    @Override
    public boolean isMultiline() {
        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject container = toJsonBase();
        container.put("dbName", getDbName());
        container.put("formName", formName);
        if (hasDataSetHash) {
            container.put("dataSetHash", dataSetHash);
        }
        return container;
    }

    @Override
    public boolean equals(Object o) {
        // Only dbName is compared, matching hashCode; formName and the data-set hash play no part.
        if (o != null && o instanceof FormParam) {
            return ((FormParam) o).getDbName().equals(getDbName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return dbName.hashCode();
    }

    @Override
    public ListBoxObjectItem<Param> makeListBoxItem(Context context, boolean selected) {
        return makeTextItem(selected, getFormName(), -1);
    }

    @Override
    public void writeExtra(JSONObject container) throws JSONException {
        // Uses the formDb key, so this output is read back by fromFormJson, not by fromJson.
        container.put("formName", getFormName());
        container.put("formDb", getDbName());
    }

    @Override
    public String toString() {
        return "FormParam " + formName + " (" + getDbName() + ")";
    }

    public int getDataSetHash() {
        return dataSetHash;
    }

    public String getDbName() {
        return dbName;
    }

    public String getFormName() {
        return formName;
    }
}
