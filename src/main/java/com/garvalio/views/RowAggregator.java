/*
 * Fills in the titles of hidden report columns with aggregate values or labels while a report is
 * walked group by group. setGroup starts a group and resets the mode to normal; applyRow then
 * formats values from the cursor for the given break column and records that column and the mode
 * through setColumn. Once a break or total mode has been set it stays until resetMode or setGroup
 * runs again.
 */
package com.garvalio.views;

import android.database.Cursor;

import com.garvalio.report.AggregateType;
import com.garvalio.report.ReportColumn;

public class RowAggregator {
  public enum AggregateMode {
    MODE_NORMAL,
    MODE_BREAK,
    MODE_TOTAL,
  }
  private final ReportColumn[] columns;
  private AggregateType currentColumn;
  private AggregateMode mode = AggregateMode.MODE_NORMAL;
  private boolean enabled;
  private long groupId;
  private int groupIndex;

  public RowAggregator(ReportColumn[] columns) {
    this.columns = columns;
  }

  /**
   * Total rows use the column's report flag to decide whether the aggregate is shown; without the
   * flag the title is cleared to null.
   */
  private void assignTotal(Cursor c, AggregateType column, ReportColumn col) {
    if (col.hasReportFlag(column)) {
      col.setTitle(col.formatValue(c, column));
    } else {
      col.setTitle(null);
    }
  }

  /**
   * Break rows use the form flag instead of the report flag; otherwise the same as assignTotal.
   */
  private void assignBreak(Cursor c, AggregateType column, ReportColumn col) {
    if (col.hasFormFlag(column)) {
      col.setTitle(col.formatValue(c, column));
    } else {
      col.setTitle(null);
    }
  }

  public void resetMode() {
    mode = AggregateMode.MODE_NORMAL;
  }

  public int getGroupIndex() {
    return groupIndex;
  }

  public AggregateType getCurrentColumn() {
    return currentColumn;
  }

  public AggregateMode getMode() {
    return mode;
  }

  public long getGroupId() {
    return groupId;
  }

  public ReportColumn[] getColumns() {
    return columns;
  }

  public void setGroup(int groupIndex, boolean enabled, long groupId) {
    this.groupIndex = groupIndex;
    resetMode();
    this.enabled = enabled;
    this.groupId = groupId;
  }

  /**
   * Only columns whose isVisible is false are touched; a read-only one gets a formatted value when
   * the break is TOTAL or setTitle is true, and the break type's label otherwise. With MODE_NORMAL
   * and a non-null break column no title changes, and a null break column clears every hidden
   * title.
   */
  public void applyRow(Cursor cursor, AggregateType breakColumn, AggregateMode mode, boolean setTitle) {
    if (breakColumn != null) {
      if (mode == AggregateMode.MODE_BREAK) {
        for(ReportColumn col : columns) {
          if (!col.isVisible()) {
            if (col.isReadOnly()) {
              if ((breakColumn == AggregateType.TOTAL) || setTitle) {
                assignBreak(cursor, breakColumn, col);
              } else {
                col.setTitle(breakColumn.getLabel());
              } 
            } else {
              assignBreak(cursor, breakColumn, col);
            }
          }
        }
      } else if (mode == AggregateMode.MODE_TOTAL) {
        for(ReportColumn col : columns) {
          if (!col.isVisible()) {
            if (col.isReadOnly()) {
              if ((breakColumn == AggregateType.TOTAL) || setTitle) {
                assignTotal(cursor, breakColumn, col);
              } else {
                col.setTitle(breakColumn.getLabel());
              } 
            } else {
              assignTotal(cursor, breakColumn, col);
            }
          }
        }
      }
    } else {
      for(ReportColumn col : columns) {
        if (!col.isVisible()) {
          col.setTitle(null);
        }
      }
    }
    setColumn(mode, breakColumn);
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * The current column is replaced every time, even by null, but MODE_NORMAL never overwrites a
   * stored break or total mode.
   */
  public void setColumn(AggregateMode aggregateMode, AggregateType breakColumn) {
    this.currentColumn = breakColumn;
    if (aggregateMode != AggregateMode.MODE_NORMAL) {
      mode = aggregateMode;
    }
  }

}
