/*
 * Shows adapter items on a vertical wheel. Rows sit at angles on a circle spanning the view height
 * and are placed at radius times the sine of their angle, so they crowd together toward the top
 * and bottom. Nine recycled child views hold the current item and up to four on each side.
 * scrollOffset keeps the current item's angular displacement, and scrollItems turns it into
 * curItem and row positions. Drags, flings, taps and startup all drive a ViewAnimator whose
 * callbacks update the angle and lay the rows out again.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.common.GestureController;
import com.garvalio.common.GestureController.GestureListener;
import com.garvalio.common.GestureController.GestureType;
import com.garvalio.common.ViewAnimator;
import com.garvalio.common.ViewAnimator.Interpolation;

public class WheelView extends ViewGroup implements GestureListener {
  private enum State { INIT, STARTUP, READY };

  private Adapter adapter;
  private int curItem;
  private int rowHeight;
  /**
   * Slot i holds adapter item offset + i; with offset = curItem - 4 the current item sits in slot
   * 4.
   */
  private View[] childViews;
  OnItemClickListener listener;
  private int offset;
  private int padding, centerY, gap;
  private float scrollFactor;
  /**
   * Radians: angleStep separates neighboring rows; a positive scrollOffset moves toward earlier
   * items, a negative one toward later items.
   */
  private double radius, angleStep, scrollOffset, dragScale;
  private GestureController gestureDetector;
  private ViewAnimator scroller;
  private State state = State.INIT;
  private Paint paint;

  public interface OnItemClickListener {
    public void onItemClick(WheelView parent, Object item, int itemPosition);
  }

  public WheelView(Context context) {
      super(context);
      init();
  }

  /**
   * Reuses the old view as the adapter's convert view. Out-of-range slots are hidden rather than
   * removed, so they can be rebound later.
   */
  private boolean bindSlot(int slot, int adapterCount) {
    boolean isNew = childViews[slot] == null;

    int thisItem = offset + slot;
    if (thisItem < 0 || thisItem >= adapterCount) {
      if (!isNew) childViews[slot].setVisibility(INVISIBLE);
      return false;
    }

    childViews[slot] = adapter.getView(thisItem, childViews[slot], this);
    if (isNew) {
      childViews[slot].setBackgroundResource(DrawableIds.list_list_item_states);
      measureChild(slot);
      addView(childViews[slot]);
    } else {
      this.childViews[slot].setVisibility(VISIBLE);
      measureChild(slot);
    }
    return true;
  }

  private void measureChild(int slot) {
    childViews[slot].measure(
    	MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
  }

  /**
   * Rotates the array one step per unit of change and rebinds only the vacated end slot, e.g.
   * offset 2 to 4 rebinds slot 8 to items 11, then 12.
   */
  private void shiftTo(int newOffset) {
    if (newOffset == offset) return;

    int adapterCount = adapter.getCount();
    int change = newOffset-offset;
    while (change < 0) {
      offset--;
      View popped = childViews[8];
      for (int i=8; i>0; i--)  childViews[i] = childViews[i-1];
      childViews[0] = popped;
      bindSlot(0, adapterCount);
      change++;
    }
    while (change > 0) {
      offset++;
      View popped = childViews[0];
      for (int i=0; i<8; i++) childViews[i] = childViews[i+1];
      childViews[8] = popped;
      bindSlot(8, adapterCount);
      change--;
    }
    bringEdgeViewsToFront();
  }

  /**
   * Raises the outer pairs first and slot 4 last, so the center row is drawn above its overlapping
   * neighbors.
   */
  private void bringEdgeViewsToFront() {
    for (int i=0; i<4; i++) {
      if (childViews[i] != null) childViews[i].bringToFront();
      if (childViews[9-(i+1)] != null) childViews[9-(i+1)].bringToFront();
    }
    if (childViews[4] != null) childViews[4].bringToFront();
  }

  //fling start with velocity in pixels/second
  private void fling(float velocity) {
    // E.g. 1500 px/s passes 1.5 and 300 steps; flingListener adds each animated amount to
    // scrollOffset, and snapBack runs at the end.
    int steps = (int)Math.abs(velocity / 5);
    scroller.addAnimation(velocity/1000, steps, Interpolation.DECELERATE, flingListener, new Runnable() {
      public void run() { snapBack(); }
    });
    invalidate();
  }

  //drag by the given scroll amount
  private void scrollBy(float scrollPixels) {
    scrollOffset += scrollPixels;
    scrollItems(angleStep, adapter.getCount(), true);
    invalidate();
  }

  private void animateTo(final int itemIndex) {
    // Tapping item 7 while curItem is 5 animates -2*angleStep. At the end, curItem is set directly
    // and scrollOffset is restored, dropping whatever the animation accumulated.
    int offset = curItem - itemIndex;
    final double startOffset = scrollOffset;
    scroller.addAnimation((float)(offset*angleStep), 300, Interpolation.DECELERATE, flingListener, new Runnable() {
      public void run() {
        curItem = itemIndex;
        scrollOffset = startOffset;
        snapBack();
      }
    });
    invalidate();
  }

  private void snapBack() {
    if (scrollOffset != 0) {
      // bounceListener assigns each animated value to scrollOffset without updating curItem, so
      // the wheel settles without changing selection.
      scroller.addTwoValueAnimation((float)scrollOffset, (float)-scrollOffset, 300, Interpolation.BOUNCE, bounceListener);
      invalidate();
    }
  }

  private void layoutItems() {
    if (adapter != null && rowHeight > 0) {
      // Neighbors are rowHeight + gap apart at the center: radius 150 and rows of 50 give
      // asin(1/3) ≈ 0.34. The radius exists only after onMeasure.
      if (radius > 0) angleStep = Math.asin((rowHeight+gap)/radius);
      offset = curItem - 4;
      relayoutAll();
      animateToReady();
      invalidate();
    }
  }

  private void selectCurrent() {
    // Leaving READY blocks touches; snapListener uses the animated value as the row spacing, and
    // the click is reported when the animation ends.
    state = State.STARTUP;
    scroller.addTwoValueAnimationWithEnd((float)angleStep, (float)-angleStep, 200,
      Interpolation.DECELERATE, snapListener, new Runnable() { public void run() {
        listener.onItemClick(WheelView.this, adapter.getItem(curItem), curItem);
    }});
    invalidate();
  }

  private void animateToReady() {
    // Rows spread out through snapListener with an animated spacing that starts at 0; input is
    // accepted once the end action sets READY.
    state = State.STARTUP;
    scroller.addTwoValueAnimationWithEnd((float)0.0, (float)angleStep, 300, Interpolation.DECELERATE, snapListener, new Runnable() { 
      public void run() { state = State.READY; invalidate(); }
    });
    invalidate();
  }

  private int indexAt(int y) {
    int pos = findItemAt(y);
    if (pos < 0 || pos >= adapter.getCount()) return -1;
    return pos;
  }

  /**
   * Tests rows i steps below and above together, up to four each way. It returns -1 if no row
   * covers y; the result may fall outside the adapter, which indexAt rejects.
   */
  private int findItemAt(int y) {
    int base = curItem;
    double curCos = scrollOffset;
    double oppCos = curCos;
    for (int i=0; i<=4; i++) {
      int posY = childY(curCos);
      if (posY <= y && posY+rowHeight >= y) return base + i;
      int oppY = childY(oppCos);
      if (oppY <= y && oppY+rowHeight >= y) return base - i;
      curCos += angleStep;
      oppCos -= angleStep;
    }
    return -1;
  }

  private int childY(double angle) {
    // Screen y grows downward, so positive angles lie below. With radius 150, centerY 150 and
    // rowHeight 50, angles 0, 0.34 and 0.68 give 125, 175 and about 219.
    int yoff = (int)(radius * Math.sin(angle));
    return centerY + yoff - rowHeight/2;
  }

  private View childAt(int pos) {
    int slot = pos - offset;
    if (slot < 0 || slot >= 9) return null;
    return childViews[slot];
  }

  // INIT AND UTILITY METHODS

  private void init() {
    paint = new Paint();
    paint.setColor(Color.BLACK);
    paint.setStyle(Paint.Style.FILL);
    Resources res = getContext().getResources();
    gestureDetector = new GestureController(this);
    padding = 0;
    gap = padding / 2;
    scroller = new ViewAnimator(this);
    childViews = new View[9];
    scrollFactor = res.getDimension(DimenIds.view_animator);
  }

  private void layoutChild(int pos, double angle) {
    int yval = childY(angle);
    View v = childAt(pos);
    if (v != null) {
      v.layout(0, yval, v.getMeasuredWidth(), yval+v.getMeasuredHeight());
    }
  }

  //return true if hit end of list
  private boolean scrollItems(double startAngle, int adapterCount, boolean updateCurItem) {
    // startAngle is the spacing for this pass: angleStep when scrolling, or the animated value
    // during startup and selection.
    boolean end = false;
    int firstItem = curItem;

    //reset if moved off start of list
    if (firstItem == 0 && scrollOffset > 0) {
      scrollOffset = 0;
    }

    //reset if moved off end of list
    if (firstItem == adapterCount-1 && scrollOffset < 0) {
      scrollOffset = 0;
    }
    
    //shift firstItem based on scrollOffset & angleStep
    if (scrollOffset > angleStep) {
      // angleStep 0.34 and scrollOffset 0.75 give howMuch 2, moving firstItem two earlier and
      // leaving 0.07. Truncation toward zero makes the negative branch mirror this.
      int howMuch = (int)(scrollOffset / angleStep);
      firstItem -= howMuch;
      scrollOffset -= (howMuch*angleStep);
    } else if (scrollOffset < -angleStep) {
      int howMuch = (int)(scrollOffset / angleStep);
      firstItem -= howMuch;
      scrollOffset -= (howMuch*angleStep);
    }
    
	//handle end of list
    if (firstItem < 0) {
      firstItem = 0;
      scrollOffset = 0;
      end = true;

    } else if (firstItem > adapterCount-1) {
      firstItem = adapterCount-1;
      scrollOffset = 0;
      end = true;
    }

    //adjust down first partial item, reposition above
    int itemCt = firstItem < 4 ? firstItem : 4;
    double gstart = scrollOffset - (itemCt * startAngle);
    int graphItem = firstItem - itemCt;
    shiftTo(firstItem - 4);
    for (int i=0; i<itemCt; i++) {
      layoutChild(graphItem++, gstart);    
      gstart+=startAngle;
    }

    //add equal amount below
    itemCt = firstItem + 4 < adapterCount ? 4 : adapterCount-1-firstItem;
    double fulloffset = scrollOffset + (itemCt * startAngle);
    graphItem = firstItem+itemCt;
    for (int i=0; i<itemCt; i++) {
      layoutChild(graphItem--, fulloffset);
      fulloffset-=startAngle;
    }

    layoutChild(firstItem, scrollOffset);
    if (updateCurItem) curItem = firstItem;
    return end;
  }

  private void relayoutAll() {
    int adapterCount = adapter.getCount();
    for (int i=0; i< 9; i++) {
      bindSlot(i, adapterCount);
    }
    bringEdgeViewsToFront();
  }

  /**
   * Children are positioned by scrollItems through layoutChild instead of the framework pass.
   */
  @Override protected void onLayout(boolean changed,
          int l, int t, int r, int b) {
  }

  // PUBLIC METHODS
  public void setAdapter(Adapter adapter, int index) {
    this.adapter = adapter;
    curItem = Math.max(index, 0);
    layoutItems();
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  public void setRowHeight(int rowHeight) {
    this.rowHeight = rowHeight;
    layoutItems();
  }

  // LISTENERS
  private ViewAnimator.FloatCallback flingListener = new ViewAnimator.FloatCallback() {
    @Override
    public void onFloat(float pixelsScrolled) {
      scrollOffset += pixelsScrolled;
      if (scrollItems(angleStep, adapter.getCount(), true)) {
        scroller.cancelAll();
      }
      invalidate();
    }
  };

  private ViewAnimator.FloatCallback snapListener = new ViewAnimator.FloatCallback() {
    @Override
    public void onFloat(float angleChange) {
      scrollItems(angleChange, adapter.getCount(), true);
      invalidate();
    }
  };

  private ViewAnimator.FloatCallback bounceListener = new ViewAnimator.FloatCallback() {
    @Override
    public void onFloat(float pos) {
      scrollOffset = pos;
      scrollItems(angleStep, adapter.getCount(), false);
      invalidate();
    }
  };

  @Override
  public boolean onGesture(GestureType gesture, float x, float y) {
    switch (gesture) {
      case DOWN: scroller.clearAll(); return true;
      case MOVE: return true;
      case SCROLL_UP: case SCROLL_DOWN: scrollBy((float)(-y*dragScale)/scrollFactor);  return true;
      case THROW_UP: case THROW_DOWN: scroller.clearAll(); fling(y); return true;
      case CANCEL: case UP:
        // Recenters after a drag, but leaves a running fling to snap back on its own.
        if (!scroller.hasAnimations()) snapBack();
        return true; //eat UP

      case SINGLETAP:
        int idx = indexAt((int)y);

        if (idx >= 0) {
          if (idx == curItem)  selectCurrent();
          else  animateTo(idx);
        }
        return true;
      default: return false;
    }
  }

  @Override
  public boolean shouldHandle(MotionEvent event) {
    // Gestures are ignored unless the state is READY.
    return state == State.READY;
  }

  //draw event
  @Override protected void dispatchDraw(Canvas canvas) {
    // Lets the animator schedule its next step on each draw, which is why the animation starters
    // call invalidate.
    scroller.scheduleIfNeeded();
    super.dispatchDraw(canvas);
  }

  // OVERRIDES
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)  {
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    // Integer division: a height of 301 gives a radius of 150.
    radius = (heightSize - (padding*2))/2;
    centerY = heightSize / 2;
    dragScale = (heightSize / 150.0);
    this.setMeasuredDimension(widthSize, heightSize);
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (gestureDetector.dispatchTouch(ev)) return true;
    return super.onInterceptTouchEvent(ev);
  }

  public Adapter getAdapter() { return adapter; }

  public int getCurItem () { return curItem; }
}
