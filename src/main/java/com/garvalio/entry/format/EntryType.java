/*
 * Lists the entry types a form field can take, each tied to a label string, a help string and the
 * ValueKind used for its value. Three methods judge a change of type: canConvert gives a yes or
 * no, getCanConvertString gives a refusal message or null, and getConversionString gives a warning
 * about possible failure or encoding, or null. The messages read as converting toType's kind into
 * this kind, so toType plays the part of the current type.
 */
package com.garvalio.entry.format;

import android.content.Context;

import com.garvalio.R;
import com.garvalio.formula.ValueKind;

public enum EntryType {

	/**
	 * DATE, TIME, TIMESTAMP and CHECKBOX share the NUMBER value kind with the numeric types;
	 * SIGNATURE has none.
	 */
	TEXT(R.string.ETG_Text, R.string.help_TEXT, ValueKind.TEXT),
	INTEGER(R.string.ETG_Integer, R.string.help_INTEGER, ValueKind.NUMBER),
	NUMBER(R.string.ETG_Number, R.string.help_NUMBER, ValueKind.NUMBER),
	DATE(R.string.ETG_Date, R.string.help_DATE, ValueKind.NUMBER),
	TIME(R.string.ETG_Time, R.string.help_TIME, ValueKind.NUMBER),
	TIMESTAMP(R.string.ETG_Timestamp, R.string.help_TIMESTAMP, ValueKind.NUMBER),
	CHECKBOX(R.string.ETG_Checkbox, R.string.help_CHECKBOX, ValueKind.NUMBER),
	SIGNATURE(R.string.ETG_Signature, R.string.help_SIGNATURE, ValueKind.NONE),
	PICTURE(R.string.ETG_Picture, R.string.help_PICTURE, ValueKind.PIC_FIELD);

	private final int labelRes;
	private final int helpRes;
	public int getHelpRes() {
		return helpRes;
	}
	private final ValueKind typeGroup;
	
	EntryType(int labelRes, int helpRes, ValueKind typeGroup) {
		this.labelRes = labelRes;
		this.helpRes = helpRes;
		this.typeGroup = typeGroup;
	}

	/**
	 * Resolves the label through the given Context, so it follows that context's resources and
	 * locale.
	 */
	public String getLabel(Context context) { return context.getString(labelRes);	}
	public ValueKind getTypeGroup() { return typeGroup; }

	/**
	 * Null or an equal type always passes; otherwise each constant has its own table of allowed
	 * partners, e.g. DATE with toType TIMESTAMP is true but with TIME is false, and PICTURE and
	 * SIGNATURE refuse everything else.
	 */
	public boolean canConvert(EntryType toType) {
		if (toType == null || toType == this) return true;

		switch (this) {
		case TEXT:
		case INTEGER:
		case NUMBER:
			switch (toType) {
			case TEXT:
			case INTEGER:
			case NUMBER:
			case TIME:
			case TIMESTAMP:
			case DATE:
			case CHECKBOX:
				return true;
			case PICTURE:
			case SIGNATURE:
				return false;
			}
			break;
		// TIME and DATE accept only numbers, text and timestamps, while TIMESTAMP below also
		// accepts DATE and TIME.
		case TIME:
			switch (toType) {
			case INTEGER:
			case NUMBER:
			case TEXT:
			case TIMESTAMP:
				return true;
			case TIME:
			case DATE:
			case CHECKBOX:
			case PICTURE:
			case SIGNATURE:
				return false;
			}
			break;
		case DATE:
			switch (toType) {
			case INTEGER:
			case NUMBER:
			case TEXT:
			case TIMESTAMP:
				return true;
			case TIME:
			case DATE:
			case CHECKBOX:
			case PICTURE:
			case SIGNATURE:
				return false;
			}
			break;
		case TIMESTAMP:
			switch (toType) {
			case INTEGER:
			case NUMBER:
			case TEXT:
			case DATE:
			case TIME:
				return true;
			case CHECKBOX:
			case PICTURE:
			case TIMESTAMP:
			case SIGNATURE:
				return false;
			}
			break;
		case CHECKBOX:
			switch (toType) {
			case INTEGER:
			case NUMBER:
			case TEXT:
				return true;
			case CHECKBOX:
			case DATE:
			case TIME:
			case TIMESTAMP:
			case PICTURE:
			case SIGNATURE:
				return false;
			}
			break;
		case PICTURE:
			return false;
		case SIGNATURE:
			return false;
		}
		
		
		// Reached only if a constant falls through every switch, such as one added to the enum
		// without a case here.
		throw new IllegalArgumentException(
				"EntryTypeGroup: canConvert missing.");
	}

