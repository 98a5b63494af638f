/*
 * Drives a TableView from report data. A TableAdapterFactory, rebuilt by initReportLoader from a
 * record set opened on the FormDb, builds the queries and adapters. This class attaches those
 * adapters to the view, restores the saved scroll position and rebuilds the footer totals. Most
 * methods call into that factory, so initReportLoader must run first, either directly or through
 * loadReport, loadDefaultReport or loadReportInBackground. Loading runs off the main thread
 * through RxJava and ThreadManager, and attaching runs on the main thread after the old adapter is
 * closed. Report names are worked out from the sort and checked against ListSortStore to choose
 * between saved, default and temporary names.
 */
package com.garvalio.forms.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.garvalio.ViewIds;
import com.garvalio.common.CompletionFlag;
import com.garvalio.common.FontScale;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.ListSortStore;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.model.table.ReportAdapter;
import com.garvalio.model.table.TableAdapterFactory;
import com.garvalio.model.table.TableViewAdapter;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.entry.FormDataSet;
import com.garvalio.report.ReportLoader;
import com.garvalio.export.report.PdfReportAdapter;
import com.garvalio.form.DialogActions;
import com.garvalio.views.ListTabView;
import com.garvalio.views.ChartView;
import com.garvalio.views.FontStyle;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.RowView;
import com.garvalio.views.RowViewItem;
import com.garvalio.views.RowAggregator;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class TableViewPresenter {

    private final TableView tableView;
    private final FormDb reportContext;
    /**
     * Replaced each time initReportLoader runs, and null until then.
     */
    private TableAdapterFactory reportFetcher;
    private final TableView.ColumnBreakMode callback;
    private final TableView.CellClickListener clickHandler;
    /**
     * Captured on each tap on a keyed row and scrolled back to whenever an adapter is attached, so
     * a reload keeps the user's place.
     */
    private int firstVisiblePosition;
    /**
     * Written by the constructor and by the name resolvers, often on a ThreadManager thread.
     * Whether it is empty decides if getReportStatus queries the database.
     */
    private String reportName;

    public TableViewPresenter(TableView tableView, FormDb reportContext, String reportName, TableView.TopMarginMode topMarginMode,
                              TableView.ColumnBreakMode callback, TableView.RowTag rowTag, TableView.CellClickListener clickHandler) {

        this.tableView = tableView;
        tableView.setPresenter(this);
        this.reportContext = reportContext;
        this.reportName = reportName;
        this.callback = callback;
        this.clickHandler = clickHandler;
        if (topMarginMode == TableView.TopMarginMode.NO_TOP_MARGIN)
            this.tableView.resetMargin();

        // Taps are wired up only when a handler exists, because handleItemTap calls clickHandler
        // without a null check.
        if (clickHandler != null)
            this.tableView.setOnItemTouchListener((rowTagView, listRow, rowMap) -> {
                RowViewItem viewItem = rowMap.findRowFor(listRow);
                handleItemTap(rowMap, viewItem);
            });
    }

    /**
     * Replaces the factory and returns a fresh adapter without attaching it or running a query.
     */
    private TableViewAdapter loadReport(GroupContext context, ReportLoader.LoadMode loadMode, SavedQuery savedQuery, FormDataSet.OpenMode openMode,
                                        ArrayList<String> loadedColumns) {
        initReportLoader(context, loadMode, savedQuery, openMode, loadedColumns);
        return reportFetcher.createTableAdapter(FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES);
    }


    /**
     * The current adapter is closed before the new one is attached, so the replaced adapter is not
     * left open.
     */
    private void applyAdapter(TableViewAdapter tableViewAdapter) {
        releaseAdapter();
        setupTable(tableViewAdapter);
        tableViewAdapter.scrollTo(firstVisiblePosition);
        tableView.setFooterViews(tableViewAdapter.buildTotalViews());
    }

    private void setupTable(TableViewAdapter tableViewAdapter) {
        tableViewAdapter.attachTo(tableView);

        tableViewAdapter.scrollTo(firstVisiblePosition);
        tableView.setFooterViews(tableViewAdapter.buildTotalViews());

        // The chart is given the new adapter only when it is visible; a hidden chart is not
        // updated.
        ChartView chartView = tableView.findViewById(ViewIds.chart_view);
        if (chartView.getVisibility() == View.VISIBLE) chartView.setInit(tableViewAdapter);
    }

    private void releaseAdapter() {
        ReportAdapter adapter = tableView.getTableViewAdapter();
        if (adapter != null) adapter.close();
    }


    /**
     * Blocks the calling thread on a latch until the query reports success or an error. It uses
     * the factory as it stands, so a factory must already exist.
     */
    public void loadReportBlocking(GroupContext context, List<String> columns, String filterText, EntryFormat entryFormat, String rowLimit) {
        releaseAdapter();
        TableViewAdapter tableViewAdapter = reportFetcher.createTableAdapter(FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        setupTable(tableViewAdapter);
        QueryBuilder whereText = reportFetcher.buildReport(columns, filterText, entryFormat, rowLimit, tableViewAdapter.getLoadType());
        // Results are observed on the io scheduler, so the latch is counted down there and not on
        // the waiting thread. Success also restores the scroll position and footers; an error only
        // releases the wait.
        reportFetcher.runReportAsync(tableViewAdapter, whereText, context.groupAccess).
                observeOn(Schedulers.io()).
                subscribe(new SingleSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        tableViewAdapter.scrollTo(firstVisiblePosition);
                        tableView.setFooterViews(tableViewAdapter.buildTotalViews());
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(Throwable e) {
                        countDownLatch.countDown();
                    }
                });
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a cold Single, so nothing runs until it is subscribed. With a non-empty rowLimit,
     * the query is built and run on the computation scheduler. With an empty or null rowLimit, no
     * query runs and the result is TRUE. In both cases a successful result applies the adapter on
     * the main thread and closes the previous one.
     */
    public Single<Boolean> queryReportAsync(TableViewAdapter tableViewAdapter, GroupContext context, List<String> columnSelection,
                                         String filterText, EntryFormat entryFormat, String rowLimit) {
        Single<Boolean> query;

        if (!TextUtils.isEmpty(rowLimit))
            query = Single.defer(() -> {
                QueryBuilder whereText = reportFetcher.buildReport(columnSelection, filterText, entryFormat, rowLimit, tableViewAdapter.getLoadType());
                return reportFetcher.runReportAsync(tableViewAdapter, whereText, context.groupAccess);
            }).subscribeOn(Schedulers.computation());

        else
            query = Single.just(Boolean.TRUE);

        return query.observeOn(AndroidSchedulers.mainThread()).doOnSuccess(success -> {
            applyAdapter(tableViewAdapter);
        });
    }

    public QueryBuilder buildQuery(List<String> columnSelection) {
        return reportFetcher.buildDefaultReport(columnSelection);
    }


    public void initReportLoader(GroupContext context, ReportLoader.LoadMode loadMode, SavedQuery savedQuery, FormDataSet.OpenMode openMode, ArrayList<String> loadedColumns) {
        // The same loadedColumns list is passed both to the record open and to the factory.
        FormDataSet formFileReports = reportContext.openRecord(context, openMode, loadedColumns, "ReportAdapter.getFooterRowTotal");
        this.reportFetcher = new TableAdapterFactory(context, reportContext, formFileReports, reportName, savedQuery, callback, loadedColumns, loadMode);
    }

    public void handleItemTap(RowView rowMap, RowViewItem tappedViewRow) {
        // Rows carry their key as a Long tag. A row without one is ignored, and the scroll
        // position is not saved.
        Long reportRowKey = (Long) rowMap.getTag();
        if (reportRowKey == null) return;
        // Saved before the callback, so any reload that follows returns to this row.
        firstVisiblePosition = tableView.getFirstVisiblePosition();
        // Only rows in normal aggregate mode with a matched cell reach the handler. Rows in other
        // modes and taps that match no cell are dropped.
        if (rowMap.getMode() == RowAggregator.AggregateMode.MODE_NORMAL && tappedViewRow != null)
            clickHandler.onCellClick(rowMap, tappedViewRow, reportRowKey);
    }

    /**
     * Renders the given adapter into the PDF: it attaches the adapter to the live table view,
     * draws the table, then releases it from the view. In single layout, drawing is clipped to
     * pageRect and closed with finishElement.
     */
    public void drawReport(PdfWriter pdfWriter, DialogActions dialogActions, Rect pageRect, FontScale pageScale, TableViewAdapter tableViewAdapter, PdfReportAdapter.PageLayout pageLayout) {
        Context context = pdfWriter.getContext();

        if (pageLayout == PdfReportAdapter.PageLayout.SINGLE_LAYOUT) pdfWriter.clipRect(pageRect);
        tableViewAdapter.attachTo(tableView);
        tableViewAdapter.scrollTo(firstVisiblePosition);
        tableView.setFooterViews(tableViewAdapter.buildTotalViews());

        TextPaint paint = FontStyle.ARIAL.getPaint(context);
        paint.setTextSize(36);
        // Cells are measured with Arial at size 36, limited to 80% of the page width; for example,
        // a 1000-wide page gives a limit of 800.
        TextPaintMeasure cellTextMeasurer = new TextPaintMeasure(context, paint, 100, (int) (pageRect.width() * 0.8f));

        PdfReportAdapter.drawTable(dialogActions, tableView, pageRect, pageScale, pageLayout, false, pdfWriter, cellTextMeasurer);
        if (pageLayout == PdfReportAdapter.PageLayout.SINGLE_LAYOUT)
            pdfWriter.finishElement();

        tableView.releaseAdapter();
    }


    public void scrollToColumn(ListTabView column, int width) {
        HorzScrollListView scrollList = tableView.getListView();
        // When the width animation ends, the column's pinned and highlighted states are cleared,
        // its width is fitted, and the report name is recomputed in the background.
        scrollList.animateColumnWidth(column, width, new Runnable() {
            public void run() {
                column.reset();
                column.setPinned(false);
                column.setHighlighted(false);
                scrollList.fitItemWidth(column);
                updateReportName();
            }

        });
    }

    public void refreshReport() {
        if (tableView.getTableViewAdapter() != null)
            getReportSql();
    }

    public String getReportSql() {
        return reportFetcher.getFilterText();
    }

    public String getDefaultReportName() {
        // Returns null when no adapter is attached. For NAMED_SAVED, REPORT_NOT_FOUND,
        // NO_NAME_DEFAULT and NAMED_DEFAULT, the name is rebuilt from the current sort; any other
        // status keeps the stored name. getReportStatus may query ListSortStore on the calling
        // thread.
        ReportAdapter TableViewAdapter = tableView.getTableViewAdapter();
        if (TableViewAdapter != null)
            switch (getReportStatus()) {
                case NAMED_SAVED:
                case REPORT_NOT_FOUND:
                case NO_NAME_DEFAULT:
                case NAMED_DEFAULT:
                    return resolveReportName(null);
                default:
                    return getReportName();
            }
        return null;
    }

    /**
     * When no adapter is attached, nothing happens and then never runs. Otherwise the name is
     * resolved and stored on a ThreadManager thread, and then runs afterwards on that same thread,
     * so it sees the new name.
     */
    public void saveReportThen(String reportName, Runnable then) {
        if (tableView.getTableViewAdapter() != null)
            ThreadManager.getInstance().execute(() -> {
                setReportName(resolveReportName(reportName));
                if (then != null) then.run();
            });
    }

    public String resolveReportName(String dialogName) {
        return reportFetcher.describeSort(dialogName);
    }

    /**
     * A column was moved or resized, so the name derived from the sort is worked out again.
     */
    public void onColumnsChanged() {
        updateReportName();
    }

    /**
     * Recomputes the name from the sort with no dialog name, in the background, and only while an
     * adapter is attached.
     */
    public void updateReportName() {
        if (tableView.getTableViewAdapter() != null)
            ThreadManager.getInstance().execute(() -> {
                setReportName(resolveReportName(null));
            });
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setLoadAll(boolean load) {
        reportFetcher.setFlag(load);
    }

    public void updateButtons(String reportName, String sql) {
        tableView.getBtnRowView().setColumnFormat(reportName, sql, reportContext.getQuotedTableName());
    }

    /**
     * Makes the same choice as getDefaultReportName, except that TEMPORARY also gets a freshly
     * built name. That name comes from the factory's getLabel, not from describeSort.
     */
    public String getTemporaryReportName() {
        ReportAdapter TableViewAdapter = tableView.getTableViewAdapter();
        if (TableViewAdapter != null)
            switch (getReportStatus()) {
                case NAMED_SAVED:
                case REPORT_NOT_FOUND:
                case NO_NAME_DEFAULT:
                case NAMED_DEFAULT:
                case TEMPORARY:
                    return resolveTempName(null);
                default:
                    return getReportName();
            }
        return null;
    }

    public String resolveTempName(String dialogName) {
        return reportFetcher.getLabel(dialogName);
    }

    public void openReport(GroupContext context, boolean saveVisible, List<String> columns, String reportName, SavedQuery savedQuery, CompletionFlag flag, TableView.ColumnListener columnListener) {

        // This path goes through saveReportThen, so with no adapter attached the report is not
        // loaded at all. The report is then loaded under the name the save set.
        if (saveVisible)
            saveReportThen(reportName, new Runnable() {
                @Override
                public void run() {
                    loadReportInBackground(context, ReportLoader.LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS, columns, getReportName(), savedQuery,
                            FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, flag, columnListener);
                }
        });

        else {
            // Unlike the save path, this load is scheduled even when no adapter is attached, and
            // it uses the name passed in.
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadReportInBackground(context, ReportLoader.LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS, columns, reportName, savedQuery,
                            FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, flag, columnListener);
                }
            });
        }
    }

    public void releaseTable() {
        ReportAdapter tableViewAdapter = getAdapter();
        if (tableViewAdapter != null) tableViewAdapter.close();
    }

    public void saveReportPaths(String newReportName, String baseReport) {
        // The title update in ListSortStore runs on a ThreadManager thread, so it may not have
        // finished when this method returns.
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                ListSortStore.updateTitle(reportContext.getDatabaseManager(), reportContext.getFormId(), newReportName, baseReport);
            }
        });
    }

    /**
     * Builds and queries a new adapter on the computation scheduler, then swaps it into the table
     * on the main thread. completionFlag is checked at each stage, and once it reports done the
     * new adapter is closed or left unused. columnListener receives onColumnsReset on every
     * outcome except a completed load, which instead receives onColumnsChanged with loadedColumns.
     */
    public void loadReportInBackground(GroupContext context, ReportLoader.LoadMode loadMode, List<String> columns, String reportName, SavedQuery savedQuery, FormDataSet.OpenMode openMode, CompletionFlag completionFlag, TableView.ColumnListener columnListener) {
        ArrayList<String> loadedColumns = new ArrayList<>();
        Single.fromCallable(() -> {
            TableViewAdapter tableViewAdapter;
            // loadReport replaces reportFetcher here, on the computation thread, so the presenter
            // keeps the new factory even if this load is dropped later.
            tableViewAdapter = loadReport(context, loadMode, savedQuery, openMode, loadedColumns);

            if (tableViewAdapter != null && !completionFlag.isDone("createReportLoadCursorInBackground getNewAdapter")) {
                // With a saved query, the stored name is rebuilt from the requested one before
                // querying.
                if (savedQuery != null) setReportName(resolveReportName(reportName));
                // The query covers the requested columns with no filter, format or row limit, and
                // runReport runs on this background thread.
                QueryBuilder whereText = reportFetcher.buildReport(columns, null, null, null, FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES);
                reportFetcher.runReport(tableViewAdapter, whereText, context.groupAccess);
            } else
                return null;

            // If the flag is done by the time the query finishes, the adapter is closed here and
            // never attached.
            if (completionFlag.isDone("createReportLoadCursorInBackground doQuery")) {
                tableViewAdapter.close();
                return null;
            }
            return tableViewAdapter;
        }).
                subscribeOn(Schedulers.computation()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new SingleSubscriber<TableViewAdapter>() {
                    @Override
                    public void onSuccess(TableViewAdapter TableViewAdapter) {
                        if (TableViewAdapter == null || completionFlag.isDone("createReportLoadCursorInBackground runOnUiThread")) {
                            if (TableViewAdapter != null) TableViewAdapter.close();
                            if (columnListener != null) columnListener.onColumnsReset();
                            return;
                        }

                        // The old adapter is closed only at this point, so the table keeps showing
                        // it until the replacement is ready.
                        releaseAdapter();
                        setupTable(TableViewAdapter);

                        // If the flag is done after attaching, the new adapter stays in place but
                        // the listener is told to reset.
                        if (completionFlag.isDone("createReportLoadCursorInBackground addAdapterInUI")) {
                            if (columnListener != null) columnListener.onColumnsReset();
                        } else {
                            if (columnListener != null) columnListener.onColumnsChanged(loadedColumns);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (columnListener != null) columnListener.onColumnsReset();
                    }
                });
    }

    /**
     * Builds and runs the query synchronously on the caller's thread, with no filter, format or
     * row limit.
     */
    public void queryReport(TableViewAdapter tableViewAdapter, GroupAccess groupAccess, List<String> columnSelection) {
        QueryBuilder whereText = reportFetcher.buildReport(columnSelection, null, null, null, FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES);
        reportFetcher.runReport(tableViewAdapter, whereText, groupAccess);
    }

    public SavedQuery buildSort(SavedQuery savedQuery) {
        return reportFetcher.applyRules(savedQuery);
    }


    /**
     * Replaces the factory with one that has no saved query and no loaded-columns list, and
     * returns an adapter that is not attached.
     */
    public TableViewAdapter loadDefaultReport(GroupContext context) {
        return loadReport(context, ReportLoader.LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS, null, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, null);
    }


    public QueryBuilder getQuery() {
        return reportFetcher.getReport();
    }

    public String getReportName() {
        return reportName;
    }

    public ReportLoader.ReportKind getReportState() {
        return reportFetcher.getFormatter();
    }

    public ListSortStore.ReportType getReportStatus() {
        // A null or empty name gives REPORT_NOT_FOUND without a database lookup.
        return !TextUtils.isEmpty(reportName) ?
                ListSortStore.getReportType(reportContext.getDatabaseManager(), reportContext.getFormId(), reportName) :
                ListSortStore.ReportType.REPORT_NOT_FOUND;
    }

    public TableViewAdapter getAdapter() {
        return tableView.getTableViewAdapter();
    }

    /**
     * These three checks get their answer from the factory, so initReportLoader must have run
     * before them.
     */
    public boolean isLoaded() {
        return reportFetcher.hasColumns();
    }

    public boolean isEditable() {
        return reportFetcher.isLandscape();
    }

    public boolean isModified() {
        return reportFetcher.isSorted();
    }

    public boolean isSavedDefault() {
        // With no adapter attached, this is false whatever state the factory reports.
        TableViewAdapter TableViewAdapter = tableView.getTableViewAdapter();
        return TableViewAdapter != null && getReportState() == ReportLoader.ReportKind.REPORT_IS_SAVED_DEFAULT;
    }


}
