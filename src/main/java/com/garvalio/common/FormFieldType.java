/*
 * Categorises form fields, and each constant carries a string resource for its display label.
 * typeOfField switches on the stored data type: 0 goes through the item's entry format and flags,
 * 1 is always LABEL, and 2 asks the choice control for its category. These are the same numbers 0
 * and 2 as FormField's two source codes. ORDER_COMPARATOR sorts fields by the position of their
 * category in this declaration, then by order index, so reordering the constants changes the order
 * fields appear in.
 */
package com.garvalio.common;

import android.content.Context;

import com.garvalio.ResourceIds;
import com.garvalio.database.FormItemsDao;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.tablecontrol.ControlType;

import java.util.Comparator;

public enum FormFieldType {

    KEY(ResourceIds.formFieldKey),
    CONNECTION(ResourceIds.formFieldConnection),
    NUMBER(ResourceIds.formFieldNumber),
    DATETIME(ResourceIds.formFieldDateTime),
    TEXT(ResourceIds.formFieldText),
    CHECKBOX(ResourceIds.formFieldCheckbox),
    PICTURE(ResourceIds.formFieldPicture),
    SIGNATURE(ResourceIds.formFieldSignature),
    BUTTON(ResourceIds.formFieldButton),
    REMOTE(ResourceIds.formFieldRemote),
    TABLE(ResourceIds.formFieldTable),
    LABEL(ResourceIds.formFieldLabel),
    GLOBAL(ResourceIds.formFieldGlobal);

    /**
     * Looks the label up in the given context's resources on each call.
     */
    public String getLabel(final Context context) {
        return context.getString(stringResId);
    }

    private final int stringResId;

    FormFieldType(final int stringResId) {
        this.stringResId = stringResId;
    }

    public static FormFieldType typeOfField(final FormDbItem field) {
        switch (field.getDataType()) {
            case 0:
                return typeOfElement(field, field.getFormat());
            case 1:
                return LABEL;
            case 2:
                return typeOfChoices(field.getControlType());
            default:
                // Any data type other than 0, 1 or 2 ends here with an exception.
                throw new IllegalArgumentException("FormFieldType getType not found");
        }
    }

    public static FormFieldType typeOfChoices(final ControlType type) {
        return type.getCategory();
    }

    public static FormFieldType typeOfElement(final FormDbItem field, final EntryFormat format) {
        return typeOfDefinition(format, field.getFlags());
    }

    public static FormFieldType typeOfDefinition(final EntryFormat type, final int flags) {
        // Any of the unique, write-once or required flags, or a counter format, makes the field
        // KEY before the format is examined. For example, a FORMAT_TEXT field with the required
        // flag is KEY, not TEXT.
        if(FormItemsDao.isUnique(flags) || type.isCounter() || FormItemsDao.isWriteOnce(flags) || FormItemsDao.isRequired(flags)) {
            return KEY;
        }
        switch (type) {
            case FORMAT_TEXT:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_FILE:
                return TEXT;

            // Reached only when isCounter returned false for these two formats; they are still
            // classed as KEY.
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                return KEY;

            case FORMAT_INT:
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
            case _FORMAT_FLOAT_D1:
            case _FORMAT_FLOAT_D2:
            case _FORMAT_FLOAT_D3:
            case _FORMAT_FLOAT_D4:
            case _FORMAT_FLOAT_ANY:
                return NUMBER;

            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
            case FORMAT_TIME:
            case FORMAT_TIME24:
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                return DATETIME;

            case FORMAT_CHECKBOX_OFF:
            case FORMAT_CHECKBOX_ON:
                return CHECKBOX;

            case FORMAT_SIGNATURE:
                return SIGNATURE;

            case FORMAT_PICTURE:
                return PICTURE;

            // Formats not listed above throw instead of falling back to a default category.
            default: throw new IllegalArgumentException("FormFieldType getEntryType not found");
        }
    }

    public static Comparator<FormField> ORDER_COMPARATOR = new Comparator<FormField>() {
        @Override
        public int compare(FormField ff0, FormField ff1) {
            // Difference of the category ordinals; a negative result puts ff0 first. For example,
            // a KEY field comes before any TEXT field whatever their order indexes.
            final int d = ff0.getEntryType().ordinal() - ff1.getEntryType().ordinal();
            if(d == 0) {
                return ff0.getOrderIndex() - ff1.getOrderIndex();
            } else {
                return d;
            }
        }
    };

}
