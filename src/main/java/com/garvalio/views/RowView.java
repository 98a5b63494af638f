/*
 * Draws one table row holding a RowViewItem per report column, keyed by the column's subtitle, and
 * draws and paginates them through a shared BtnRowView. applyState copies a RowAggregator's mode:
 * normal rows measure each cell's content and draw a foreground, while break and total rows
 * measure aggregates and draw a background. Measuring raises the row height to the tallest visible
 * cell and widens any column its cell outgrows. A widening makes updateSize call releaseAll on the
 * column measurer and relayout on the row view. layoutRows repeats the measuring in PDF pixels and
 * lays cells out against a page bottom, carrying progress between calls in a LayoutState.
 */
package com.garvalio.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.data.GroupContext;
import com.garvalio.model.table.ReportAdapter;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.report.AggregateType;
import com.garvalio.report.ReportColumn;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A table row displays each cell's contents
 */
public class RowView extends View {

    public static int backgroundColor = Color.rgb(238, 235, 195);
    /**
     * Covers the whole row in local coordinates; updateSize refreshes it after each measure.
     */
    protected Rect bounds = new Rect();
    /**
     * A later column with the same subtitle replaces the earlier entry in bindItems.
     */
    protected HashMap<String, RowViewItem> rows;
    /**
     * Set by updateSize: exactly minRowHeight for break and total rows, at least minRowHeight for
     * normal rows.
     */
    protected int rowHeight;
    protected int width;
    protected FormRenderer theme;
    private BtnRowView rowView;
    /**
     * One scaled line spacing, the floor for every row's height.
     */
    private int minRowHeight;
    private TextPaintMeasure style;
    /**
     * Tallest visible cell found by the last measure; updateRowHeights pushes it to every visible
     * cell.
     */
    private int measuredRowHeight;
    private ListTabView.ColumnMeasurer listener;
    private RowAggregator.AggregateMode mode = RowAggregator.AggregateMode.MODE_NORMAL;
    private RowState rowState = RowState.NORMAL;
    private AggregateType footerType;
    /**
     * Both come from the last applyState; applyConfig reuses the stored columnIndex to fetch the
     * next aggregator.
     */
    private int cursorPos, columnIndex;
    /**
     * topRow adds the thick top line to total rows; locked mirrors the aggregator's isEnabled.
     */
    private boolean topRow, locked;

    /**
     * Create a Row View
     */
    public RowView(Context context, ReportColumn[] displayCols, BtnRowView rowView, HorzScrollListView tableView) {
        super(context);
        rows = new HashMap<>();
        initFromResources();
        bindItems(displayCols, rowView, tableView);
    }

    private void initFromResources() {
        Resources rm = getResources();
        theme = FormRenderer.getInstance();

        rm.getDimensionPixelSize(DimenIds.listPadding);
        rm.getDimensionPixelSize(DimenIds.overDistance);

        minRowHeight = theme.getScaledLineSpacing(1);
        // The measuring paint is built once here; updateSize resets its width ratio to the
        // measured width.
        style = theme.buildTextBubble(getContext(), (int) (getWidth() * 0.8f), 0);

        setBackgroundColor(theme.getTableBackground());
        mode = RowAggregator.AggregateMode.MODE_NORMAL;
        setFocusable(true);
    }

    /**
     * Measures each visible cell's aggregate for the current footer type and widens any column
     * narrower than the result. Returns true if a column was widened; row height is not touched.
     */
    private boolean updateFooterRows(SpanMeasure paint, FontScale scale) {
        boolean wrapped = false;

        for (RowViewItem item : rows.values()) {
            if (!item.isHidden()) {
                ListTabView column = item.getField();
                paint.applySpecByUnit(column);
                item.measureAggregate(paint, getFooterType());
                int width = item.getWidth();

                if (width > column.getMeasuredWidth()) {
                    wrapped = true;
                    column.setWidth(paint, width, false);
                }
            }
        }

        return wrapped;
    }

    /**
     * Measures one cell at rowPos and widens its column to the cell's column width when that is
     * larger, passing isAFooter on; returns whether it widened.
     */
    private boolean updateRow(RowViewItem item, SpanMeasure measure, FontScale scale, boolean isAFooter, int rowPos) {
        boolean doRelayout = false;

        item.measure(measure, scale, rowPos);

        if (item.getColumnWidth() > item.getField().getMeasuredWidth()) {
            doRelayout = true;
            item.getField().setWidth(measure, item.getColumnWidth(), isAFooter);
        }

        return doRelayout;
    }

