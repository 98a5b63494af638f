/*
 * Defines the abstract base for one column of a report table. It holds the column's layout, sort,
 * filter and aggregate-flag state, and turns that state into measured and drawn cells on a Canvas
 * or in a PdfWriter. Static helpers read a saved column layout from JSON, order columns into
 * fixed-left, floating and fixed-right groups, and attach saved where filters to matching columns.
 * bindCursor resolves the column against a query Cursor, which sets presence and the sort
 * direction that is reported. Subclasses supply the entry format, key, names and data access that
 * every measuring and drawing branch here depends on.
 */
package com.garvalio.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.DrawableIds;
import com.garvalio.commands.CommandResult;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.common.TextWrapper;
import com.garvalio.common.WhereClause;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.entry.format.CheckBoxControl;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.ListTabView;
import com.garvalio.views.RowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.subjects.PublishSubject;

public abstract class ReportColumn {

    /**
     * Linear search on getKey(); the first match wins and null is returned when none matches. key
     * must be non-null because the comparison is called on it.
     */
    public static ReportColumn findByName(ReportColumn[] columns, String key) {
        for (ReportColumn item : columns)
            if (key.equals(item.getKey()))
                return item;
        return null;
    }

    /**
     * Column position in the bound cursor, or -1 once bindCursor fails to find the key. It starts
     * at 0, so hasColumnIndex() is true until bindCursor has run.
     */
    private int cursorIndex;
    /**
     * Loaded from resources on the first corner-marked draw and then reused.
     */
    private Drawable cornerMarkDrawable;
    private final SectionType section;
    private int defaultCharWidth;
    /**
     * -1 means no pixel width was configured; getCharWidth and setDefaultCharWidth test this field
     * through hasFixedPxWidth().
     */
    private int fixedPxWidth = -1;
    /**
     * Stays -1 until setFixedWidth fills it in; it is only used when a pixel width is set.
     */
    private int fixedCharWidth = -1;
    /**
     * Bitmask of AggregateType flags for the form view, changed through setFormFlag.
     */
    private int formFlags;
    /**
     * Bitmask of AggregateType flags for the report, changed through setReportFlag.
     */
    private int reportFlags;
    private boolean loaded;
    private boolean pinned;
    private String title;
    public enum Placement {
        FIXED_LEFT,
        FIXED_RIGHT,
        FLOATING;

        /**
         * A null or empty string, or a name that matches no constant, gives theDefault. valueOf is
         * case-sensitive, so "floating" falls back to the default.
         */
        public static Placement parseOrDefault(String s, Placement theDefault) {
            try {
                if (TextUtils.isEmpty(s))
                    return theDefault;
                return Placement.valueOf(s);
            }
            catch(IllegalArgumentException e) {
                return theDefault;
            }
        }

        public static Comparator<ReportColumn> BY_FIXED_ORDER = new Comparator<ReportColumn>() {
            @Override
            public int compare(ReportColumn col1, ReportColumn col2) {
                return col1.getFixedOrder() - col2.getFixedOrder();
            }
        };

        public static Comparator<ReportColumn> BY_FLOATING_ORDER = new Comparator<ReportColumn>() {
            @Override
            public int compare(ReportColumn col1, ReportColumn col2) {
                return col1.getFloatingOrder() - col2.getFloatingOrder();
            }
        };

        /**
         * Empties aList, refills it with the columns of this placement, and sorts them by fixed
         * order for the two fixed sides or by floating order otherwise. The caller's list is
         * reused, so each call overwrites what the previous call put there.
         */
        public void collectInto(List<ReportColumn> fromCols, ArrayList<ReportColumn> aList) {
            aList.clear();
            for(ReportColumn col : fromCols)
                if (col.getPlacement() == this)
                    aList.add(col);
            if (!aList.isEmpty())
                switch(this) {
                    case FIXED_LEFT:
                    case FIXED_RIGHT:
                        Collections.sort(aList,BY_FIXED_ORDER);
                        break;
                    case FLOATING:
                        Collections.sort(aList,BY_FLOATING_ORDER);
                        break;

                }
        }
    }
    public enum SectionType {
        NORMAL,
        BREAK
    }

    protected boolean present;
    public boolean isPresent() {
        return present;
    }



    /**
     * Wraps every column in a DataSetReportItem bound to formData. The result has the same length
     * and order as the input.
     */
    public static ReportColumn[] wrapAll(ReportColumn[] allRcolumns, FormDataSet formData) {
        int colCount = allRcolumns.length;
        DataSetReportItem[] columns = new DataSetReportItem[colCount];
        for(int i = 0;i < colCount; i++)
            columns[i] = new DataSetReportItem(allRcolumns[i], formData);
        return columns;
    }

