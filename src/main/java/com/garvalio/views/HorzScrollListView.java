/*
 * Shows table rows under a header row of column views and turns gestures from a GestureController
 * into horizontal scrolling, column dragging, column resizing, row press highlighting and vertical
 * scroll forwarding. onGesture is the hub. DOWN records the touch origin and picks the touched row
 * and column, MOVE then drags, resizes or forwards vertical deltas, and UP/CANCEL settles whatever
 * was in progress. Column gesture state is shared through sizingColumn (long-pressed and pinned),
 * movingItem (being dragged) and pressedItem (being resized). setup must run before gestures,
 * measuring or drawing, because most methods dereference tableView and btnRowView, and the two
 * animators exist only after onFinishInflate. Column widths are the largest of the header, visible
 * row and footer measurements.
 */
package com.garvalio.views;

import android.content.Context;
import android.content.res.Resources;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garvalio.DimenIds;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.GestureController;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.common.ViewAnimator;
import com.garvalio.data.GroupContext;
import com.garvalio.forms.views.TableView;
import com.garvalio.model.table.ReportAdapter;
import com.garvalio.model.table.TableViewAdapter;
import com.garvalio.report.ReportColumn;

public class HorzScrollListView extends ListView implements GestureController.GestureListener, ListTabView.ColumnMeasurer {

    /**
     * Called on SINGLETAP_ONLY with the header column under the tap x and the row remembered from
     * SINGLETAP; when set, it replaces the row's performClick.
     */
    public static interface ItemTouchListener {
        void onItemTouch(HorzScrollListView parent, ListTabView columnView, RowView itemView);
    }

    private FormRenderer styleHelper;

    private AdapterView.OnItemClickListener itemClickListener;
    private ItemTouchListener itemTouchListener;
    /**
     * Receives vertical MOVE deltas, overscroll past either horizontal edge, throw notices and
     * UP/CANCEL notices; its return value for vertical deltas is the amount it consumed.
     */
    private FormRunControlView.KeyHandler touchScrollListener;
    private ViewAnimator movingAnimation;
    private ViewAnimator flingAnimation;

    /**
     * When false, DOWN no longer positions the expand group and long presses are ignored; rows can
     * still be pressed.
     */
    private boolean touchEnabled = true;
    /**
     * Start x of the gesture, advanced to the current x on every MOVE step that drags or resizes a
     * column, so resize deltas are incremental.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Pixel threshold from resources: a sizing column dragged further than this becomes a moving
     * column, and the value is also handed to expandWidth.
     */
    private int overDistance;
    /**
     * Copied at DOWN from whether the previous gesture hit the left edge; overscroll is forwarded
     * to the listener only while this is set, so the first gesture to reach an edge only marks it.
     */
    private boolean leftThrowPending;
    private boolean rightThrowPending;
    /**
     * Set by a double tap so the following DOWN is ignored and the following UP/CANCEL does
     * nothing but clear it.
     */
    private boolean suppressTouch;
    private Rect hitRect = new Rect();
    /**
     * Bounds of the resize arrow drawn at the fixed-right separator, filled in dispatchDraw; a
     * DOWN inside it while a sizing column exists starts resizing that column.
     */
    private Rect dragBounds = new Rect();

    /**
     * x of the touch that started the long press; MOVE measures column drag distance from here.
     */
    private float sizingOffsetX;
    private float separatorWidth;
    private Handler handler;
    /**
     * Set once a horizontal scroll happens so the list's own item click is not passed on; cleared
     * on every DOWN.
     */
    private boolean suppressClick;
    /**
     * Bottom of the last visible child, handed to the header when it draws column content; it
     * keeps its old value while there are no children.
     */
    private int lastChildBottom;

    private BtnRowView btnRowView;
    private ListTabView movingItem;
    private ListTabView pressedItem;
    private ListTabView sizingColumn;
    private RowView hitView;
    private RowView lastHitView;
    private ListViewGroup viewGroup;
    /**
     * Recomputed by the scroll listener installed in setOnTouchScrollListener; they gate which
     * vertical MOVE deltas are forwarded.
     */
    private boolean canScrollDown = true;
    private boolean canScrollUp = true;
    private TableView tableView;
    /**
     * While set, DOWN skips hit testing, and taps, double taps and long presses return early.
     */
    private boolean scrollLocked;
    private boolean leftEdgeReached;
    private boolean rightEdgeReached;

