package com.garvalio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.garvalio.common.FontScale;
import com.garvalio.common.SailUtils;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.common.TextWrapper;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.report.AggregateType;
import com.garvalio.report.ReportColumn;

/**
 * Holds a Column together with its report column's value, label and
 * measured size for drawing in a row.
 */
public class RowViewItem {
  /** Draw and measure info */
  private TextWrapper pxValue = new TextWrapper();
  /**
   * Last measured width. It is valid only while measured is true and cacheKey equals the spec it
   * was measured against.
   */
  private int width;
  private String label;
  /**
   * setValue clears this, so a new value is not drawn and getWidth throws until the item is
   * measured again.
   */
  private boolean measured;
  /**
   * These are set by measure, measureCell or setColumnSize. Whichever runs last wins.
   */
  private int columnHeight, columnWidth;

  /** Column or report item */
  private ReportColumn reportItem;
  private ListTabView field;
  // Used for caching
  private int cacheKey;

  //------------- Constructor -------------\\

  public RowViewItem(ReportColumn reportItem, ListTabView field) {
    this.reportItem = reportItem;
    this.field = field;
  }

  //------------- Drawing -------------\\

  private int drawLabel(PdfWriter writer, Rect rect, int paddingHoriz, int color) {
    // Labels always use the writer's default font size, not the caller's FontScale.
    return writer.drawTextInRect( rect, paddingHoriz, true, PdfWriter.defaultFontSize, color, label) ;
  }

  private void drawCell(PdfWriter writer, FontScale fontScale, RowView.LayoutState layoutDrawState, Rect paddedRect, int paddingHoriz, int paddingVert, boolean isCursor, int foreColor) {
    reportItem.paintInto(writer, fontScale, layoutDrawState, pxValue, paddedRect, paddingHoriz, paddingVert, isCursor, foreColor);
  }

  //------------- Measurement -------------\\

  private int measureCellHeight(Context context, SpanMeasure spanMeasure, FontScale fontScale, int minimumHeight) {
    return reportItem.measureHeight(pxValue, spanMeasure, minimumHeight);
  }

  /**
   * Measure width of value or label text
   */
  private int measureWidth(SpanMeasure spanMeasure) {
    // Already measured and width unchanged
    if (measured && spanMeasure.getSpec() == cacheKey) {
      return width;
    }
    // Changed, measure and retain
    cacheKey = spanMeasure.getSpec();
    int spanWidth = (int) reportItem.getWidth(pxValue, spanMeasure);
    measured = true;
    // The base size is a floor. For example, with a base of 48 and a span of 30.7, the cast gives
    // 30 and the result is 48.
    return width = Math.max(spanMeasure.getBaseSize(), spanWidth);
  }

  /**
   * Measure natural width of cell string value
   */
  private int measureTotalWidth(SpanMeasure spanMeasure) {
    // Already measured and width unchanged
    if (measured && spanMeasure.getSpec() == cacheKey) {
      return width;
    }
    // Changed, measure and retain
    cacheKey = spanMeasure.getSpec();
    // This shares measured and cacheKey with measureWidth. Under an unchanged spec, a width cached
    // by either method is returned by both.
    int spanWidth = (int) reportItem.getNaturalWidth(pxValue, spanMeasure);
    measured = true;
    // The same floor as measureWidth applies, so the natural width is never below the base size.
    return width = Math.max(spanMeasure.getBaseSize(), spanWidth);
  }

  //------------- Interface to RowHeaderLayout -------------\\

  /**
   * Draws per the dimensions decided by measure; does nothing until measured
   */
  public void drawItem(Context context, Canvas canvas, int left, int top, int right, int bottom, boolean hasEditCursor, TextPaintMeasure widthPaint, FontScale fontScale) {
    // The value is drawn only after a measure following the last setValue.
    if (measured) {
      reportItem.drawValue(context, canvas, pxValue, left, top, right, bottom, hasEditCursor, widthPaint, fontScale);
    }
  }