    /**
     * Matches each JSON column entry against allRcolumns and configures the match with the saved
     * name, widths, placement and orders. Matched columns are removed from allRcolumns, so a
     * second entry cannot claim the same column. Columns named by no entry are then appended after
     * the configured ones. A null or empty array returns allRcolumns unchanged. A JSONException
     * returns allRcolumns as it stands at that moment, with columns matched so far already
     * removed.
     */
    static List<ReportColumn> readColumns(String formDb, JSONArray jColumnArray,
                                          List<ReportColumn> allRcolumns, ArrayList<String> missingColumns, boolean trackMissingLinks, JSONObject[] missingLinkBreaks,
                                          boolean hideAll) {
        try {
            if (null != jColumnArray) {
                int columnCount = jColumnArray.length();
                if (columnCount > 0) {
                    ArrayList<ReportColumn> activeColumns = new ArrayList<ReportColumn>();
                    for(int i = 0; i < columnCount; i++) {
                        JSONObject jCol = jColumnArray.getJSONObject(i);
                        String columnFormDb = jCol.optString("formDb");
                        String displayName = jCol.optString("displayName");
                        String table = jCol.optString("field");
                        String field = jCol.optString("fieldName");
                        int width = jCol.optInt("fixedPxWidth", -1);
                        int fixedOrder = jCol.optInt("fixedOrder",0);
                        // A missing floatingOrder defaults to the entry's index, so entries 0, 1,
                        // 2 keep their JSON order.
                        int order = jCol.optInt("floatingOrder", i);
                        int charWidth = jCol.optInt("fixedCharWidth", -1);
                        ReportColumn.Placement placement = ReportColumn.Placement.parseOrDefault(jCol.optString("fixedFloating"), ReportColumn.Placement.FLOATING);
                        // The break entry is not a column; it is handed back to the caller
                        if ("!!BREAK".equals(field)) {
                            // The break entry is stored in slot 0 of the caller's array. When
                            // missing links are tracked, it is forced visible.
                            if (null != missingLinkBreaks) {
                                missingLinkBreaks[0] = jCol;
                                if (trackMissingLinks)
                                    missingLinkBreaks[0].put("hidden", false);
                            }
                            continue;
                        }
                        else if (TextUtils.isEmpty(columnFormDb))
                            columnFormDb = formDb;
                        ReportColumn col = findColumn(table, field, columnFormDb, allRcolumns, missingColumns);
                        if (null != col) {
                            allRcolumns.remove(col);
                            col.configure(displayName, width, charWidth, placement, order, fixedOrder);
                            // The saved hidden flag is ignored while missing links are being
                            // tracked.
                            if (!trackMissingLinks && jCol.optBoolean("hidden", false))
                                col.setHidden(true);
                            activeColumns.add(col);
                        }
                    }
                    for(ReportColumn col : allRcolumns) {
                        col.setHidden(!hideAll);
                        activeColumns.add(col);
                    }
                    return activeColumns;
                }
            }
        }
        catch(JSONException e) {
            Log.d("SF","JSON Throw reading column " + e.getMessage());

        }
        return allRcolumns;
    }

    /**
     * Date and time formats are right-aligned only when the value wrapped to more than one line;
     * every other format keeps the caller's standardRight.
     */
    private boolean useRightAlign(boolean standardRight, TextWrapper value) {
        switch (getFormat()) {
            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
                return value.getLineCount() > 1;
            case FORMAT_TIME:
            case FORMAT_TIME24:
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                return value.getLineCount() > 1;
            default:
                return standardRight;
        }
    }
    /**
     * Measures the value with the wrap type's own parameter and the wrap type itself;
     * measureExtent below performs the same call.
     */
    private float measureSpan(TextWrapper value,
                              SpanMeasure spanMeasure, TextWrapper.WrapType wrapType) {
        return value.measureSpan(spanMeasure, wrapType.getValue(), wrapType);
    }

    /**
     * Puts newColumn in front and sorts a new array with PLACEMENT_ORDER. With a null newColumn,
     * the given array is sorted in place and returned. Example: fixed-left orders 2 and 1,
     * floating 5 and fixed-right 1 end up as left1, left2, floating5, right1.
     */
    public static ReportColumn[] addSorted(ReportColumn[] allColumns, ReportColumn newColumn) {
        if (null != newColumn) {
            int colCount = allColumns.length;
            ReportColumn[] expandedColumns = new ReportColumn[colCount + 1];
            System.arraycopy(allColumns, 0, expandedColumns, 1, colCount);
            expandedColumns[0] = newColumn;
            Arrays.sort(expandedColumns, PLACEMENT_ORDER);
            return expandedColumns;
        }
        Arrays.sort(allColumns, PLACEMENT_ORDER);
        return allColumns;
    }