    /**
     * Starts from minRowHeight and raises the height to the tallest visible cell. Heights are
     * pushed to the cells only if a cell exceeded the minimum, but only widened columns set the
     * return value: a cell 30 high in a row with minimum 20 resyncs heights yet returns false.
     */
    private boolean measureRows(SpanMeasure measure, FontScale scale) {
        boolean needsResync = false, wrapped = false;

        setMeasuredRowHeight(minRowHeight);

        for (RowViewItem item : rows.values()) {
            if (!item.isHidden()) {
                ListTabView column = item.getField();
                measure.applySpecByUnit(column);
                item.measureCell(measure, scale);
                int height = item.getColumnHeight();

                if (height > measuredRowHeight) {
                    measuredRowHeight = height;
                    needsResync = true;
                }

                int width = item.getWidth();

                if (width > column.getMeasuredWidth()) {
                    column.setWidth(measure, width, false);
                    wrapped = true;
                }
            }
        }

        if (needsResync)
            updateRowHeights();

        return wrapped;
    }

    /**
     * Invalidates only on an actual change and only when asked.
     */
    private void setRowState(RowState state, boolean invalidate) {
        if (rowState != state) {
            rowState = state;

            if (invalidate)
                invalidate();
        }
    }

    public void setMeasuredRowHeight(int height) {
        this.measuredRowHeight = height;
    }

    /**
     * Returns 0 when no cell is stored under the key.
     */
    public int getItemHeight(String subtitle) {
        return rows.get(subtitle) != null ? rows.get(subtitle).getWidth() : 0;
    }

    /**
     * Matches columns by identity with a linear scan; null for a null field or no match.
     */
    public RowViewItem findRowFor(ListTabView field) {
        if (field != null)
            for (RowViewItem item : rows.values())
                if (item.getField() == field)
                    return item;

        return null;
    }

    /**
     * @return RowViewItem for the given key.
     */
    public RowViewItem getRow(String subtitle) {
        return rows.get(subtitle);
    }

    /**
     * Bounds come from the shared row view, given this row's top and bottom and the column key.
     */
    public Rect getRowRect(ReportColumn field) {
        return rowView.getItemBounds(getTop(), getBottom(), field.getSubtitle());
    }

    /**
     * Existing entries are not cleared, so a second call adds or replaces entries by key.
     */
    public void bindItems(ReportColumn[] columns, BtnRowView rowView, HorzScrollListView listener) {
        this.rowView = rowView;
        this.listener = listener;

        for (ReportColumn source : columns) {
            this.rows.put(source.getSubtitle(), rowView.bindColumn(source));
        }
    }

    public int getCursorPos() {
        return cursorPos;
    }

    public AggregateType getFooterType() {
        return footerType;
    }

    public int getMeasuredRowHeight() {
        return measuredRowHeight;
    }

    public RowAggregator.AggregateMode getMode() {
        return mode;
    }

    public RowState getRowState() {
        return rowState;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Each visible cell keeps its width but takes the row height, so cells in one row line up.
     */
    public void updateRowHeights() {
        for (RowViewItem field : rows.values()) {
            if (!field.isHidden())
                field.setColumnSize(field.getColumnWidth(), measuredRowHeight);
        }
    }

    /**
     * Unlike measureRows, the height is set to the tallest visible cell and may shrink; with every
     * cell hidden it becomes 0. Returns true if any column widened or the height changed.
     */
    public boolean refreshAll(SpanMeasure measure, FontScale scale, int rowPos,
                              boolean isAFooter) {
        boolean needsSync = false;
        int max = 0;

        for (RowViewItem item : rows.values()) {
            if (!item.isHidden()) {
                item.getField().measureIfNeeded(measure, isAFooter);

                if (updateRow(item, measure, scale, isAFooter, rowPos))
                    needsSync = true;

                int height = item.getColumnHeight();
                max = Math.max(height, max);
            }
        }

        if (max != measuredRowHeight) {
            measuredRowHeight = max;
            needsSync = true;
        }

        return needsSync;
    }

    /**
     * Only grows the height: a shorter cell leaves it as is. The key must name a stored cell.
     */
    public boolean measureRow(String subtitle, SpanMeasure measure, FontScale scale,
                              int rowPos) {
        RowViewItem item = rows.get(subtitle);
        boolean doesNeedSync = false;
        int height = item.measureHeight(measure, scale, rowPos);

        if (height > measuredRowHeight) {
            measuredRowHeight = height;
            doesNeedSync = true;
        }

        return doesNeedSync;
    }

    /**
     * Fetches this row's aggregator for the cursor and the stored column index, then applies it.
     */
    public void applyConfig(GroupContext cursor, ReportAdapter config) {
        RowAggregator rowAggr = config.getRowView(cursor, columnIndex);
        applyState(rowAggr, columnIndex);
    }

    /**
     * Normal rows set the paint's offset to the floating columns' width and draw cell content;
     * break rows draw the background only; total rows fill with the total color, draw the
     * background and, on the top row, a thick line.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        switch (mode) {
            case MODE_NORMAL:
                style.setOffset(listener.computeWidth(ReportColumn.Placement.FLOATING));
                rowView.drawForeground(canvas, style, this);
                break;

            /* Break row */
            case MODE_BREAK:
                rowView.drawBackground(canvas, this);
                break;

            /* Total row */
            case MODE_TOTAL:
                final Resources resources = getResources();
                canvas.drawColor(resources.getColor(ColorIds.total));
                rowView.drawBackground(canvas, this);
                /* Draw a line on top of the row - if this is the top row */
                if (topRow) {
                    final Paint paint = theme.getThickLinePaint();
                    // Drawing one stroke width down keeps the whole line, centered on y, inside
                    // the view.
                    float y = Math.round(paint.getStrokeWidth());
                    canvas.drawLine(0, y, getWidth(), y, paint);
                }
                break;

            default:
                break;
        }

