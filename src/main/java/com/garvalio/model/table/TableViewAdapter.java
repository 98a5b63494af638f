/*
 * Shows report rows in a TableView list. attachTo must be called before getView, buildTotalViews,
 * scrollTo or getFloatingCount, because they all read the table field. Rows are drawn by reusing
 * RowView instances, each filled from the shared RowAggregator that getRowView returns for its
 * position. Totals are built with printTotals true.
 */
package com.garvalio.model.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.FormDataSet;
import com.garvalio.forms.views.TableView;
import com.garvalio.report.AggregateType;
import com.garvalio.report.ReportColumn;
import com.garvalio.report.ReportLoader;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.RowView;
import com.garvalio.views.RowAggregator;

import java.util.ArrayList;
import java.util.List;

public class TableViewAdapter extends ReportAdapter {


    private TableView table;

    public TableViewAdapter(GroupContext reportContext, FormDb layout, FormDataSet def, FormDataSet.LoadMode loadType,
                            ReportLoader columnModel, ColumnLayout columnLayout) {
        super(reportContext, layout, def, true, loadType, columnModel, columnLayout);
    }

    /**
     * Builds one RowView per aggregate with totals, in AggregateType declaration order, using
     * position −1. Returns null when there are no totals.
     */
    public List<RowView> buildTotalViews() {
        List<RowView> totalRows = null;
        for (AggregateType field : AggregateType.values()) {
            RowAggregator totals = getTotals(field);
            if (totals != null) {
                RowView ri = new RowView(reportContext.context,
                        totals.getColumns(), table.getBtnRowView(), table.getListView());
                ri.applyState(totals, -1);
                ri.requestLayout();
                if (totalRows == null) {
                    totalRows = new ArrayList<>();
                }
                totalRows.add(ri);
            }
        }
        return totalRows;
    }


    public void attachTo(TableView table) {
        this.table = table;
        Context context = table.getContext();
        // Integer width for the button columns and header: 80% of the table width, so 1000 px
        // gives 800 and 1005 px gives 804.
        int second = table.getWidth() * 8 / 10;
        BtnRowView buttons = this.table.getBtnRowView();
        buttons.setColumns(columns.getLayoutColumns(), second);
        // The adapter is registered before the header is bound; getFloatingCount then reads column
        // widths from the table.
        this.table.setTableViewAdapter(this);
        this.table.bindHeader(FormRenderer.getInstance().buildTextBubble(context, second, getFloatingCount()), FontScale.FS_DEFAULT, buttons);

    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowAggregator rowRec = getRowView(reportContext, position);
        if (convertView == null) {
            // New views take their column set from the current row; recycled views keep the
            // columns they were created with.
            convertView = new RowView(reportContext.context, rowRec.getColumns(), table.getBtnRowView(), table.getListView());
        }
        RowView ri = (RowView) convertView;
        ri.applyState(rowRec, position);
        // The tag carries the row's group id for later lookups from the view.
        convertView.setTag(rowRec.getGroupId());
        convertView.requestLayout();
        // Clears any selection state left on a recycled view.
        convertView.setSelected(false);
        return convertView;
    }


    /** Scroll the list to the given row */
    @SuppressLint("NewApi")
    public void scrollTo(int position) {
        // Positions at or past the row count are ignored.
        if (getCount() > position) {
            // Offset 0 places the row at the top edge of the list.
            table.getListView().setSelectionFromTop(position, 0);
        }
    }

    public int getFloatingCount() {
        return table.getColumnWidth(ReportColumn.Placement.FLOATING);
    }

}
