/*
 * Renders adapter rows as child views stacked from scrollOffset downward, starting at adapter
 * position topIndex and adding rows until the view is filled. It lets the user scroll, fling and
 * drag a row to a new position. Touch events pass through a GestureController into onGesture. That
 * method either scrolls through applyScrollOffset or, after startDrag has picked a row, moves that
 * row and reorders both the items list and the adapter through moveBefore and moveAfter. Two
 * ViewAnimators animate row positions and flings and advance in dispatchDraw; their completion
 * callbacks post dragCheckRunnable, which keeps shifting a row held past an edge. The adapter's
 * DataSetObserver rebuilds the rendered rows whenever the data changes.
 */
package com.garvalio.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.garvalio.DimenIds;
import com.garvalio.common.GestureController;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ViewAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * A list that renders adapter items as child views and supports scrolling, flinging
 * and reordering items by dragging them.
 */
public class MaterialListView extends ViewGroup
		implements GestureController.GestureListener, ScrollGestureLayout.OnScrollListener {
	/**
	 * Row that got the last DOWN and shows press feedback; it is faded when a scroll starts or
	 * another row is pressed, and released on UP.
	 */
	private ListViewGroup pressedGroup;
	/**
	 * Last width taken from an AT_MOST or EXACTLY measure spec.
	 */
	private int savedWidth;
	private Handler handler;
	private DataSetObserver dataObserver;
	/**
	 * Single item shared by every row whose view type is not 0; it is never pushed onto
	 * recycledItems.
	 */
	private DragHelper spareItem;
	/**
	 * Animates row positions while reordering; its completion callbacks drive the drag edge
	 * checks.
	 */
	private ViewAnimator scroller;
	/**
	 * Animates flings, reporting each step to scrollCallback.
	 */
	private ViewAnimator flinger;
	/**
	 * When set, a double tap is passed to the row as a single tap; nothing turns it back off.
	 */
	private boolean doubleTapMode;

	public void enableDoubleTapMode() {
		this.doubleTapMode = true;
	}

	/**
	 * Size from the last layout; viewHeight bounds how far rows are appended.
	 */
	private int viewWidth;
	private int viewHeight;
	/**
	 * Rendered rows in on-screen order; items.get(0) shows adapter position topIndex and each
	 * later entry the next position.
	 */
	private ArrayList<DragHelper> items;
	/**
	 * Type 0 items taken off the screen, popped again by obtainItem.
	 */
	private Stack<DragHelper> recycledItems;
	/**
	 * Height from the last onMeasure; a data change resets it to 0 so an UNSPECIFIED measure
	 * recomputes it.
	 */
	private int measuredHeight;
	/**
	 * Upper bound on the measured height; 0 or less means no bound.
	 */
	private int maxHeight;
	private float heightWeight;
	private GestureController gestureDetector;
	private ScrollGestureLayout scrollController;
	/**
	 * Y of the last consumed touch position; MOVE diffs are measured from it and only their
	 * integer part is added back, so fractions carry into the next event.
	 */
	private float downY;
	/**
	 * Row being dragged, or null; set by startDrag and cleared on the next DOWN, UP or CANCEL.
	 */
	private DragHelper draggedItem;
	private DraggingListView.LongPressListener dragListener;
	/**
	 * Y from the event that started the drag; moves inside the view are reported to dragListener
	 * only once the finger is farther than moveThreshold from it.
	 */
	private float dragStartY;

	private void clearRecycled() {
		recycledItems.clear();
	}

	private DraggingListView.DragListAdapter adapter;
	/**
	 * True from a DOUBLE_TAP until the next UP or CANCEL; DOWN and row dragging are ignored
	 * meanwhile.
	 */
	private boolean doubleTapActive;
	/**
	 * Adapter position shown by items.get(0).
	 */
	private int topIndex;
	/**
	 * Top of the first rendered row; applyScrollOffset keeps it at 0 or below.
	 */
	private int scrollOffset;
	/**
	 * Latched by onScrolled once accumulated movement passes moveThreshold; reset on DOWN.
	 */
	private boolean dragging;
	private int getScrollOffset() {
		return scrollOffset;
	}

	/**
	 * Finds the child group that covers a given location.
	 *
	 * @param relativeX
	 *            the x coordinate of the location, relative to this view.
	 * @param relativeY
	 *            the y coordinate of the location, relative to this view.
	 * @return the group containing the location or null if nothing is there.
	 */
	private ListViewGroup findGroupAt(int relativeX, int relativeY) {
		// Only y is tested, with both edges inclusive, so on a shared edge the first child in
		// child order wins, and bringToFront changes that order. Every child is cast to
		// ListViewGroup.
		int count = getChildCount();

		for (int idx = 0; idx < count; idx++) {
			View c = getChildAt(idx);
			int top = c.getTop();
			int bottom = c.getBottom();
			if (top <= relativeY && bottom >= relativeY) {
				top = c.getTop();
				int left = c.getLeft();
				return (ListViewGroup) c;
			}
		}

		return null;
	}

	/**
	 * Matches by reference against rendered items only.
	 */
	private DragHelper findItemByView(View view) {
		for (DragHelper item : items) {
			if (view == item.view) {
				return item;
			}
		}
		return null;
	}

	public MaterialListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Asks the adapter for a fresh view of position 0, with no view to reuse, and measures it;
	 * returns 0 when the adapter gives null.
	 */
	private int measureItemHeight(int widthMeasureSpec, int heightMeasureSpec) {
		View v = adapter.getView(0, null, this);
		if (v != null) {
			v.measure(widthMeasureSpec, heightMeasureSpec);
			return v.getMeasuredHeight();
		} else
			return 0;
	}

	/**
	 * Returns null when item is the last rendered row and throws when it is not rendered.
	 */
	private DragHelper getNextItem(DragHelper item) {
		boolean found = false;
		for (DragHelper view : items) {
			if (found) return view;
			else if (view == item) found = true;
		}
		if (!found) throw new IllegalStateException("getPrevious MovingView not found");
		else return null;
	}

	/**
	 * Returns null when item is the first rendered row and throws when it is not rendered.
	 */
	private DragHelper getPreviousItem(DragHelper item) {
		DragHelper prev = null;
		for (DragHelper current : items) {
			if (current == item) return prev;
			prev = current;
		}
		throw new IllegalStateException("getPrevious MovingView not found");
	}

	@Override
	public boolean shouldHandle(MotionEvent ev) {
		return true;
	}

	/**
	 * Obtains a movingView from the adapter
	 *
	 * @return A new, old, or recycled view.
	 */
	private DragHelper obtainItem(int pos) {
		// Type 0 rows reuse an item popped from recycledItems and let the adapter rebind its view,
		// then point the view back at this list. Every other type gets spareItem, created once
		// with requestStop; later calls return it without asking the adapter again. The view is
		// not attached here; callers add it.
		DragHelper outMovingItem = null;
		DragHelper target = null;
		int itemViewType = adapter.getItemViewType(pos);
		if (itemViewType == 0) {
			if (!recycledItems.isEmpty()) {
				outMovingItem = recycledItems.pop();
			}

			View holder = null;
			if (outMovingItem != null) {
				outMovingItem.view = holder = adapter.getView(pos, outMovingItem.view, this);
				target = outMovingItem;
			} else {
				holder = adapter.getView(pos, null, this);
				target = new DragHelper(holder);
			}
			((ListViewGroup) target.view).setTarget(this);
			return target;
		} else {
			// Items of other view types share a single spare item
			if (spareItem == null) {
				DragHelper dragHolder = new DragHelper(adapter.getView(pos, null, this));
				spareItem = dragHolder;
				((ListViewGroup) dragHolder.view).requestStop();
			}
			return spareItem;
		}
	}

	/**
	 * Moves first view to be rendered **after** second view. First view MUST be currently rendered.
	 * Only rearranges the views in the list and notifies the adapter, must be called before
	 * animating
	 *
	 * @param from View to rearrange. Must be currently rendered
	 * @param to   View that the first view should render after, must be currently rendered
	 */
	private void moveAfter(DragHelper from, DragHelper to) {
		// The early return covers from already sitting right after to. Example with [A, B, C] and
		// moveAfter(A, C): orgPos 0, targetPos 3; removing A gives [B, C], C is at 1, so A goes in
		// at 2, giving [B, C, A]. The adapter is then told using both views' tags.
		int orgPos = items.indexOf(from);
		int targetPos = items.indexOf(to) + 1;
		if (targetPos == orgPos) return;
		items.remove(from);

		int targetInList = items.indexOf(to);
		items.add(targetInList + 1, from);
		adapter.moveAfter(from.view.getTag(), to.view.getTag());
	}

	/**
	 * Moves first view to be rendered **before** second view. First view MUST be currently rendered.
	 * Only rearranges the views in the list and notifies the adapter, must be called before
	 * animating
	 *
	 * @param from View to rearrange. Must be currently rendered
	 * @param to   View that the first view should render before, must be currently rendered
	 */
	private void moveBefore(DragHelper from, DragHelper to) {
		// The early return covers from already sitting right before to. The index of to is looked
		// up again after removal because it shifts when from was above it. Example with [A, B, C]
		// and moveBefore(C, A): removing C gives [A, B], A is at 0, so the result is [C, A, B].
		int orgPos = items.indexOf(from);
		int targetPos = items.indexOf(to) - 1;
		if (targetPos == orgPos) return;
		items.remove(from);

		int targetInList = items.indexOf(to);
		items.add(targetInList, from);
		adapter.moveBefore(from.view.getTag(), to.view.getTag());
	}

	/**
	 * True only for the row that is both first on screen and adapter position 0.
	 */
	private boolean isFirstItem(DragHelper toCheck) {
		return items.get(0) == toCheck && topIndex == 0;
	}

	/**
	 * True only for the row that is last on screen and shows the adapter's last position, e.g.
	 * topIndex 7 with 3 rows and 10 items.
	 */
	private boolean isLastItem(DragHelper toCheck) {
		int size = items.size();
		return (items.get(size - 1) == toCheck) && (topIndex + size == adapter.getCount());
	}

	/**
	 * Each row is measured at the full view width with unconstrained height and stacked from
	 * scrollOffset.
	 */
	private void measureAndLayoutItems() {
		int childWidth = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int top = getScrollOffset();
		for (DragHelper m : items) {
			m.view.measure(childWidth, childHeight);
			m.view.layout(0, top, m.getViewWidth(), top + m.getViewHeight());
			top += m.getViewHeight();
		}
	}

	/**
	 * Called while the dragged row hangs above the top. With a normal row above it, the two swap
	 * and the others animate around it. At the first rendered row, if earlier positions exist, the
	 * last row is dropped and the previous position is brought in with its bottom at the dragged
	 * row's bottom. The dragged row is then moved before it and drawn on top. recheckRunnable
	 * repeats the check after the animation, so holding the row at the edge keeps moving it up.
	 */
	private void shiftItemUp(DragHelper item) {
		DragHelper prev = getPreviousItem(item);
		if (prev != null && prev != spareItem) {
			moveBefore(item, prev);
			animateLayout(items.get(0).getViewTop(), item, recheckRunnable);
		} else if (topIndex > 0) {
			topIndex--;
			removeLastItem();
			prependItem(item.getViewBottom(), topIndex);
			DragHelper target = items.get(0);
			if (target != spareItem && target != item) moveBefore(item, target);
			item.view.bringToFront();
			animateLayout(items.get(0).getViewTop(), item, recheckRunnable);
		}
	}

	/**
	 * Mirror of shiftItemUp for a row hanging below the bottom. If the dragged row is last on
	 * screen and more positions exist, the next one is appended at the dragged row's top and the
	 * dragged row moves after it. removeFirstRunnable then drops the top row when the animation
	 * ends, keeping the row count, and re-posts the edge check.
	 */
	private void shiftItemDown(DragHelper item) {
		DragHelper next = getNextItem(item);
		if (next != null) {
			moveAfter(item, next);
			animateItemsTo(draggedItem.getViewTop(), draggedItem, recheckRunnable);
		} else if (hasItemAt(topIndex + items.size())) {
			int pos = topIndex + items.size();
			appendItem(item.getViewTop(), pos);
			DragHelper target = items.get(items.size() - 1);
			if (target != item) moveAfter(item, target);
			item.view.bringToFront();
			animateItemsTo(draggedItem.getViewTop(), draggedItem, removeFirstRunnable);
		}
	}

	/**
	 * spareItem is shared by all other view types, so it stays out of the stack.
	 */
	private void recycleItem(DragHelper view) {
		if (view != spareItem) recycledItems.push(view);
	}

	private void removeLastItem() {
		detachItem(items.remove(items.size() - 1));
	}

	/**
	 * Callers take the item out of items themselves; this removes its view and recycles it.
	 */
	private void detachItem(DragHelper item) {
		removeView(item.view);
		recycleItem(item);
	}

	private Runnable removeFirstRunnable;

	/**
	 * topIndex advances with the removal so it still names the position of items.get(0).
	 */
	private void removeFirstItem() {
		detachItem(items.remove(0));
		topIndex++;
	}

	private void removeFirstItems(int howMuch) {
		for (int i = 0; i < howMuch; i++) {
			removeFirstItem();
		}
	}

	private Runnable dragCheckRunnable;

	private boolean isNotDragging() {
		return draggedItem == null;
	}

	/**
	 * Moving down, rows are scanned from the bottom up to the dragged row, and the first non-spare
	 * row hit by its bottom edge becomes the row to move after. Moving up, rows are scanned from
	 * the top down, and the first row hit by its top edge becomes the row to move before. Reaching
	 * the dragged row first means no swap. All other rows then animate into slots stacked from 0,
	 * with room left for the dragged row, which stays under the finger.
	 */
	private void settleDraggedItem(boolean down) {
		DragHelper hit = null;
		int size = items.size();
		if (down) {
			int maxHit = draggedItem.getViewBottom();
			for (int i = size - 1; i >= 0; i--) {
				DragHelper item = items.get(i);
				if (item == draggedItem) {
					hit = null;
					break;
				}
				if (item != spareItem && item.isHit(maxHit, true)) {
					hit = item;
					break;
				}
			}
			if (hit != null) {
				moveAfter(draggedItem, hit);
			}
		} else {
			int minHit = draggedItem.getViewTop();
			for (int i = 0; i < size; i++) {
				DragHelper item = items.get(i);
				if (item == draggedItem) {
					hit = null;
					break;
				}
				if (item != spareItem && item.isHit(minHit, false)) {
					hit = item;
					break;
				}
			}
			if (hit != null) {
				moveBefore(draggedItem, hit);
			}
		}
		animateLayout(0, draggedItem, null);
	}

	/**
	 * Removing before posting keeps at most one pending check in the handler queue.
	 */
	private Runnable recheckRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(dragCheckRunnable);
			handler.post(dragCheckRunnable);
		}
	};
	private ViewAnimator.IntCallback scrollCallback = new ViewAnimator.IntCallback() {
		@Override
		public void onInt(int ydiff) {
			scrollItemsBy(ydiff);
		}
	};

	private void scrollItemsBy(int ydiff) {
		applyScrollOffset(scrollOffset + ydiff);
	}

	/**
	 * Sets the top offset of the first rendered item, adding items at the edges and
	 * removing the ones scrolled out above the top as needed.
	 *
	 * @param newScrollOffset new top offset of the first rendered item
	 */
	private void applyScrollOffset(int newScrollOffset) {
		int diff = newScrollOffset - scrollOffset;
		scrollOffset = newScrollOffset;
		// While the first row's top is below the view's top, earlier positions are prepended; at
		// position 0 the offset is clamped to 0 instead. Example: offset 20, topIndex 3, row
		// height 40 gives topIndex 2, a new row spanning -20 to 20, and offset -20, which ends the
		// loop.
		while (scrollOffset > 0) {
			if (topIndex == 0) {
				scrollOffset = 0;
				continue;
			}
			topIndex--;
			scrollOffset = prependItem(scrollOffset, topIndex);
		}
		int currentOffset = scrollOffset;
		if (currentOffset == 0) { // lay out items from the top and fill the rest below
			for (DragHelper item : items) {
				item.setViewTop(currentOffset);
				currentOffset = item.getViewBottom();
			}
			while (currentOffset < viewHeight) {
				int pos = topIndex + items.size();
				if (hasItemAt(pos)) {
					currentOffset = appendItem(currentOffset, pos);
				} else {
					break;
				}
			}
		} else { // append items below the last one while there is room
			int headHeight = 0;
			if (items.size() > 0) {
				headHeight = items.get(items.size() - 1).getViewBottom();
			}

			// The last row has not been moved yet, so its old bottom plus diff is where it will
			// end up.
			currentOffset = headHeight + diff;
			while (currentOffset < viewHeight) {
				int pos = topIndex + items.size();
				if (hasItemAt(pos)) {
					currentOffset = appendItem(currentOffset, pos);
				} else {
					break;
				}
			}
			// When the data ends above the bottom, rows are moved down to close the gap, but the
			// first row's top never goes past 0. Example: viewHeight 500, content ending at 440,
			// offset -100 gives offset -40.
			if (currentOffset < viewHeight) {
				scrollOffset += (viewHeight - currentOffset);
				if (scrollOffset > 0) {
					scrollOffset = 0;
				}
			}
			int position = scrollOffset;
			/*
			 * Reposition the items and remove the ones that ended up above the top
			 */
			for (Iterator<DragHelper> it = items.iterator(); it.hasNext(); ) {
				DragHelper view = it.next();
				view.setViewTop(position);
				position = view.getViewBottom();
				// A row whose bottom is above 0 is fully off screen. Tops only grow down the list,
				// so removed rows form a prefix, and adding each removed height to scrollOffset
				// keeps it at the first remaining row's top.
				if (position < 0) {
					topIndex++;
					scrollOffset += view.getViewHeight();
					recycleItem(view);
					it.remove();
					removeView(view.view);
				}
			}
		}
	}

	/**
	 * Obtains an item for the first position whose view type is 0, or returns null if there is
	 * none; the item is not attached.
	 */
	private DragHelper getFirstType0() {
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			int it = adapter.getItemViewType(i);
			if (it == 0) {
				return obtainItem(i);
			}
		}
		return null;
	}

	/**
	 * Uses getHeight, so a child counts only after it has been laid out.
	 */
	private int getTotalChildrensHeight() {

		int count = getChildCount();
		int h = 0;

		for (int i = 0; i < count; i++) {
			h += this.getChildAt(i).getHeight();
		}

		return h;
	}

	/**
	 * Returns the row's bottom so calls can be chained; startFrom 100 with a 48 high row returns
	 * 148.
	 */
	private int appendItem(int startFrom, int pos) {
		int childWidth = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		DragHelper m = obtainItem(pos);
		addView(m.view);
		items.add(m);
		m.view.measure(childWidth, childHeight);
		m.view.layout(0, startFrom, m.getViewWidth(), startFrom + m.getViewHeight());
		return m.getViewBottom();
	}

	/**
	 * @return new item view top
	 */
	private int prependItem(int startFrom, int pos) {
		int childWidth = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		DragHelper m = obtainItem(pos);
		addView(m.view);
		items.add(0, m);
		m.view.measure(childWidth, childHeight);
		m.view.layout(0, startFrom - m.getViewHeight(), m.getViewWidth(), startFrom);
		return m.getViewTop();
	}

	/**
	 * leave must be rendered. It animates to top startFrom, and the walk moves upward from it,
	 * subtracting the height of the row just placed after each step. When a row's target top is
	 * negative, all but one of the rows above it are removed from the front and the walk stops; at
	 * index 3, rows 0 and 1 go and topIndex grows by 2. Rows below leave are not moved.
	 */
	private void animateItemsTo(int startFrom, DragHelper leave, Runnable runAtEnd) {
		int rowFrom = items.size() - 1;
		while (items.get(rowFrom) != leave) rowFrom--;
		for (; rowFrom >= 0; rowFrom--) {
			DragHelper item = items.get(rowFrom);
			item.updatePosition(scroller, startFrom, ViewAnimator.Interpolation.LINEAR);
			if (startFrom < 0) {
				removeFirstItems(rowFrom - 1);
				break;
			}
			startFrom -= item.getViewHeight();
		}
		scroller.postWhenAnimating(runAtEnd);
		this.invalidate();
	}

	/**
	 * Targets are stacked from startFrom and the value updatePosition returns becomes the next
	 * start; the excluded row is not moved but its height is still reserved.
	 */
	private void animateLayout(int startFrom, DragHelper exclude, Runnable runAtEnd) {
		for (DragHelper item : items) {
			if (item != exclude)
				startFrom = item.updatePosition(scroller, startFrom, ViewAnimator.Interpolation.LINEAR);
			else
				startFrom += exclude.getViewHeight();
		}
		scroller.postWhenAnimating(runAtEnd);
		this.invalidate();
	}

	/**
	 * Hands the fling to flinger, which reports each step to scrollCallback.
	 */
	private void flingBy(int flingOffset) {
		flinger.addIndexAnimation(flingOffset, -flingOffset, 1000, scrollCallback);
		this.invalidate();
	}

	/**
	 * False when no adapter is set, so the fill loops add nothing before setAdapter.
	 */
	private boolean hasItemAt(int pos) {
		return adapter != null && adapter.getCount() > pos;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A height change reruns the scroll logic with no movement, so rows are appended or
		// trimmed for the new height; a changed frame remeasures every row.
		int oldH = viewHeight;
		viewWidth = r - l;
		viewHeight = b - t;
		if (oldH != viewHeight) {
			scrollItemsBy(0);
		}
		if (changed) {
			measureAndLayoutItems();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST and EXACTLY both scale the estimated content height through
		// SailUtils.resolveSizeScaled. UNSPECIFIED keeps the previous result unless it is 0.
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		switch (hMode) {
			case MeasureSpec.AT_MOST:
				measuredHeight = SailUtils.resolveSizeScaled(heightMeasureSpec, heightWeight, getTotalViewHeight());
				break;
			case MeasureSpec.UNSPECIFIED:
				if (measuredHeight == 0) {
					measuredHeight = getTotalViewHeight();
				}
				break;
			case MeasureSpec.EXACTLY:
				measuredHeight = SailUtils.resolveSizeScaled(heightMeasureSpec, heightWeight, getTotalViewHeight());
				break;
		}
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		switch (wMode) {
			case MeasureSpec.AT_MOST:
				viewWidth = savedWidth = wSize;
				break;

			case MeasureSpec.UNSPECIFIED:
				if (savedWidth == 0) viewWidth = savedWidth;
				else viewWidth = savedWidth;
				break;
			case MeasureSpec.EXACTLY:
				viewWidth = savedWidth = wSize;
				break;
		}
		// Whatever the mode, the width ends up as the spec's size.
		viewWidth = wSize;
		// The 100 floor comes before the maxHeight cap, so a positive maxHeight under 100 wins:
		// measured 60 with maxHeight 80 gives 80.
		if (measuredHeight < 100) measuredHeight = 100;
		if (maxHeight > 0) measuredHeight = Math.min(maxHeight, measuredHeight);
		setMeasuredDimension(viewWidth, measuredHeight);
	}

	@Override
	protected void onFinishInflate() {
		// The gesture controller and both animators exist only after inflation finishes; touch
		// handling, drawing and drag code use them without null checks.
		gestureDetector = new GestureController(this);
		scroller = new ViewAnimator(this);
		flinger = new ViewAnimator(this);
		super.onFinishInflate();
	}

	public DraggingListView.DragListAdapter getAdapter() {
		return adapter;
	}

	public MaterialListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new Rect();
		items = new ArrayList<>();
		recycledItems = new Stack<>();
		heightWeight = 1f;
		dataObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				// Recycled items are cleared as well, since their views may not fit the changed
				// data. Rows are refilled from topIndex at the current offset, or from the top when
				// topIndex is past the end of the data.
				removeAllViews();
				clearRecycled();
				items.clear();
				if (!hasItemAt(topIndex)) {
					topIndex = 0;
					scrollOffset = 0;
				}
				int scrollY = getScrollOffset();
				int startingKey = topIndex;
				while (scrollY < viewHeight && hasItemAt(startingKey)) {
					scrollY = appendItem(scrollY, startingKey);
					startingKey++;
				}
				measuredHeight = 0;
				requestLayout();
				invalidate();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
			}
		};
		// Runs after shiftItemDown's append animation: drops the top row and schedules another
		// edge check so the drag keeps scrolling.
		removeFirstRunnable = new Runnable() {
			@Override
			public void run() {
				removeFirstItem();
				handler.removeCallbacks(dragCheckRunnable);
				handler.post(dragCheckRunnable);
			}
		};
		// Acts only when no row animation is running; otherwise pending callbacks are cleared and
		// the check reruns through recheckRunnable after the animation. Each shift queues a
		// recheck of its own, so a row held past an edge shifts one position at a time.
		dragCheckRunnable = new Runnable() {
			@Override
			public void run() {
				if (draggedItem != null) {
					if (!scroller.hasAnimations()) {
						if (draggedItem.getViewTop() < 0)
							shiftItemUp(draggedItem);
						if (draggedItem.getViewBottom() > getHeight())
							shiftItemDown(draggedItem);

					} else {
						scroller.clearPending();
						scroller.postWhenAnimating(recheckRunnable);
					}
				}
			}
		};
		// attrs is dereferenced here, so the constructors need a non-null AttributeSet; a missing
		// height_weight attribute gives 1.
		heightWeight = attrs.getAttributeFloatValue("http://garvalio.com/schema", "height_weight", 1f);
		// Travel a finger needs before a touch counts as scrolling or before drag moves are
		// reported.
		moveThreshold = getResources().getDimension(DimenIds.moveMax);
		handler = new Handler();

	}

	private float moveThreshold;

	public void setItemsCanFocus(boolean b) {
	}

	/**
	 * Takes effect at the next measure.
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
		requestLayout();
	}

	/**
	 * Needs an adapter to be set.
	 */
	public int getCount() {
		return adapter.getCount();
	}

	/**
	 * Estimates the full content height. If there is more than one view type, position 0 is
	 * measured separately as a header and left out of the count. When every item is rendered, the
	 * children's summed height is exact. Otherwise the header plus the remaining count times the
	 * average child height is used: 2 types, 10 items, header 30 and 3 children totalling 150 give
	 * 30 + 9 × 50 = 480.
	 */
	public int getTotalViewHeight() {
		if (adapter == null || adapter.isEmpty())
			return 0;

		int childWidth = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
		int childHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int adapterCount = adapter.getCount();

		int headerHeight = 0;

		if (adapter.getViewTypeCount() > 1) {
			// With several view types one item is counted separately, using the
			// height of the first view
			headerHeight = measureItemHeight(childWidth, childHeight);
			adapterCount--;
		}

		int h = getTotalChildrensHeight();

		final int count = getChildCount();

		if (count > 0) {
			if (count >= adapter.getCount()) {
				return h;
			}

			return headerHeight + (adapterCount * (h / count));

		} else {
			// With nothing attached, the first type 0 row is attached only long enough to be
			// measured, then recycled, and its height is multiplied by the count.
			final DragHelper v = getFirstType0();

			if (v != null) {
				addView(v.view);
				v.view.measure(childWidth, childHeight);
				h = adapterCount * v.getViewHeight();
				removeView(v.view);
				recycleItem(v);
			} else {
				h = 0;
			}

			h = Math.max(headerHeight + h, getTotalChildrensHeight());

			return h;
		}
	}

	public void resetScrollState() {
	}

	@Override
	public boolean onGesture(GestureController.GestureType type, float x, float y) {
		switch (type) {
			case DOUBLE_TAP:
				// In doubleTapMode the row gets onSingleTap instead of onDoubleTap.
				doubleTapActive = true;
				ListViewGroup dGroup = findGroupAt((int) x, (int) y);
				if (dGroup != null) {
					if (!doubleTapMode) {
						dGroup.onDoubleTap();
					} else {
						dGroup.onSingleTap();
					}
				}
				return true;
			case DOWN:
				// Each new touch clears any leftover drag and stops a running fling. It also
				// starts press feedback on the row under the finger and fades the previously
				// pressed one.
				if (doubleTapActive) {
					return true;
				}
				if (draggedItem != null) draggedItem = null;
				dragging = false;
				flinger.clearAll();
				downY = y;
				dragDistance = 0;
				ListViewGroup group = findGroupAt((int) x, (int) y);
				if (pressedGroup != group) {
					if (pressedGroup != null) {
						pressedGroup.fadeIfActive();
						pressedGroup = null;
					}
					if (group != null) {
						pressedGroup = group;
						pressedGroup.startExpand(x - pressedGroup.getLeft(), y - pressedGroup.getTop());
					}
				}
				return true;
			case MOVE:
				float diff = y - downY;
				int intDiff = (int) diff;
				// Until the movement passes moveThreshold while a row is dragged, the event is
				// left unconsumed and downY is kept, so the next diff is still measured from the
				// same point.
				if (intDiff == 0) return true;
				else if (!onScrolled(intDiff) && draggedItem != null) return false;
				else {
					boolean down = intDiff > 0;
					downY += intDiff;
					if (draggedItem != null && !doubleTapActive) {
						((ListViewGroup) draggedItem.view).startDragging();
						int newY = draggedItem.getViewTop() + intDiff;
						// The first adapter row cannot rise above the slot just over the second
						// row's target, and the last cannot sink below the second to last row's
						// dragged bottom; with one row the move is undone.
						if (intDiff < 0 && isFirstItem(draggedItem)) {
							if (items.size() > 1)
								newY = Math.max(items.get(1).getTargetTop() - draggedItem.getViewHeight(), newY);
							else newY -= intDiff;
						}
						if (intDiff > 0 && isLastItem(draggedItem)) {
							if (items.size() > 1)
								newY = Math.min(items.get(items.size() - 2).getDraggedBottom(), newY);
							else newY -= intDiff;
						}
						// Past the top, at most a third of the row may hang out, so a 90 high row
						// stops at -30; the edge check is then posted to shift rows.
						if (newY < 0) {
							newY = Math.max(newY, -draggedItem.getViewHeight() / 3);
							draggedItem.setViewTop(newY);
							handler.removeCallbacks(dragCheckRunnable);
							handler.post(dragCheckRunnable);
							if (dragListener != null)
								dragListener.onDragMove(this, (int) x, (int) downY);
						} else if (newY + draggedItem.getViewHeight() > getHeight()) {
							newY = Math.min(newY, getHeight() - draggedItem.getViewHeight() * 2 / 3);
							draggedItem.setViewTop(newY);
							handler.removeCallbacks(dragCheckRunnable);
							handler.post(dragCheckRunnable);
							if (dragListener != null)
								dragListener.onDragMove(this, (int) x, (int) downY);
						} else {
							// Inside the view, pending edge work is cancelled and the row swaps
							// with whatever it now overlaps.
							scroller.clearPending();
							handler.removeCallbacks(dragCheckRunnable);
							draggedItem.setViewTop(newY);
							settleDraggedItem(down);
							if (dragListener != null && Math.abs(dragStartY - downY) > moveThreshold) {
								dragListener.onDragMove(this, (int) x, (int) downY);
							}
						}
						this.invalidate();
						return true;
					}
					if (dragging && pressedGroup != null) {
						pressedGroup.fadeIfActive();
						pressedGroup = null;
					}
					// Without a scrollController this path does not scroll the list; direct
					// scrolling arrives as SCROLL_UP and SCROLL_DOWN.
					if (scrollController != null) {
						int consumed = scrollController.consumeGesture(
								down ? GestureController.GestureType.SCROLL_DOWN : GestureController.GestureType.SCROLL_UP, -diff);
						downY += consumed;
						return true;
					}
					return false;
				}
			case THROW_UP:
			case THROW_DOWN:
				// Flings are ignored while a row is dragged; without a scrollController, y is
				// divided by 50, so 2500 becomes 50.
				if (isNotDragging()) {
					if (scrollController != null)
						scrollController.consumeGesture(type, y);
					else flingBy((int) (y / 50));
				}
				return true;
			case SCROLL_UP:
			case SCROLL_DOWN:
				if (isNotDragging())
					scrollItemsBy((int) -y);
				return true;
			case SINGLETAP_ONLY:
				group = findGroupAt((int) x, (int) y);
				if (group != null) {
					group.onSingleTap();
				}
				return true;
			case CANCEL: //intentional
			case UP:
				// The UP that ends a double tap only clears the flag and reports the event as
				// unhandled.
				if (doubleTapActive) {
					doubleTapActive = false;
					return false;
				}
				if (pressedGroup != null) {
					pressedGroup.onTouchUp();
					pressedGroup = null;
				}
				// A dropped row hanging below the bottom is animated to sit on the bottom edge,
				// with the rows above stacked over it. Otherwise every row, including the dropped
				// one, animates back into place from 0. The adapter is then told the drag is over.
				if (draggedItem != null) {
					if (draggedItem.getViewBottom() > getHeight()) {
						animateItemsTo(getHeight() - draggedItem.getViewHeight(), draggedItem, null);
					} else {
						animateLayout(0, null, null);
					}
					draggedItem = null;
					adapter.finishDrag();
				}
				return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When the gesture controller takes an event, the touch stream is taken from the children.
		if (gestureDetector.dispatchTouch(ev))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	private float dragDistance;

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		// Both animators step once per frame before the children draw; the invalidate calls after
		// starting an animation trigger the first of these draws.
		flinger.scheduleIfNeeded();
		scroller.scheduleIfNeeded();
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onScrolled(int i) {
		dragDistance += i;
		if (Math.abs(dragDistance) > moveThreshold)
			dragging = true;
		return dragging;
	}

	/**
	 * The new adapter must not be null. If it has fewer items than the old one, topIndex moves
	 * back by the difference, but not below 0: old 20, new 15 and topIndex 8 give 3. Rows are
	 * rebuilt at once through the observer.
	 */
	public void setAdapter(DraggingListView.DragListAdapter adapter) {
		if (this.adapter != null) {
			int diff = this.adapter.getCount() - adapter.getCount();
			if (diff > 0) {
				topIndex = Math.max(0, topIndex - diff);
			}
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(dataObserver);
		dataObserver.onChanged();
	}

	/**
	 * Only a rendered row can be dragged, and only when more than one row is rendered. A row for
	 * which isDraggingItem is true is ignored during a double tap; otherwise it gets
	 * setLongPressed and all rows snap to their places without animation. The device vibrates for
	 * 100 ms and the row is drawn above the others.
	 */
	public void startDrag(ListViewGroup.ExpandEvent r) {
		boolean canShuffle = items.size() > 1;
		DragHelper movingView = findItemByView(r.getGroup());
		if (movingView != null) {
			if (movingView.isDraggingItem() && doubleTapActive) {
				return;
			}
			dragStartY = r.getY();
			if (canShuffle) {
				draggedItem = movingView;
				draggedItem.cancelAnimation(scroller);
				if (draggedItem.isDraggingItem()) {
					draggedItem.setLongPressed(true);
					layoutItems();
				}
				Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
				if (v != null) {
					v.vibrate(100);
				}
				draggedItem.view.bringToFront();
			}
		}
	}

	/**
	 * Places rows from scrollOffset using their current measurements, without measuring them
	 * again.
	 */
	private void layoutItems() {
		int top = getScrollOffset();
		for (DragHelper m : items) {
			m.view.layout(0, top, m.getViewWidth(), top + m.getViewHeight());
			top += m.getViewHeight();
		}
	}

	/**
	 * Needs an adapter to be set.
	 */
	public boolean isAdapterEmpty() {
		return adapter.getCount() == 0;
	}
}
