/*
 * Drives printed or text output from the shared report adapter instead of list views. getView
 * returns null, and every row is bound into one reused ReportLayout through getRowView. A caller
 * typically measures rows and headers to set column widths, applies the widths to collected row
 * layouts, then builds text lines. The object returned by prepareRow or bindRow is overwritten by
 * the next call, so callers that keep rows must copy them. Break rows are built with printTotals
 * false.
 */
package com.garvalio.model.table;

import android.view.View;
import android.view.ViewGroup;

import com.garvalio.common.FontScale;
import com.garvalio.common.SailUtils;
import com.garvalio.common.SpanMeasure;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.FormDataSet;
import com.garvalio.report.AggregateType;
import com.garvalio.report.ReportColumn;
import com.garvalio.report.ReportLayout;
import com.garvalio.report.ReportLoader;
import com.garvalio.views.RowAggregator;

import java.util.ArrayList;
import java.util.List;

public class PrintAdapter extends ReportAdapter {
    /**
     * Single row model reused for every position.
     */
    private ReportLayout rowModel = new ReportLayout();


    PrintAdapter(GroupContext context, FormDb layout, FormDataSet def, FormDataSet.LoadMode loadType,
                 ReportLoader columnModel, ColumnLayout columnLayout) {
        super(context, layout, def, false, loadType, columnModel, columnLayout);
    }


    public ReportLayout prepareRow(GroupContext reportContext, int pos) {
        rowModel.bind(getRowView(reportContext, pos));
        // resetWidths clears the widths measured for the previous row bound to this shared model.
        rowModel.resetWidths();
        return rowModel;
    }

    public void renderRow(GroupContext reportContext, SpanMeasure measure, FontScale scale, int pos) {
        rowModel.bind(getRowView(reportContext, pos));
        switch (rowModel.getMode()) {
            case MODE_NORMAL:
                rowModel.fitColumns(measure, scale);
                break;
            // Total rows fall through and are measured like break rows; normal rows are fitted
            // instead.
            case MODE_TOTAL:

            case MODE_BREAK:
                rowModel.measureColumns(measure,  scale);
                break;
        }
    }


    /**
     * Sets each column's default width to the larger of its header text width and, for
     * report-flagged columns, the widest value in the supplied row layouts. Columns whose
     * isVisible() is true, or that have a fixed pixel width, are skipped.
     */
    public void measureColumns(SpanMeasure measure, FontScale scale, List<ReportLayout> rowDefs) {
        for (ReportColumn col : columns.getLayoutColumns()) {
            if (col.isVisible() || col.hasFixedPxWidth()) {
                continue;
            }
            int charCount = measure.measureTextWidth(col.getDisplayName());
            if (rowDefs != null && col.hasReportFlags()) {
                for (ReportLayout info : rowDefs) {
                    int w = info.getColumnWidth(col.getColumnName(), measure, scale);
                    charCount = Math.max(charCount, w);
                }
            }
            col.setDefaultCharWidth(charCount);
        }
    }

    public void applyColumnWidths(List<ReportLayout> rowDefs) {
        for (ReportLayout info : rowDefs) {
            // Every row layout gets the same layout column array, so all rows share identical
            // widths.
            info.setWidths(columns.getLayoutColumns());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public void buildTextLines(ArrayList<StringBuilder> begin) {
        int offset = 0;
        // When the root column exists and isVisible() is false, a leading line of spaces reserves
        // its width plus one separator. A char width of 5 gives 6 spaces and starts the other
        // columns at offset 6.
        if (columns.getRootColumn() != null && ! columns.getRootColumn().isVisible()) {
            StringBuilder rootCol = new StringBuilder();
            offset = columns.getRootColumn().getCharWidth() + 1;
            while (rootCol.length() < offset) {
                rootCol.append(' ');
            }
            begin.add(rootCol);
        }
        if (columns.getAllColumns()!= null) {
            StringBuilder buf = new StringBuilder();
            for (ReportColumn column : columns.getAllColumns()) {

                // Columns whose isVisible() is true are left out of the text layout.
                if (column.isVisible()) {
                    continue;
                }
                column.appendCell(begin, offset);

                int count = column.getCharWidth();
                SailUtils.padTo(buf, '-', offset, count);
                // Each column advances the offset by its width plus one separator. Widths 5 and 3
                // from offset 0 place columns at 0 and 6, and the next one at 10.
                offset += count + 1;
            }
            // The dash line is added last, after the cells written by appendCell.
            begin.add(buf);
        }
    }
    public ReportLayout bindRow(GroupContext reportContext, int pos) {
        rowModel.bind(getRowView(reportContext, pos));
        return rowModel;
    }

    /**
     * Builds one new ReportLayout per aggregate that has totals, in AggregateType declaration
     * order; returns null when loadTotals produced none.
     */
    public List<ReportLayout> buildTotalRows() {
        List<ReportLayout> totalInfo = null;
        for (AggregateType field : AggregateType.values()) {
            RowAggregator totals = getTotals(field);
            if (totals != null) {
                ReportLayout ri = new ReportLayout();
                ri.bind(totals);
                if (totalInfo == null) {
                    totalInfo = new ArrayList<>();
                }
                totalInfo.add(ri);
            }
        }
        return totalInfo;
    }


}
