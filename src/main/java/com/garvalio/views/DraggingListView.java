/*
 * Implements a vertical list that only keeps views for the adapter rows on screen and lets a
 * long-pressed row be dragged to a new place. A GestureController turns touches into gestures, and
 * onGesture uses them to drive pressing, clicking, scrolling, flinging and dragging. visibleItems
 * holds one DragHelper per child in top-to-bottom order, starting at adapter position
 * firstVisiblePosition with the first top at scrollOffset. Rows leaving the screen go onto
 * recycledItems and obtainItemView reuses them. While a row is dragged, reorderDraggedItem swaps
 * it with rows it overlaps and reports each swap to the adapter, and edgeScrollRunnable brings in
 * more rows when the dragged row overhangs an edge.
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
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.garvalio.DimenIds;
import com.garvalio.common.GestureController;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ViewAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

/**
 * Receives gestures from its own GestureController and, when built with a ScrollGestureLayout, the
 * scroll distances of that layout.
 */
public class DraggingListView extends ViewGroup implements GestureController.GestureListener, ScrollGestureLayout.OnScrollListener {

   /**
    * Reorder contract: moveAfter and moveBefore get the dragged row's view tag and the target
    * row's view tag on each swap, and finishDrag is called when an UP or CANCEL ends a drag.
    */
   public interface DragListAdapter extends ListAdapter {

      public void moveAfter(Object item, Object tag);

      public void moveBefore(Object item, Object tag);

      public void finishDrag();

   };

   /**
    * Told when a long press picks a row, with a Runnable that clears that row's pressed state, and
    * as the finger moves during a drag.
    */
   public static interface LongPressListener {

      public void onDragStart(View parent, Object item, int x, int y, Runnable flasher);

      public void onDragMove(View parent, int x, int y);
   };

   /**
    * Row being dragged, or null; set by long press handling and cleared on DOWN, UP and CANCEL.
    */
   private DragHelper draggedItem;
   /**
    * Scratch rectangle reused by findChildViewAt so hit tests allocate nothing.
    */
   private Rect hitRect = new Rect();
   /**
    * Height from the last layout; filling loops add rows until their bottoms reach it.
    */
   private int viewHeight;
   private int viewWidth;
   /**
    * Cached height estimate; 0 means an UNSPECIFIED measure recomputes it, and the data observer
    * resets it to 0.
    */
   private int measuredHeight;
   private int measuredWidth;
   /**
    * Scale passed to SailUtils.resolveSizeScaled when measuring height; read from the
    * height_weight attribute, default 1.
    */
   private float heightWeight = 1.0f;
   /**
    * On-screen rows top to bottom; entry i shows adapter position firstVisiblePosition + i.
    */
   private ArrayList<DragHelper> visibleItems = new ArrayList<DragHelper>();
   /**
    * Helpers taken off screen; obtainItemView pops the newest and hands its view back to the
    * adapter as convertView.
    */
   private Stack<DragHelper> recycledItems = new Stack<DragHelper>();
   private ViewAnimator flingScroller;
   private GestureController gestureDetector;
   private ViewAnimator listScroller;
   private View pressedView;
   /**
    * Y of the last handled MOVE step, not only of the DOWN; each MOVE advances it by the whole
    * pixels it used.
    */
   private float touchDownY;
   private ScrollGestureLayout scrollSource;
   /**
    * Touch slop in pixels; once the gesture's total scroll passes it, the gesture counts as moved
    * and a long press no longer starts a drag.
    */
   private float moveMax;
   /**
    * Set by DOUBLE_TAP and cleared by the next UP or CANCEL; while set, DOWN is swallowed and MOVE
    * does not move a dragged row.
    */
   private boolean doubleTapped;
   /**
    * Signed sum of scroll distances since the last DOWN.
    */
   private float totalMove;
   /**
    * Y where the current drag began; onDragMove waits until the finger is more than moveMax away
    * from it.
    */
   private float lastTouchY;
   private boolean moved;
   private boolean allowDragging = true;
   /**
    * Top of the first visible row relative to this view; scrollToOffset leaves it zero or
    * negative.
    */
   private int scrollOffset;
   private int firstVisiblePosition;
   /**
    * True for one second after a click on a non-ImageButton view; another such click inside that
    * window is ignored.
    */
   private boolean inCooldown;
   private LongPressListener longPressListener;
   /**
    * Created in the constructors, so posted runnables run on the thread that built the view.
    */
   private Handler handler;

   /**
    * Posted 75 ms late by setHitViewPressed; it reads pressedView when it runs, so setting the
    * field to null first makes it do nothing.
    */
   private Runnable pressRunnable = new Runnable() {
       @Override
       public void run() {
           if (pressedView != null) {
               pressedView.setPressed(true);
           }
       }
   };

   /**
    * Posted 300 ms late on release so the highlight stays briefly; a plain long press also runs it
    * directly.
    */
   private Runnable releaseRunnable = new Runnable() {
       @Override
       public void run() {
           if (pressedView != null) {
               pressedView.setPressed(false);
           }
       }
   };

