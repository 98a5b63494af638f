/*
 * Adapts a FormDbItem to the ReportColumn type. Only the name, display name, table name, form name
 * and no-wrap flag come from the wrapped item. Data access, formatting and most column queries
 * either throw a RuntimeException or return fixed empty results. It therefore serves only where
 * those names are read, not for building queries or drawing rows.
 */
package com.garvalio.report;

import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.garvalio.commands.CommandResult;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.database.FormItemsDao;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.entry.format.EntryFormat;

import java.util.List;

import rx.subjects.PublishSubject;

public class FormDbColumn extends ReportColumn {
    private final FormDbItem formItem;

    public FormDbColumn(FormDbItem item) {
        // Always uses the NORMAL section type.
        super(SectionType.NORMAL);
        formItem = item;
    }


    @Override
    protected String getDefaultDisplayName() {
        return formItem.getDisplayName();
    }

    @Override
    public String getColumnName() {
        return formItem.getName();
    }

    /**
     * Throws, so AggregateType.sqlForColumn cannot be used with this column.
     */
    @Override
    public String getFieldName() {
        throw new RuntimeException("");
    }

    @Override
    public void setRange(String start, String finish, boolean includeStart) {
        throw new RuntimeException("FormDbColumn.setName");
    }

    @Override
    public String getKey() {
        throw new IllegalArgumentException("FormDbColumn.getSQLAliasForList");
    }

    @Override
    public boolean hasFilter() {
        throw new RuntimeException("");
    }

    @Override
    public boolean isOptional() {
        throw new RuntimeException("");
    }

    @Override
    public boolean isComputed() {
        throw new RuntimeException("");
    }

    @Override
    public void loadValues(
            BaseField valueFld,
            GroupContext context,
            PublishSubject<CommandResult> onComplete) {
        throw new IllegalArgumentException("FormDbColumn.doListClickDirectly");
    }

    /**
     * Editing and missing-value updates are ignored rather than rejected, while isReadOnly still
     * reports false.
     */
    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public FormDbItem getDataType() {
        return null;
    }

    /**
     * Returns null, so AggregateType.getAlias also yields null for this column.
     */
    @Override
    public String formatHeader(String suffix) {
        return null;
    }

    @Override
    public List<String> getOptions() {
        return null;
    }

    @Override
    public String getValueText() {
        throw new RuntimeException("FormDbColumn.getValueFromData");
    }

    @Override
    public void setMissing(GroupContext context, boolean value) {
    }

    @Override
    public boolean hasCornerMark() {
        throw new RuntimeException("isItemListChangeable");
    }

    @Override
    public boolean hasNoWrap() {
        // The only layout flag read from the item, taken from its flags value.
        return FormItemsDao.isNoWrap(formItem.getFlags());
    }

    /**
     * Refuses every aggregation, and getFlagValues offers none.
     */
    @Override
    protected boolean canSetFlag(AggregateType flag) {
        return false;
    }

    @Override
    public boolean isExpandable() {
        throw new RuntimeException("isRemoteField");
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isIndexed() {
        return false;
    }

    @Override
    public boolean isWrapped() {
        throw new RuntimeException("");
    }

    @Override
    public boolean isSingleLine() {
        throw new RuntimeException("");
    }

    @Override
    public boolean isCompact() {
        throw new RuntimeException("FormDbColumn.isRightJustify");
    }

    @Override
    public boolean isBlank() {
        return false;
    }

    @Override
    public boolean acceptsChar(char c) {
        throw new RuntimeException("Call to FormDbColumn.needsCSVQuote");
    }

    @Override
    public AggregateType[] getFlagValues() {
        return null;
    }

    @Override
    public String getCaption() {
        throw new RuntimeException("FormDbColumn.getCollate");
    }


    /**
     * Gives the same text as getColumnName, the item's name.
     */
    @Override
    public String getSubtitle() {
        return getColumnName();
    }

    @Override
    public String getTableName() {
        return formItem.getDbName();
    }


    /**
     * Never claims a cursor, and reading from one yields nothing: readFrom does nothing and
     * readDouble gives 0.
     */
    @Override
    public boolean matchesCursor(Cursor c) {
        return false;
    }

    @Override
    public void readFrom(Cursor c) {
    }

    @Override
    public double readDouble(Cursor c) {
        return 0;
    }

    @Override
    public void drawContent(Canvas c, Cursor result, Paint paint,
                            int viewWidth, int viewHeight, double x, double y, int flags) {
    }


    @Override
    public String formatValue(Cursor cursor, AggregateType aggType) {
        throw new IllegalArgumentException("FormDbColumn.setAggregateValue");
    }

    /**
     * Both append nothing, leaving the builder as it was.
     */
    @Override
    public void appendKey(StringBuilder builder) {
    }

    @Override
    public void appendValue(Cursor cursor, StringBuilder builder) {
    }

    @Override
    public BaseField createBinder(FormDataSet dataSet)  {
        throw new IllegalAccessError("FormDbColumn.getItemDataSet");
    }

    @Override
    public FieldSpec getOrdering() {
        throw new RuntimeException("FormDbColumn.getFormItemFileEntry");
    }

    @Override
    public String getSourceName() {
        throw new RuntimeException("");
    }

    /**
     * Saving does nothing, and onComplete is never signalled from here.
     */
    @Override
    public void saveValue(BaseField valueFld, GroupContext context,
          String newVal, PublishSubject<CommandResult> onComplete) {
    }

    @Override
    public EntryFormat getFormat() {
        throw new RuntimeException("");
    }

    /**
     * Takes the form name from the item, while getTableName gives its database name.
     */
    @Override
    public String getFormDb() {
        return formItem.getFormName();
    }

}
