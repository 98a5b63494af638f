/*
 * Represents a break entry among the report columns. It is a read-only, compact, indexed column
 * whose only aggregate is TOTAL, and its value text comes from the first cursor column. Its
 * editing, drawing, filtering and key-building hooks do nothing or return null. The constructor
 * fixes the TOTAL form and report flags, and canSetFlag and getFlagValues together keep TOTAL the
 * only operator offered or accepted.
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

public class BreakReportItem extends ReportColumn {

    /**
     * The super call fixes the section type to BREAK before the TOTAL flags are set. formFlag and
     * reportFlag affect only TOTAL, and hidden is stored as given.
     */
    public BreakReportItem(boolean formFlag, boolean reportFlag, boolean hidden) {
        super(SectionType.BREAK);
        setFormFlag(AggregateType.TOTAL, formFlag);
        setReportFlag(AggregateType.TOTAL, reportFlag);
        this.hidden = hidden;
    }

    /**
     * Any non-null aggregate reads column 0 whatever its alias, and the cast truncates toward
     * zero, so 7.9 gives "7" and -2.5 gives "-2". A null aggregate yields null rather than text.
     */
    @Override
    public String formatValue(Cursor cursor, AggregateType aggregate) {
        if (aggregate != null) {
            return String.valueOf((int) cursor.getDouble(0));
        } else {
            return null;
        }
    }

    @Override
    public String getCaption() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return getColumnName();
    }

    @Override
    public String getTableName() {
        return null;
    }

    @Override
    public EntryFormat getFormat() {
        return EntryFormat.FORMAT_TEXT;
    }

    @Override
    protected String getDefaultDisplayName() {
        return "BREAK";
    }

    /**
     * The fixed name "!!BREAK" also serves as the subtitle, while the caption stays empty.
     */
    @Override
    public String getColumnName() {
        return "!!BREAK";
    }

    @Override
    public String getFieldName() {
        return null;
    }

    @Override
    public boolean acceptsChar(char ch) {
        return false;
    }

    @Override
    public void setRange(String name, String title, boolean operator) {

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
    public void setEditable(boolean editable) {
    }

    @Override
    public boolean isSingleLine() {
        return false;
    }

    /**
     * Offers only the TOTAL set, matching canSetFlag below, so no other aggregate can be shown or
     * enabled.
     */
    @Override
    public AggregateType[] getFlagValues() {
        return AggregateType.totalOnly;
    }

    @Override
    public boolean isExpandable() {
        return false;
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
    public void setMissing(GroupContext groupContext, boolean missing) {
    }

    @Override
    public boolean isWrapped() {
        return false;
    }

    /**
     * Compact, read-only and indexed are always true for a break, while multi-line, wrapping,
     * blank, required and optional are always false.
     */
    @Override
    public boolean isCompact() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String getKey() {
        return null;
    }

    /**
     * Always zero, since a break holds no per-row number.
     */
    @Override
    public double readDouble(Cursor cursor) {
        return 0;
    }

    /**
     * Rejects every operator except TOTAL.
     */
    @Override
    protected boolean canSetFlag(AggregateType op) {
        return op == AggregateType.TOTAL;
    }

    @Override
    public void appendKey(StringBuilder sb) {
    }

    @Override
    public BaseField createBinder(FormDataSet itemDataSet) {
        return null;
    }

    @Override
    public void appendValue(Cursor cursor, StringBuilder sb) {

    }

    @Override
    public String getSourceName() {
        return null;
    }

    @Override
    public String formatHeader(String text) {
        return null;
    }

    @Override
    public List<String> getOptions() {
        return null;
    }

    @Override
    public String getFormDb() {
        return null;
    }

    @Override
    public boolean hasFilter() {
        return false;
    }

    @Override
    public boolean isIndexed() {
        return true;
    }

    @Override
    public boolean isComputed() {
        return false;
    }

    /**
     * Loading and saving values both return at once without touching the receiver, so callers get
     * no CommandResult from a break.
     */
    @Override
    public void loadValues(BaseField item, GroupContext groupContext, PublishSubject<CommandResult> receiver) {
        return;  // NOOP
    }

    @Override
    public String getValueText() {
        return null;
    }

    @Override
    public FormDbItem getDataType() {
        return null;
    }

    @Override
    public boolean isBlank() {
        return false;
    }

    @Override
    public void readFrom(Cursor cursor) {

    }

    @Override
    public boolean matchesCursor(Cursor cursor) {
        return false;
    }

    @Override
    public void saveValue(BaseField item, GroupContext groupContext, String text, PublishSubject<CommandResult> receiver) {
        return;   // NOOP
    }

    @Override
    public FieldSpec getOrdering() {
        return null;
    }

    /**
     * Draws nothing and leaves the canvas untouched for this column.
     */
    @Override
    public void drawContent(Canvas canvas, Cursor cursor, Paint barPaint, int onStop, int offStop, double sum, double mx, int x1) {

    }
}