    /**
     * Idle means no column is being dragged or resized; horizontal scrolling only acts in this
     * state.
     */
    private boolean isIdle() {
        return movingItem == null && pressedItem == null;
    }

    /**
     * Highlight counter: set to 255 when a column is chosen for sizing, cleared on the next DOWN,
     * and animated over 300 ms after a moved column is dropped; the header reads it while drawing.
     */
    public ViewAnimator.CounterAnimation dragState = new ViewAnimator.CounterAnimation();

    private void updateLastChildBottom() {
        int childCount = getChildCount();
        if (childCount > 0) {
            lastChildBottom = getChildAt(childCount - 1).getBottom();

        }
    }

    /**
     * Only tracked when a header exists, because the value is used only for header drawing.
     */
    private void refreshLastChild() {
        if (btnRowView != null) {
            updateLastChildBottom();
        }
    }

    /**
     * Width is the largest of the header's own measured width, each visible row's measured cell
     * for this column and the footer width. For example a header of 80, rows of 120 and 95 and a
     * footer of 60 give 120.
     */
    private int measureItemWidth(ListTabView columnView, int childCount, SpanMeasure spanMeasure, FontScale fontScale, boolean finalPhase) {
        spanMeasure.applySpecByUnit(columnView);
        columnView.measureWith(spanMeasure, finalPhase);
        int width = columnView.getMeasuredWidth();
        String columnId = columnView.getColumnId();
        int count = childCount;
        for (int n = 0; n < count; n++) {
            RowView itemView = getRowAt(n);
            itemView.measureRow(columnId, spanMeasure, fontScale, 0);
            width = Math.max(width, itemView.getItemHeight(columnId));
        }

        width = Math.max(width, tableView.measureFooterWidth(columnId, spanMeasure, FontScale.FS_DEFAULT));
        return width;
    }

    /**
     * Same maximum as measureItemWidth, but every row is fully refreshed with finalPhase and the
     * footer contributes its height measured with the given font scale.
     */
    private int measureItemWidthFull(ListTabView columnView, int childCount, SpanMeasure spanMeasure, FontScale fontScale, boolean finalPhase) {
        spanMeasure.applySpecByUnit(columnView);
        columnView.measureWith(spanMeasure, finalPhase);
        int width = columnView.getMeasuredWidth();
        String columnId = columnView.getColumnId();
        int count = childCount;
        for (int n = 0; n < count; n++) {
            RowView itemView = getRowAt(n);
            itemView.refreshAll(spanMeasure, fontScale, 0, finalPhase);
            width = Math.max(width, itemView.getItemHeight(columnId));
        }

        width = Math.max(width, tableView.measureFooterHeight(columnId, spanMeasure, fontScale));
        return width;
    }

    /**
     * Re-measures every header column in turn; does nothing before setup has supplied a header.
     */
    private void refreshAllItems() {
        BtnRowView headerView = btnRowView;
        if (headerView != null) {
            for (ListTabView view : headerView.getBtnRowViewItems().values()) {
                refreshItem(view);
            }
        }
    }

    /**
     * Builds a text measure capped at 80% of this view's width and the column's placement width,
     * then applies the measured content width. The header is relaid out only when setWidth reports
     * a change, but the adapter is always notified so rows rebind, and the footers are redrawn.
     */
    private void refreshItem(ListTabView itemView) {
        if (btnRowView != null) {
            int childCount = getChildCount();
            TextPaintMeasure spanMeasure = styleHelper.buildTextBubble(getContext(), (int) (getWidth() * 0.8f), computeWidth(itemView.getDisplayMode()));
            int width = measureItemWidth(itemView, childCount, spanMeasure, FontScale.FS_DEFAULT, true);
            if (itemView.setWidth(spanMeasure, width, true)) {
                BtnRowView beaderView = tableView.getBtnRowView();
                beaderView.relayout();
            }

            BaseAdapter adapter = (BaseAdapter) getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            tableView.invalidateFooterViews();
        }
    }

    /**
     * Tells the table's presenter the column layout changed; called when a drag or resize ends.
     */
    private void updatePresenter() {
        tableView.getPresenter().onColumnsChanged();
    }

    /**
     * Measures the column at exactly updatedWidth, then lets refreshItem re-measure against
     * content and adjust, and redraws the header, footers, column layout and rows.
     */
    private void resizeItem(ListTabView itemView, int updatedWidth) {
        SpanMeasure spanMeasure = styleHelper.buildTextBubble(getContext(), updatedWidth, computeWidth(itemView.getDisplayMode()));
        spanMeasure.applyExactly(updatedWidth);

        itemView.measureWidth(spanMeasure);
        refreshItem(itemView);
        btnRowView.relayout();
        tableView.invalidateFooterViews();
        itemView.getLayout().invalidate();
        HorzScrollListView.this.invalidate();
    }

