/*
 * Describes one form field as a parcelable value: its ids, label, hint, flags, a source code and a
 * raw string. Depending on the source code, the raw string names an entry format (code 0) or a
 * choice control (code 2). The matching object is parsed on first request and cached in a
 * non-final field. Neither cache is parcelled, so an unparcelled copy parses again. Equality uses
 * only fieldId and key, and the required and read-only checks and the display text go through the
 * lazily resolved definition or choice list.
 */
package com.garvalio.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannedString;

import com.garvalio.entry.format.EntryFormat;
import com.garvalio.tablecontrol.ControlType;
import com.garvalio.formula.ValueKind;

public class FormField implements Parcelable {

    final private String formId;
    final private String fieldId;
    final private String label;
    final private String key;
    final private String hint;
    final private int sourceType;
    final private int flags;
    final private String rawValue;

    private EntryFormat definition;
    private ControlType choiceList;
    final private FormFieldType entryType;
    final private ValueKind fieldType;

    /**
     * Secondary sort key, read by FormFieldType.ORDER_COMPARATOR after the entry type.
     */
    private int orderIndex;

    /**
     * Only source code 2 resolves anything; other codes return null without touching the cache.
     * The first call parses rawValue with ControlType.fromName, and later calls return the stored
     * result.
     */
    public ControlType getChoiceList() {
        if(sourceType == FormField.SOURCE_CHOICES) {
            if(choiceList == null) {
                choiceList = ControlType.fromName(rawValue, null);
            }
            return choiceList;
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    public SpannedString getSpannedLabel() {
        return SpannedString.valueOf(getLabel());
    }

    /**
     * Works like getChoiceList, but for source code 0: it resolves rawValue once with
     * EntryFormat.fromKey and caches it. Other codes give null.
     */
    public EntryFormat getDefinition() {
        if(sourceType == FormField.SOURCE_ELEMENT) {
            if(this.definition == null) {
                definition = EntryFormat.fromKey(rawValue, null);
            }
            return definition;
        }
        return null;
    }

    public String getHint() {
        return hint;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof FormField)) {
            return false;
        }
        final FormField other = (FormField)o;
        // Both fieldId and key must be non-null here, or this throws NullPointerException.
        // hashCode uses the same two fields, so equal objects hash equally.
        return(other.fieldId.equals(this.fieldId) && other.key.equals(this.key));
    }

    @Override
    public int hashCode() {
        return 31 * fieldId.hashCode() + key.hashCode();
    }

    /**
     * Maps the two plain kinds to their field variants (NUMBER to NUM_FIELD, TEXT to TEXT_FIELD)
     * and passes every other kind through unchanged.
     */
    public ValueKind getDisplayType() {
        final ValueKind vt = getFieldType();
        switch (vt) {
            case NUMBER: return ValueKind.NUM_FIELD;
            case TEXT: return ValueKind.TEXT_FIELD;
            default: return vt;
        }
    }

    public FormFieldType getEntryType() {
        return entryType;
    }

    /**
     * Source code 0 gives the format title, code 2 gives the control label, and any other code
     * gives an empty string.
     */
    public String getDisplayText(final Context context) {
        switch (sourceType) {
            case FormField.SOURCE_ELEMENT:
                return getDefinition().getTitle();
            case FormField.SOURCE_CHOICES:
                return getChoiceList().getLabel(context);
            default:
                return "";
        }
    }

    public String getKey() {
        return key;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public FormField(final String formId,
                      final String fieldId,
                      final String label,
                      final String key,
                      final String hint,
                      final int sourceType,
                      final int flags,
                      final String rawValue,
                      final ValueKind fieldType,
                      final FormFieldType entryType) {
        this.formId = formId;
        this.fieldId = fieldId;
        this.label = label;
        this.key = key;
        this.hint = hint;
        this.sourceType = sourceType;
        this.flags = flags;
        this.rawValue = rawValue;
        this.fieldType = fieldType;
        this.entryType = entryType;
    }

    public ValueKind getFieldType() {
        return fieldType;
    }

    /**
     * Returns false whenever no definition applies, which includes every choice-list field.
     */
    public boolean isRequired() {
        final EntryFormat format = getDefinition();
        if(format != null) {
            return format.isRequired();
        }
        return false;
    }

    public boolean isReadOnly() {
        final EntryFormat format = getDefinition();
        if(format != null) {
            return format.isNullable();
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(formId);
        parcel.writeString(fieldId);
        parcel.writeString(label);
        parcel.writeString(key);
        parcel.writeString(hint);
        parcel.writeInt(sourceType);
        parcel.writeInt(flags);
        parcel.writeString(rawValue);
        parcel.writeString(fieldType.name());
        parcel.writeString(entryType.name());
    }

    private FormField(final Parcel parcel) {
        formId = parcel.readString();
        fieldId = parcel.readString();
        label = parcel.readString();
        key = parcel.readString();
        hint = parcel.readString();
        sourceType = parcel.readInt();
        flags = parcel.readInt();
        rawValue = parcel.readString();
        // valueOf throws IllegalArgumentException if the parcelled name is not a constant of the
        // enum.
        fieldType = ValueKind.valueOf(parcel.readString());
        entryType = FormFieldType.valueOf(parcel.readString());
    }

    public static final Parcelable.Creator<FormField> CREATOR = new Parcelable.Creator<FormField>() {
        public FormField createFromParcel(final Parcel parcel) {
            return new FormField(parcel);
        }

        public FormField[] newArray(final int size) {
            return new FormField[size];
        }
    };

    /**
     * Source codes compared against sourceType; code 1 and any other value get neither a
     * definition nor a choice list.
     */
    private static final int SOURCE_ELEMENT = 0;
    private static final int SOURCE_CHOICES = 2;

}
