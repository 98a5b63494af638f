/*
 * Loads and saves report layouts for one form through ListSortStore. load picks a stored row,
 * either the preferred one or one named by sync id, and builds the ReportColumn array from its
 * column JSON and the data set's items. It then applies sort, filter, totals and chart settings to
 * those columns, and writes any JSON it had to resolve back to the same row so the resolving is
 * not repeated. saveReport goes the other way: it turns a column array back into a row with up to
 * three sort keys, totals lists, chart, where and column JSON. The fields columns, extras,
 * showJoins and reportKind are filled by load, so save, getColumns and createBreakColumn rely on
 * load having run first.
 */
package com.garvalio.report;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.ThreadManager;
import com.garvalio.common.Tracker;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.ListSortStore;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.views.ListTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportLoader {
    /**
     * Sorts ascending by floating order, as loadColumnNames does before reading out headers.
     */
    private static Comparator<ReportColumn> byFloatingOrder = new Comparator<ReportColumn>() {
        @Override
        public int compare(ReportColumn lhs, ReportColumn rhs) {
            return lhs.getFloatingOrder() - rhs.getFloatingOrder();
        }
    };
    /**
     * Built by load; findColumn, applyColumnFlags and the chart loop all search this array.
     */
    private ReportColumn[] columns;
    private final FormDb host;
    /**
     * Filled through buildColumns' one-element out array and read only by createBreakColumn.
     */
    private JSONObject extras;
    /**
     * Starts as true and is overwritten by every load; saveReport stores it as the "joins" flag of
     * the column wrapper.
     */
    private boolean showJoins = true;

    /**
     * Stays UNKNOWN until load reads a row type it maps.
     */
    private ReportKind reportKind = ReportKind.UNKNOWN;

    /**
     * Runs createIfMissing on the shared ThreadManager, so the caller does not wait for the
     * database work.
     */
    public static void loadInBackground(final GroupContext context, final FormDb form) {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                createIfMissing(context, form);
            }
        });
    }

    /**
     * Writes a default row only when the store has none for this form. The report built by load
     * from the preferred row, or from the data set alone, is saved as type 1, and the store is
     * released in finally even if loading throws.
     */
    public static void createIfMissing(GroupContext context, FormDb form) {
        ListSortStore store = ListSortStore.open(form.getDatabaseManager());
        try {
            if (!store.hasDefault(form.getFormId())) {
                ReportLoader report = new ReportLoader(form);
                FormDataSet records =
                        form.openRecord(context, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, null, "CreateReport");
                // With no name and no query, load reads the preferred row, and it collects no
                // errors and uses no resolver.
                report.load(records, null,null, null, null, LoadMode.LOAD_ALL_USE_REPORT_JOINS);
                report.save();
            }
        } finally {
            store.release();
        }
    }

    /**
     * Chosen by load from the stored type code: 1 is the default, 2, 3 and 6 are saved, and 4 is
     * saved default.
     */
    public enum ReportKind {
        UNKNOWN(false, false),
        REPORT_IS_DEFAULT(false, true),
        REPORT_IS_SAVED(true, false),
        REPORT_IS_SAVED_DEFAULT(true, true);
        ReportKind(boolean saved, boolean isDefault) {}
    }
    /**
     * useJoins is passed to buildColumns, while usesJoins decides the showJoins flag that is saved
     * with the report.
     */
    public enum LoadMode {
        LOAD_ALL_SHOW_JOINS(true),
        LOAD_ALL_HIDE_JOINS(true),
        LOAD_ALL_USE_REPORT_JOINS(true),
        LOAD_VISIBLE_USE_REPORT_JOINS(false);
        boolean useJoins;
        LoadMode(boolean useJoins) {
            this.useJoins = useJoins;
        }
        /**
         * load passes the parsed columns wrapper, where saveReport keeps the "joins" flag. For
         * example, a wrapper holding "joins": false gives false under either USE_REPORT mode, a
         * missing key or a null wrapper gives true, HIDE always gives false and SHOW always gives
         * true.
         */
        public boolean usesJoins(JSONObject jsonWhere) {
            switch (this) {
                case LOAD_ALL_HIDE_JOINS:
                    return false;
                case LOAD_ALL_USE_REPORT_JOINS:
                    return jsonWhere != null ? jsonWhere.optBoolean("joins", true) : true;
                case LOAD_VISIBLE_USE_REPORT_JOINS:
                    return jsonWhere != null ? jsonWhere.optBoolean("joins", true) : true;
                case LOAD_ALL_SHOW_JOINS:
                default:
                    return true;
            }
        }
    }

    public ReportLoader(FormDb host) {
        this.host = host;
    }

    private ReportColumn findColumn(String key) {
        return ReportColumn.findByName(columns, key);
    }

    /**
     * Does a linear scan for the sorted column with this sort index. Callers count positions from
     * 1 and stop at the first index that returns null, so a gap such as 1 and 3 yields only
     * position 1.
     */
    private ReportColumn findColumnByPosition(int position, ReportColumn[] cols) {
        for (ReportColumn col : cols) {
            if (col.isSorted()) {
                if (col.getSortIndex() == position) {
                    return col;
                }
            }
        }
        return null;
    }

    /**
     * Column 18 holds the chart wrapped under "chart". If the wrapper is not yet marked isFixedup,
     * the references are resolved, the mark is set and the new text is queued under "chart", so
     * later loads skip resolving. If isFixedup is missing, getBoolean throws after jsonChart is
     * set, so the chart is still returned, unresolved and with no update queued.
     */
    private JSONObject loadChart(Cursor cur, String formName, String threadName, ArrayList<String> errors,
                                 LinkUtils.FormResolver resolver, ContentValues updates) {
        String[] fixedUpName = new String[1];
        JSONObject jsonChart = null;
        JSONObject jsonChartWrapper = LinkUtils.parseWrappedJson(cur.getString(18), "chart");
        if (jsonChartWrapper != null) {
            try {
                jsonChart = jsonChartWrapper.getJSONObject("chart");
                if (! jsonChartWrapper.getBoolean("isFixedup")) {
                    LinkUtils.resolveReportObject(host.getDatabaseManager(), fixedUpName, jsonChart,
                            formName, threadName, errors, resolver);
                    jsonChartWrapper.put("isFixedup", true);
                    updates.put("chart", jsonChartWrapper.toString());
                }
            }
            catch (JSONException ex) {
                Log.d("SF", "Throw reading chart info" + ex.getMessage());
            }
        }
        return jsonChart;
    }

    /**
     * Follows the same resolve-once scheme as loadChart for the "columns" array. A null wrapper or
     * a missing array gives null, while a missing isFixedup flag returns the array unresolved and
     * queues no update.
     */
    private JSONArray loadColumnsJson(JSONObject jsonColsWrapper, String threadQName,
                                      ArrayList<String> errors, LinkUtils.FormResolver resolver,
                                      ContentValues updates) {
        JSONArray jsonCols = null;
        if (jsonColsWrapper != null) {
            try {
                jsonCols = jsonColsWrapper.getJSONArray("columns");
                if (! jsonColsWrapper.getBoolean("isFixedup")) {
                    LinkUtils.resolveFormGuids(host.getDatabaseManager(), jsonCols, threadQName, errors, resolver);
                    jsonColsWrapper.put("columns", jsonCols);
                    jsonColsWrapper.put("isFixedup", true);
                    updates.put("columns", jsonColsWrapper.toString());
                }
            } catch (JSONException ex) {
                // No Json Columns to process
            }
        }
        return jsonCols;
    }

    /**
     * Reads display headers without building a loader. An empty name picks the store's default
     * row, otherwise the row with that sync id. It returns null when no row, no column wrapper or
     * a JSON error is found, and the cursor and store are closed in finally on every path.
     */
    public static List<String> loadColumnNames(FormDb form, String reportName, JSONObject[] extra) {
        ListSortStore store = ListSortStore.open(form.getDatabaseManager());
        Cursor c = null;
        try {
            if (TextUtils.isEmpty(reportName)) {
                c = store.queryDefaultType1(form.getFormId());
            } else {
                c = store.queryBySyncId(form.getFormId(), reportName);
            }
            if ((c != null) && c.moveToFirst()) {
                // The type code 1 marks the default row. It is passed in the slot where load
                // passes whether the report is the default, and joins are turned off for this
                // read.
                boolean isPreferred = c.getInt(2) == 1;
                ArrayList<String> levels = new ArrayList<String>();
                JSONObject jsonColsWrapper = LinkUtils.parseJsonOrWrap(c.getString(19), "columns");
                if (jsonColsWrapper == null) {
                    return null;
                }
                JSONArray jsonCols = jsonColsWrapper.getJSONArray("columns");

                List<ReportColumn> unsorted = form.getFieldWrappers();
                List<ReportColumn> sorted = ReportColumn.readColumns(form.getTableName(), jsonCols, unsorted,
                        levels, false, extra, isPreferred);
                Collections.sort(sorted, byFloatingOrder);
                ArrayList<String> headers = new ArrayList<String>();
                for (ReportColumn col : sorted) {
                    if (!col.isVisible()) {
                        headers.add(col.getDisplayName());
                    }
                }
                return headers;
            } else {
                return null;
            }
        } catch (JSONException e) {
            Log.d("SF", "JSON error during Load Columns " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            store.release();
        }
        return null;
    }

    /**
     * Parses the JSON array at rowIx. If resolveColumnArray returns a revised array, that array is
     * queued under colName and used instead. An empty cell or unparsable text gives null. A throw
     * inside resolveColumnArray leaves the unrevised array.
     */
    private JSONArray loadJsonColumn(Cursor cur, int rowIx, String colName, ContentValues updates,
                                     String formName, String threadQName, ArrayList<String> errors,
                                     LinkUtils.FormResolver resolver) {
        String[] fixedUpName = new String[1];
        JSONArray jsonArr = null;
        String selectedJson = cur.getString(rowIx);
        if (! TextUtils.isEmpty(selectedJson)) {
            try {
                jsonArr = new JSONArray(selectedJson);
                JSONArray revisedArr =
                        LinkUtils.resolveColumnArray(host.getDatabaseManager(), fixedUpName, jsonArr, formName,
                                threadQName, errors, resolver);
                if (revisedArr != null) {
                    updates.put(colName, revisedArr.toString());
                    jsonArr = revisedArr;
                }
            } catch (JSONException ex) {
            }
        }
        return jsonArr;
    }

    /**
     * Merges the stored column JSON with the data set's items and returns them as a sorted array.
     * extra[0] receives any extra settings that readColumns finds.
     */
    private ReportColumn[] buildColumns(List<ReportColumn> unsorted, JSONArray jsonCols,
                                        JSONObject[] extra, ArrayList<String> errors, boolean useJoins,
                                        boolean isReadOnly) {
        List<ReportColumn> columns =
                ReportColumn.readColumns(host.getTableName(), jsonCols, unsorted, errors, useJoins,
                        extra, isReadOnly);
        return ReportColumn.toSortedArray(columns);
    }

    /**
     * Stores the loaded columns as a new type-1 default row with no title.
     */
    private void save() {
        saveReport(columns, -1, 1, null);
    }

    /**
     * Builds one store row from cols; the type code is 1 for default, 2 for saved and 6 for
     * template, which is the same coding load maps to ReportKind. reportId -1 and the title are
     * passed straight to ListSortStore.saveItem.
     */
    private long saveReport(ReportColumn[] cols, long reportId, int type, String title) {
        String[] sortKeys = new String[3];
        int[] sortPinned = new int[3];
        int[] sortDirections = new int[3];
        // Unused sort slots stay null, unpinned and NONE, so a report with one sort column still
        // supplies all three triples.
        for (int ix = 0; ix < 3; ix++) {
            sortKeys[ix] = null;
            sortPinned[ix] = 0;
            sortDirections[ix] = ListTabView.SortUnit.NONE.ordinal();
        }

        // Sorts the caller's array in place by floating order, so cols comes back reordered.
        Arrays.sort(cols, new Comparator<ReportColumn>() {
            @Override
            public int compare(ReportColumn lhs, ReportColumn rhs) {
                return lhs.getFloatingOrder() - rhs.getFloatingOrder();
            }
        });
        int newSortIx = 1;
        ReportColumn selected;
        // Collect the sort columns in sort order
        while ((selected = findColumnByPosition(newSortIx, cols)) != null) {
            sortKeys[newSortIx - 1] = selected.getKey();
            sortPinned[newSortIx - 1] = selected.isPinned() ? 1 : 0;
            sortDirections[newSortIx - 1] = selected.getSortDirection().ordinal();
            newSortIx += 1;
        }
        // Slot 0 gets report flag names and slot 1 gets form flag keys, while slots 2 and 3 stay
        // null. On load, total is read as report totals and total1 to total3 as form totals.
        ArrayList[] totals = new ArrayList[4];
        for (int ix = 0; ix <= 3; ix++) {
            totals[ix] = null;
        }
        JSONArray jsonCols = new JSONArray();
        JSONObject jsonChart = new JSONObject();
        for (ReportColumn col : cols) {
            JSONObject jsonCol = new JSONObject();
            try {
                jsonCol.put("fieldName", col.getColumnName());
                jsonCol.put("formDb", col.getFormDb());
                jsonCol.put("displayName", col.getDisplayName());
                jsonCol.put("fixedPxWidth", col.getFixedPxWidth());
                jsonCol.put("fixedOrder", col.getFixedOrder());
                jsonCol.put("floatingOrder", col.getFloatingOrder());
                jsonCol.put("fixedCharWidth", col.getFixedCharWidth());
                jsonCol.put("fixedFloating", col.getColumnPlacement());
                jsonCol.put("hidden", col.isHidden());
                jsonCol.put("breakSublevel", col.hasFormFlags());
                jsonCol.put("breakFooter", col.hasReportFlags());
                jsonCols.put(jsonCol);
            } catch (JSONException e) {
                Log.d("SF", "JSON Throw adding column " + e.getMessage());
            }

            // A disabled column is stored as a chart key. load disables every column named by a
            // chart key, whatever its value.
            if (!col.isEnabled()) {
                try {
                    jsonChart.put(col.getKey(), "false");
                } catch (JSONException e) {
                    Log.d("SF","Throw adding chart value");
                }
            }
            // Read-only columns add nothing to the totals lists.
            if (!col.isReadOnly()) {
                List<String> flags = col.getFormFlagKeys();
                if (flags != null) {
                    if (totals[1] == null) {
                        totals[1] = new ArrayList<String>();
                    }
                    for (String flag : flags) {
                        totals[1].add(flag);
                    }
                }
                flags = col.getReportFlagNames();
                if (flags != null) {
                    if (totals[0] == null) {
                        totals[0] = new ArrayList<String>();
                    }
                    for (String flag : flags) {
                        totals[0].add(flag);
                    }
                }
            }
        }
        JSONObject jsonWhere = ReportColumn.toWhereJson(cols);
        JSONObject jsonColWrapper = LinkUtils.withArray(null, jsonCols, "columns");
        try {
            jsonColWrapper.put("joins", getShowJoins());
        } catch (JSONException ignored) {
        }
        JSONObject jsonChartWrapper = LinkUtils.withObject(null, jsonChart, "chart");

        return ListSortStore.saveItem(host.getDatabaseManager(), title, type, reportId, host.getFormId(),
                sortKeys[0], sortPinned[0], sortDirections[0],
                sortKeys[1], sortPinned[1], sortDirections[1],
                sortKeys[2], sortPinned[2], sortDirections[2],
                jsonWhere.toString(),
                totals, jsonChartWrapper.toString(), jsonColWrapper.toString());
    }

    /**
     * Each entry is a column name that may carry an aggregate tag: fromTag picks the aggregate and
     * stripTag leaves the bare name for lookup. Names with no matching column are skipped, and an
     * unreadable entry is printed while the loop goes on.
     */
    private void applyColumnFlags(JSONArray jsonTotal, boolean isReportTotals) {
        if (jsonTotal != null) {
            int size = jsonTotal.length();
            for (int ix = 0; ix < size; ix++) {
                try {
                    String colName = jsonTotal.getString(ix);
                    AggregateType aggregate = AggregateType.fromTag(colName);
                    colName = aggregate.stripTag(colName);
                    ReportColumn col = findColumn(colName);
                    if (col != null) {
                        if (isReportTotals) {
                            col.setReportFlag(aggregate, true);
                        } else {
                            col.setFormFlag(aggregate, true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a query for the form when q is null. Sort columns from the given array, not the
     * loaded one, go into consecutive query slots from 0 with their pin flag, and the where filter
     * is rebuilt from the same array.
     */
    public SavedQuery fillTable(SavedQuery q, ReportColumn[] reportCols) {
        if (q == null) {
            q = new SavedQuery(host.getFormId());
        }

        int newSortIx = 1;
        ReportColumn selected;
        int col = 0;
        // Collect the sort columns in sort order
        while ((selected = findColumnByPosition(newSortIx, reportCols)) != null) {
            int pinned = selected.isPinned() ? 1 : 0;
            q.setColumn(col, selected.getKey(), pinned);
            newSortIx += 1;
            col += 1;
        }
        q.setWhere(ReportColumn.toWhereJson(reportCols));
        return q;
    }

    public ReportKind getReportKind() {
        return reportKind;
    }

    public boolean getShowJoins() {
        return showJoins;
    }
    /*
    Load the report by name.  If name is empty, load the preferred report
     */
    public void load(FormDataSet dataSet, String reportName, SavedQuery q,
                     ArrayList<String> errors, LinkUtils.FormResolver resolver, LoadMode columnLoader) {
        // Expects a non-null dataSet and columnLoader. A name chooses the row by sync id; an empty
        // name chooses the preferred row.
        Tracker.getInstance().logEvent(this, Tracker.TrackerLevel.SFT1, "Load Report");
        ListSortStore store = ListSortStore.open(host.getDatabaseManager());
        Cursor cur = null;
        try {
            ContentValues updates = new ContentValues();
            String formDb = host.getTableName();
            String formName = host.getFormId();
            if (TextUtils.isEmpty(reportName)) {
                cur = store.queryPreferred(formName);
            } else {
                cur = store.queryBySyncId(formName, reportName);
            }
            JSONArray jsonArr;
            JSONObject jsonChart;
            JSONObject jsonCols = null;

            if ((cur != null) && cur.moveToFirst()) {
                // Column 2 is the type code saveReport wrote. An unknown code leaves reportKind as
                // it was, which is UNKNOWN on a new loader.
                switch (cur.getInt(2)) {
                    case 1:
                        reportKind = ReportKind.REPORT_IS_DEFAULT;
                        break;
                    case 2:
                    case 3:{
                        reportKind = ReportKind.REPORT_IS_SAVED;
                        break;
                    }
                    case 4: {
                        reportKind = ReportKind.REPORT_IS_SAVED_DEFAULT;
                        break;
                    }
                    case 6:
                        reportKind = ReportKind.REPORT_IS_SAVED;
                        break;
                    default: {
                        break;
                    }
                }
                // The row id is kept so that resolved JSON can be written back to this row at the
                // end.
                long reportId = cur.getLong(0);
                String key = cur.getString(1);

                jsonCols = LinkUtils.parseJsonOrWrap(cur.getString(19), "columns");
                jsonArr = loadColumnsJson(jsonCols, formDb, errors, resolver, updates);
                setShowJoins(columnLoader.usesJoins(jsonCols));

                List<ReportColumn> unsorted = dataSet.getReportItems();
                JSONObject[] extra = new JSONObject[1];
                // The columns must be built before the totals and chart steps, since
                // applyColumnFlags and findColumn search this array. A default report builds its
                // columns read-only.
                columns = buildColumns(unsorted, jsonArr, extra, errors, columnLoader.useJoins,
                        reportKind == ReportKind.REPORT_IS_DEFAULT);
                extras = extra[0];
                // With a query, the row's settings are applied with the flag true and then copied
                // into q; without one, they are applied to the columns only.
                if (q != null) {
                    SavedQuery.applyCursorRow(cur, dataSet.getFormDetails(), columns, true, updates, formName,
                            formDb, errors, resolver);
                    q.applyAll(columns);
                } else {
                    SavedQuery.applyCursorRow(cur, dataSet.getFormDetails(), columns, false, updates, formName,
                            formDb, errors, resolver);
                }
                // Columns 14 to 17 hold the totals lists; the first sets report flags and the
                // other three set form flags.
                jsonArr = loadJsonColumn(cur, 14, "total", updates, formName, formDb, errors, resolver);
                // total
                applyColumnFlags(jsonArr, true);

                // total1
                jsonArr = loadJsonColumn(cur, 15, "total1", updates, formName, formDb, errors, resolver);
                applyColumnFlags(jsonArr, false);

                // total2
                jsonArr = loadJsonColumn(cur, 16, "total2", updates, formName, formDb, errors, resolver);
                applyColumnFlags(jsonArr, false);

                // total3
                jsonArr = loadJsonColumn(cur, 17, "total3", updates, formName, formDb, errors, resolver);
                applyColumnFlags(jsonArr, false);

                // jsonChart
                jsonChart = loadChart(cur, formName, formDb, errors, resolver, updates);
                if (jsonChart != null) {
                    Iterator iter = jsonChart.keys();
                    while (iter.hasNext()) {
                        key = (String) iter.next();
                        ReportColumn col = findColumn(key);
                        if (col != null) {
                            col.setEnabled(false);
                        }
                    }
                }
                // A given query's filter takes precedence over the row's stored where in column
                // 13.
                JSONObject jsonWhere = (q != null) ? q.getWhere() :
                        LinkUtils.parseWrappedJson(cur.getString(13), "where");
                ReportColumn.saveWhere(dataSet.getFormDetails(), jsonWhere, columns,
                        formName, formDb, errors, resolver, updates);

                // Only the parts whose references were resolved during this load are written back,
                // so an unchanged row is never updated.
                if (updates.size() > 0) {
                    store.updateById(reportId, updates);
                }
            } else {
                // With no stored row, the report is treated as default and built from the data set
                // alone, with errors not collected.
                reportKind = ReportKind.REPORT_IS_DEFAULT;
                setShowJoins(columnLoader.usesJoins(null));
                List<ReportColumn> unsorted = dataSet.getReportItems();
                JSONObject[] extra = new JSONObject[1];
                columns = buildColumns(unsorted, null, extra, null, columnLoader.useJoins, true);
                extras = extra[0];
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
            store.release();
        }
        Tracker.getInstance().logEvent(this, "Done");
    }

    /**
     * Needs extras from a prior load. All three flags breakSublevel, breakFooter and hidden must
     * be present, or the JSON exception makes this return null, and the column built is pinned to
     * the left.
     */
    public ReportColumn createBreakColumn() {
        if (extras != null) {
            try {
                boolean includeBreak = extras.getBoolean("breakSublevel");
                boolean includeFooter = extras.getBoolean("breakFooter");
                boolean isHidden = extras.getBoolean("hidden");
                ReportColumn breakCol = new BreakReportItem(includeBreak, includeFooter, isHidden);
                breakCol.setPlacement(ReportColumn.Placement.FIXED_LEFT);
                return breakCol;
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Wraps the columns from the last load for the given data set.
     */
    public ReportColumn[] getColumns(FormDataSet dataSet) {
        return ReportColumn.wrapAll(columns, dataSet);
    }

    /**
     * Saves a new type-1 row and returns the title the store holds for the new id.
     */
    public String saveAsDefault(ReportColumn[] cols) {
        long key = saveReport(cols, -1, 1, null);
        return ListSortStore.getTitleById(host.getDatabaseManager(), key);
    }

    /**
     * Deletes the form's default rows before saving this one as type 2.
     */
    public String saveAs(ReportColumn[] cols, String title) {
        ListSortStore.deleteDefaults(host.getDatabaseManager(), host.getFormId());
        long key = saveReport(cols, -1, 2, title);
        return ListSortStore.getTitleById(host.getDatabaseManager(), key);
    }

    public void setShowJoins(boolean doShowJoins) {
        showJoins = doShowJoins;
    }

    /**
     * Deletes the form's temporary rows first, then saves this one as type 6, which load reads
     * back as a saved report.
     */
    public String saveTemplate(ReportColumn[] cols, String title) {
        ListSortStore.deleteTemporary(host.getDatabaseManager(), host.getFormId());
        long key = saveReport(cols, -1, 6, title);

        return ListSortStore.getTitleById(host.getDatabaseManager(), key);
    }
}
