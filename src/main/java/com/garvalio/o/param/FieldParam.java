/*
 * Refers to one form field by three names: field name, display name and database name, for
 * commands that take a field as their parameter. The static side loads choices through a
 * FieldLoadTask and reads the names from either a saved param JSON or a form item JSON. It also
 * prints a field reference into a text listing while checking that the field still exists in the
 * form. Identity rests on fieldName alone. writeExtra stores the names under the form-item keys
 * that fromFormJson reads.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.common.SailUtils;
import com.garvalio.adapters.FieldQueries;
import com.garvalio.commands.CommandParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.FormItemsDao;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldParam extends Param {

    final String fieldName;
    final String displayName;
    final String dbName;

    public FieldParam(CommandParam type, boolean enabled, String fieldName, String displayName,
                      String dbName) {
        super(type, enabled);
        this.fieldName = fieldName;
        this.displayName = displayName;
        this.dbName = dbName;
    }

    /**
     * Appends ".displayName (dbName)" to the caller's line; for example "Total" and "f_total" give
     * ".Total (f_total)". When a form GUID is given and a lookup by dbName returns null, an error
     * line is written and an entry is added to problems. Without a GUID, a note says the check was
     * skipped and problems is left alone.
     */
    public static void writeField(GroupAccess g, FileOutputStream os, int indent,
                                  StringBuilder lineBuilder,
                                  List<String> problems, JSONObject json, String formGuid) throws IOException {

        final String displayName = json.optString("displayName");
        final String dbName = json.optString("dbName");
        lineBuilder.append(".").append(displayName).append(" (").append(dbName).append(")");
        if (!TextUtils.isEmpty(formGuid)) {
            if (FormItemsDao.getFormItem(g, formGuid, dbName) == null) {
                SailUtils.writeIndentedLine(os, indent, ">>>>>>>>>>>>>>>>>> ERROR Field missing " + displayName + '(' + dbName + ')');
                problems.add("FIELD " + displayName + " (" + dbName + ") is missing from Form.");
            }
        } else {
            SailUtils.writeIndentedLine(os, indent, "Form Guid missing. Cannot verify if field exists.");
        }

    }

    public static void populateList(final ParamContext context, final Param forSelection,
                                    final CommandParam type,
                                    final ParamListView listView) {
        // execute() starts the task, which receives listView to fill; forSelection is not passed
        // to it.
        FieldQueries.FieldLoadTask task = new FieldQueries.FieldLoadTask(context, type, listView);
        task.execute();
    }

    public static FieldParam fromJson(JSONObject json, boolean enabled)
            throws JSONException {
        final String typeName = json.getString("type");
        CommandParam type = CommandParam.fromName(typeName, null);
        // Only these field types are accepted; any other name, or one fromName does not know,
        // throws.
        if (type == null || (type != CommandParam.FIELD_ALL1
                && type != CommandParam.FIELD_ALL2
                && type != CommandParam.FIELD_ALL_TEMP1
                && type != CommandParam.FIELD_ALL_TEMP_REMOTES2
                && type != CommandParam.FIELD_CTR_ALL2
                && type != CommandParam.FIELD_CTR_LABEL
                && type != CommandParam.FIELD_MATH
                && type != CommandParam.FIELD_PICTURE
                && type != CommandParam.FIELD_NUM_EQUATION
                && type != CommandParam.FIELD_TEXT_EQUATION
                && type != CommandParam.FIELD_BARCODE_ENABLED)) {
            throw new JSONException("FieldParam: Type not correct " + typeName);
        }
        // When "fieldName" is absent, the "guid" value is used instead; optString turns it into an
        // empty string if that key is missing too.
        String fieldName = json.optString("fieldName", null);
        if (fieldName == null) {
            fieldName = json.optString("guid");
        }

        // displayName is required and throws when missing, while dbName defaults to an empty
        // string.
        final String displayName = json.getString("displayName");
        final String dbName = json.optString("dbName");

        return new FieldParam(type, enabled, fieldName, displayName, dbName);
    }

    /**
     * Reads the keys written by writeExtra; fieldName and fieldDbName are required, and the result
     * is always enabled.
     */
    public static FieldParam fromFormJson(CommandParam type, JSONObject json) throws JSONException {
        final String fieldName = json.getString("fieldName");
        final String displayName = json.optString("fieldDisplayName");
        final String dbName = json.getString("fieldDbName");

        return new FieldParam(type, true, fieldName, displayName, dbName);
    }

    /***************************************************************************
     *
     * Overrides of Base Class
     *
     ***************************************************************************/

    @Override
    public JSONObject toJson()
            throws JSONException {
        JSONObject json = toJsonBase();
        json.put("fieldName", fieldName);
        json.put("displayName", displayName);
        json.put("dbName", dbName);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof FieldParam)) {
            return false;
        }
        FieldParam other = (FieldParam) o;
        // Type, enabled state and the other two names play no part, so two params with the same
        // fieldName are equal.
        return other.fieldName.equals(fieldName);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // fieldName must be non-null, or hashing throws.
        result = 31 * result + fieldName.hashCode();
        return result;
    }

    @Override
    public ListBoxObjectItem<Param> makeListBoxItem(Context context, boolean enabled) {
        // The row shows the display name as plain text, with -1 as the help id.
        return makeTextItem(enabled, getDisplayName(), -1);
    }

    @Override
    public boolean isMultiline() {
        return true;
    }

    @Override
    public void writeExtra(JSONObject json) throws JSONException {
        // Uses the "field…" key names rather than the ones toJson writes, so this output is read
        // by fromFormJson, not fromJson.
        json.put("fieldName", getFieldName());
        json.put("fieldDisplayName", getDisplayName());
        json.put("fieldDbName", getDbName());
    }

    @Override
    public String toString() {
        return "FieldParam " + displayName + " (" + fieldName + ")";
    }

    /***************************************************************************
     *
     * Getters/Setters
     *
     ***************************************************************************/

    public String getDbName() {
        return dbName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
