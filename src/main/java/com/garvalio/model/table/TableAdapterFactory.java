/*
 * Loads the column model once for a table and shares it, together with one ColumnLayout, with
 * every adapter the factory creates. Print and on-screen adapters therefore see the same column
 * objects and widths. buildReport turns the layout's column groups into a QueryBuilder. runReport
 * and runReportAsync wrap that builder in a CursorHolder and feed it to an adapter's doQuery,
 * remembering the last builder for getReport. Most other methods pass the current layout columns
 * to ReportLoader to save or describe the table setup.
 */
package com.garvalio.model.table;

import com.garvalio.data.CursorHolder;
import com.garvalio.data.CursorManager;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.FormStore;
import com.garvalio.entry.FormDataSet;
import com.garvalio.forms.views.TableView;
import com.garvalio.report.ReportLoader;
import com.garvalio.entry.format.EntryFormat;

import java.util.ArrayList;
import java.util.List;

import rx.Single;

public class TableAdapterFactory {
    private GroupContext context;
    private final FormDataSet reportDef;
    private String title;
    private QueryBuilder report;


    private ReportLoader columnModel;
    private ColumnLayout columnLayout;
    private FormDb layout;

    public TableAdapterFactory (GroupContext context, FormDb layout,
                                FormDataSet reportDef, String title, SavedQuery template,
                                TableView.ColumnBreakMode columnBreakMode,
                                ArrayList<String> sort, ReportLoader.LoadMode loadMode) {
        this.context = context;
        this.layout = layout;
        this.reportDef = reportDef;
        this.title = title;

        this.columnModel = new ReportLoader(layout);
        // Columns must be loaded before ColumnLayout is built, because the layout reads them from
        // columnModel in its constructor.
        this.columnModel.load(reportDef, this.title, template, sort, FormStore.getNameResolver(), loadMode);
        this.columnLayout = new ColumnLayout(columnModel, reportDef, columnBreakMode);

    }


    public PrintAdapter createPrintAdapter(final FormDataSet.LoadMode loadMode) {

        return new PrintAdapter(context, layout, reportDef, loadMode,
                columnModel, columnLayout);
    }

    public TableViewAdapter createTableAdapter(final FormDataSet.LoadMode loadMode) {

        return new TableViewAdapter(context, layout, reportDef, loadMode, columnModel, columnLayout);
    }

    public QueryBuilder buildReport (List<String> reportCriteria, String reportTitle,
                                     EntryFormat formatter, String selection,
                                     FormDataSet.LoadMode recurse) {
        QueryBuilder reportSql = new QueryBuilder(columnModel.getShowJoins());
        // Passes the layout's separate column groups: all, sorted, ordered prefix, form-flagged,
        // report-flagged, and directed sort columns.
        reportSql.buildFullQuery(reportDef, columnLayout.getAllColumns(), columnLayout.getSortedColumns(),
                columnLayout.getOrderedColumns(), columnLayout.getRightColumns(), columnLayout.getLeftColumns(),
                columnLayout.getRightTotalColumns(), null, reportCriteria, reportTitle,
                formatter, selection, recurse);
        return  reportSql;
    }

    public void runReport (ReportAdapter adapter, QueryBuilder report, GroupAccess resolve) {
        // The holder is labelled with the table name for CursorManager.
        CursorHolder holder = CursorManager.getInstance().createHolder(resolve, report, "Report Adapter " + layout.getTableName());
        this.report = report;
        try {
            adapter.doQuery(holder);
        } finally {
            // Releases only the factory's hold; doQuery acquires its own, so the adapter's cursors
            // stay usable.
            holder.release();
        }
    }

    public Single<Boolean> runReportAsync (ReportAdapter adapter, QueryBuilder report, GroupAccess resolve) {
        // The holder is created immediately, but doQuery runs only when the returned Single is
        // subscribed. The release follows termination, on success or error.
        CursorHolder holder = CursorManager.getInstance().createHolder(resolve, report, "Report Adapter " + layout.getTableName());
        this.report = report;
        return adapter.queryAsync(holder).doAfterTerminate(()-> {
            holder.release();
        });
    }

    public SavedQuery applyRules (SavedQuery template) {
        // Fills the template from the layout columns, which include the root column merged in by
        // ColumnLayout.
        return columnModel.fillTable(template, columnLayout.getLayoutColumns());

    }

    public QueryBuilder getReport() {
        return report;
    }

    public ReportLoader.ReportKind getFormatter() {
        return columnModel.getReportKind();
    }

    public boolean hasColumns() {
        return columnLayout.getLayoutColumns().length > 0;
    }

    public boolean isLandscape() {
        return reportDef.hasRemoteSub();
    }

    public boolean isSorted() {
        return columnModel.getShowJoins();
    }

    public QueryBuilder buildDefaultReport(List<String> reportCriteria) {
        // Default report: no title, formatter or selection, with all fields loaded.
        return buildReport(reportCriteria, null, null,
                null, FormDataSet.LoadMode.LOAD_ALL_FIELDS);
    }

    public String getFilterText() {
        return columnModel.saveAsDefault(columnLayout.getLayoutColumns());
    }

    public String describeSort(String name) {
        return columnModel.saveAs(columnLayout.getLayoutColumns(), name);
    }

    public void setFlag(boolean b) {
        columnModel.setShowJoins(b);
    }

    public String getLabel(String title) {
        return columnModel.saveTemplate(columnLayout.getLayoutColumns(), title);
    }
}