        super.onDraw(canvas);
    }

    /**
     * Left empty, so the framework's touch handling never marks this view pressed.
     */
    @Override
    public void setPressed(boolean isPressed) {
        // Handled by setPressedState()
    }

    /**
     * Height comes from updateSize, which re-measures the cells for the resolved width.
     */
    @Override
    public void onMeasure(int wSpec, int hSpec) {
        width = SailUtils.resolveSize(wSpec, Integer.MAX_VALUE);
        updateSize();
        setMeasuredDimension(width, rowHeight);
    }

    /**
     * Returns the aggregate measure for break and total rows, the cell measure otherwise, and 0
     * for an unknown key.
     */
    public int getRowValue(String subtitle, SpanMeasure paint, FontScale scale) {
        RowViewItem item = getRow(subtitle);

        if (item != null)
            if ((mode == RowAggregator.AggregateMode.MODE_BREAK) || (mode == RowAggregator.AggregateMode.MODE_TOTAL)) {
                return item.measureAggregate(paint, getFooterType());
            } else {
                return item.measureCell(paint, scale);
            }

        return 0;
    }

    /**
     * Break and total rows keep the minimum height and measure aggregates only; normal rows
     * measure every cell and take at least minRowHeight. Any widened column triggers the
     * measurer's releaseAll and the row view's relayout.
     */
    public void updateSize() {
        boolean needsSync = false;
        style.setWidthRatio(width);

        /* Update rows */
        if ((mode == RowAggregator.AggregateMode.MODE_BREAK) || (mode == RowAggregator.AggregateMode.MODE_TOTAL)) {
            rowHeight = minRowHeight;
            needsSync = updateFooterRows(style, FontScale.FS_DEFAULT);
        } else {
            needsSync = measureRows(style, FontScale.FS_DEFAULT);
            rowHeight = Math.max(minRowHeight, getMeasuredRowHeight());
        }

        /* Does row widths need to update? */
        if (needsSync) {
            if (listener != null)
                listener.releaseAll();

            rowView.relayout();
        }

        bounds.set(0, 0, width, rowHeight);
    }

    /**
     * A busy row ignores presses; only setBusy(false) leaves BUSY.
     */
    public void setPressedState(boolean state, boolean invalidate) {
        if (rowState != RowState.BUSY)
            if (state)
                setRowState(RowState.PRESSED, invalidate);
            else
                setRowState(RowState.NORMAL, invalidate);
    }

    public void setTopRow(boolean topRow) {
        this.topRow = topRow;
    }

    /**
     * Each key must name a stored cell.
     */
    public void setValues(Set<Map.Entry<String, String>> values) {
        for(Map.Entry<String, String> value : values) {
            RowViewItem item = rows.get(value.getKey());
            item.setValue(value.getValue());
        }
    }

    /**
     * Break and total rows fill visible cells with labels from the report, normal rows reset
     * visible cell values; hidden cells keep what they had.
     */
    public void applyState(RowAggregator rowAggr, int columnIndex) {
        footerType = rowAggr.getCurrentColumn();
        mode = rowAggr.getMode();
        this.columnIndex = columnIndex;
        cursorPos = rowAggr.getGroupIndex();
        locked = rowAggr.isEnabled();

        if ((mode == RowAggregator.AggregateMode.MODE_BREAK) || (mode == RowAggregator.AggregateMode.MODE_TOTAL)) {
            for (RowViewItem item : rows.values()) {
                if (!item.isHidden())
                    item.setLabelFromReport();
            }
        } else {
            for (RowViewItem item : rows.values()) {
                if (!item.isHidden())
                    item.resetValue();
            }
        }
    }

    /**
     * Both directions override any pressed state; leaving BUSY always returns to NORMAL.
     */
    public void setBusy(boolean state, boolean invalidate) {
        if (state)
            setRowState(RowState.BUSY, invalidate);
        else
            setRowState(RowState.NORMAL, invalidate);
    }

    /**
     * A row with nothing pending that cannot fit one line returns with fullRow false, leaving
     * nextTop, pass and done as they were. Otherwise normal rows grow to their tallest cell in PDF
     * pixels, the bottom is clipped to bottomPos, and each visible cell draws; the longest part
     * any cell reports becomes lastPartLength.
     */
    public void layoutRows(PdfWriter writer, SpanMeasure measure, FontScale scale, LayoutState state,
                           Rect bounds, int bottomPos, int pageMax, boolean pageBreak) {
        // The starting height is one measured line converted to PDF pixels.
        int lastPart = 0, top = bounds.top, value = writer.toPixels(measure.measureSpan(1));
        measuredRowHeight = value;
        int bottom = top + value;

        if (rows != null) {
            /* Skip the row if it does not fit and no part of it is pending */
            if ((state.lastPartLength == 0) && (bottom > bottomPos)) {
                state.fullRow = false;
                return;
            }

            /* Measure */
            if (mode == RowAggregator.AggregateMode.MODE_NORMAL) {
                // Only normal rows re-measure; break and total rows keep the one-line height.
                for (RowViewItem item : rows.values()) {
                    if (!item.isHidden()) {
                        int newValue = writer.toPixels(item.measureHeight(measure, scale, state.lastPartLength));
                        measuredRowHeight = Math.max(measuredRowHeight, newValue);

                        if (item.getColumnWidth() > item.getField().getMeasuredWidth())
                            item.getField().setWidth(measure, item.getColumnWidth(), false);
                    }
                }
            }

            // Clip to the page: top 700, height 150 and bottomPos 800 give bottom 800 rather than
            // 850.
            if (measuredRowHeight + top > bottomPos)
                bottom = bottomPos;
            else
                bottom = measuredRowHeight + top;

            /* Lay out each visible cell */
            state.fullRow = true;

            for (RowViewItem item : rows.values()) {
                if (!item.isHidden()) {
                    // Prepare bounds
                    bounds.set(0, top, 0, bottom);
                    // bounds is reset before each cell, so every cell starts from the row's span
                    // whatever the previous call left in it.
                    item.drawMode(writer, scale, state, mode, bounds, bottomPos, pageMax, getFooterType(), pageBreak);
                    // partLength is read after each cell, so lastPart ends as the largest across
                    // cells.
                    lastPart = Math.max(lastPart, state.partLength);
                }
            }

            state.lastPartLength = lastPart;
            // Counts calls that reached cell layout; reset sets it back to 0.
            state.pass++;
        }

        // The clipped bottom, or one line below top when rows is null.
        state.nextTop = bottom;
        // A skipped row returns above without this, so the caller lays it out again.
        state.done = state.lastPartLength == 0;
    }

    public enum RowState {
        NORMAL, BUSY, PRESSED
    }

    /**
     * Progress that layoutRows reads and writes on every call; the same instance must be passed on
     * each call for one row so lastPartLength carries over.
     */
    public static class LayoutState {
        /**
         * Y where the next row should start, written by layoutRows.
         */
        public int nextTop;
        /**
         * False when layoutRows skipped the row for lack of room, true once its cells were laid.
         */
        public boolean fullRow;
        /**
         * Written per cell by drawMode; layoutRows keeps the largest.
         */
        public int partLength;
        /**
         * 0 means nothing is pending: it lets a row be skipped when it does not fit and marks the
         * row done.
         */
        public int lastPartLength;
        /** Layout passes made over the current row; checkboxes are drawn on pass 0 only. */
        public int pass;
        public int drawn;
        /** The first text line a cell draws, and where a cut cell would resume. */
        public int startIndex;
        public int resumeIndex;
        /** False once a cell stopped before its last line. */
        public boolean finished;
        /** True once the whole row is laid out. */
        public boolean done;

        public LayoutState() {
            reset();
        }

        /**
         * Clears pagination progress only. nextTop and partLength are left as they are.
         */
        public void reset() {
            fullRow = false;
            lastPartLength = 0;
            pass = 0;
            drawn = 0;
            startIndex = 0;
            resumeIndex = 0;
            // Starts true because no cell has stopped early yet.
            finished = true;
            done = false;
        }
    }
}