  public void drawText(Canvas canvas, int left, int top, int right, Paint paint) {
    // This draws the label, not the cell value.
    reportItem.drawAlignedText(canvas, label, left, top, right, paint);
  }

  //------------- Helpers -------------\\

  public String getLabel() {
    return label;
  }

  public ListTabView getField() {
    return field;
  }

  /**
   * Hidden as in the header: BtnRowView neither shows nor measures a locked tab (hidden or not
   * needed, such as the break column).
   */
  public boolean isHidden() {
    return field.isLocked();
  }

  /** Get the height used to draw this in a column */
  public int getColumnHeight() {
    return columnHeight;
  }

  public int getWidth() {
    // Callers must measure after every setValue before asking for the width.
    if (!measured) {
      throw new IllegalStateException(reportItem.toString() + " Not measured");
    }
    return width;
  }

  public int getColumnWidth() {
    return columnWidth;
  }

  public boolean hasLabel() {
    return !TextUtils.isEmpty(label);
  }

  public boolean isEditable() {
    // Editability here is the report column's visibility.
    return reportItem.isVisible();
  }

  /**
   * Returns null unless the report column has a corner mark, so callers must handle null.
   */
  public ReportColumn getReportItem() {
    // Return only an item that is marked on the report
    return reportItem.hasCornerMark() ? reportItem : null;
  }

  public boolean isExpandable() {
    // An item counts as expandable when its report column is compact.
    return reportItem.isCompact();
  }

  //------------- OnScreen -------------\\

  public void setColumnSize(int width, int height) {
    // These override the measured size until the next measure or measureCell.
    columnWidth = width;
    columnHeight = height;
  }

  /** Measures and sizes the layout of the header */
  public void measure(SpanMeasure spanMeasure, FontScale fontScale, int minimumHeight) {
    // Width may come from the cache. Height is recomputed on every call.
    columnWidth = measureWidth(spanMeasure);
    columnHeight = SailUtils.resolveSize(spanMeasure.getEmptySpec(), measureCellHeight(spanMeasure.getContext(),
        spanMeasure, fontScale, minimumHeight));
  }

  /**
   * Measure width of aggregate text
   */
  public int measureAggregate(SpanMeasure spanMeasure, AggregateType headerItem) {
    // Already measured and width unchanged
    if (measured && spanMeasure.getSpec() == cacheKey) {
      return width;
    }
    cacheKey = spanMeasure.getSpec();
    measured = true;
    int spanWidth = 0;
    // Change to item
    if (headerItem == null || headerItem == AggregateType.TOTAL) {
      // A null or TOTAL aggregate is sized by the label. An empty label leaves 0, so the base size
      // applies.
      if (!TextUtils.isEmpty(label)) {
        spanWidth = spanMeasure.measureTextWidth(label);
      }
    } else {
      // Other aggregate types take their width from the aggregate itself.
      spanWidth = headerItem.columnIndex(spanMeasure);
    }
    return width = Math.max(spanMeasure.getBaseSize(), spanWidth);
  }

  int measureHeight(SpanMeasure textGauge, FontScale fontScale, int minimumHeight) {
    // The field's unit spec holds only for this measure, so the cached width is keyed to it.
    // restoreSpec must follow, or later measures on this gauge keep the field's spec.
    textGauge.setSpecByUnit(getField());
    measure(textGauge, fontScale, minimumHeight);
    textGauge.restoreSpec();
    return columnHeight;
  }

  /** Gauges natural width of cell */
  public int measureCell(SpanMeasure spanMeasure, FontScale fontScale) {
    // Gauge column width
    columnWidth = measureTotalWidth(spanMeasure);
    // No minimum height is applied when gauging the natural size.
    columnHeight = SailUtils.resolveSize(spanMeasure.getEmptySpec(), measureCellHeight(spanMeasure.getContext(),
        spanMeasure, fontScale, 0));
    return columnWidth;
  }

