/*
 * Holds one field's prompt, title, column name, entry format and flags, and writes them into
 * ContentValues as a single form item row with a caller-supplied position, size and display order.
 * getDbName and getTitleOrPrompt fall back to the prompt when the column name or title is empty,
 * but writeToValues stores the raw title and column name. Size comes from the shared FormRenderer:
 * width from the format scaled by digit width, height from edit plus label height.
 */
package com.garvalio.form.items;

import android.content.ContentValues;
import android.text.TextUtils;

import com.garvalio.common.FormRenderer;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.database.DbUtils;
import com.garvalio.entry.format.EntryFormat;

/**
 * Describes a field to be written out as a form item.
 */
public class FieldSpec {

	private String prompt;
	private String title;
	/**
	 * Column name; stays null until setDbName is called.
	 */
	private String groupId;
	/**
	 * Defaults to text; the format decides the stored flags, the format key and getWidth.
	 */
	private EntryFormat format = EntryFormat.FORMAT_TEXT;
	private FormDbItem row;

	/**
	 * Fixed at construction from tableGuid and kept apart from the column name in groupId.
	 */
	private final String groupIdValue;

	private boolean required;
	private boolean readOnly;
	
	/** 
	 * @param prompt
	 * @param title
	 * @param tableGuid
	 */
	public FieldSpec(final String prompt, String title, final String tableGuid) {
		this.prompt = prompt;
		this.title = title;
		this.groupIdValue = tableGuid;
	}

	/**
	 * @param xPos
	 * @param yPos
	 * @param width
	 * @param height
	 * @param displayOrder 
	 * @param cv - to receive values
	 */
	public void writeToValues(int xPos, int yPos, int width, int height, int displayOrder, ContentValues cv) {
		// Clearing drops every key left by an earlier use of the same ContentValues, so any extra
		// key such as formid must be put after this call.
		cv.clear();

		final int properties = format.getSqlType();
		cv.put("flags", properties);
		/**
		 * This is the name viewable by user.
		 */
		DbUtils.putStringOrNull(cv, "title", this.title);
		/**
		 * This is the SQL level column name.
		 */
		DbUtils.putStringOrNull(cv, "dbname", this.groupId);

		// The prompt fills both the prompt and the hint columns.
		DbUtils.putStringOrNull(cv, "prompt", prompt);
		DbUtils.putStringOrNull(cv, "hint", prompt);

		cv.put("type", 0);
		DbUtils.putStringOrNull(cv, "format", format.getKey());

		cv.put("col_order", displayOrder);
		
		// Landscape and portrait get identical geometry.
		cv.put("xpos_land", xPos);
		cv.put("ypos_land", yPos);
		cv.put("height_land", height);
		cv.put("width_land", width);

		cv.put("xpos_port", xPos);
		cv.put("ypos_port", yPos);
		cv.put("height_port", height);
		cv.put("width_port", width);
	}

	public String getSeparator() {
		return " ";
	}

	public String getTableGuid() {
		return groupIdValue;
	}

	public String getDbName() {
		// Empty column name falls back to title, then prompt: null, "" and "Age" gives "Age".
		if (TextUtils.isEmpty(groupId)) {
			return getTitleOrPrompt();
		}
		return groupId;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getTitleOrPrompt() {
		if (TextUtils.isEmpty(title)) {
			return prompt;
		}
		return title;
	}

	public String getHint() {
		return null;
	}

	public String getDisplayHint() {
		return getHint();
	}

	public FormDbItem getRow() {
		return row;
	}

	public EntryFormat getFormat() {
		return format;
	}

	public int getItemHeight() {
		final FormRenderer renderer = FormRenderer.getInstance();
		return renderer.getEditHeight() + renderer.getLabelHeight();
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return null;
	}

	public String getPlaceholder() {
		return "?????";
	}

	public int getWidth() {
		return format.getScaleFactor(FormRenderer.getInstance().getDigitWidth());
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isLocked() {
		return false;
	}

	public boolean isValidChar(char c) {
		return false;
	}

	public void setDbName(String dbName) {
		this.groupId = dbName;
	}

	public void setFormat(EntryFormat sqlFormat) {
		this.format = sqlFormat;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public void setRow(FormDbItem formItemRow) {
		this.row = formItemRow;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * Leaves column name, format and required untouched.
	 */
	public void update(String prompt, String title, boolean readOnly) {
		this.prompt = prompt;
		this.title = title;
		this.readOnly = readOnly;
	}

}