    /**
     * Frame step for animateColumnWidth: same exact measure as resizeItem, but the follow-up uses
     * fitItemWidth, which fully refreshes each row.
     */
    private void resizeItemFixed(ListTabView itemView, int updatedWidth) {
        SpanMeasure spanMeasure = styleHelper.buildTextBubble(getContext(), updatedWidth, computeWidth(itemView.getDisplayMode()));
        spanMeasure.applyExactly(updatedWidth);

        itemView.measureWidth(spanMeasure);
        fitItemWidth(itemView);
        btnRowView.relayout();
        tableView.invalidateFooterViews();
        itemView.getLayout().invalidate();
        HorzScrollListView.this.invalidate();
    }

    /**
     * Non-row children yield null.
     */
    private RowView getRowAt(int index) {
        View childView = getChildAt(index);
        if (childView instanceof RowView) {
            return (RowView) childView;
        } else {
            return null;
        }
    }

    /**
     * Pressing is delayed 75 ms so a scroll starting right after DOWN can cancel it before the
     * highlight shows. Releasing cancels the pending press, clears the highlight and forgets the
     * row; it also fades the expand group even when no row is held.
     */
    private void setHitViewPressed(boolean flag) {
        if (flag == false) {
            viewGroup.fadeIfActive();
        }

        if (hitView != null) {
            if (flag) {
                handler.postDelayed(hitViewPressRunnable, 75);
            } else {
                handler.removeCallbacks(hitViewPressRunnable);
                hitView.setPressedState(false, true);
                hitView = null;
            }
        }
    }

    /**
     * x is an absolute horizontal position; rows are redrawn only when the table reports the
     * position took effect.
     */
    private void setScroll(int x) {
        if (tableView.onRowDrop(x)) {
            invalidateChildren();
        }
    }

    /**
     * Also run directly on SINGLETAP so a quick tap shows its press at once.
     */
    private Runnable hitViewPressRunnable = new Runnable() {
        public void run() {
            if (hitView != null) {
                hitView.setPressedState(true, true);
            }
        }
    };

    /**
     * Receives each fling animation frame as a new absolute scroll position.
     */
    private ViewAnimator.IntCallback scrollCallback = new ViewAnimator.IntCallback() {
        @Override
        public void onInt(int value) {
            setScroll(value);
        }
    };