  //------------- Dump -------------\\

  @Override
  public String toString() {
    return "RowViewItem{" + "mPxValue=" + pxValue + ", mWidth=" + width + ", mReportItem=" + reportItem + ", mBeenMeasured=" + measured + '}';
  }

  //------------- TextWrapper Update -------------\\

  public void setLabel(String columnTitle) {
    this.label = columnTitle;
  }

  public void setValue(String text) {
    // The text can change while the spec stays the same, so cacheKey alone would keep returning
    // the old width.
    pxValue.setText(text);
    // Clearing this forces the next measure to recompute.
    measured = false;
  }

  public void resetValue() {
    // This reloads the text from the report column and invalidates the measured size.
    setValue(reportItem.getValueText());
  }

  public void setLabelFromReport() {
    setLabel(reportItem.getTitle());
  }

  /** Draws for output on a PDF canvas */
  public void drawMode(PdfWriter writer, FontScale fontScale, RowView.LayoutState layoutDrawState, RowAggregator.AggregateMode modeId, Rect paddedRect, int columnWidth, int columnPaddingPx, AggregateType headerItem, boolean queryMode) {
    // Override control's x position and width
    ListTabView item = getField();
    int itemLeftX = item.getLeftX();
    // This is the right edge, not a width. For example, leftX 10, toPixels 120 and padding 4 give
    // 10 + 120 + 8 = 138.
    int itemWidth = writer.toPixels(item.getMeasuredWidth()) + columnPaddingPx * 2 + itemLeftX;
    // This rewrites the caller's rect horizontally and keeps its top and bottom.
    paddedRect.set(itemLeftX, paddedRect.top, itemWidth, paddedRect.bottom);
    // Draw
    switch (modeId) {
      case MODE_NORMAL:
        writer.getTextWidth(pxValue.getLine(0), fontScale);
        drawCell(writer, fontScale, layoutDrawState, paddedRect, columnWidth, columnPaddingPx, isExpandable(), Color.BLACK);
            break;
      case MODE_BREAK:
        // A label takes precedence over the aggregate's label.
        if (hasLabel()) {
              // Normal label column
          if (queryMode) {
            // In query mode a thin rule is drawn along the top edge of the cell.
            writer.drawLine(paddedRect.left, paddedRect.top, paddedRect.right, paddedRect.top,
                0.5f, Color.BLACK);
          }
          drawLabel(writer, paddedRect, columnPaddingPx, Color.BLACK);
        } else if (getField().isEditable()) {
          if (queryMode) {
            writer.drawLine(paddedRect.left, paddedRect.top, paddedRect.right, paddedRect.top,
                0.5f, Color.BLACK);
          }
          // headerItem must be non-null whenever an unlabelled editable field is drawn in break or
          // total mode.
          writer.drawTextInRect( paddedRect, columnPaddingPx, false, PdfWriter.defaultFontSize, Color.BLACK, headerItem.getLabel()) ;
        }
            break;
      case MODE_TOTAL:
        if (hasLabel()) {
              // Normal label column
          if (queryMode) {
            // Totals use a thick rule above label columns and a thin rule above aggregate columns.
            writer.drawThickLine(paddedRect.left, paddedRect.top, paddedRect.right, paddedRect.top, Color.BLACK);
          }
          drawLabel(writer, paddedRect, columnPaddingPx, Color.BLACK);
        } else if (getField().isEditable()) {
          if (queryMode) {
            // Aggregate column
            writer.drawLine(paddedRect.left, paddedRect.top, paddedRect.right, paddedRect.top,
                0.5f, Color.BLACK);
          }
          // headerItem is dereferenced here too and must be non-null.
          writer.drawTextInRect( paddedRect, columnPaddingPx, false, PdfWriter.defaultFontSize, Color.BLACK, headerItem.getLabel()) ;
        }
        break;
    }
  }
}
