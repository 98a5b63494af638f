/*
 * Exposes a FieldSpec as a report column. The caption, names, hint, prompt, format and character
 * checks are read from the spec, and setRange writes name, title and operator back into it. The
 * column offers no aggregates, no filter and no key, and it neither binds a field nor draws
 * anything. Asking it for aggregate text, its key, a binder or a click action throws instead of
 * returning a value.
 */
package com.garvalio.report;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.commands.CommandResult;

import rx.subjects.PublishSubject;

import java.util.List;

public class FileEntryReportItem extends ReportColumn {

    private FieldSpec fieldSpec;

    /**
     * order becomes the column's sort position directly.
     */
    public FileEntryReportItem(FieldSpec fieldSpec, int order) {
        super(SectionType.NORMAL);
        this.fieldSpec = fieldSpec;
        floatingOrder = order;
    }

    @Override
    public String getCaption() {
        return fieldSpec.getSeparator();
    }

    @Override
    public String getSubtitle() {
        return fieldSpec.getDbName();
    }

    @Override
    public String getTableName() {
        return fieldSpec.getDbName();
    }

    @Override
    public EntryFormat getFormat() {
        return fieldSpec.getFormat();
    }

    @Override
    public boolean isSingleLine() {
        return true;
    }

    @Override
    public String getFormDb() {
        return fieldSpec.getHint();
    }

    /**
     * Returns the wrapped spec itself rather than a copy.
     */
    @Override
    public FieldSpec getOrdering() {
        return fieldSpec;
    }

    @Override
    public String getSourceName() {
        return fieldSpec.getTitleOrPrompt();
    }

    /**
     * No operator can be enabled, and getFlagValues below offers none.
     */
    @Override
    protected boolean canSetFlag(AggregateType op) {
        return false;
    }

    @Override
    public boolean matchesCursor(Cursor cursor) {
        return false;
    }

    /**
     * Throws on every call, so callers must not ask this column for aggregate text.
     */
    @Override
    public String formatValue(Cursor cursor, AggregateType aggregate) {
        throw new IllegalArgumentException("FileEntryReportItem.setAggregateValue");
    }

    /**
     * Always counted as present.
     */
    @Override
    public boolean isPresent() {
        return true;
    }

    @Override
    public boolean hasCornerMark() {
        return false;
    }

    @Override
    public boolean hasNoWrap() {
        return false;
    }

    @Override
    protected String getDefaultDisplayName() {
        return fieldSpec.getPrompt();
    }

    @Override
    public String getColumnName() {
        return fieldSpec.getTitle();
    }

    @Override
    public String getFieldName() {
        return fieldSpec.getTableGuid();
    }

    @Override
    public boolean acceptsChar(char ch) {
        return fieldSpec.isValidChar(ch);
    }

    /**
     * The only call here that changes state; it forwards the new name, title and operator to the
     * spec's update method.
     */
    @Override
    public void setRange(String name, String title, boolean operator) {
        fieldSpec.update(name, title, operator);
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isOptional() {
        return false;
    }

    @Override
    public boolean hasFilter() {
        return false;
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public AggregateType[] getFlagValues() {
        return null;
    }

    @Override
    public boolean isExpandable() {
        return false;
    }

    @Override
    public void setMissing(GroupContext groupContext, boolean missing) {

    }

    /**
     * Throws on every call. appendKey and getOptions, which use the key in other columns, here
     * write nothing and return null.
     */
    @Override
    public String getKey() {
        throw new IllegalArgumentException("FileEntryReportItem.getSQLAliasForList");
    }

    @Override
    public double readDouble(Cursor cursor) {
        return 0;
    }

    @Override
    public String formatHeader(String text) {
        return null;
    }

    /**
     * Wrapping follows the format's multi-line setting, and compactness follows its deletable
     * setting.
     */
    @Override
    public boolean isWrapped() {
        return fieldSpec.getFormat().isMultiLine();
    }

    @Override
    public boolean isCompact() {
        return fieldSpec.getFormat().isDeletable();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void appendKey(StringBuilder sb) {

    }

    @Override
    public boolean isIndexed() {
        return false;
    }

    @Override
    public boolean isComputed() {
        return false;
    }

    /**
     * Creating a binder and loading values both throw, so this column cannot be bound to or
     * clicked as a form field; saving a value, by contrast, is silently ignored.
     */
    @Override
    public BaseField createBinder(FormDataSet itemDataSet) {
        throw new IllegalAccessError("FormItemFileEntry.getItemDataSet");
    }

    @Override
    public void loadValues(BaseField item, GroupContext groupContext, PublishSubject<CommandResult> receiver) {
        throw new IllegalArgumentException("FileEntryReportItem.doListClickDirectly");
    }

    /**
     * The export text is the spec's placeholder rather than a cursor value.
     */
    @Override
    public String getValueText() {
        return fieldSpec.getPlaceholder();
    }

    @Override
    public boolean isBlank() {
        return false;
    }

    @Override
    public void readFrom(Cursor cursor) {

    }

    @Override
    public void appendValue(Cursor cursor, StringBuilder sb) {

    }

    @Override
    public void saveValue(BaseField item, GroupContext groupContext, String text, PublishSubject<CommandResult> receiver) {

    }

    @Override
    public FormDbItem getDataType() {
        return null;
    }

    @Override
    public List<String> getOptions() {
        return null;
    }

    /**
     * Nothing is drawn for this column.
     */
    @Override
    public void drawContent(Canvas canvas, Cursor cursor, Paint paint, int onStop, int offStop, double yClose, double mx, int yOffset) {

    }
}