    public HorzScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Finds the first row whose hit rect contains the point, then accepts it only if it has a cell
     * for the header column under x; otherwise null is returned without checking later rows.
     */
    private RowView findHitView(int x, int y) {
        int childCount = getChildCount();
        for (int n = 0; n < childCount; n++) {
            RowView childView = getRowAt(n);
            if (childView != null) {
                childView.getHitRect(hitRect);
                if (hitRect.contains(x, y)) {
                    ListTabView column = btnRowView.getItemAt(x);
                    if (childView.findRowFor(column) != null) {
                        return childView;
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The Handler is bound to the thread that constructs the view and runs the delayed row press.
     */
    private void init() {
        Resources res = getResources();

        overDistance = res.getDimensionPixelSize(DimenIds.overDistance);
        separatorWidth = res.getDimension(DimenIds.sizeingWdith);
        styleHelper = FormRenderer.getInstance();
        setItemsCanFocus(true);
        handler = new Handler();
    }

    /**
     * Widens the header column to fit content. Unlike measureItemWidth it reads each row's value
     * without re-measuring the row, and sets the width only when content is wider than the header
     * measure; no relayout or adapter notification follows.
     */
    public void fitColumnWidth(ListTabView columnView) {

        int childCount = getChildCount();

        SpanMeasure spanMeasure = styleHelper.buildTextBubble(getContext(), (int) (getWidth() * 0.8f), computeWidth(columnView.getDisplayMode()));
        spanMeasure.applySpecByUnit(columnView);
        columnView.measureWith(spanMeasure, false);
        int measuredWidth = columnView.getMeasuredWidth();
        int width = measuredWidth;
        String columnId = columnView.getColumnId();
        int count = childCount;
        for (int n = 0; n < count; n++) {
            RowView itemView = getRowAt(n);
            width = Math.max(width, itemView.getRowValue(columnId, spanMeasure, FontScale.FS_DEFAULT));
        }

        width = Math.max(width, tableView.measureFooterWidth(columnId, spanMeasure, FontScale.FS_DEFAULT));
        if (measuredWidth != width) {
            columnView.setWidth(spanMeasure, width, false);
        }

    }

    public void refresh() {
        invalidateChildren();
    }

    public void resetPressedItem() {
        releasePressedItem();
        invalidate();
    }

    /**
     * A long press on the expand group makes the column tagged at DOWN the sizing column. A
     * non-editable column is also pinned, its start offset saved, and the touch origin stored so
     * MOVE can drag it. Any pressed row is released as dragged, the device vibrates 100 ms and the
     * highlight counter is set. Ignored while locked, while a column is being resized or while
     * touch is disabled.
     */
    public void onLongPress2(ListViewGroup.ExpandEvent event) {
        switch (event.getAction()) {
            case LONG_PRESS:
                if (scrollLocked) {
                    return;
                }
                if (pressedItem == null && touchEnabled) {
                    sizingColumn = (ListTabView) event.getGroup().getTag();
                    if (sizingColumn != null) {
                        if (event.getAction() == ListViewGroup.ExpandEvent.ExpandAction.LONG_PRESS) {
                            sizingColumn.setHighlighted(true);
                            if (!sizingColumn.isEditable()) {
                                sizingColumn.setPinned(true);
                                sizingColumn.saveStartOffset();
                                sizingOffsetX = touchDownX;
                            }
                        }
                        btnRowView.refreshGroups();
                        releaseHitView(true);

                        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (null != v) {
                            v.vibrate(100);
                        }

                        dragState.setCount(255);
                        invalidate();
                    }
                }
                break;
        }

    }

    /**
     * Every child is treated as a row here.
     */
    public void updateRows(GroupContext ctx) {
        int childCount = getChildCount();
        TableViewAdapter adapter = getTableViewAdapter();
        for (int n = 0; n < childCount; n++) {
            RowView childView = getRowAt(n);
            childView.applyConfig(ctx, adapter);
        }
    }

    /**
     * Measures the column's content width after resetting it, jumps the column to updatedWidth,
     * then animates over 300 ms passing updatedWidth as the start and initialWidth - updatedWidth
     * as the change. For example 200 against a content width of 140 gives a start of 200 and a
     * change of -60. Equal widths run endCallback at once; with no header nothing runs, not even
     * endCallback.
     */
    public void animateColumnWidth(final ListTabView column, final int updatedWidth, final Runnable endCallback) {
        if (btnRowView != null) {
            int childCount = getChildCount();
            final TextPaintMeasure spanMeasure = styleHelper.buildTextBubble(getContext(), (int) (getWidth() * 0.8f), computeWidth(column.getDisplayMode()));

            column.reset();
            int initialWidth = measureItemWidthFull(column, childCount, spanMeasure, FontScale.FS_DEFAULT, true);
            if (updatedWidth != initialWidth) {
                resizeItem(column, updatedWidth);
                movingAnimation.addIndexAnimationWithEnd(updatedWidth, initialWidth - updatedWidth, 300, new ViewAnimator.IntCallback() {
                    @Override
                    public void onInt(int value) {
                        resizeItemFixed(column, value);
                        refreshLastChild();
                        invalidate();
                    }
                }, endCallback);
                invalidate();
            } else if (endCallback != null) {
                endCallback.run();
            }
        }
    }

    /**
     * Like refreshItem but uses the full measurement, which refreshes every row and includes the
     * footer height.
     */
    public void fitItemWidth(ListTabView sizingItem) {
        if (btnRowView != null) {
            int childCount = getChildCount();
            TextPaintMeasure spanMeasure = styleHelper.buildTextBubble(getContext(), (int) (getWidth() * 0.8f), computeWidth(sizingItem.getDisplayMode()));
            int width = measureItemWidthFull(sizingItem, childCount, spanMeasure, FontScale.FS_DEFAULT, true);
            if (sizingItem.setWidth(spanMeasure, width, true)) {
                BtnRowView beaderView = tableView.getBtnRowView();
                beaderView.relayout();
            }

            BaseAdapter adapter = (BaseAdapter) getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            tableView.invalidateFooterViews();
        }
    }


    /**
     * Placement width from the table; the FLOATING value is also read as the current horizontal
     * scroll offset by the scroll and fling code.
     */
    @Override
    public int computeWidth(ReportColumn.Placement placement) {
        return tableView.getColumnWidth(placement);
    }

    /**
     * Returns true when the gesture was consumed here, false to let other handling continue.
     */
    @Override
    public boolean onGesture(GestureController.GestureType event, float x, float y) {
        boolean result = true;

        switch (event) {
            case DOWN: {
                if (suppressTouch) {
                    return true;
                }

                // A new touch ends any leftover column highlight.
                if (dragState.isAboveZero()) {
                    dragState.setCount(0);
                    invalidate();
                }

                leftThrowPending = leftEdgeReached;
                rightThrowPending = rightEdgeReached;
                flingAnimation.clearAll();
                suppressClick = false;
                touchDownX = x;
                touchDownY = y;

                // Even when locked the touch origin and edge flags are recorded, but nothing is
                // hit-tested.
                if (scrollLocked) {
                    result = false;
                    break;
                }

                int ix = (int) x;
                int iy = (int) y;

                hitView = findHitView(ix, iy);

                // A touch inside the resize arrow turns the sizing column into the resized column;
                // any other touch unpins it. Either way the sizing state is dropped.
                if (sizingColumn != null) {
                    if (dragBounds.contains(ix, iy)) {
                        pressedItem = sizingColumn;
                    } else {
                        sizingColumn.setPinned(false);
                        invalidate();
                    }
                    sizingColumn = null;
                }

                // Places the expand group over the touched column, shifted left by that column's
                // placement offset. For example a start of 300, a right edge of 420 and an offset
                // of 100 lay it out at 200..320, with the expansion starting at x - 200.
                if (pressedItem == null && touchEnabled && viewGroup != null) {
                    final ListTabView columnView = btnRowView.getItemAt(ix);

                    if (columnView != null) {
                        int scrollWidth = tableView.getColumnWidth(columnView.getDisplayMode());

                        int hitLeft = columnView.getStartX() - scrollWidth;

                        int hitRight = columnView.getRightEdge() - scrollWidth;

                        viewGroup.layout(hitLeft, viewGroup.getTop(), hitRight, viewGroup.getBottom());
                        viewGroup.setVisibility(View.VISIBLE);
                        viewGroup.markInactive();
                        viewGroup.startExpand(x - hitLeft, y);
                        viewGroup.setTag(columnView);
                    }
                }

                setHitViewPressed(true);
                result = false;
                break;
            }

            // x is a scroll delta added to the current offset and clamped to 0..maxScroll; the
            // clipped part is overscroll. For example an offset of 10 and x of -25 give -15,
            // clamped to 0, so -15 is forwarded (if pending) and the left edge is marked. The
            // unclamped value still goes to setScroll.
            case SCROLL_LEFT: {
                setHitViewPressed(false);
                if (isIdle()) {
                    if (touchScrollListener != null) {
                        float scroll = computeWidth(ReportColumn.Placement.FLOATING);

                        float newValue = scroll + x;
                        float cropped = Math.max(0, Math.min(newValue, tableView.getMaxScroll()));
                        float change = newValue - cropped;
                        if (change != 0) {
                            if (leftThrowPending) {
                                touchScrollListener.onKey(event, change);
                            }
                            leftEdgeReached = true;
                        } else {
                            leftEdgeReached = false;
                        }
                    }
                    suppressClick = true;
                    int scroll = computeWidth(ReportColumn.Placement.FLOATING);
                    setScroll(scroll + (int) x);
                }
                result = true;
                break;
            }
            // Mirror of SCROLL_LEFT for the right edge, using the same clamp.
            case SCROLL_RIGHT: {
                setHitViewPressed(false);

                if (isIdle()) {
                    if (touchScrollListener != null) {
                        float scroll = computeWidth(ReportColumn.Placement.FLOATING);

                        float newValue = scroll + x;
                        float cropped = Math.max(0, Math.min(newValue, tableView.getMaxScroll()));
                        float change = newValue - cropped;
                        if (change != 0) {
                            if (rightThrowPending) {
                                touchScrollListener.onKey(event, change);
                            }
                            rightEdgeReached = true;
                        } else {
                            rightEdgeReached = false;
                        }
                    }
                    suppressClick = true;
                    int scroll = computeWidth(ReportColumn.Placement.FLOATING);
                    setScroll(scroll + (int) x);
                }
                result = true;
                break;

            }

            // dx is measured from the long-press origin, not from the previous MOVE.
            case MOVE: {

                int dx = (int) (x - sizingOffsetX);

                if (sizingColumn != null && !sizingColumn.isEditable()) {
                    sizingColumn.moveBy(dx, computeWidth(sizingColumn.getDisplayMode()));
                    invalidate();
                    tableView.invalidateFooterViews();
                    // Dragging past the threshold turns sizing into moving: the column is
                    // unpinned, the expand group switches to dragging and fades.
                    if (Math.abs(dx) > overDistance) {
                        movingItem = sizingColumn;
                        movingItem.setPinned(false);
                        sizingColumn = null;
                        if (viewGroup != null) {
                            viewGroup.startDragging();
                            viewGroup.fadeIfActive();
                        }
                    }
                }

                if (movingItem != null) {
                    movingItem.moveBy(dx, computeWidth(movingItem.getDisplayMode()));
                    btnRowView.dispatchScroll(this, movingAnimation, movingItem, dx);
                    touchDownX = x;
                    invalidate();
                    tableView.invalidateFooterViews();

                    result = true;
                } else if (pressedItem != null) {
                    int deltaX = (int) (x - touchDownX);
                    if (deltaX != 0) {
                        if (pressedItem.getDisplayMode() == ReportColumn.Placement.FIXED_RIGHT) {
                            deltaX = pressedItem.expandWidth(-deltaX, overDistance);
                        } else {
                            deltaX = pressedItem.expandWidth(deltaX, overDistance);
                        }
                        resizeItem(pressedItem, deltaX);
                        touchDownX = x;
                    }
                    result = true;
                } else {
                    // Despite its name, deltaX here is the vertical delta, positive when the
                    // finger moves up. The origin is reset to y and then advanced by whatever the
                    // listener reports it consumed.
                    if (movingItem == null && touchScrollListener != null) {

                        int deltaX = (int) (touchDownY - y);

                        touchDownY = y;
                        if (deltaX > 0 && canScrollUp) {
                            int change = touchScrollListener.onKey(GestureController.GestureType.SCROLL_UP, deltaX);
                            touchDownY += change;
                        }

                        if (deltaX < 0 && canScrollDown) {
                            int change = touchScrollListener.onKey(GestureController.GestureType.SCROLL_DOWN, deltaX);
                            touchDownY += change;
                        }

                    }
                    result = false;
                }
                break;
            }
            // A throw flings the horizontal scroll and, if the left edge was already reached,
            // tells the listener.
            case THROW_LEFT: {
                setHitViewPressed(false);
                flingScroll(x);

                if (leftThrowPending && touchScrollListener != null) {
                    touchScrollListener.onKey(event, 0);
                }
                break;
            }
            case THROW_RIGHT: {
                setHitViewPressed(false);
                flingScroll(x);

                if (rightThrowPending && touchScrollListener != null) {
                    touchScrollListener.onKey(event, 0);
                }
                break;
            }
            case SCROLL_UP: {
                setHitViewPressed(false);
                result = false;
                break;
            }

            case SCROLL_DOWN: {
                setHitViewPressed(false);
                result = false;
                break;
            }


            // The first UP after a double tap only clears suppression. Otherwise a sizing column
            // snaps back but stays set so a DOWN on the arrow can resize it, a moved column snaps
            // into place and fades its highlight, a resized column is released, and the presenter
            // and header groups are refreshed.
            case UP:
            case CANCEL: {
                if (suppressTouch) {
                    suppressTouch = false;
                    result = false;
                    break;
                }

                if (touchScrollListener != null && movingItem == null && pressedItem == null) {
                    touchScrollListener.onKey(event, 0);
                }

                if (sizingColumn != null) {
                    btnRowView.attachToItem(this, movingAnimation, sizingColumn);
                }

                if (movingItem != null || pressedItem != null) {
                    if (movingItem != null) {
                        btnRowView.attachToItem(this, movingAnimation, movingItem);
                        movingAnimation.addCounterAnimation(dragState, 300);
                        invalidate();
                        movingItem = null;
                    }
                    if (pressedItem != null) {
                        releasePressedItem();
                        invalidate();
                    }

                    if (touchScrollListener != null) {
                        touchScrollListener.onKey(event, 0);
                    }

                    updatePresenter();
                    btnRowView.refreshGroups();
                    invalidate();
                }
                result = false;

                break;
            }
            // Suppresses the next touch sequence and clears the press of whichever row is under
            // the double tap.
            case DOUBLE_TAP: {
                if (scrollLocked) {
                    return true;
                }
                if (viewGroup != null) {
                    viewGroup.onDoubleTap();
                }
                suppressTouch = true;
                RowView hitView = findHitView((int) x, (int) y);
                if (hitView != null) {
                    hitView.setPressedState(false, true);
                }
                break;

            }
            // Shows the row press immediately and keeps the row for SINGLETAP_ONLY, which delivers
            // the click.
            case SINGLETAP: {
                if (scrollLocked) {
                    return true;
                }
                hitViewPressRunnable.run();
                lastHitView = hitView;
                hitView = null;
                break;
            }
            // Delivers the confirmed single tap to the item touch listener or, without one, to the
            // row's own click, then forgets the row.
            case SINGLETAP_ONLY: {
                if (scrollLocked) {
                    return true;
                }
                if (viewGroup != null) {
                    viewGroup.onSingleTap();
                }
                if (lastHitView != null) {
                    if (itemTouchListener != null) {
                        itemTouchListener.onItemTouch(this, getItemAt((int) x), lastHitView);
                    } else {
                        lastHitView.performClick();
                    }
                    lastHitView = null;
                }
                break;
            }
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Re-measures all columns, refreshes the last-child bottom and redraws footers.
     */
    @Override
    public void releaseAll() {
        refreshAllItems();
        refreshLastChild();
        tableView.invalidateFooterViews();
    }


    /**
     * Animations are stepped before drawing. The header draws column content under the rows and
     * returns the x of the right-fixed separator, or -1 when there is none. The separator is drawn
     * over the rows twice, thick in the stroke colour and then half width in light gray, and the
     * shared paint is restored afterwards. The resize arrow is centred at mid-height and its
     * bounds are grown vertically by its width to enlarge the touch target; for example a 40-pixel
     * arrow gains 40 above and below.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        movingAnimation.scheduleIfNeeded();
        flingAnimation.scheduleIfNeeded();
        canvas.drawColor(styleHelper.getTableBackground());
        int dragFixedRight = -1;
        if (btnRowView != null) {
            dragFixedRight = btnRowView.drawContent(canvas, dragState, lastChildBottom, getHeight());
        }
        super.dispatchDraw(canvas);
        if (dragFixedRight != -1) {
            int height = getHeight();
            Paint strokePaint = styleHelper.getGrayStrokePaint();
            float strokeWidth = strokePaint.getStrokeWidth();
            strokePaint.setStrokeWidth(separatorWidth);
            canvas.drawLine(dragFixedRight, 0, dragFixedRight, height, strokePaint);
            int brokenColor = strokePaint.getColor();
            strokePaint.setColor(Color.LTGRAY);
            strokePaint.setStrokeWidth(separatorWidth / 2);
            canvas.drawLine(dragFixedRight, 0, dragFixedRight, height, strokePaint);
            strokePaint.setColor(brokenColor);
            strokePaint.setStrokeWidth(strokeWidth);
            styleHelper.centerLeftRightArrow(dragBounds, dragFixedRight, height / 2);
            styleHelper.drawArrowLeftRight(canvas, dragBounds);
            dragBounds.inset(0, -dragBounds.width());
        }
    }

    @Override
    public void forceLayout() {
        super.forceLayout();
    }

    public ViewAnimator getMovingAnimation() {
        return movingAnimation;
    }

    public TableViewAdapter getTableViewAdapter() {
        return (TableViewAdapter) getAdapter();
    }

    @Override
    public boolean shouldHandle(MotionEvent event) {
        return true;
    }

    /**
     * Starts from the current scroll offset with a change of -x/8 over 300 ms; x = 800 gives a
     * change of -100.
     */
    private void flingScroll(float x) {
        flingAnimation.addIndexAnimation(computeWidth(ReportColumn.Placement.FLOATING), -x / 8, 300, scrollCallback);
        invalidate();
    }

    /**
     * Must run before any gesture or measurement; it measures all header columns up front.
     */
    public void setup(TableView tableView, SpanMeasure spanMeasure, FontScale fontScale, BtnRowView btnRowView) {
        this.tableView = tableView;
        this.btnRowView = btnRowView;
        this.btnRowView.measureColumns(spanMeasure, fontScale);
    }

    /**
     * dragged is passed to the row's pressed-state change; the row is kept as lastHitView.
     */
    private void releaseHitView(boolean dragged) {
        if (hitView != null) {
            handler.removeCallbacks(hitViewPressRunnable);
            hitView.setPressedState(false, dragged);
            lastHitView = hitView;
            hitView = null;
        }
    }

    private void releasePressedItem() {
        if (pressedItem != null) {
            pressedItem.setPinned(false);
            pressedItem = null;
        }
    }

    /**
     * Creates the gesture controller and animators once the view is inflated. The list's own item
     * click is wrapped so that horizontal scrolling can suppress it; the overridden
     * setOnItemClickListener only stores the target listener.
     */
    @Override
    protected void onFinishInflate() {
        new GestureController(this);

        movingAnimation = new ViewAnimator(this);
        flingAnimation = new ViewAnimator(this);

        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (!suppressClick && itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });

        super.onFinishInflate();
    }

    public void setLocked(boolean locked) {
        scrollLocked = locked;
    }

    /**
     * Drops every pressed, sizing and moving state without snapping columns back or redrawing.
     */
    public void reset() {
        releasePressedItem();
        releaseHitView(false);
        lastHitView = null;
        sizingColumn = null;
        movingItem = null;
        if (viewGroup != null) {
            viewGroup.fadeIfActive();
        }
    }

    /**
     * Gaining focus hands it straight to the first child when there is one.
     */
    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        if (hasFocus && getChildCount() > 0) {
            View childView = getChildAt(0);
            childView.requestFocus();
        } else {
            super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
        }
    }

    /**
     * The last-child bottom is refreshed only while no column is dragged or animating. A cursor
     * index exception during layout is swallowed, so that layout pass simply ends.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (movingItem == null && !movingAnimation.hasAnimations()) {
            refreshLastChild();
        }

        try {
            super.onLayout(changed, l, t, r, b);
        } catch (CursorIndexOutOfBoundsException ignored) {

        }
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setListViewGroup(ListViewGroup viewGroup) {
        this.viewGroup = viewGroup;
        viewGroup.setTarget(this);
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }


    public void setOnItemTouchListener(ItemTouchListener listener) {
        itemTouchListener = listener;
    }

    /**
     * canScrollDown becomes true only at the very top (first item at index 0 with top 0), and
     * canScrollUp only when the last item's bottom meets this view's bottom. When every item fits,
     * canScrollUp is always true.
     */
    public void setOnTouchScrollListener(FormRunControlView.KeyHandler listener) {
        touchScrollListener = listener;
        setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                canScrollUp = false;
                canScrollDown = false;
                if (totalItemCount <= visibleItemCount) {
                    if (firstVisibleItem == 0) {
                        View firstChild = getChildAt(0);
                        if (firstChild == null || firstChild.getTop() == 0) {
                            canScrollDown = true;
                        }
                    }
                    canScrollUp = true;
                    return;
                } else {
                    if (firstVisibleItem == 0) {
                        View firstChild = getChildAt(0);
                        if (firstChild == null || firstChild.getTop() == 0) {
                            canScrollDown = true;
                        }
                    }

                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        View lastChild = getChildAt(visibleItemCount - 1);
                        if (lastChild == null || lastChild.getBottom() == getBottom() - getTop()) {
                            canScrollUp = true;
                        }
                    }
                }
            }
        });

    }

    /**
     * Same highlight, pin and offset setup as a long press, but does nothing while another column
     * is already sizing.
     */
    public void setSizingColumn(ListTabView columnView) {
        if (sizingColumn == null) {
            sizingColumn = columnView;
            columnView.setHighlighted(true);
            sizingColumn.setPinned(true);
            sizingColumn.saveStartOffset();
            btnRowView.refreshGroups();
            dragState.setCount(255);
            invalidate();
        }
    }

    /**
     * The previous adapter is closed only when it is replaced by a different one.
     */
    public void setTableViewAdapter(TableViewAdapter tableViewAdapter) {
        ReportAdapter oldAdapter = getTableViewAdapter();
        setAdapter(tableViewAdapter);
        if (oldAdapter != null && oldAdapter != tableViewAdapter)
            oldAdapter.close();
        requestLayout();
    }

    /**
     * Redraws the column, then refits its width to content.
     */
    public void resetItem(ListTabView sizingItem) {
        sizingItem.invalidate();
        fitItemWidth(sizingItem);
    }

    public ListTabView getItemAt(int x) {
        return btnRowView.getItemAt(x);
    }

    /**
     * Redraws every child and then the list itself.
     */
    public void invalidateChildren() {
        int childCount = getChildCount();
        for (int n = 0; n < childCount; n++) {
            View childView = getChildAt(n);
            childView.invalidate();
        }
        invalidate();
    }

    /**
     * Redraws the list and the table footers without touching the children.
     */
    public void invalidateAndRefresh() {
        invalidate();
        tableView.invalidateFooterViews();
    }
}