    // Fixed-left columns first, then floating, then fixed-right, each group in its own order
    public static ReportColumn[] toSortedArray(List<ReportColumn> columns) {
        // Sized to the whole list and filled in three passes. The index i carries over between
        // passes, so the groups sit back to back.
        ReportColumn[] sortedColumns = new ReportColumn[columns.size()];
        ArrayList<ReportColumn> aList = new ArrayList<ReportColumn>();
        Placement.FIXED_LEFT.collectInto(columns, aList);
        int i = 0;
        for (ReportColumn col : aList)
            sortedColumns[i++] = col;
        Placement.FLOATING.collectInto(columns, aList);
        for (ReportColumn col : aList)
            sortedColumns[i++] = col;
        Placement.FIXED_RIGHT.collectInto(columns, aList);
        for (ReportColumn col : aList)
            sortedColumns[i++] = col;
        return sortedColumns;
    }

    private WhereClause filter;

    protected int fixedOrder;
    /**
     * Copy constructor used by wrappers. It copies settings, filter, sort state and the cursor
     * binding. title, defaultCharWidth, needed and cornerMarkDrawable start at their defaults
     * instead.
     */
    ReportColumn(ReportColumn src) {
        fixedPxWidth = src.fixedPxWidth;
        fixedCharWidth = src.fixedCharWidth;
        loaded = src.loaded;
        sorted = src.sorted;
        sortIndex = src.sortIndex;
        filter = src.filter;
        // Goes through the getter, so a source that has no cursor column hands over NONE.
        setSortDirection(src.getSortDirection());

        formFlags = src.formFlags;
        reportFlags = src.reportFlags;
        pinned = src.pinned;
        enabled = src.enabled;

        present = src.present;
        cursorIndex = src.cursorIndex;
        floatingOrder = src.floatingOrder;
        fixedOrder = src.fixedOrder;
        placement = src.placement;
        section = src.section;
        hidden = src.hidden;
        displayName = src.displayName;
    }

    ReportColumn(SectionType section) {
        this.section = section;
    }

    protected int floatingOrder;
    private boolean sorted;
    private int sortIndex;

    private boolean enabled = true;
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected ListTabView.SortUnit sortDirection = ListTabView.SortUnit.NONE;

    /**
     * Reports NONE while the column has no cursor index, whatever direction is stored.
     * isSortDirection reads the stored field directly.
     */
    public ListTabView.SortUnit getSortDirection() {
        if (!hasColumnIndex())
            return ListTabView.SortUnit.NONE;
        return sortDirection;
    }

    public boolean isSortDirection(ListTabView.SortUnit direction) {
        return sortDirection == direction;
    }

    public void setSortDirection(ListTabView.SortUnit sortDirection) {
        this.sortDirection = sortDirection;
    }

    private Placement placement = Placement.FLOATING;

    public Placement getColumnPlacement() {
        return placement;
    }

