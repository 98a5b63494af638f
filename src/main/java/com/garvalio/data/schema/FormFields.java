package com.garvalio.data.schema;

import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;

/**
 * Looks up the definition of one field of a form.
 */
public class FormFields {

    /** A field found by {@link #findField}. */
    public static class FieldRef {
        private final FormDbItem field;

        FieldRef(FormDbItem field) {
            this.field = field;
        }

        public FormDbItem getField() {
            return field;
        }
    }

    /** The field fieldName of the form dbName, or null when the form or the field is missing. */
    public static FieldRef findField(GroupContext context, String dbName, String fieldName) {
        FormDb form = FormManager.getInstance().loadNoRemotes(context, dbName);
        FormDbItem field = form != null ? form.getFieldByKey(fieldName) : null;
        return field != null ? new FieldRef(field) : null;
    }
}
