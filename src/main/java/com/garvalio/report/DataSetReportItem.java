/*
 * Adapts one form field (a BaseField) and its database item (a FormDbItem) into a report column,
 * and most accessors delegate to the field, its widget format or the FormDbItem. Query text is
 * built around per-column aliases of the form key!n. getOptions emits the select aliases,
 * appendKey lists them, and appendValue reads the "key!1" alias back from a result row to build a
 * WHERE clause, while grouped sort directions are handed to the format. readFrom must run before
 * drawContent so that the column index is set and the first row has no previous point. drawContent
 * then keeps the last loaded value and isNull between calls to join successive rows with a line.
 */
package com.garvalio.report;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.database.FormItemsDao;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.BaseField.UpdateMode;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.commands.CommandResult;

import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class DataSetReportItem extends ReportColumn {

    /**
     * Database-side item for this column; both constructors throw if it is null.
     */
    private FormDbItem formItem;
    private BaseField dataSetItem;
    /**
     * value and isNull hold the point loaded by the most recent drawContent call, and they become
     * the previous point for the next call.
     */
    private double value;
    private boolean isNull;
    /**
     * Set by loadColumnIndex from the current cursor; readDouble and loadValue read at this index.
     */
    private int columnIndex;
    /**
     * Set by bindCursor when the field is not numeric.
     */
    private boolean skipped;

    /**
     * The sort position floatingOrder starts from the data item's column order.
     */
    public DataSetReportItem(BaseField item, FormDbItem dataItem) {
        super(SectionType.NORMAL);
        dataSetItem = item;
        formItem = dataItem;
        if (dataItem == null) {
            throw new IllegalArgumentException("formDbItem == null");
        }
        floatingOrder = dataItem.getColOrder();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Sets isNull from matchesCursor and reads the value at columnIndex only when that check
     * returns true; otherwise value keeps its older number.
     */
    private void loadValue(BaseField item, Cursor cursor) {
        if (matchesCursor(cursor)) {
            isNull = false;
            value = item.getField().getColumnFraction(cursor, columnIndex);
        } else {
            isNull = true;
        }
    }

    @Override
    public boolean matchesCursor(Cursor cursor) {
        return dataSetItem.getField().isNullAt(cursor, columnIndex);
    }

    /**
     * With an aggregate, the column is found by the alias that aggregate gives for this column, so
     * a missing alias makes getColumnIndexOrThrow throw IllegalArgumentException. The number is
     * then formatted by the aggregate using the widget format and the field's summary.
     */
    @Override
    public String formatValue(Cursor cursor, AggregateType aggregate) {
        String text;
        if (aggregate != null) {
            int index = cursor.getColumnIndexOrThrow(aggregate.getAlias(this));
            double value = cursor.getDouble(index);
            text = aggregate.formatValue(dataSetItem.getWidget(), value, dataSetItem.getSummary());
        } else {
            text = null;
        }
        return text;
    }

    @Override
    public boolean hasCornerMark() {
        return dataSetItem.hasMultipleValues();
    }

    @Override
    public boolean hasNoWrap() {
        return FormItemsDao.isNoWrap(formItem.getFlags());
    }

    @Override
    public boolean isExpandable() {
        return dataSetItem.isBlank();
    }

    @Override
    public boolean isWrapped() {
        return dataSetItem.findActiveRule() != null;
    }

    @Override
    public boolean isCompact() {
        return dataSetItem.findActiveRule() != null;
    }

    @Override
    public String getCaption() {
        return dataSetItem.getCaption();
    }

    @Override
    public String getSubtitle() {
        return getColumnName();
    }

    @Override
    public String getTableName() {
        return dataSetItem.getKeyName();
    }

    @Override
    public boolean acceptsChar(char ch) {
        return dataSetItem.acceptsChar(ch);
    }

    @Override
    public boolean isSingleLine() {
        return dataSetItem.allowsAccess();
    }

    @Override
    public FormDbItem getDataType() {
        return formItem;
    }

    @Override
    public String getFormDb() {
        return dataSetItem.getDescription();
    }

    @Override
    public FieldSpec getOrdering() {
        throw new IllegalAccessError("DataSetListItem.getFormItemFileEntry");
    }

    @Override
    public String getSourceName() {
        return dataSetItem.getSubtitle();
    }

    @Override
    public EntryFormat getFormat() {
        return dataSetItem.getWidget();
    }

    /**
     * For NONE and COLUMN a single alias is returned; for example, quoted key "amount" with key k
     * gives "amount" AS "k!1". Other directions let the format build one alias per group column.
     */
    @Override
    public List<String> getOptions() {
        List<String> aliases;
        switch (sortDirection) {
            case NONE:
            case COLUMN:  // Columns are singled value
                aliases = new ArrayList<>();
                aliases.add(getQuotedKey() + " AS \"" + getKey() + "!1\"");
                return aliases;
            default:
                return getFormat().buildGroupColumns(sortDirection, getQuotedKey(), getKey());
        }
    }

    @Override
    protected String getDefaultDisplayName() {
        return formItem.getDisplayName();
    }

    @Override
    public String getColumnName() {
        String name;
        if (formItem == null) {
            return "No Name";
        } else {
            name = formItem.getName();
        }
        return name;
    }

    @Override
    protected boolean canSetFlag(AggregateType op) {
        return dataSetItem.getWidget().supportsOperator(op);
    }

    @Override
    public String getFieldName() {
        return dataSetItem.getPlaceholder();
    }

    @Override
    public void setRange(String name, String title, boolean operator) {
        throw new IllegalAccessError("DataSetListItem.setName");
    }

    @Override
    public boolean isRequired() {
        return dataSetItem.getWidget().isAllowedMulti();
    }

    @Override
    public boolean isOptional() {
        return dataSetItem.isFilled();
    }


    @Override
    public boolean hasFilter() {
        return dataSetItem.isDirty();
    }

    @Override
    public void setEditable(boolean editable) {
        dataSetItem.setEditable(editable);
    }

    @Override
    public boolean isComputed() {
        return dataSetItem.getWidget().isNumericFormat();
    }

    @Override
    public boolean isBlank() {
        return dataSetItem.isNumeric() && dataSetItem.isBlank();
    }

    @Override
    public boolean isIndexed() {
        return dataSetItem.isNumeric() && dataSetItem.getWidget().getFilterOperators() != null;
    }

    @Override
    public AggregateType[] getFlagValues() {
        return dataSetItem.getWidget().getFilterOperators();
    }

    @Override
    public void setMissing(GroupContext groupContext, boolean missing) {
        dataSetItem.setFlagged(groupContext, missing);
    }

    @Override
    public String getKey() {
        return dataSetItem.getRawText();
    }

    @Override
    public double readDouble(Cursor cursor) {
        return dataSetItem.getField().getColumnFraction(cursor, columnIndex);
    }

    @Override
    public String formatHeader(String text) {
        return dataSetItem.getRawText()
                + text;
    }

    /**
     * Writes one quoted alias per column, each followed by the format's separator and, from the
     * second on, preceded by a comma. With key k, separator s and two columns this gives
     * "k!1"s,"k!2"s.
     */
    @Override
    public void appendKey(StringBuilder sb) {
        int count = getColumnCount();
        if (count > 0) {
            String key = getKey();
            String separator = getFormat().getSeparator();
            boolean first = false;
            for (int i = 0; i < count; i++) {
                if (first) {
                    sb.append(',');
                } else {
                    first = true;
                }
                sb.append('"');
                sb.append(key);
                sb.append('!');
                sb.append(String.valueOf(i + 1));
                sb.append('"');
                sb.append(separator);
            }
        }
    }

    /**
     * Looks up the form field whose name equals this column's name in the given data set.
     */
    @Override
    public BaseField createBinder(FormDataSet itemDataSet) {
        String name = getColumnName();
        return itemDataSet.getItem(name);
    }

    /**
     * Non-numeric fields skip the base binding but still report success.
     */
    @Override
    public boolean bindCursor(GroupContext groupContext, Cursor cursor) {
        if (dataSetItem.isNumeric()) {
            return super.bindCursor(groupContext, cursor);
        } else {
            skipped = true;
            return true;
        }
    }

    /**
     * Flips the field's boolean value. Only when setBoolean reports a change is the listener
     * notified without a UI update and the callback fired on the receiver.
     */
    @Override
    public void loadValues(BaseField item, GroupContext groupContext, PublishSubject<CommandResult> receiver) {
        DbFormat cellDataSet = item.getField();
        boolean isChecked = !cellDataSet.toBoolean();
        if (cellDataSet.setBoolean(groupContext, isChecked, UpdateMode.IGNORE)) {
            cellDataSet.notifyListener(groupContext, UpdateMode.NO_UPDATE_UI);
            item.fireCallback(groupContext, receiver);
        }
    }

    @Override
    public String getValueText() {
        return dataSetItem.getExportText();
    }

    @Override
    public void readFrom(Cursor cursor) {
        loadColumnIndex(cursor);
        isNull = true;
    }

    /**
     * Reads the first alias, key!1, which getOptions and appendKey also produce, so a cursor
     * without it makes getColumnIndexOrThrow throw. The clause opens with WHERE when sb is empty
     * and with AND otherwise, so several columns chain into one condition.
     */
    @Override
    public void appendValue(Cursor cursor, StringBuilder sb) {
        int count = getColumnCount();
        if (count > 0) {
            String alias = getKey() + "!1";
            int index = cursor.getColumnIndexOrThrow(alias);
            switch (sortDirection) {
                case NONE:
                case COLUMN: // Columns are singled valued
                    if (sb.length() > 0) {
                        sb.append(" AND ");
                    } else {
                        sb.append(" WHERE ");
                    }
                    // A null cell becomes IS NULL, because a SQL equality test against NULL never
                    // matches.
                    if (cursor.isNull(index)) {
                        sb.append(getQuotedKey());
                        sb.append(" IS NULL ");
                    } else {
                        sb.append(getQuotedKey());
                        sb.append(" = ");
                        double value = cursor.getDouble(index);
                        String text = cursor.getString(index);
                        String.valueOf(value);
                        getFormat().appendValue(sb, cursor, index, false, true);
                    }
                    break;
                default:
                    // Grouped directions let the format write its own filter from the same column
                    // index.
                    getFormat().appendGroupFilter(sortDirection, cursor, sb, index, getQuotedKey());
                    break;
            }
        }
    }

    /**
     * Follows the same notify-then-callback order as loadValues, but sets the text through
     * setStringSilently and does nothing more when that reports false.
     */
    @Override
    public void saveValue(BaseField item, GroupContext groupContext, String text, PublishSubject<CommandResult> receiver) {
        DbFormat cellDataSet = item.getField();
        if (cellDataSet.setStringSilently(groupContext, text, UpdateMode.IGNORE)) {
            cellDataSet.notifyListener(groupContext, UpdateMode.NO_UPDATE_UI);
            item.fireCallback(groupContext, receiver);
        }
    }

    /**
     * The previous value and null state are captured before loadValue overwrites them, so the
     * point at onStop is the earlier row and the point at offStop the current one. Each y is
     * yOffset plus (yClose - value) * mx, truncated; yClose 10, value 4, mx 2 and yOffset 5 give
     * 17, so larger values sit higher. The line is drawn only when both points exist.
     */
    @Override
    public void drawContent(Canvas canvas, Cursor cursor, Paint paint, int onStop, int offStop, double yClose, double mx, int yOffset) {
        boolean noStart = isNull;
        double xStart = value;
        loadValue(dataSetItem, cursor);
        int yStop = 0;
        if (!isNull) {
            yStop = yOffset + (int) ((yClose - value) * mx);
            canvas.drawCircle(offStop, yStop, 3, paint);
        }
        if (!noStart) {
            int y1 = yOffset + (int) ((yClose - xStart) * mx);
            canvas.drawCircle(onStop, y1, 3, paint);
            if (!isNull) {
                canvas.drawLine(onStop, y1, offStop, yStop, paint);
            }
        }
    }

    /**
     * Counts one column for NONE and COLUMN, and otherwise as many as the format defines for the
     * sort direction. appendKey and appendValue write nothing when this is zero.
     */
    public int getColumnCount() {
        int count;
        switch (sortDirection) {
            case NONE:
            case COLUMN:  // Columns are singled valued
                count = 1;
                break;
            default:
                count = getFormat().getGroupColumnCount(sortDirection);
                break;
        }
        return count;
    }

    public void loadColumnIndex(Cursor cursor) {
        columnIndex = dataSetItem.getField().getColumnIndex(cursor);
    }

    /**
     * Builds a copy of another column against a given data set. The field is found by the
     * original's column name, and the data type is taken from the original, which must not be
     * null.
     */
    public DataSetReportItem(ReportColumn original, FormDataSet dataSet) {
        super(original);
        dataSetItem = dataSet.getItem(original.getColumnName());
        formItem = original.getDataType();
        if (formItem == null) {
            throw new IllegalArgumentException("formDbItem == null");
        }
    }
}