	/**
	 * Returns null when the change is allowed and a user-facing reason otherwise; unlike
	 * canConvert it has no null check, and switching on a null toType throws NullPointerException.
	 */
	public String getCanConvertString(EntryType toType) {
		if (toType == this)
			return null;

		switch (this) {
		case INTEGER:
		case NUMBER:
			switch (toType) {
			case SIGNATURE:
				return "You cannot convert a Signature to a Number.";
			case PICTURE:
				return "You cannot convert a Picture to a Number.";
			default:
				return null;
			}
		case TEXT:
			switch (toType) {
			case SIGNATURE:
				return "You cannot convert a Signature to Text.";
			case PICTURE:
				return "You cannot convert a Picture to Text.";
			default:
				return null;
			}
		// Every constant is listed here without a default; TIME itself never reaches this switch
		// because of the equality check above.
		case TIME:
			switch (toType) {
			case INTEGER:
			case NUMBER:
			case TEXT:
			case TIMESTAMP:
				return null;
			case DATE:
				return "You cannot convert a Date to a Time.";
			case CHECKBOX:
				return "You cannot convert a CheckBox to a Time.";
			case SIGNATURE:
				return "You cannot convert a Signature to a Time.";
			case PICTURE:
				return "You cannot convert a Picture to a Time.";
			}
			break;
		case DATE:
			switch (toType) {
			case TIME:
				return "You cannot convert a Time to a Date.";
			case CHECKBOX:
				return "You cannot convert a CheckBox to a Date.";
			case SIGNATURE:
				return "You cannot convert a Signature to a Date.";
			case PICTURE:
				return "You cannot convert a Picture to a Date.";
			default:
				return null;
			}
		case CHECKBOX:
			switch (toType) {
			case TIME:
				return "You cannot convert a Time to a CheckBox.";
			case TIMESTAMP:
				return "You cannot convert a Timestamp to a CheckBox.";
			case DATE:
				return "You cannot convert a Date to a CheckBox.";
			case SIGNATURE:
				return "You cannot convert a Signature to a CheckBox.";
			case PICTURE:
				return "You cannot convert a Picture to a CheckBox.";
			default:
				return null;
			}
		case TIMESTAMP:
			switch (toType) {
			case CHECKBOX:
				return "You cannot convert a CheckBox to a Timestamp.";
			case SIGNATURE:
				return "You cannot convert a Signature to a Timestamp.";
			case PICTURE:
				return "You cannot convert a Picture to a Timestamp.";
			default:
				return null;
			}
		// PICTURE and SIGNATURE refuse every other type without looking at toType.
		case PICTURE:
			return "You cannot convert to a Picture.";
		case SIGNATURE:
			return "You cannot convert to a Signature.";
		}
		
		// Only reachable when a constant has no case, as after adding one to the enum.
		throw new IllegalArgumentException(
				"EntryTypeGroup: getCanConvertString missing.");
	}

	/**
	 * Returns a warning for a permitted change that may fail or re-encode the value, "Can't
	 * Convert" for refused pairs, or null when nothing needs saying; a TEXT target accepts
	 * anything silently.
	 */
	public String getConversionString(EntryType toType, EntryFormat format) {
		if (toType == this) return null;

		switch (this) {
		case TEXT:
			return null;
		case INTEGER:
		case NUMBER:
			// Number targets explain how each source is encoded, e.g. a Time becomes minutes in
			// the day and a Checkbox 0 or 1.
			switch (toType) {
			case TEXT:
				return "Converting Text to a Number may fail if the text is not a number.";
			case INTEGER:
			case NUMBER:
				return null;
			case TIME:
				return "Converting a Time to a Number will convert as the minutes in the day.";
			case TIMESTAMP:
				return "Converting a Timestamp to a Number will convert as UTC seconds.";
			case DATE:
				return "Converting a Date to a Number will convert as the Julian day.";
			case CHECKBOX:
				return "Converting a Checkbox to a Number will convert as 0 or 1.";
			case PICTURE:
				return "You cannot Converting a Picture to a Number.";
			case SIGNATURE:
				return "You cannot Converting a Signature to a Number.";
			}
			break;
		case DATE:
			switch (toType) {
			case INTEGER:
			case NUMBER:
				return "Converting a number to a Date may fail if the number is not a Julian day.";
			case TEXT:
				// Several messages carry HTML line-break tags, so they split into two lines only
				// where shown as HTML.
				return "Converting Text to a Date may fail if the text is not a date.<br>The text needs to be in the same date format as the date field.";
			case TIMESTAMP:
				return null;
			case DATE:
				return null;
			case TIME:
			case CHECKBOX:
			case PICTURE:
			case SIGNATURE:
				return "Can't Convert";
			}
			break;
		case TIME:
			switch (toType) {
			case INTEGER:
			case NUMBER:
				return "Converting a number to a Time may fail if the number is not the minutes in the day.";
			case TEXT:
				return "Converting Text to a Time may fail if the text is not a time.<br>The text needs to be in the format HH:MM or HH:MM pm";
			case TIMESTAMP:
			case TIME:
				return null;
			case DATE:
			case CHECKBOX:
			case PICTURE:
			case SIGNATURE:
				return "Can't Convert";
			}
			break;
		// TIMESTAMP returns null for CHECKBOX, PICTURE and SIGNATURE, which canConvert refuses, so
		// a null here does not by itself mean the change is allowed.
		case TIMESTAMP:
			switch (toType) {
			case INTEGER:
			case NUMBER:
				return "Converting a number to a Time may fail if the number is not UTC seconds.";
			case TEXT:
				return "Converting Text to a Time may fail if the text is not a time.<br>The text needs to be in the format MM/DD/YYYY HH:MM or MM/DD/YYYY HH:MM pm";
			case DATE:
				return "Converting a Date to Timestamp will set time to Midnight";
			case TIME:
			case CHECKBOX:
			case PICTURE:
			case TIMESTAMP:
			case SIGNATURE:
				return null;
			}
			break;
		case CHECKBOX:
			switch (toType) {
			case TEXT:
				return "Converting Text to a Checkbox.<br>Y or positive number = checked otherwise not checked.";
			case INTEGER:
			case NUMBER:
				return "Converting a Number to a Checkbox.<br>0 = false, otherwise checked.";
			case TIME:
			case DATE:
			case TIMESTAMP:
			case PICTURE:
			case SIGNATURE:
				return "Can't Convert";
			}
			break;
		case PICTURE:
			return "You cannot Converting to a Picture.";
		case SIGNATURE:
			return "You cannot Converting to a Signature.";
		}
		
		throw new IllegalArgumentException(
				"EntryTypeGroup: getConversionString missing.");
	}

}