   private Runnable clearCooldownRunnable = new Runnable() {
       @Override
       public void run() {
           inCooldown = false;
       }
   };

   /**
    * Passes each value the fling animation reports to scrollBy2 as a relative scroll.
    */
   private ViewAnimator.IntCallback flingListener = new ViewAnimator.IntCallback() {
      @Override
      public void onInt(int index) {
         scrollBy2(index);
      }
   };

   /**
    * dispatchDraw is where flingScroller.scheduleIfNeeded is called, so the invalidate makes a
    * draw that reaches it.
    */
   private void flingBy(int fling) {
      flingScroller.addIndexAnimation(fling, -fling, 1000, flingListener);
      invalidate();
   }

   /**
    * Same path that THROW gestures take when no scrollSource is set, with a fixed value of -1000.
    */
   public void flingUp() {
      flingBy(-1000);
   }

   @Override
   public boolean shouldHandle(MotionEvent ev) {
      return true;
   }

   /**
    * Returns true and marks the gesture as moved once the absolute total passes moveMax. Example:
    * with moveMax 10, the distances 6, -3 and 8 give the totals 6, 3 and 11, so only the third
    * call returns true.
    */
   @Override
   public boolean onScrolled(int distance) {
      totalMove += distance;
      if (Math.abs(totalMove) > moveMax) {
         moved = true;
         return true;
      }
      return false;
   }

   /**
    * False when there is no adapter, which stops every filling loop.
    */
   private boolean hasAdapterItem(int itemIndex) {
      return adapter != null && adapter.getCount() > itemIndex;
   }

   private int getScrollOffset() {
      return scrollOffset;
   }

   /**
    * Tests only the vertical range and ignores x; the bounds are inclusive, so on a shared edge
    * the earlier row wins.
    */
   private DragHelper findItemAt(int x, int y) {
      for (DragHelper item : visibleItems) {
         View itemView = item.view;
         if (itemView.getTop() <= y && itemView.getBottom() >= y) {
            return item;
         }
      }
      return null;
   }

   /**
    * Returns the row child covering y or, if that row is a ViewGroup and has an ImageButton or
    * CommandView hit inside it, that inner view. The point is converted into the child's
    * coordinates before the search goes deeper.
    */
   private View findViewAt(int x, int y) {
      int childCount = getChildCount();
      for (int i = 0; i < childCount; ++i) {
         View child = getChildAt(i);
         if (child.getTop() <= y && child.getBottom() >= y) {
            int cy = y - child.getTop();
            int cx = x - child.getLeft();
            if (child instanceof ViewGroup) {
               View childViewAt = findChildViewAt((ViewGroup)child, cx, cy);
               if (childViewAt != null) {
                  return childViewAt;
               }
            }
            return child;
         }
      }
      return null;
   }

