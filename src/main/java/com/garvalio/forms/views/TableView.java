/*
 * Hosts a scrollable report table with a column header row, optional footer rows, a chart panel
 * and an add button, all found by id in an inflated layout. Most calls delegate to the list view
 * or to the header row. The header's column animations are counted in pendingAnimations, and the
 * list stays locked until the last one completes, after which refreshHeader tells the presenter
 * the columns changed. A static factory builds a detached instance sized to a page rectangle for
 * PDF drawing.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FontScale;
import com.garvalio.common.GestureController;
import com.garvalio.common.SpanMeasure;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.PickFieldsDialog;
import com.garvalio.model.table.ReportAdapter;
import com.garvalio.model.table.TableViewAdapter;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.ListTabView;
import com.garvalio.views.ChartView;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.RowView;
import com.garvalio.views.RowViewItem;

import java.util.List;

public class TableView extends LinearLayout {
  public enum ColumnBreakMode {ALLOW_BREAK_COLUMN, NO_BREAK_COLUMN};
  public enum TopMarginMode {ADD_TOP_MARGIN, NO_TOP_MARGIN};
  private HorzScrollListView listView;
  private FormRunControlView controlView;
  private List<RowView> footerViews;
  private TableViewPresenter presenter;
  /**
   * Number of header column animations still running. Each refreshHeader or finishHeaderAnimation
   * call overwrites it with the count just started, and each finished animation decrements it.
   */
  private int pendingAnimations = 0;

  public interface RowTag { }
  public interface CellClickListener { void onCellClick(RowView row, RowViewItem clickedItem, long itemId); }

  public interface ColumnListener {
    void onColumnsChanged(List<String> columns);
    void onColumnsReset();
  }

  /**
   * Builds a table with no control view, so touch scrolling is not wired. It lays the table out at
   * the rectangle converted by the writer, so it can be drawn without being attached to a window.
   * The writer's context must be an Activity or the cast fails.
   */
  public static TableViewPresenter create(PdfWriter pdfWriter, FormDb formDb, String tableName, Rect bounds, ColumnBreakMode breakMode) {
    final Activity activity = (Activity) pdfWriter.getContext();
    final TableView view = new TableView(activity, (FormRunControlView) null);
    final TableViewPresenter presenter =
      new TableViewPresenter(view, formDb, tableName, TopMarginMode.NO_TOP_MARGIN, breakMode, null, null);
    final Rect pixelRect = pdfWriter.toPoints(bounds);
    // EXACTLY specs force the measured size to the rectangle, so a 200 by 100 rectangle at (10,
    // 20) is laid out from (10, 20) to (210, 120).
    view.measure(View.MeasureSpec.makeMeasureSpec(pixelRect.width(), View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(pixelRect.height(), View.MeasureSpec.EXACTLY));
    final int top = pixelRect.top;
    final int left = pixelRect.left;
    view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    return presenter;
  }

  private void hideFooterViews() {
    if (footerViews != null) {
      for (RowView reportRowView : footerViews) reportRowView.setVisibility(View.GONE);
    }
  }

  public TableView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, true);
  }

  /**
   * The scroll handler and the touch flag are applied only when controlView is already set, which
   * happens only through the control-view constructor. The attribute constructor leaves
   * controlView null, so its useTouch value of true has no effect.
   */
  private void init(Context context, boolean useTouch) {
    TableView.inflate(context, ViewIds2.table_view, this);
    listView = (HorzScrollListView) findViewById(ViewIds.horzlistview);
    if(controlView != null) {
      // Touch scroll gestures on the list are forwarded to the control view, and its return value
      // is handed back to the list.
      listView.setOnTouchScrollListener(new FormRunControlView.KeyHandler() {
        @Override
        public int onKey(GestureController.GestureType eventType, float where) {
          return controlView.handleScroll(eventType, where);
        }
      });
      listView.setTouchEnabled(useTouch);
    }

    final ListViewGroup listViewGroup = (ListViewGroup) findViewById(ViewIds.listViewGroup);
    listView.setListViewGroup(listViewGroup);
  }

  private void showFooterViews() {
    if (footerViews != null) {
      for (RowView reportRowView : footerViews) reportRowView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Un-hides each picked column in the header, first swapping it in place of the sort column when
   * a sort column is given and the column has no position yet. Rows and header are then rebuilt,
   * each column owner's cache is cleared, and the adapter is notified. Every item must be a
   * HiddenFieldItem or the cast fails. Nothing happens when no adapter is set.
   */
  public void updateRowVisibility(GroupContext groupContext, List<PickFieldsDialog.FieldItem> hiddenFields, ListTabView sortField) {
    final BaseAdapter baseAdapter = getTableViewAdapter();
    if (baseAdapter != null) {
      final BtnRowView btnRowView = getBtnRowView();
      for (PickFieldsDialog.FieldItem hiddenField : hiddenFields) {
        final ListTabView column = ((PickFieldsDialog.HiddenFieldItem) hiddenField).field;
        if(sortField != null && !column.isPositioned()){
          btnRowView.replaceItem(sortField, column);
        }
        btnRowView.setUnHidden(column);
      }
      listView.updateRows(groupContext);
      btnRowView.refreshScrollViews(listView);
      refreshHeader();
      // Second pass over the same columns, run after rows and header were rebuilt, to reset each
      // owner's cache.
      for (PickFieldsDialog.FieldItem hiddenField : hiddenFields) {
        final ListTabView column = ((PickFieldsDialog.HiddenFieldItem) hiddenField).field;
        column.getOwner().resetCache();
      }
      baseAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Reloads the chart from the current adapter only while it is showing; a hidden chart is left
   * untouched.
   */
  public void showChart(){
    ChartView pickerView = (ChartView) findViewById(ViewIds.chart_view);
    if (pickerView.getVisibility() == View.VISIBLE) pickerView.setInit(getTableViewAdapter());
  }

  /**
   * Replaces the footer rows. The container is emptied, then hidden for null, or filled in list
   * order with only the first row marked as the top row. An empty list leaves the container
   * visible with no rows.
   */
  void setFooterViews(List<RowView> footerViews) {
    this.footerViews = footerViews;
    final LinearLayout listFooterLayout = (LinearLayout) findViewById(ViewIds.listFooterLayout);
    listFooterLayout.removeAllViews();
    if (footerViews == null) {
      listFooterLayout.setVisibility(View.GONE);
    } else {
      listFooterLayout.setVisibility(View.VISIBLE);
      boolean first = true;
      for (RowView footerView : footerViews) {
        footerView.setTopRow(first);
        listFooterLayout.addView(footerView);
        first = false;
      }
      requestLayout();
    }
  }

  public void bindHeader(SpanMeasure spanMeasure, FontScale fontScale, final BtnRowView columns) {
    listView.setup(this, spanMeasure, fontScale, columns);
  }

  /**
   * Lays out the header columns and gets back the number of animations started. With none, the
   * presenter is told at once. Otherwise the list is locked, and the last callback clears the
   * moving column, updates the header and notifies the presenter.
   */
  public void refreshHeader() {
    // Each finished column animation counts down; the last one unlocks the list
    final int count = getBtnRowView().layoutColumns(listView, new Runnable() {
      @Override
      public void run() {
        if (--pendingAnimations == 0) {
          getBtnRowView().setMovingColumn(null);
          getBtnRowView().updateAll();
          presenter.onColumnsChanged();
          listView.setLocked(false);
          listView.invalidateChildren();
        }
      }
    });
    // Example: three animations set the count to 3, and only the third callback brings it to 0 and
    // runs the unlock steps.
    pendingAnimations = count;
    if (count > 0) {
      listView.setLocked(true);
    }else{
      presenter.onColumnsChanged();
    }
    listView.invalidate();
  }

  public BtnRowView getBtnRowView(){
    return (BtnRowView) findViewById(ViewIds.listheader);
  }

  public int getFirstVisiblePosition(){
    return listView.getFirstVisiblePosition();
  }

  /**
   * Returns the header's listed items for the adapter's break-total setting. An adapter must be
   * set, since hasBreakTotal is called on it directly.
   */
  public List<ListTabView> getHiddenFields() {
    final BtnRowView btnRowView = getBtnRowView();
    final TableViewAdapter baseAdapter = getTableViewAdapter();
    return btnRowView.getListedItems(baseAdapter.hasBreakTotal());
  }

  public HorzScrollListView getListView() {
    return listView;
  }

  public int getMaxScroll(){
    return getBtnRowView().getMaxScroll();
  }

  public TableViewPresenter getPresenter() {
    return presenter;
  }

  public void setPresenter(TableViewPresenter presenter) {
    this.presenter = presenter;
  }

  public TableViewAdapter getTableViewAdapter(){
    return listView.getTableViewAdapter();
  }

  /**
   * Uses the same counting as refreshHeader, but on completion it only unlocks and redraws the
   * list. It neither clears the moving column nor notifies the presenter.
   */
  public void finishHeaderAnimation() {
    final int count = getBtnRowView().layoutColumns(listView, new Runnable() {
      @Override
      public void run() {
        if (--pendingAnimations == 0) {
          listView.setLocked(false);
          listView.invalidate();
        }
      }
    });
    pendingAnimations = count;
    if (count > 0) {
      listView.setLocked(true);
    }
    listView.invalidate();
  }

  public void scrollToStart(){
    listView.setLocked(true);
  }

  /**
   * Detaches the adapter from the list before closing it, so the list stops reading from it.
   * Nothing happens when no adapter is set.
   */
  public void releaseAdapter(){
    final ReportAdapter adapter = getTableViewAdapter();
    if (adapter != null) {
      listView.setAdapter(null);
      adapter.close();
    }
  }

  /**
   * A null listener clears the click handler and hides the button; any other listener is set and
   * shows it.
   */
  public void setAddButtonOnClickListener(View.OnClickListener addButtonOnClickListener) {
    final ImageButton addButton = (ImageButton) findViewById(ViewIds.tableViewAddButton);
    addButton.setOnClickListener(addButtonOnClickListener);
    if (addButtonOnClickListener != null) addButton.setVisibility(VISIBLE);
    else addButton.setVisibility(GONE);
  }

  public void setButtonRowOnClickListener(OnClickListener buttonRowOnClickListener) {
    getBtnRowView().setOnRowClickListener(buttonRowOnClickListener);
  }

  public void setOnItemTouchListener(HorzScrollListView.ItemTouchListener listener) {
    listView.setOnItemTouchListener(listener);
  }

  public void setSizingColumn(ListTabView buttonField) {
    listView.setSizingColumn(buttonField);
  }

  public void setTableViewAdapter(TableViewAdapter adapter){
    listView.setTableViewAdapter(adapter);
  }

  public int getColumnWidth(ReportColumn.Placement placement){
    return getBtnRowView().getGroupWidth(placement);
  }

  @Override
  public String toString() {
    return "TableView{ hashcode=" + hashCode() + "}";
  }

  /**
   * Used for in-form tables. Storing the control view before init wires touch scrolling to it, and
   * touch on the list is switched off.
   */
  public TableView(Context context, FormRunControlView controlView) {
    super(context);
    this.controlView = controlView;
    init(context, false);
  }

  /**
   * Returns the header's hasVisibleItems answer for the adapter's break-total setting; an adapter
   * must be set.
   */
  public boolean hasHiddenFields(){
    final BtnRowView btnRowView = getBtnRowView();
    final TableViewAdapter baseAdapter = getTableViewAdapter();
    return btnRowView.hasVisibleItems(baseAdapter.hasBreakTotal());
  }

  /**
   * Hides and clears the chart, then shows again the footers that showChartIfNumeric hid.
   */
  public void hideChart(){
    final ChartView chartView = (ChartView) findViewById(ViewIds.chart_view);
    chartView.setVisibility(View.GONE);
    chartView.setInit(null);
    showFooterViews();
  }


  public void scrollToField(ListTabView vv){
    listView.reset();
    getBtnRowView().removeItem(vv);
  }

  public void invalidateFooterViews() {
    if (footerViews!=null) {
      for (RowView footerView : footerViews) footerView.invalidate();
    }
  }

  /**
   * Returns the widest value for the named item over all footer rows, or 0 with no footers. For
   * footer widths 40, 75 and 60 the result is 75.
   */
  public int measureFooterWidth(String itemName, SpanMeasure spanMeasure, FontScale fontScale) {
    int maxWidth = 0;
    if (footerViews!=null) {
      for (RowView footerView : footerViews) {
        maxWidth = Math.max(maxWidth,  footerView.getRowValue(itemName, spanMeasure, fontScale));
      }
    }
    return maxWidth;
  }

  /**
   * Each footer is refreshed with the given measure and scale before its item height is read, so
   * the height reflects the current fonts. The result is 0 with no footers.
   */
  public int measureFooterHeight(String itemName, SpanMeasure spanMeasure, FontScale fontScale) {
    int maxHeight = 0;
    if (footerViews!=null) {
      for (RowView footerView : footerViews) {
        footerView.refreshAll(spanMeasure, fontScale, 0, true);
        maxHeight = Math.max(maxHeight,  footerView.getItemHeight(itemName));
      }
    }
    return maxHeight;
  }

  public void setSortedColumn(ListTabView sortField) {
    listView.fitItemWidth(sortField);
  }

  /**
   * Zeroes only the top margin of the margin layout and keeps left, right and bottom.
   */
  public void resetMargin() {
    final RelativeLayout marginLayout = (RelativeLayout) findViewById(ViewIds.marginLayout);
    final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) marginLayout.getLayoutParams();
    layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
    marginLayout.setLayoutParams(layoutParams);
  }

  /**
   * Sets the column's placement, passes the computed insert index to setSize, reassigns fixed
   * positions, marks the column as moving and re-runs the header layout. The moving mark is
   * cleared only if refreshHeader started at least one animation and all of them finished.
   */
  public void moveColumn(ListTabView column, ReportColumn.Placement dropPlacement) {
    final BtnRowView listHeaders = getBtnRowView();
    final int insertIndex = listHeaders.getInsertIndex(column, dropPlacement);
    column.setDisplayMode(dropPlacement);
    column.setSize(insertIndex);
    listHeaders.assignFixedPositions();
    listHeaders.setMovingColumn(column);
    refreshHeader();
  }

  /**
   * When the header's floating hit test accepts the row index, footers are redrawn and true is
   * returned; otherwise the result is false with no redraw.
   */
  public boolean onRowDrop(int topRowIndex) {
    if (getBtnRowView().hitTestFloating(topRowIndex)) {
      invalidateFooterViews();
      return true;
    }
    return false;
  }

  /**
   * A chart needs at least one number column; otherwise a toast is shown. The footers are hidden
   * while the chart is visible, and hideChart restores them. The toast path needs an Activity
   * whose Application is a ScannerView.
   */
  public void showChartIfNumeric() {
    final TableViewAdapter adapter = getTableViewAdapter();
    final ReportColumn[] columns = adapter.getColumns();
    boolean found = false;
    // The loop stops at the first computed column; an empty column array takes the toast path.
    for (ReportColumn column : columns) {
      if (column.isComputed()) {
        found = true;
        break;
      }
    }
    if(found){
      final ChartView pickerView = (ChartView) findViewById(ViewIds.chart_view);
      pickerView.setVisibility(VISIBLE);
      hideFooterViews();
      pickerView.setInit(adapter);
    }else{
      final ScannerView application = (ScannerView) ((Activity) getContext()).getApplication();
      application.showToast("No Numbers in this Form to Chart", Toast.LENGTH_SHORT);
    }
  }
}
