/*
 * Builds the column arrangement for one report table from the columns a ReportLoader returns. The
 * constructor ensures a root break column exists, then sortColumns derives the sort order, the
 * ordered sort prefix and the break and total aggregate sets. Only after that does it mark the
 * root column as needed and merge it into layoutColumns. The break decision in hasBreakColumns
 * depends on the aggregate arrays, so that order matters. Most getters return null rather than an
 * empty array or list when nothing qualifies, so callers must check for null.
 */
package com.garvalio.model.table;

import com.garvalio.entry.FormDataSet;
import com.garvalio.forms.views.TableView;
import com.garvalio.report.AggregateType;
import com.garvalio.report.BreakReportItem;
import com.garvalio.report.ReportColumn;
import com.garvalio.report.ReportLoader;
import com.garvalio.views.ListTabView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ColumnLayout {
    /**
     * Gates hasBreakColumns: break and total rows exist only when this is ALLOW_BREAK_COLUMN.
     */
    private TableView.ColumnBreakMode mode;
    private ReportColumn[] allColumns;
    /**
     * allColumns plus the root column, merged by ReportColumn.addSorted; the adapters bind row
     * models to this array.
     */
    private ReportColumn[] layoutColumns;
    private ReportColumn rootColumn;
    private ReportColumn[] sortedColumns;
    /**
     * Aggregates taken from form flags, set only when some sort column has a direction; null
     * otherwise.
     */
    private AggregateType[] breakColumns;
    /**
     * Aggregates taken from report flags, computed whether or not any column is sorted; null when
     * no column or root flag supplies one.
     */
    private AggregateType[] totalColumns;
    /**
     * The sorted columns up to and including the last one with a sort direction; stays null when
     * no such column exists.
     */
    private List<ReportColumn> orderedColumns;

    ColumnLayout (ReportLoader columnModel, FormDataSet reportDef, TableView.ColumnBreakMode mode) {
        this.mode = mode;
        this.allColumns = columnModel.getColumns(reportDef);

        // Once the fallback below has run, rootColumn is non-null for the object's lifetime.
        this.rootColumn = columnModel.createBreakColumn();

        if (rootColumn == null) {
            this.rootColumn = new BreakReportItem(false, false, false);
            rootColumn.setPlacement(ReportColumn.Placement.FIXED_LEFT);
        }

        sortColumns(allColumns, rootColumn);
        // hasBreakColumns reads breakColumns and totalColumns, so this must follow sortColumns or
        // the root column would never be marked as needed.
        rootColumn.setNeeded(hasBreakColumns());
        layoutColumns = ReportColumn.addSorted(allColumns, rootColumn);

    }

    /**
     * Collects report flags, used for the total aggregates; a null column or one without report
     * flags leaves the set unchanged.
     */
    private static HashSet<AggregateType> addLeftTotals(ReportColumn col, HashSet<AggregateType> used) {
        if (col != null && col.hasReportFlags()) {
            return addAll(col.getReportFlags(), used);
        }
        return used;
    }

    /**
     * Collects form flags, used for the break aggregates, under the same rules as addLeftTotals.
     */
    private static HashSet<AggregateType> addRightTotals(ReportColumn col, HashSet<AggregateType> used) {
        if (col != null && col.hasFormFlags()) {
            return addAll(col.getFormFlags(), used);
        }
        return used;
    }

    /** Adds the flags to the set; a missing flag list yields null. */
    private static HashSet<AggregateType> addAll(List<AggregateType> grv, HashSet<AggregateType> used) {
        if (grv != null) {
            // The set is created lazily, so an unflagged column set keeps the result null and
            // toArray returns null.
            if (used == null) {
                used = new HashSet<>();
            }
            for (AggregateType gr : grv) {
                used.add(gr);
            }
            return used;
        }
        return null;
    }

    private boolean hasFixedLeft() {
        return rootColumn != null && rootColumn.hasAnyFlags();
    }


    private static AggregateType[] breakFields(ReportColumn[] cols, ReportColumn fixed) {
        HashSet<AggregateType> used = null;
        for (ReportColumn col : cols) {
            used = addRightTotals(col, used);
        }
        // The fixed-left column counts too
        used = addRightTotals(fixed, used);
        return toArray(used);
    }

    private static AggregateType[] totalFields(ReportColumn[] cols, ReportColumn fixed) {
        HashSet<AggregateType> used = null;
        for (ReportColumn col : cols) {
            used = addLeftTotals(col, used);
        }
        // The fixed-left column counts too
        used = addLeftTotals(fixed, used);
        return toArray(used);
    }


    /** Collects break and total aggregates and orders the sorted columns by sort index. */
    private void sortColumns(ReportColumn[] cols, ReportColumn fixedLeft) {
        // Breaks are needed only when at least one column with a positive sort index also has a
        // direction other than NONE.
        boolean needBreaks = false;
        ArrayList<ReportColumn> sortFields = null;

        for (ReportColumn col : cols) {
            // Sort index 0 or below means the column is not sorted.
            if (col.getSortIndex() > 0) {
                if (sortFields == null) {
                    sortFields = new ArrayList<>();
                }
                sortFields.add(col);
                needBreaks = needBreaks || col.getSortDirection() != ListTabView.SortUnit.NONE;
            }
        }
        if (needBreaks) {
            breakColumns = breakFields(cols, fixedLeft);
        } else {
            breakColumns = null;
        }
        totalColumns = totalFields(cols, fixedLeft);

        // Clearing rather than reallocating keeps the same list instance that getOrderedColumns
        // may already have handed out.
        if (orderedColumns != null) {
            orderedColumns.clear();
        }
        sortedColumns = null;
        if (sortFields != null) {
            // Sort by sort index
            Collections.sort(sortFields, new Comparator<ReportColumn>() {
                @Override
                public int compare(ReportColumn observer, ReportColumn observable) {
                    // Ascending by sort index, so indices 3, 1, 2 come out as 1, 2, 3; ties keep
                    // their input order because Collections.sort is stable.
                    return observer.getSortIndex() - observable.getSortIndex();
                }
            });
            sortedColumns = new ReportColumn[sortFields.size()];
            sortedColumns = sortFields.toArray(sortedColumns);
            ReportColumn lastSort = null;
            // Finds the last sorted column that has a direction; later undirected columns are
            // excluded from orderedColumns.
            for (ReportColumn s : sortedColumns) {
                if (s.hasSortDirection()) {
                    lastSort = s;
                }
            }
            // Copies the prefix ending at lastSort. For A(1, asc), B(2, desc), C(3, none) the
            // result is [A, B]; if no column has a direction, nothing is added.
            for (ReportColumn s : sortedColumns) {
                if (lastSort == null) {
                    break;
                }
                if (orderedColumns == null) {
                    orderedColumns = new ArrayList<>();
                }
                orderedColumns.add(s);
                if (s == lastSort) {
                    break;
                }
            }

        }
    }


    /**
     * Orders the result by AggregateType declaration order rather than HashSet iteration order, so
     * the output is deterministic; the array length equals the set size because every set member
     * is an enum constant.
     */
    private static AggregateType[] toArray (HashSet<AggregateType> used) {
        AggregateType[] breaks = null;
        if (used != null) {
            int r = 0;
            breaks = new AggregateType[used.size()];
            for (AggregateType typ : AggregateType.values()) {
                if (used.contains(typ)) {
                    breaks[r++] = typ;
                }
            }
        }
        return breaks;
    }

    public ReportColumn getRootColumn() {
        return rootColumn;
    }

    public List<ReportColumn> getOrderedColumns() {
        return orderedColumns;
    }

    public ReportColumn[] getLayoutColumns() {
        return layoutColumns;
    }

    public ReportColumn[] getAllColumns() {
        return allColumns;
    }

    public ReportColumn[] getSortedColumns() {
        return sortedColumns;
    }

    /**
     * Columns carrying form flags, in allColumns order; null if none.
     */
    List<ReportColumn> getRightColumns() {
        List<ReportColumn> rightCols = null;
        for (ReportColumn column : allColumns) {
            if (column.hasFormFlags()) {
                if (rightCols == null) {
                    rightCols = new ArrayList<>();
                }
                rightCols.add(column);
            }
        }
        return rightCols;
    }

    /**
     * Sorted columns that have a sort direction, in sort-index order; null when nothing is sorted
     * or no column has a direction.
     */
    List<ReportColumn> getRightTotalColumns() {
        List<ReportColumn> totalColumns = null;

        if (sortedColumns != null) {
            for (ReportColumn column : sortedColumns) {
                if (column.hasSortDirection()) {
                    if (totalColumns == null) {
                        totalColumns = new ArrayList<>();
                    }
                    totalColumns.add(column);
                }
            }
        }
        return totalColumns;
    }


    public AggregateType[] getBreakFields() {
        return breakColumns;
    }

    /**
     * Columns carrying report flags, in allColumns order; null if none.
     */
    List<ReportColumn> getLeftColumns() {
        List<ReportColumn> reportCols = null;
        for (ReportColumn column : allColumns) {
            if (column.hasReportFlags()) {
                if (reportCols == null) {
                    reportCols = new ArrayList<>();
                }
                reportCols.add(column);
            }
        }
        return reportCols;
    }

    public AggregateType[] getTotalFields() {
        return totalColumns;
    }

    private static boolean isPresent(AggregateType[] bf) {
        return bf != null;
    }



    /**
     * Returns null unless breaks are allowed. Otherwise it builds a fixed-left break item that
     * copies the root column's TOTAL form flag, TOTAL report flag and visibility.
     */
    public ReportColumn createTotalColumn() {
        ReportColumn newIt = null;
        if (hasBreakColumns()) {
            if (rootColumn != null) {
                newIt = new BreakReportItem(rootColumn.hasFormFlag(AggregateType.TOTAL),
                        rootColumn.hasReportFlag(AggregateType.TOTAL), rootColumn.isVisible()) ;
                newIt.setPlacement(ReportColumn.Placement.FIXED_LEFT);
            } else {
                newIt = new BreakReportItem(true, true, false);
                newIt.setPlacement(ReportColumn.Placement.FIXED_LEFT);
            }
        }
        return newIt;
    }

    public boolean hasBreakColumns() {

        // True in break-allowed mode when either aggregate array exists or the root column carries
        // any flag; in any other mode it is false regardless of flags.
        return this.mode == TableView.ColumnBreakMode.ALLOW_BREAK_COLUMN && (isPresent(breakColumns) || isPresent(totalColumns) || hasFixedLeft());
    }

}