   /**
    * Only the first visible direct child that contains the point counts; any other child type ends
    * the search with null, without trying siblings.
    */
   private View findChildViewAt(ViewGroup vg, int x, int y) {
      int childCount = vg.getChildCount();
      for (int i = 0; i < childCount; ++i) {
         View child = vg.getChildAt(i);
         if (child.getVisibility() == View.VISIBLE) {
            child.getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
               if (child instanceof ImageButton) {
                  return child;
               }
               if (child instanceof CommandView) {
                  CommandView buttonList = (CommandView)child;
                  // Passes the CommandView's hit rectangle and the point made relative to that
                  // rectangle.
                  return buttonList.findViewAt(hitRect, x - hitRect.left, y - hitRect.top);
               }
               return null;
            }
         }
      }
      return null;
   }

   /**
    * Returns the entry after item in visibleItems, the one below it on screen, or null when item
    * is last; throws if item is absent.
    */
   private DragHelper getPreviousVisibleItem(DragHelper item) {
      boolean found = false;
      for (DragHelper i : visibleItems) {
         if (found)
            return i;
         if (i == item)
            found = true;
      }
      if (!found)
         throw new IllegalStateException("getPrevious MovingView not found");
      return null;
   }

   /**
    * Returns the entry just above item, or null when item is at index 0; throws if item is absent.
    */
   private DragHelper getPreviousItem(DragHelper item) {
      DragHelper last = null;
      for (DragHelper i : visibleItems) {
         if (i == item)
            return last;
         last = i;
      }
      throw new IllegalStateException("getPrevious MovingView not found");
   }

   /**
    * The view the adapter returns replaces the helper's old one; the result is neither attached
    * nor measured yet.
    */
   private DragHelper obtainItemView(int position) {
      DragHelper item = null;
      if (!recycledItems.isEmpty()) {
         item = recycledItems.pop();
      }
      if (item != null) {
         item.view = adapter.getView(position, item.view, this);
      }
      else {
         item = new DragHelper(adapter.getView(position, null, this));
      }
      return item;
   }

   /**
    * Returns false and starts a 1000 ms window when none is active, and returns true inside one;
    * removing before posting keeps one pending clear.
    */
   private boolean checkCooldown() {
      if (!inCooldown) {
         inCooldown = true;
         handler.removeCallbacks(clearCooldownRunnable);
         handler.postDelayed(clearCooldownRunnable, 1000);
         return false;
      }
      return true;
   }

   /**
    * Does nothing when item already follows afterItem. The index is read again after the removal
    * because removing an earlier entry shifts afterItem up by one slot.
    */
   private void moveItemAfter(DragHelper item, DragHelper afterItem) {
      int currentPlace = visibleItems.indexOf(item);
      int afterPlace = visibleItems.indexOf(afterItem);
      if (afterPlace + 1 == currentPlace)
         return;
      visibleItems.remove(item);
      int vi2 = visibleItems.indexOf(afterItem);
      visibleItems.add(vi2 + 1, item);
      adapter.moveAfter(item.view.getTag(), afterItem.view.getTag());
   }

   /**
    * Does nothing when item already precedes beforeItem; reading the index again after the removal
    * allows for the shift when item sat above.
    */
   private void moveItemBefore(DragHelper item, DragHelper beforeItem) {
      int currentPlace = visibleItems.indexOf(item);
      int beforePlace = visibleItems.indexOf(beforeItem);
      if (beforePlace - 1 == currentPlace)
         return;
      visibleItems.remove(item);
      int vi2 = visibleItems.indexOf(beforeItem);
      visibleItems.add(vi2, item);
      adapter.moveBefore(item.view.getTag(), beforeItem.view.getTag());
   }

   /**
    * True only when item is the top visible row and that row is adapter position 0.
    */
   private boolean isFirstItem(DragHelper item) {
      if (visibleItems.get(0) != item)
         return false;
      return firstVisiblePosition == 0;
   }

   /**
    * True only when item is the bottom row and the adapter's last, e.g. firstVisiblePosition 5, 3
    * visible rows, count 8.
    */
   private boolean isLastItem(DragHelper item) {
      int size = visibleItems.size();
      if (visibleItems.get(size - 1) != item)
         return false;
      return (firstVisiblePosition + size) == adapter.getCount();
   }

   /**
    * Measures each row at the current width with unbounded height and stacks the rows from
    * scrollOffset downward.
    */
   private void layoutItems() {
      int widthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
      int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      int childTop = getScrollOffset();
      for (DragHelper item : visibleItems) {
         item.view.measure(widthSpec, heightSpec);
         item.view.layout(0, childTop, item.getViewWidth(), childTop + item.getViewHeight());
         childTop += item.getViewHeight();
      }
   }

   /**
    * Handles a dragged row pushed above the top edge. With a row above it, the dragged row takes
    * that row's slot and the others slide down from the top row's position. If it is first on
    * screen but earlier adapter rows exist, the bottom row is recycled, the earlier row is laid
    * out ending at the dragged row's bottom, and the dragged row is put ahead of it. Both paths
    * queue another edge check.
    */
   private void moveItemToTop(DragHelper item) {
      DragHelper prevItem = getPreviousItem(item);
      if (prevItem != null) {
         moveItemBefore(item, prevItem);
         animateItemsDown(visibleItems.get(0).getViewTop(), item, scrollCheckRunnable);
      }
      else if (firstVisiblePosition > 0) {
         --firstVisiblePosition;
         removeLastItem();

         int bottom = item.getViewBottom();
         layoutItemAbove(bottom, firstVisiblePosition);
         DragHelper firstItem = visibleItems.get(0);
         if (firstItem != item)
            moveItemBefore(item, firstItem);
         item.view.bringToFront();
         animateItemsDown(visibleItems.get(0).getViewTop(), item, scrollCheckRunnable);
      }
   }

   /**
    * Handles a dragged row pushed past the bottom. With a row below it the two swap and the rows
    * slide up. Otherwise, if the adapter has a row after the last visible one, that row is laid
    * out from the dragged row's top and put before it, and dragStepRunnable then recycles the top
    * row.
    */
   private void moveItemToBottom(DragHelper item) {
      DragHelper prevItem = getPreviousVisibleItem(item);
      if (prevItem != null) {
         moveItemAfter(item, prevItem);
         animateItemsUp(draggedItem.getViewTop(), draggedItem, scrollCheckRunnable);
      }
      else {
         int vporBottom = firstVisiblePosition + visibleItems.size();
         if (hasAdapterItem(vporBottom)) {
            int itemTop = item.getViewTop();
            layoutItemBelow(itemTop, vporBottom);
            DragHelper lastItem = visibleItems.get(visibleItems.size() - 1);
            if (lastItem != item)
               moveItemAfter(item, lastItem);
            item.view.bringToFront();
            animateItemsUp(draggedItem.getViewTop(), draggedItem, dragStepRunnable);
         }
      }
   }

   /**
    * Like layoutItems but keeps each view's current measurement, for when only the order or offset
    * changed.
    */
   private void relayoutItems() {
      int childTop = getScrollOffset();
      for (DragHelper item : visibleItems) {
         item.view.layout(0, childTop, item.getViewWidth(), childTop + item.getViewHeight());
         childTop += item.getViewHeight();
      }
   }

   private void removeLastItem() {
      recycleItem(visibleItems.remove(visibleItems.size() - 1));
   }

   /**
    * Callers must also take the helper out of visibleItems.
    */
   private void recycleItem(DragHelper item) {
      removeView(item.view);
      recycledItems.push(item);
   }

   /**
    * Advancing firstVisiblePosition keeps entry 0 mapped to the right adapter position.
    */
   private void removeFirstItem() {
      DragHelper item = visibleItems.remove(0);
      recycleItem(item);
      ++firstVisiblePosition;
   }

   private void removeFirstItems(int countToRemove) {
      for (int i = 0; i < countToRemove; ++i) {
         removeFirstItem();
      }
   }

   private boolean isNotDragging() {
      return draggedItem == null;
   }

   /**
    * Moves the dragged row next to the row it now overlaps, then restacks the other rows around
    * it. Going down, rows are scanned from the bottom and only those below it are tested against
    * its bottom edge; going up, only the rows above it are tested against its top edge. The
    * restack starts at y 0, not at scrollOffset.
    */
   private void reorderDraggedItem(boolean down) {
      int listSize = visibleItems.size();
      DragHelper itemToMoveTo = null;
      if (down) {
         // Only items below the dragged one are candidates
         int draggedBottom = draggedItem.getViewBottom();
         for (int i = listSize - 1; i >= 0; --i) {
            DragHelper item = visibleItems.get(i);
            if (item == draggedItem)
               break;
            if (item.isHit(draggedBottom, down)) {
               itemToMoveTo = item;
               break;
            }
         }
         if (itemToMoveTo != null)
            moveItemAfter(draggedItem, itemToMoveTo);
      }
      else {
         // Only items above the dragged one are candidates
         int draggedTop = draggedItem.getViewTop();
         for (int i = 0; i < listSize; ++i) {
            DragHelper item = visibleItems.get(i);
            if (item == draggedItem)
               break;
            if (item.isHit(draggedTop, down)) {
               itemToMoveTo = item;
               break;
            }
         }
         if (itemToMoveTo != null)
            moveItemBefore(draggedItem, itemToMoveTo);
      }
      animateItemsDown(0, draggedItem, null);
   }

   /**
    * Relative form of scrollToOffset; scrollBy2(0) reapplies the current offset.
    */
   private void scrollBy2(int scrollBy) {
      scrollToOffset(scrollOffset + scrollBy);
   }

   /**
    * Sets the first row's top to scrollTo and keeps visibleItems, firstVisiblePosition and the
    * children in step. If the list is then at the top, rows are restacked from 0 and appended
    * until the height is filled. Otherwise the bottom is shifted by the requested distance and
    * rows are appended, and if the adapter runs out first, the offset moves down to close the gap,
    * capped at 0.
    */
   private void scrollToOffset(int scrollTo) {
      int scrollFrom = scrollOffset;
      scrollOffset = scrollTo;
      // Fill the space above the list with the preceding items
      while (scrollOffset > 0) {
         if (firstVisiblePosition == 0) {
            scrollOffset = 0;
            break;
         }
         // Each new row returns its top, so the loop repeats while a gap remains; offset 30 with
         // an 80 px row above gives -50 and stops.
         scrollOffset = layoutItemAbove(scrollOffset, --firstVisiblePosition);
      }
      int y = scrollOffset;
      if (y == 0) {
         for (DragHelper item : visibleItems) {
            item.setViewTop(y);
            y = item.getViewBottom();
         }
         while (y < viewHeight) {
            int position = firstVisiblePosition + visibleItems.size();
            if (!hasAdapterItem(position))
               break;
            y = layoutItemBelow(y, position);
         }
      }
      else {
         if (visibleItems.size() > 0)
            y = visibleItems.get(visibleItems.size() - 1).getViewBottom();
         else
            y = 0;
         y += (scrollTo - scrollFrom);
         while (y < viewHeight) {
            int position = firstVisiblePosition + visibleItems.size();
            if (!hasAdapterItem(position))
               break;
            y = layoutItemBelow(y, position);
         }
         // Example: viewHeight 500 and content ending at 420 move an offset of -200 to -120; an
         // offset of -50 would reach 30 and is capped at 0.
         if (y < viewHeight) {
            scrollOffset += (viewHeight - y);
            if (scrollOffset > 0)
               scrollOffset = 0;
         }

         // Reposition the items and recycle those scrolled out at the top
         y = scrollOffset;
         for (Iterator<DragHelper> it = visibleItems.iterator(); it.hasNext();) {
            DragHelper item = it.next();
            item.setViewTop(y);
            y = item.getViewBottom();
            // The row's height is added to scrollOffset so that it stays the top of the new first
            // row.
            if (y < 0) {
               ++firstVisiblePosition;
               scrollOffset += item.getViewHeight();
               recycledItems.push(item);
               it.remove();
               removeView(item.view);
            }
         }
      }
   }

   /**
    * Counts attached children only.
    */
   private int getTotalChildrensHeight() {
      int height = 0;
      int childCount = getChildCount();
      for (int i = 0; i < childCount; ++i) {
         height += getChildAt(i).getHeight();
      }
      return height;
   }

   /**
    * Estimates the full height for onMeasure. With every row attached it is their exact sum. With
    * some attached it is count times their average, e.g. 3 children totalling 240 px and 10 rows
    * give 800. With none attached, row 0 is built, measured and pushed onto the recycle stack.
    */
   private int getTotalViewHeight() {
      if (adapter == null || adapter.isEmpty())
         return 0;

      int childrensHeight = getTotalChildrensHeight();
      int childHeight;
      int childCount = getChildCount();
      if (childCount > 0) {
         int totalHeight;
         if (childCount >= adapter.getCount()) {
            totalHeight = childrensHeight;
         }
         else {
            childHeight = childrensHeight / childCount;
            totalHeight = adapter.getCount() * childHeight;
         }
         return totalHeight;
      }

      int childWidth = viewWidth;
      int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
      int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      DragHelper view = obtainItemView(0);
      addView(view.view);
      view.view.measure(widthSpec, heightSpec);
      childHeight = view.getViewHeight();
      removeView(view.view);
      recycledItems.push(view);
      int totalHeight = adapter.getCount() * childHeight;
      return Math.max(totalHeight, getTotalChildrensHeight());
   }

   /**
    * Both animators step only when a draw happens, so code that queues an animation calls
    * invalidate.
    */
   @Override
   protected void dispatchDraw(Canvas canvas) {
      flingScroller.scheduleIfNeeded();
      listScroller.scheduleIfNeeded();
      super.dispatchDraw(canvas);
   }

   /**
    * Returns whether the gesture was used; types not listed return false.
    */
   @Override
   public boolean onGesture(GestureController.GestureType gesture, float x, float y) {
      switch (gesture) {
         case DOUBLE_TAP:
            doubleTapped = true;
            // Allow further to LONGPRESS

         case LONGPRESS:
            // A finger that already passed moveMax never starts a drag.
            if (moved)
               break;
            // A plain long press drops the pending highlight at once; after a double tap the hit
            // view is pressed instead.
            if (!doubleTapped) {
               releaseRunnable.run();
               pressedView = null;
            }
            else {
               setHitViewPressed(true);
            }

            boolean hasMultipleItems = false;
            if (visibleItems.size() > 1) {
               hasMultipleItems = true; 
            }
               
            int ix = (int)x;
            int iy = (int)y;
            final DragHelper item = findItemAt(ix, iy);
            if (item != null) {
               // A row whose isDraggingItem is true is skipped after a double tap or when canDrag
               // is false.
               if (item.isDraggingItem()) {
                  if (doubleTapped || !item.canDrag())
                     break;
               }

               lastTouchY = y;
               // A drag needs at least two visible rows and allowDragging; the listener below is
               // told even when neither holds.
               if (hasMultipleItems && allowDragging) {
                  draggedItem = item;
                  draggedItem.setViewPressed(true);
                  draggedItem.cancelAnimation(listScroller);
                  if (item.isDraggingItem()) {
                     item.setLongPressed(true);
                     relayoutItems();
                  }
                  Vibrator vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
                  if (vibrator != null) {
                     vibrator.vibrate(100);
                  }
                  // Raising the view makes it draw over the rows it passes.
                  item.view.bringToFront();
               }
               
               if (longPressListener != null) {
                  longPressListener.onDragStart(this, item.view, ix, iy, new Runnable() {
                     @Override
                     public void run() {
                        item.setViewPressed(false);
                     }
                  });
               }

            }
            break;

         case UP:
         case CANCEL:
            // The UP that ends a double tap only clears the flag and is reported as not used.
            if (doubleTapped) {
               doubleTapped = false;
               return false;
            }
            setHitViewPressed(false);
            if (draggedItem != null) {
               draggedItem.setViewPressed(false);
               draggedItem.setLongPressed(false);
               // A row dropped below the bottom is pulled back so its bottom meets the view's
               // bottom and the rows above follow it; otherwise every row is restacked from y 0.
               if (draggedItem.getViewBottom() > getHeight()) {
                  animateItemsUp(getHeight() - draggedItem.getViewHeight(), draggedItem, null);
               }
               else
                  animateItemsDown(0, null, null);
               draggedItem = null;
               adapter.finishDrag();
            }
            break;

         case DOWN:
            if (doubleTapped)
               return true;
            if (draggedItem != null) {
               draggedItem = null;
            }

            // A new touch stops any fling and resets the slop tracking.
            flingScroller.clearAll();
            touchDownY = y;
            totalMove = 0;
            moved = false;
            // Start pressing the item where user put its finger
            pressedView = findViewAt((int)x, (int)y);
            // A hit on a whole DraggingListViewItem gets no highlight; other hits get the delayed
            // one, and an ImageButton is pressed at once as well.
            if (!(pressedView instanceof DraggingListViewItem)) {
               if (pressedView instanceof ImageButton) {
                  pressedView.setPressed(true);
               }
               setHitViewPressed(true);
            }
            break;
            
         case SINGLETAP_ONLY:
            View singletapView = findViewAt((int)x, (int)y);
            if (singletapView != null && !(singletapView instanceof DraggingListViewItem)) {
               // ImageButtons click every time; other views click only outside the cooldown.
               // Clearing pressedView keeps the delayed release away from the clicked view.
               if (singletapView instanceof ImageButton || !checkCooldown()) {
                  if (pressedView == singletapView)
                     pressedView = null;
                  singletapView.setPressed(true);
                  singletapView.performClick();
               }
            }
            break;

         case MOVE: {
            // Only whole pixels are used and the fraction stays in the gap to touchDownY: from 100
            // to 103.7 moves 3 and carries 0.7.
            float dragDistanceF = y - touchDownY;
            int dragDistance = (int)dragDistanceF;
            if (dragDistance == 0)
               break;
            onScrolled(dragDistance);
            touchDownY += dragDistance;
            boolean down = dragDistance > 0;
            // While a row is dragged, the finger moves that row and not the list.
            if (draggedItem != null && !doubleTapped) {
               // Moving down stops at a row below that cannot be dragged, unless the dragged row
               // is the adapter's last.
               if (dragDistance > 0 && !isLastItem(draggedItem)) {
                  DragHelper prevItem = getPreviousVisibleItem(draggedItem);
                  if (prevItem != null && !prevItem.canDrag()) {
                     break;
                  }
               }
               int dy = draggedItem.getViewTop() + dragDistance;
               if (dragDistance < 0 && isFirstItem(draggedItem)) {
                  // Limit dragging of first item to top of second item
                  if (visibleItems.size() > 1) {
                     int itemLimit = visibleItems.get(1).getTargetTop() - draggedItem.getViewHeight();
                     dy = Math.max(itemLimit, dy);
                  }
                  else
                     dy -= dragDistance;
               }
               if (dragDistance > 0 && isLastItem(draggedItem)) {
                  // Limit dragging of last item over the bottom of second last
                  if (visibleItems.size() > 1) {
                     int itemLimit = visibleItems.get(visibleItems.size() - 2).getDraggedBottom();
                     dy = Math.min(itemLimit, dy);
                  }
                  else
                     dy -= dragDistance;
               }
               // Above the top, the row may overhang by a third of its height at most: a 90 px row
               // stops at -30. An edge check is posted to bring in earlier rows.
               if (dy < 0) {
                  int maxTop = -draggedItem.getViewHeight() / 3;
                  dy = Math.max(dy, maxTop);
                  draggedItem.setViewTop(dy);
                  handler.removeCallbacks(edgeScrollRunnable);
                  handler.post(edgeScrollRunnable);
                  if (longPressListener != null) {
                     longPressListener.onDragMove(this, (int)x, (int)touchDownY);
                  }
               }
               else if (dy + draggedItem.getViewHeight() > getHeight()) {
                  int maxTop = getHeight() - draggedItem.getViewHeight() * 2 / 3;
                  dy = Math.min(dy, maxTop);
                  draggedItem.setViewTop(dy);
                  handler.removeCallbacks(edgeScrollRunnable);
                  handler.post(edgeScrollRunnable);
                  if (longPressListener != null) {
                     longPressListener.onDragMove(this, (int)x, (int)touchDownY);
                  }
               }
               else {
                  // Inside the view, pending edge scrolling is dropped and the row is reordered
                  // against its neighbours.
                  listScroller.clearPending();
                  handler.removeCallbacks(edgeScrollRunnable);
                  draggedItem.setViewTop(dy);
                  reorderDraggedItem(down);
                  if (longPressListener != null && Math.abs(lastTouchY-touchDownY) > moveMax) {
                     longPressListener.onDragMove(this, (int)x, (int)touchDownY);
                  }
               }
               invalidate();
               break;
            }
            // Without a drag, the distance goes to scrollSource and touchDownY moves by the amount
            // it reports as consumed; with no scrollSource the MOVE is not used.
            if (scrollSource != null) {
               int consumed = scrollSource.consumeGesture(down ? GestureController.GestureType.SCROLL_DOWN : GestureController.GestureType.SCROLL_UP,
                  -dragDistanceF);
               touchDownY += consumed;
            }
            else {
               return false;
            }
            break;
         }

         // Scrolls by the negated y distance, and only when no row is dragged.
         case SCROLL_DOWN:
         case SCROLL_UP:
            if (isNotDragging()) {
               scrollBy2((int)-y);
            }
            break;

         // Throws go to scrollSource when set; otherwise y divided by 50 is the fling value, e.g.
         // 2500 gives 50.
         case THROW_UP:
         case THROW_DOWN:
            if (isNotDragging()) {
               if (scrollSource != null)
                  scrollSource.consumeGesture(gesture, y);
               else
                  flingBy((int)(y / 50f));
            }
            break;

         default:
            return false;
      }

      return true;
   }

   /**
    * A height change reapplies the current offset so rows are added or clamped for the new height.
    */
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int height = b - t;
      viewWidth = r - l;
      if (viewHeight != height) {
         viewHeight = height;
         scrollBy2(0);
      }
      if (changed) {
         layoutItems();
      }
   }

   /**
    * For height, UNSPECIFIED keeps the cached estimate until it is cleared, while AT_MOST and
    * EXACTLY scale the spec against a fresh estimate. The width is set from the spec size in every
    * mode, and the height is never reported below 100 px.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int mode = MeasureSpec.getMode(heightMeasureSpec);
      switch (mode) {
         case MeasureSpec.UNSPECIFIED:
            if (measuredHeight == 0)
               measuredHeight = getTotalViewHeight();
            break;

         case MeasureSpec.AT_MOST:
            measuredHeight = SailUtils.resolveSizeScaled(heightMeasureSpec, heightWeight, getTotalViewHeight());
            break;

         case MeasureSpec.EXACTLY:
            measuredHeight = SailUtils.resolveSizeScaled(heightMeasureSpec, heightWeight, getTotalViewHeight());
      }

      mode = MeasureSpec.getMode(widthMeasureSpec);
      switch (mode) {
         case MeasureSpec.UNSPECIFIED:
            viewWidth = measuredWidth;
            break;

         case MeasureSpec.AT_MOST:
            viewWidth = measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            break;

         case MeasureSpec.EXACTLY:
            viewWidth = measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            break;
      }

      viewWidth = MeasureSpec.getSize(widthMeasureSpec);
      if (measuredHeight < 100)
         measuredHeight = 100;
      setMeasuredDimension(viewWidth, measuredHeight);
   }

   /**
    * Inflated instances create the gesture controller and animators here; the ScrollGestureLayout
    * constructor creates its own.
    */
   @Override
   protected void onFinishInflate() {
      gestureDetector = new GestureController(this);
      listScroller = new ViewAnimator(this);
      flingScroller = new ViewAnimator(this);
      super.onFinishInflate();
   }

   /**
    * Used after a row is added at the bottom: it recycles the top row, then checks the edge again.
    */
   private Runnable dragStepRunnable = new Runnable() {
       @Override
       public void run() {
           removeFirstItem();
           handler.removeCallbacks(edgeScrollRunnable);
           handler.post(edgeScrollRunnable);
       }
   };

   /**
    * Removing before posting keeps at most one edge check pending.
    */
   private Runnable scrollCheckRunnable = new Runnable() {
       @Override
       public void run() {
           handler.removeCallbacks(edgeScrollRunnable);
           handler.post(edgeScrollRunnable);
       }
   };

   /**
    * Repeats edge scrolling while the dragged row overhangs an edge. While rows are still sliding
    * it chains scrollCheckRunnable so that each step starts from settled positions.
    */
   private Runnable edgeScrollRunnable = new Runnable() {
       @Override
       public void run() {
           if (draggedItem == null)
               return;
           if (listScroller.hasAnimations()) {
               listScroller.clearPending();
               listScroller.postWhenAnimating(scrollCheckRunnable);
               return;
           }
           if (draggedItem.getViewTop() < 0) {
               moveItemToTop(draggedItem);
           }
           if (draggedItem.getViewBottom() > getHeight()) {
               moveItemToBottom(draggedItem);
           }
       }
   };

   /**
    * Each touch goes to the gesture controller first, and the children lose the ones it takes.
    */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (gestureDetector.dispatchTouch(ev)) {
         return true;
      }
      return super.onInterceptTouchEvent(ev);
   }

   /**
    * Rebuilds the visible rows from scratch: every helper goes to the recycle stack, then rows
    * from firstVisiblePosition are laid out from scrollOffset until the height is filled or the
    * adapter ends. Clearing measuredHeight forces a new estimate.
    */
   private DataSetObserver dataObserver = new DataSetObserver() {

      @Override
      public void onChanged() {
         removeAllViews();
         for (DragHelper item : visibleItems) {
            recycledItems.push(item);
         }
         visibleItems.clear();
         int top = getScrollOffset();
         int childPos = firstVisiblePosition;
         while (top < viewHeight) {
            if (!hasAdapterItem(childPos))
               break;
            int midPoint = layoutItemBelow(top, childPos);
            ++childPos;
            top = midPoint;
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

   /**
    * The adapter must be non-null; onChanged fills the list at once.
    */
   public void setAdapter(DragListAdapter adapter) {
      if (this.adapter != null) {
         this.adapter.unregisterDataSetObserver(dataObserver);
      }
      this.adapter = adapter;
      adapter.registerDataSetObserver(dataObserver);
      dataObserver.onChanged();
   }

   /**
    * Pressing waits 75 ms and releasing waits 300 ms; each removes the other's pending runnable,
    * so a release within 75 ms means the view is never pressed.
    */
   private void setHitViewPressed(boolean pressed) {
      if (pressedView != null) {
         if (pressed) {
            handler.removeCallbacks(releaseRunnable);
            handler.postDelayed(pressRunnable, 75);
         } else {
            handler.removeCallbacks(pressRunnable);
            handler.postDelayed(releaseRunnable, 300);
         }
      }
   }

   /**
    * Appends the row for position with its top at top and returns its bottom, which is the next
    * row's top.
    */
   private int layoutItemBelow(int top, int position) {
      int widthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
      int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      DragHelper item = obtainItemView(position);
      addView(item.view);
      visibleItems.add(item);
      item.view.measure(widthSpec, heightSpec);
      item.view.layout(0, top, item.getViewWidth(), top + item.getViewHeight());
      return item.getViewBottom();
   }

   /**
    * Inserts at index 0 ending at bottom and returns the row's top; callers adjust
    * firstVisiblePosition.
    */
   private int layoutItemAbove(int bottom, int position) {
      int widthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
      int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
      DragHelper item = obtainItemView(position);
      addView(item.view);
      visibleItems.add(0, item);
      item.view.measure(widthSpec, heightSpec);
      item.view.layout(0, bottom - item.getViewHeight(), item.getViewWidth(), bottom);
      return item.getViewTop();
   }

   /**
    * Slides changedItem to dragFrom and stacks each row above it upward, working toward index 0;
    * rows below it stay put. At the first negative target, the first i-1 rows are recycled.
    * Example: dragFrom 100 with 80 px rows gives 100, 20, then -60.
    */
   private void animateItemsUp(int dragFrom, DragHelper changedItem, Runnable callback) {
      int i = visibleItems.size() - 1;
      while (visibleItems.get(i) != changedItem)
         --i;
      for (; i >= 0; --i) {
         DragHelper item = visibleItems.get(i);
         item.updatePosition(listScroller, dragFrom, ViewAnimator.Interpolation.LINEAR);
         if (dragFrom < 0) {
            removeFirstItems(i-1);
            break;
         }
         dragFrom -= item.getViewHeight();
      }
      listScroller.postWhenAnimating(callback);
      invalidate();
   }

   /**
    * Restacks every row except changedItem downward from dragTo and leaves a gap of its height in
    * its slot; with dragTo 0, 50 px rows and changedItem second, the targets are 0, skipped, 100.
    */
   private void animateItemsDown(int dragTo, DragHelper changedItem, Runnable callback) {
      int visibleBottom = dragTo;
      for (DragHelper item : visibleItems) {
         if (item == changedItem) {
            visibleBottom += changedItem.getViewHeight();
            continue;
         }
         visibleBottom = item.updatePosition(listScroller, visibleBottom, ViewAnimator.Interpolation.LINEAR);
      }
      listScroller.postWhenAnimating(callback);
      invalidate();
   }

   /**
    * Accepts the call and does nothing.
    */
   public void setItemsCanFocus(boolean b) {

   }

   /**
    * Turns off row dragging only; the long-press listener is still called.
    */
   public void setAllowDragging(boolean allowDragging) {
      this.allowDragging  = allowDragging;
   }

   public void setOnListLongPressListener(LongPressListener longPressListener) {
      this.longPressListener = longPressListener;
   }

   /**
    * Leaves the gesture controller and animators to onFinishInflate.
    */
   public DraggingListView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      heightWeight = attrs.getAttributeFloatValue("http://garvalio.com/schema", "height_weight", 1.0f);
      moveMax = getResources().getDimension(DimenIds.moveMax);
      handler = new Handler();
   }

   public DraggingListView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * Registers as scrollSource's listener, so MOVE distances outside a drag go to that layout.
    */
   public DraggingListView(Context context, ScrollGestureLayout scrollSource) {
      super(context);
      gestureDetector = new GestureController(this);
      listScroller = new ViewAnimator(this);
      flingScroller = new ViewAnimator(this);
      this.scrollSource = scrollSource;
      scrollSource.setOnScrollListener(this);
      moveMax = getResources().getDimension(DimenIds.moveMax);
      handler = new Handler();
   }

   /**
    * Needs an adapter to be set.
    */
   public int getCount() {
      return adapter.getCount();
   }

   /**
    * Gets the reorder calls and is watched through dataObserver.
    */
   private DragListAdapter adapter;

}