    public Placement getPlacement() {
        return placement;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Applies a saved layout in one call. The width goes through setFixedWidth, so a character
     * width can override the pixel width.
     */
    public void configure(String displayName,
                          int fixedPxWidth, float fixedCharWidth,
                          Placement placement,
                          int floatingOrder,
                          int fixedOrder) {
        this.displayName = displayName;
        setFixedWidth(fixedPxWidth, fixedCharWidth);
        setPlacement(placement);
        setFloatingOrder(floatingOrder);
        setFixedOrder(fixedOrder);

    }

    public void setFixedOrder(int fixedOrder) {
        this.fixedOrder = fixedOrder;
    }

    public int getFixedOrder() {
        return fixedOrder;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public void setFloatingOrder(int floatingOrder) {
        this.floatingOrder = floatingOrder;
    }


    /**
     * Total order for Arrays.sort. Fixed-left comes before everything else, and fixed-right comes
     * after everything else. Columns of the same fixed side compare by fixedOrder, and floating
     * columns compare by floatingOrder. Example: floating vs fixed-left gives 1, so the floating
     * column sorts after the fixed-left one.
     */
    public static Comparator<ReportColumn> PLACEMENT_ORDER = new Comparator<ReportColumn>() {
        @Override
        public int compare(ReportColumn col1, ReportColumn col2) {
            switch (col1.getPlacement()) {
                case FIXED_LEFT:
                    return (col2.getPlacement() == Placement.FIXED_LEFT) ?
                            col1.getFixedOrder() - col2.getFixedOrder() : -1;
                case FIXED_RIGHT:
                    return (col2.getPlacement() == Placement.FIXED_RIGHT) ?
                            col1.getFixedOrder() - col2.getFixedOrder() : 1;
                case FLOATING:
                    switch (col2.getPlacement()) {
                        case FLOATING:
                            return col1.getFloatingOrder() - col2.getFloatingOrder();
                        case FIXED_LEFT:
                            return 1;
                        case FIXED_RIGHT:
                            return -1;
                    }
            }
            return 0;
        }
    };




    /**
     * Example with an average character width of 8: px 120 with char -1 gives char 15 and px stays
     * 120. px 120 with char 10 gives px 80, so the character width wins. With px -1, the pixel
     * width stays unset and the character width is stored but unused by getCharWidth.
     */
    public void setFixedWidth(int pxWidth, float avgCharWidth) {
        fixedPxWidth = pxWidth;
        fixedCharWidth = (int)avgCharWidth;
        // With a pixel width set, a missing character width is derived from it, otherwise the pixel width is recomputed
        if (pxWidth != -1) {
            if (fixedCharWidth == -1)
                fixedCharWidth = (int)(((float)pxWidth) / FormRenderer.getInstance().getAverageCharWidth());
            else
                fixedPxWidth = (int)(avgCharWidth * FormRenderer.getInstance().getAverageCharWidth());
        }
    }

    public int getFixedPxWidth() {
        return fixedPxWidth;
    }

    /**
     * Ignored while a fixed pixel width is set, because getCharWidth then uses fixedCharWidth.
     */
    public void setDefaultCharWidth(int charWidth) {
        if (!hasFixedPxWidth())
            defaultCharWidth = charWidth;
    }

    /**
     * Quotes the display name for CSV and doubles any embedded quote; He said "hi" becomes "He
     * said ""hi""".
     */
    public void appendCsv(StringBuilder sb) {
        sb.append('"');
        sb.append(getDisplayName().replaceAll("\"","\"\""));
        sb.append('"');
    }

    public String getQuotedKey()       {
        return '"' + getKey() + '"';
    }

    protected boolean hidden;
    public void setHidden(boolean hidden) { this.hidden = hidden;   }

    /**
     * Creates the first builder when the list is empty, then pads the display name into it at
     * index using the current character width.
     */
    public void appendCell(ArrayList<StringBuilder> columnValue, int index) {
        if (columnValue.size() == 0)
            columnValue.add(new StringBuilder());
        SailUtils.padField(columnValue.get(0),getDisplayName(), index, getCharWidth(), isCompact());
    }

    public SectionType getSection() {
        return section;
    }

    public boolean isSortable() {
        return getFormat().isTimestampFormat();
    }

    private boolean needed = true;
    public void setNeeded(boolean needed) {
        this.needed = needed;
    }

    public boolean isSummable() {
        return getFormat().isTimeFormat();
    }

    /**
     * Returns null, not an empty list, when no form flag is set. Aliases follow the declaration
     * order of AggregateType.
     */
    public List<String> getFormFlagKeys()    {
        if (hasFormFlags()) {
            ArrayList<String> aList = new ArrayList<String>();
            for (AggregateType aggregate : AggregateType.values())
                if (aggregate.matches(formFlags))
                    aList.add(aggregate.getAlias(this));
            return aList;
        }
        return null;
    }

    public List<String> getFormFlagColumns()    {
        if (hasFormFlags()) {
            ArrayList<String> aList = new ArrayList<String>();
            for (AggregateType aggregate : AggregateType.values())
                if (aggregate.matches(formFlags))
                    aList.add(aggregate.sqlForColumn(this));
            return aList;
        }
        return null;
    }

    public boolean isGroupable() {
        return getFormat().isDateFormat();
    }
    public abstract String getColumnName();
    public abstract String getFieldName();

    public abstract void setRange(String lowerBound, String upperBound, boolean refresh);
    public abstract void setEditable(boolean editable);

    public abstract double readDouble(Cursor c);

    public abstract void loadValues(BaseField view, GroupContext context, PublishSubject<CommandResult> focusTag);

    protected abstract boolean canSetFlag(AggregateType openSinceFlagToggle);

    public abstract void appendKey(StringBuilder columns);

    public abstract String formatHeader(String src);

    public int getSortIndex() {
        return sortIndex;
    }
    public void setSortIndex(int index) {  sortIndex = index;    }
    public boolean hasColumnIndex() {
        return cursorIndex != -1;
    }


    /**
     * Clearing the sort also resets the sort index to 0, so stale positions do not survive.
     */
    public void setSorted(boolean sorted, int sortIndex) {
        this.sorted = sorted;
        if (!sorted)
            this.sortIndex = 0;
        else
            this.sortIndex = sortIndex;
    }

    public boolean isSorted() {
        return sorted;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasSortDirection() {
        return sortDirection != ListTabView.SortUnit.NONE;
    }



    public abstract String getCaption();
    public abstract String getSubtitle();

    /**
     * The id of the column's header and cells; RowView files the cells under the subtitle.
     */
    public String getColumnId() {
        return getSubtitle();
    }

    public abstract String getTableName();

    public abstract boolean isReadOnly();

    /**
     * Null when no flag is set; otherwise the matching AggregateType constants in declaration
     * order.
     */
    public List<AggregateType> getFormFlags() {
        if (hasFormFlags()) {
            ArrayList<AggregateType> aList = new ArrayList<AggregateType>();
            for (AggregateType aggregate : AggregateType.values())
                if (aggregate.matches(formFlags))
                    aList.add(aggregate);
            return aList;
        }
        return null;
    }

    public int getFixedCharWidth() {
        return fixedCharWidth;
    }
    public boolean unhide() {
        hidden = false;
        return !isVisible();
    }
    public boolean hasFormFlag(AggregateType aggregate) {
        return aggregate.matches(formFlags);
    }

    public void setFilter(WhereClause filter) {
        this.filter = filter;
    }

    /**
     * The report-flag getters below mirror the form-flag ones. Each returns null when reportFlags
     * is 0 and otherwise maps every matching AggregateType in declaration order.
     */
    public List<String> getReportFlagNames() {
        if (hasReportFlags()) {
            ArrayList<String> aList = new ArrayList<String>();
            for (AggregateType aggregate : AggregateType.values())
                if (aggregate.matches(reportFlags))
                    aList.add(aggregate.getAlias(this));
            return aList;
        }
        return null;
    }

    public List<String> getReportFlagColumns() {
        if (hasReportFlags()) {
            ArrayList<String> aList = new ArrayList<String>();
            for (AggregateType aggregate : AggregateType.values())
                if (aggregate.matches(reportFlags))
                    aList.add(aggregate.sqlForColumn(this));
            return aList;
        }
        return null;
    }

    public List<String> getReportFlagDataSql() {
        if (hasReportFlags()) {
            ArrayList<String> aList = new ArrayList<String>();
            for (AggregateType aggregate : AggregateType.values())
                if (aggregate.matches(reportFlags))
                    aList.add(aggregate.sqlForData(this));
            return aList;
        }
        return null;
    }

    public List<AggregateType> getReportFlags() {
        if (hasReportFlags()) {
            ArrayList<AggregateType> aList = new ArrayList<AggregateType>();
            for (AggregateType aggregate : AggregateType.values())
                if (aggregate.matches(reportFlags))
                    aList.add(aggregate);
            return aList;
        }
        return null;
    }

    public boolean isHidden() {   return hidden; }

    public int getFloatingOrder() {
        return floatingOrder;
    }

    public boolean hasFormFlags() {
        return formFlags > 0;
    }

    public boolean hasReportFlag(AggregateType aggregate) {
        return aggregate.matches(reportFlags);
    }

    public WhereClause getFilter() {
        return filter;
    }

    /**
     * A request to set a flag that canSetFlag refuses clears the bit instead. For example, a
     * refused flag with bit 4 leaves formFlags & ~4.
     */
    public void setFormFlag(AggregateType aggregate, boolean setFlag) {
        if (setFlag)
            setFlag = canSetFlag(aggregate);
        if (setFlag)
            formFlags |= aggregate.getFlag();
        else
            formFlags &= ~aggregate.getFlag();
    }

    /**
     * Builds a key-to-filter map from every column with a filter and wraps it under "where". A
     * column whose filter fails to serialise is left out.
     */
    public static JSONObject toWhereJson(ReportColumn[] columns) {
        JSONObject jWhere = new JSONObject();
        for(ReportColumn col : columns) {
            WhereClause filter = col.getFilter();
            if (null != filter) try {
                jWhere.put(col.getKey(), filter.toJsonArray());
            } catch(JSONException e) {
            }
        }

        return LinkUtils.withObject(null,jWhere,"where");
    }

    /**
     * Field names of all columns, without empty ones; this is the key set the where fixup checks
     * against.
     */
    private static Set<String> collectKeys(ReportColumn[] columns) {
        Set<String> keys = new HashSet<String>();
        for (ReportColumn col : columns) {
            String key = col.getFieldName();
            if (!TextUtils.isEmpty(key))
                keys.add(key);
        }
        return keys;
    }


    /**
     * Reads "where" and "isFixedup" from the saved index; if either is missing, the JSONException
     * ends the method with nothing applied. The first time, keys are fixed up against the columns'
     * field names, isFixedup is set, and the whole index is written to values under "_where" so
     * later loads skip the fixup. Filters are then applied on every call.
     */
    public static void saveWhere(GroupAccess userContext,
                                 JSONObject columnIndex, ReportColumn[] columns, String formDb, String table,
                                 ArrayList<String> missingLinks, LinkUtils.FormResolver resolver, ContentValues values) {
        Set<String> columnKeys = collectKeys(columns);
        if (null != columnIndex) try {
            JSONObject jWhere = columnIndex.getJSONObject("where");
            if (!columnIndex.getBoolean("isFixedup")) {
                JSONObject newWhere = LinkUtils.fixupObjectKeys(userContext,columnKeys,jWhere,
                        formDb,table,missingLinks, resolver);
                // A null result keeps the original where object.
                if (null != newWhere) {
                    columnIndex.put("where", newWhere);
                    jWhere = newWhere;
                }
                columnIndex.put("isFixedup", true);
                values.put("_where", columnIndex.toString());
            }
            applyFilters('"' + table + '"', jWhere, columns);
        } catch(JSONException e) {
        }
    }

    /**
     * For each where key, the column with that key receives a filter parsed against the quoted
     * table and the column's format. Unindexed columns, unknown keys and malformed arrays are
     * skipped.
     */
    private static void applyFilters(String table, JSONObject where, ReportColumn[] columns) {
        if (null!= where) {
            Iterator<String> it = where.keys();
            while(it.hasNext()) {
                String key = it.next();
                ReportColumn col = ReportColumn.findByName(columns, key);
                if (null != col)
                    try {
                        if (col.isIndexed())
                            col.setFilter(WhereClause.fromJsonArray(where.getJSONArray(key), table, col.getFormat()));
                    } catch (JSONException e) {
                    }
            }

        }

    }

    /**
     * With an empty field, the first column of the form whose table name equals table is returned.
     * Otherwise the first column of the form whose column name equals field is returned. Null
     * means no match.
     */
    public static ReportColumn findColumn(String table, String field, String formDb, List<ReportColumn> allRcolumns, ArrayList<String> missingColumns) {
        if (TextUtils.isEmpty(field)) {
            for(ReportColumn col : allRcolumns)
                if (col.getFormDb().equals(formDb) && col.getTableName().equals(table))
                    return col;
        }
        else {
            for(ReportColumn col : allRcolumns)
                if (col.getFormDb().equals(formDb)) {
                    if (field.equals(col.getColumnName()))
                        return col;
                }
        }
        return null;
    }


    /**
     * No-wrap columns are measured on one line whatever their format. Checkboxes use the
     * drawable's intrinsic width. Each other listed format measures with its own wrap type, and
     * formats not listed measure 0.
     */
    public float getWidth(TextWrapper value, SpanMeasure spanMeasure) {
        if (hasNoWrap())
            return measureExtent(value, spanMeasure, TextWrapper.WrapType.NO_WRAP);
        else switch(getFormat()) {
            case FORMAT_CHECKBOX_OFF:
            case FORMAT_CHECKBOX_ON:
                return basicBox(value).getIntrinsicWidth();
            case FORMAT_TEXT:
            case FORMAT_INT:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_FILE:
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                return measureExtent(value, spanMeasure, TextWrapper.WrapType.NORMAL);
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
                return measureExtent(value, spanMeasure, TextWrapper.WrapType.DECIMAL);
            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
                return measureExtent(value, spanMeasure, TextWrapper.WrapType.DATE);
            case FORMAT_TIME:
            case FORMAT_TIME24:
                return measureExtent(value, spanMeasure, TextWrapper.WrapType.TIME);
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                return measureExtent(value, spanMeasure, TextWrapper.WrapType.TIMESTAMP);
        }
        return 0.0F;
    }

    private float measureExtent(TextWrapper value,
                                SpanMeasure spanMeasure, TextWrapper.WrapType wrapType) {
        return value.measureSpan(spanMeasure, wrapType.getValue(), wrapType);
    }

    public boolean hasFixedPxWidth() {
        return fixedPxWidth != -1;
    }

    /**
     * A filter takes priority over sorting when choosing the header state.
     */
    public ListTabView.TabState getDisplayMode() {
        return (null != filter) ? ListTabView.TabState.FILTER : sorted ? ListTabView.TabState.SORTED : ListTabView.TabState.NORMAL;
    }

    public int getCharWidth() {
        return hasFixedPxWidth() ? fixedCharWidth : defaultCharWidth;
    }

    protected abstract String getDefaultDisplayName();

    private String displayName;

    /**
     * An empty or null saved name falls back to the subclass default.
     */
    public String getDisplayName() {
        return TextUtils.isEmpty(displayName) ? getDefaultDisplayName() : displayName;
    }

    /**
     * Same dispatch as getWidth, except that a checkbox reports a minimum of 1 instead of the
     * drawable width.
     */
    public float getMinWidth(TextWrapper value, SpanMeasure spanMeasure) {
        if (hasNoWrap())
            return measureSpan(value,spanMeasure,TextWrapper.WrapType.NO_WRAP);
        else switch(getFormat()) {
            case FORMAT_CHECKBOX_OFF:
            case FORMAT_CHECKBOX_ON:
                return 1;
            case FORMAT_TEXT:
            case FORMAT_INT:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_FILE:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.NORMAL);
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.DECIMAL);
            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.DATE);
            case FORMAT_TIME:
            case FORMAT_TIME24:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.TIME);
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.TIMESTAMP);
        }
        return 0.0F;
    }

    public float getNaturalWidth(TextWrapper value, SpanMeasure spanMeasure) {
        if (hasNoWrap())
            return measureSpan(value,spanMeasure,TextWrapper.WrapType.NO_WRAP);
        else switch(getFormat()) {
            case FORMAT_CHECKBOX_OFF:
            case FORMAT_CHECKBOX_ON:
                return basicBox(value).getIntrinsicWidth();
            case FORMAT_TEXT:
            case FORMAT_INT:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_FILE:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.NORMAL);
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.DECIMAL);
            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.DATE);
            case FORMAT_TIME:
            case FORMAT_TIME24:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.TIME);
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                return measureSpan(value,spanMeasure,TextWrapper.WrapType.TIMESTAMP);
        }
        return 0.0F;
    }

    /**
     * Height of the whole laid out value, at least minimumHeight.
     */
    public int measureHeight(TextWrapper value, SpanMeasure spanMeasure, int minimumHeight) {
        return Math.max(minimumHeight, getRemainingHeight(value, spanMeasure, 0));
    }

    /**
     * Height of the lines from firstLine to the end. Example: a 5-line value with firstLine 2
     * measures 3 lines.
     */
    public int getRemainingHeight(TextWrapper value, SpanMeasure spanMeasure, int firstLine) {
        switch(getFormat()) {
            case FORMAT_CHECKBOX_OFF:
            case FORMAT_CHECKBOX_ON:
                // A checkbox only occupies the first line
                if (firstLine == 0)
                    return basicBox(value).getIntrinsicHeight();
                return 0;
            default:
                return spanMeasure.measureSpan(value.getLineCount() - firstLine);
        }
    }

    public abstract EntryFormat getFormat();

    /**
     * Checkbox, signature and picture cells act only in pass 0 and set drawn to 1 there. Signature
     * and picture cells draw nothing in this method. Other formats draw lines firstLine onward,
     * right-aligned by useRightAlign with flagCols as the default.
     */
    public void paintInto(PdfWriter pdf, FontScale fontScale, RowView.LayoutState ltState, TextWrapper value, Rect blBounds,
                          int firstLine, int lines, boolean flagCols, int overhang) {
        switch(getFormat()) {
            case FORMAT_CHECKBOX_OFF:
            case FORMAT_CHECKBOX_ON:
                if (ltState.pass == 0) {
                    Drawable boxDrawable = basicBox(value);
                    int imgWidth = boxDrawable.getIntrinsicWidth();
                    int imgHeight = boxDrawable.getIntrinsicHeight();
                    CheckBoxControl.writeToPdf(pdf, fontScale, blBounds, CheckBoxControl.Alignment.ALIGN_HORZ_CENTER,
                            DbFormat.parseBoolean(value.getText()), imgWidth, imgHeight);
                    ltState.drawn = 1;
                }
                break;
            case FORMAT_SIGNATURE:
            case FORMAT_PICTURE:
                if (ltState.pass == 0) {
                    ltState.drawn = 1;
                }
                break;
            default:
                value.drawLinesFrom(pdf,fontScale, ltState, blBounds, firstLine, lines, useRightAlign(flagCols, value), overhang);
        }
    }

    /**
     * Checkbox drawable for the cell's parsed boolean text.
     */
    private Drawable basicBox(TextWrapper value) {
        return FormRenderer.getInstance().getCheckbox(DbFormat.parseBoolean(value.getText()));
    }

    /**
     * Checkboxes are centred horizontally within w: with w 40 and a 16-pixel image, the left
     * margin is 12.
     */
    private void drawCell(Context context, Canvas canvas, TextWrapper value, int column, int row, int w, int h, TextPaintMeasure paint, FontScale fontScale) {
        switch(getFormat()) {
            case FORMAT_CHECKBOX_OFF:
            case FORMAT_CHECKBOX_ON:
                Drawable boxDrawable = basicBox(value);
                int imgWidth = boxDrawable.getIntrinsicWidth();
                int imgHeight = boxDrawable.getIntrinsicHeight();
                int leftMargin = (w - imgWidth) / 2;
                int topMargin = (h - imgHeight) / 2;
                boxDrawable.setBounds(column + leftMargin, topMargin,
                        column + leftMargin + imgWidth,topMargin + imgHeight);
                boxDrawable.draw(canvas);
                break;
            default:
                // The corner mark's right edge sits 10 pixels past the cell's right edge, and its
                // bottom sits at h.
                if (hasCornerMark()) {
                    if (null == cornerMarkDrawable) {
                        cornerMarkDrawable = context.getResources().getDrawable(DrawableIds.lowercornermark);
                        cornerMarkDrawable.setAlpha(128);
                    }
                    int posX = column + w + 10;
                    cornerMarkDrawable.setBounds(posX - cornerMarkDrawable.getIntrinsicWidth(),h - cornerMarkDrawable.getIntrinsicHeight(),posX,h);
                    cornerMarkDrawable.draw(canvas);
                }
                // Empty values draw no text, although the corner mark above is still drawn.
                if (!value.isEmpty()) {
                    TextWrapper.Alignment alignMode = useRightAlign(isWrapped(),value) ? TextWrapper.Alignment.RIGHT: TextWrapper.Alignment.LEFT;
                    /* Baseline is placed one ascent below the row top */
                    value.draw(canvas, alignMode,column, (int)(row - paint.getPaint().ascent()), w, h, paint);
                }
        }
    }

    /**
     * Bound columns are drawn in a swapped paint colour when dimmed, unless read-only. The
     * original colour is restored after each swap so the shared paint is unchanged for later
     * cells.
     */
    public void drawValue(Context context, Canvas canvas, TextWrapper value, int column, int row, int w, int h, boolean dimmed,
                          TextPaintMeasure paint, FontScale fontScale) {
        if (isPresent()) {
            if (dimmed && !isReadOnly()) {
                int oldColor = paint.swapColor(-7829368);
                drawCell(context, canvas, value, column, row, w, h, paint, fontScale);
                paint.restoreColor(oldColor);
            }
            else
                drawCell(context, canvas, value, column, row, w, h, paint, fontScale);
        }
        else {
            // Columns missing from the cursor are drawn in red
            int oldColor = paint.swapColor(-65536);
            drawCell(context, canvas, value, column, row, w, h, paint, fontScale);
            paint.restoreColor(oldColor);
        }
    }

    public abstract AggregateType[] getFlagValues();

    public abstract boolean acceptsChar(char ch);

    public abstract boolean isSingleLine();

    public abstract FormDbItem getDataType();

    public abstract String getFormDb();

    public abstract boolean isOptional();

    public abstract FieldSpec getOrdering();

    public abstract List<String> getOptions();

    public abstract boolean isIndexed();

    public abstract boolean isComputed();

    public abstract boolean isBlank();

    public abstract void setMissing(GroupContext context, boolean isMissing);

    public abstract boolean isRequired();

    public abstract boolean isCompact();
    public abstract boolean isWrapped();

    public abstract boolean isExpandable();

    public abstract boolean hasNoWrap();

    public abstract boolean matchesCursor(Cursor cursorValue);

    public abstract boolean hasFilter();

    public abstract String getKey();

    public abstract String getSourceName();

    public abstract String getValueText();

    public abstract void readFrom(Cursor c);

    public abstract String formatValue(Cursor cursorValue, AggregateType flags);

    public abstract BaseField createBinder(FormDataSet data);

    public abstract boolean hasCornerMark();

    public abstract void saveValue(BaseField view, GroupContext context, String editValue, PublishSubject<CommandResult> focusTag);

    public abstract void drawContent(Canvas canvas, Cursor cursorValue,
                                     Paint paint, int currentLine, int linesPerPage, double pxOffset, double pxWidth, int padding);

    public abstract void appendValue(Cursor cValues, StringBuilder buffer);

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Right-aligns label against originX + clipX. Example: originX 100, clipX 80 and a text width
     * of 30 give x 150. A null or empty label draws nothing.
     */
    public void drawAlignedText(Canvas canvas, String label, int originX, int originY, int clipX, Paint p) {
        if (!TextUtils.isEmpty(label)) {
            int textOriginY = (int)(originY - p.ascent());
            float textOriginX = originX + (clipX - p.measureText(label));
            canvas.drawText(label, textOriginX, textOriginY, p);
        }
    }

    public boolean hasReportFlags() {
        return reportFlags > 0;
    }

    public boolean hasAnyFlags() {
        return hasFormFlags() || hasReportFlags();
    }


    /**
     * Looks the key up in the cursor; an empty key or a column absent from the cursor gives -1.
     * Presence is recorded and passed to setMissing, and the result is returned. Sort direction
     * and the red missing-column drawing depend on this call.
     */
    public boolean bindCursor(GroupContext context, Cursor cursor) {
        String key = getKey();
        cursorIndex = TextUtils.isEmpty(key) ? -1 : cursor.getColumnIndex(key);
        present = (cursorIndex != -1);
        setMissing(context, !present);
        return present;
    }

    /**
     * Same rule as setFormFlag: a refused request clears the report bit.
     */
    public void setReportFlag(AggregateType aggregate, boolean setFlag) {
        if (setFlag)
            setFlag = canSetFlag(aggregate);
        if (setFlag)
            reportFlags |= aggregate.getFlag();
        else
            reportFlags &= ~aggregate.getFlag();
    }
    public boolean isVisible() {
        return hidden || !needed;
    }

    @Override
    public String toString() {
        // Shows the order that matters for the placement: floatingOrder for floating columns,
        // fixedOrder otherwise.
        if (placement == Placement.FLOATING)
            return "ReportColumn{ " + getColumnName() + " Type=" + placement + " Order=" + floatingOrder + " Hidden=" + hidden + " Needed=" + needed + "}";
        return "ReportColumn{ " + getColumnName() + " Type=" + placement + " Order=" + fixedOrder + " Hidden=" + hidden + " Needed=" + needed + "}";
    }


}
