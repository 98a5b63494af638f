/*
 * Maps flat list positions to report rows read from a CursorHolder. doQuery must run before row
 * access: it resets prior state, takes the record cursor, binds columns, counts records and group
 * rows, then loads totals. Without group rows, a position indexes the record cursor directly. With
 * group rows, GroupCursors are created lazily in order, each covering its records plus groupSize
 * break rows. getRowView fills one shared RowAggregator per call. Most methods are synchronized
 * because queryAsync runs doQuery on a computation thread while the list reads rows on the main
 * thread.
 */
package com.garvalio.model.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.BaseAdapter;

import com.garvalio.data.CursorHolder;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.database.DbUtils;
import com.garvalio.entry.FormDataSet;
import com.garvalio.report.AggregateType;
import com.garvalio.report.ReportColumn;
import com.garvalio.report.ReportLoader;
import com.garvalio.views.RowAggregator;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ReportAdapter extends BaseAdapter {

    private ArrayList<GroupCursor> groups = new ArrayList<>();
    /**
     * Next row of groupRows to turn into a GroupCursor; only moves forward until close resets it.
     */
    private int groupCursorIndex;
    /**
     * First flat position of the next group to be created.
     */
    private int rowOffset;
    /**
     * Break rows that lie before the next group; subtracted from a position to get its record
     * index.
     */
    private int groupOffset;
    private HashMap<AggregateType, RowAggregator> totalsByField;
    private int recordCount;
    private int rowCount;
    /**
     * Break rows per group: the number of break fields, at least 1, or 0 without group rows.
     */
    private int groupSize;
    /**
     * Column index of "!!rootRec" in the record cursor, or -1 when that column is absent.
     */
    private int rootRecIdx;
    private FormDataSet.LoadMode loadType;
    private ReportLoader reportDef;
    private RowAggregator rowView;
    private Cursor groupRows;
    private Cursor recordCursor;
    private CursorHolder queryResult;
    private final FormDb layout;
    protected FormDataSet dataSource;
    private final boolean printTotals;
    protected final GroupContext reportContext;
    protected ColumnLayout columns;

    public ReportAdapter (GroupContext context, FormDb layout, FormDataSet def, boolean printTotals,
                          FormDataSet.LoadMode loadType, ReportLoader reportDef,
                          ColumnLayout columns) {
        this.reportContext = context;
        this.layout = layout;
        this.dataSource = def;
        this.printTotals = printTotals;

        // Rejects an invalid load type up front, so no later call has to handle one.
        if (! loadType.valid ) {
            throw new IllegalArgumentException("ReportAdapter invalid Load Type" + loadType);
        }
        this.loadType = loadType;

        this.reportDef = reportDef;
        this.columns = columns;
        this.rowView  = new RowAggregator(columns.getLayoutColumns());
    }

    private GroupCursor findGroup (int position) {
        for (GroupCursor g: groups) {
            if (g.containsPosition(position)) {
                return g;
            }
        }
        return null;
    }

    /**
     * For each total aggregate, reads the first row of queryPage into a fresh RowAggregator. Its
     * column set is the report's columns plus a total column, and the aggregator is stored by
     * aggregate type. The map stays null when there are no total fields or the page is empty. The
     * cursor is closed even if applyRow throws.
     */
    private void loadTotals(boolean print) {
        totalsByField = null;
        if (columns.getTotalFields() != null) {
            Cursor cursor = null;
            try {
                cursor = queryResult.queryPage();
                if (cursor != null && cursor.moveToFirst()) {
                    for (AggregateType style : columns.getTotalFields()) {
                        ReportColumn[] cols = reportDef.getColumns(dataSource);
                        ReportColumn newIt = columns.createTotalColumn();
                        cols = ReportColumn.addSorted(cols, newIt);
                        RowAggregator totalRow = new RowAggregator(cols);
                        totalRow.applyRow(cursor, style, RowAggregator.AggregateMode.MODE_TOTAL, print);
                        if (totalsByField == null) {
                            totalsByField = new HashMap<>();
                        }
                        totalsByField.put(style, totalRow);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    private synchronized GroupCursor loadGroupFor (int groupPos) {
        if (groupRows == null) {
            return null;
        }
        // Groups already built are reused; only positions past them load more.
        GroupCursor found = findGroup(groupPos);
        if (found != null) {
            return found;
        }
        while (groupRows.moveToPosition(groupCursorIndex++)) {
            // Column 0 of a group row is read as that group's record count.
            int groupSize = groupRows.getInt(0);
            String query = queryResult.buildFilteredSql(groupRows, columns.getOrderedColumns());
            GroupCursor gc = new GroupCursor (queryResult.getDatabase(), query, groupRows, rowOffset,
                    groupOffset, this.groupSize);
            groups.add(gc);
            // Worked example with groupSize 2 and groups of 4 and 3 records: the first group spans
            // 0–5 with offset 0, and the second spans 6–10 with offset 2.
            groupOffset += this.groupSize;
            rowOffset += groupSize + this.groupSize;
            if(gc.containsPosition(groupPos)) {
                return gc;
            }
        }
        return null;
    }

    private int getGroupRowType(GroupCursor gc, int pos) {
        // Rows outside any group are record rows
        if (gc == null) {
            return 0;
        }
        return gc.getRowType(pos);
    }

    /**
     * Resetting the counters lets loadGroupFor rebuild groups from the first row after the next
     * query.
     */
    public synchronized void close () {
        if (groupRows != null) {
            groupRows.close();
            groupRows = null;
        }
        for (GroupCursor gc : groups) {
            gc.close();
        }
        groups.clear();
        groupCursorIndex = 0;
        rowOffset = 0;
        groupOffset = 0;
        if (queryResult != null) {
            queryResult.release();
            queryResult = null;
            // The counts are zeroed only when a query result was held, so getCount reports 0 after
            // closing a loaded adapter.
            recordCount = rowCount = 0;
        }
    }

    public void refresh() {
        close();
        // Closing first makes getCount report 0 when the list redraws, until a new query is run.
        notifyDataSetChanged();
    }

    public synchronized boolean isEmptyAt(int position) {
        if (groupRows == null) {
            return true;
        }
        GroupCursor gc  = loadGroupFor(position);
        // False only for a break row; record rows, ungrouped data and positions outside every
        // group give true.
        return gc == null || gc.getRowType(position) == 0;
    }

    @Override
    protected void finalize() throws Throwable {
        if (queryResult != null) {
            Log.d("SF", "TableViewAdapter has cursor on finalize " + queryResult.hashCode());
        }
        close ();
        super.finalize();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        // Break rows plus records: 3 groups with 2 break fields and 20 records give 6 + 20 = 26.
        return rowCount + recordCount;
    }


    public synchronized Cursor getCursorAt(int pos) {
        if (groupRows == null) {
            if (recordCursor.moveToPosition(pos)) {
                return recordCursor;
            }
            return null;
        }
        GroupCursor gc  = loadGroupFor(pos);
        if (gc != null) {
            // For a break-row position, findCursor returns null because the offset lies past the
            // group's records.
            return gc.findCursor(pos);
        }
        return null;
    }


    protected RowAggregator getTotals (AggregateType style) {
        if (totalsByField != null) {
            return totalsByField.get(style);
        }
        return null;
    }

    public FormDataSet getReportDef() {
        return dataSource;
    }

    public FormDataSet.LoadMode getLoadType() {
        return loadType;
    }
    public ReportColumn[] getColumns() {
        return columns.getLayoutColumns();
    }
    public ReportColumn[] getTotalColumns() {
        return columns.getAllColumns();
    }

    public synchronized RowAggregator getRowView (GroupContext reportContext, int pos) {
        if (queryResult == null) {
            // Before any query, the unfilled shared aggregator is returned.
            return rowView;
        }

        GroupCursor gc;
        int gOff;
        if (((gc  = loadGroupFor(pos)) != null)) {
            gOff = gc.getGroupOffset();
        } else {
            gOff = 0;
        }
        switch (getGroupRowType(gc, pos)) {
            case 1:

                // Break rows read the group row itself, so groupRows is repositioned to this
                // group's row first.
                groupRows.moveToPosition(gc.getGroupPosition());
                AggregateType style = gc.getGroupItem(columns.getBreakFields(), pos);
                rowView.applyRow(groupRows,  style, RowAggregator.AggregateMode.MODE_BREAK, printTotals);

                break;
            default:
                Cursor c;
                if (gc != null) {
                    c = gc.getCursor(pos);
                } else {
                    c = recordCursor;
                    c.moveToPosition(pos);
                }
                // A root record is one whose "!!rootRec" value is 0, and only when that column
                // exists.
                boolean isRootRec = rootRecIdx > -1 && c.getInt(rootRecIdx) == 0;
                dataSource.loadRecordUpdate(reportContext, queryResult.getDatabase(), c, loadType);
                // pos − gOff is the record index without break rows. Continuing the loader
                // example, position 7 in the second group gives 7 − 2 = 5.
                rowView.setGroup(pos - gOff, isRootRec, dataSource.getRecId());
                break;
        }
        return rowView;
    }

    public SQLiteDatabase getDatabase() {
        return queryResult.getDatabase();
    }

    synchronized void doQuery(CursorHolder holder) {
        close();
        queryResult = holder;
        recordCursor = queryResult.queryData();

        // The record id column must be the cursor's first column; any other index aborts the
        // query.
        int recIdIdx = recordCursor.getColumnIndexOrThrow(DbUtils.escapeId(layout.getTableName()));
        if (recIdIdx != 0) {
            throw new IllegalStateException ("ReportAdapter.doQuery recIdIdx != 0 but equal to " + recIdIdx);
        }
        ReportColumn[] allColumns = columns.getAllColumns();
        for (ReportColumn col : allColumns) {
            col.bindCursor(reportContext, recordCursor);
        }
        rootRecIdx = recordCursor.getColumnIndex("!!rootRec");

        // The adapter takes its own hold on the holder, matched by release in close. The factory
        // releases its hold once doQuery returns.
        holder.acquire();
        recordCount = recordCursor.getCount();

        groupRows = holder.queryFiltered();
        rowCount = 0;
        if (groupRows != null)  {
            // Without break fields each group still gets one break row.
            groupSize = Math.max (1, columns.getBreakFields() == null
                    ? 1 : columns.getBreakFields().length);
            rowCount = groupRows.getCount() * groupSize;
        } else
            groupSize = 0;

        loadTotals(printTotals);

    }

    /**
     * Runs doQuery on the computation scheduler and delivers the result on the main thread.
     * notifyDataSetChanged follows on success or error.
     */
    Single<Boolean> queryAsync(CursorHolder holder) {
        return Single.fromCallable(() -> {
            doQuery(holder);
            return true;
        }).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(()-> notifyDataSetChanged());
    }

    /**
     * Loads the record at pos into dataSource and returns true; break rows return false without
     * loading anything.
     */
    public synchronized boolean renderRow(GroupContext reportContext, int pos) {
        GroupCursor gc  = loadGroupFor(pos);
        if (getGroupRowType(gc, pos) != 0) {
            return false;
        }
        Cursor c;
        if (gc != null) {
            c = gc.getCursor(pos);
        } else {
            c = recordCursor;
            c.moveToPosition(pos);
        }
        dataSource.loadRecordUpdate (reportContext, queryResult.getDatabase(), c, loadType);
        return true;
    }

    public boolean hasBreakTotal() {
        return columns.hasBreakColumns();
    }


}
