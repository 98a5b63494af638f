/*
 * Draws a translucent rounded shape behind one content child that grows from a touch point, and
 * posts the gesture's outcome as an ExpandEvent on the EventBus. Touch code calls startExpand,
 * then any of onSingleTap, onDoubleTap, onTouchUp, startDragging or requestStop. Those calls set
 * state and flags that the animation end tasks read later. A first animation grows a small square
 * to maxRadius. Its end task either fades out or starts a second animation that covers the view
 * and then posts LONG_PRESS or DOUBLE_TAP_FINISH. onFinishInflate must run before any method that
 * uses rippleAnimator.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.ViewIds;
import com.garvalio.common.EventBus;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ViewAnimator;

public class ListViewGroup extends ViewGroup {

  /**
   * Only INACTIVE hides the shape in dispatchDraw and lets startExpand begin a new ripple.
   */
  private enum ExpandState {
    INACTIVE,
    START_EXPANDING,
    LONG_PRESS_EXPANDING,
    DOUBLE_TAP_EXPANDING,
    FULL_EXPAND,
    DRAGGING,
    FADING
  }

  /**
   * When true, fadeEndTask posts SINGLE_TAP_FINISH once the fade ends.
   */
  private boolean finishOnRelease;
  private boolean stopRequested;
  private boolean tapPending;
  /**
   * Set by a single tap during the first phase and read by expandStartTask.
   */
  private boolean cancelPending;
  private Paint fillPaint;
  private ViewGroup contentLayout;
  private ExpandState state;
  /**
   * Built by the animation listeners and filled by dispatchDraw with fillPaint; it is drawn, not
   * used as a clip.
   */
  private RectF clipRect;
  private Path clipPath;
  private float centerX;
  private float centerY;
  private int width;
  private int height;
  /**
   * Corner radius and first-phase size, capped at half the smaller side: maxRadiusPx 48 on a
   * 300x60 view gives min(48, min(150, 30)) = 30.
   */
  private int maxRadius;
  private int maxRadiusPx;
  private View target;
  private ViewAnimator rippleAnimator;

  public ListViewGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.clipPath = new Path();
    this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    this.state = ExpandState.INACTIVE;
    this.clipRect = new RectF();
  }

  /**
   * Returns the state to INACTIVE so startExpand will accept the next touch.
   */
  private Runnable fadeEndTask = new Runnable() {
    @Override public void run() {
      state = ExpandState.INACTIVE;
      if (finishOnRelease) {
        postEvent(ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);
      }
      invalidate();
    }
  };

  private ViewAnimator.IntCallback alphaListener = new ViewAnimator.IntCallback() {
    @Override public void onInt(int value) {
      fillPaint.setAlpha(value);
      invalidate();
    }
  };

  /**
   * The guard keeps a second call from restarting a running fade. clearAll drops any expand
   * animation, so its end task cannot post an event after the fade has begun.
   */
  private void fadeOut(int time) {
    if (state != ExpandState.FADING) {
      state = ExpandState.FADING;
      rippleAnimator.clearAll();
      rippleAnimator.addIndexAnimationWithEnd(80, -60.0F, time, alphaListener,
          fadeEndTask);
      invalidate();
    }
  }

  /**
   * Draws a square of half-side value around the centre. With maxRadius 30, the last value gives a
   * 60x60 square with corner radius 30, which is a circle.
   */
  private ViewAnimator.IntCallback expandListener = new ViewAnimator.IntCallback() {
    @Override public void onInt(int value) {
      float x0 = centerX - value;
      float y0 = centerY - value;
      float x1 = centerX + value;
      float y1 = centerY + value;
      clipRect.set(x0, y0, x1, y1);
      clipPath.reset();
      clipPath.addRoundRect(clipRect, maxRadius, maxRadius, Path.Direction.CW);
      invalidate();
    }
  };

  /**
   * Runs when the first phase ends. A tap, a release or a stop request seen meanwhile turns it
   * into a fade. Otherwise the target half-size is the farthest edge distance on either axis:
   * width 300, height 60 and centre (50, 20) give max(max(50, 250), max(20, 40)) = 250.
   */
  private Runnable expandStartTask = new Runnable() {
    @Override public void run() {
      if (cancelPending || stopRequested || tapPending) {
        fadeOut(200);
      } else {
        float maxWidth = Math.max(centerX, width - centerX);
        float maxHeight = Math.max(centerY, height - centerY);
        float radius = Math.max(maxWidth, maxHeight);

        rippleAnimator.addIndexAnimationWithEnd(maxRadius, radius, 400, radiusListener,
            expandEndTask);
        // A double tap keeps its state so expandEndTask posts DOUBLE_TAP_FINISH and not
        // LONG_PRESS.
        if (state != ExpandState.DOUBLE_TAP_EXPANDING) {
          state = ExpandState.LONG_PRESS_EXPANDING;
        }
        invalidate();
      }
    }
  };

  /**
   * Clamps the growing square to the view. On a 300x60 view with maxRadius 30, x may run from -30
   * to 330 while y stays within 0 to 60.
   */
  private ViewAnimator.IntCallback radiusListener = new ViewAnimator.IntCallback() {
    @Override public void onInt(int value) {
      float x0, y0, x1, y1;
      // the longer side may overshoot by the corner radius so its rounded corners stay hidden
      if (width > height) {
        x0 = Math.max(centerX - value, -maxRadius);
        x1 = Math.min(centerX + value, width + maxRadius);
        y0 = Math.max(centerY - value, 0);
        y1 = Math.min(centerY + value, height);
      } else {
        x0 = Math.max(centerX - value, 0);
        x1 = Math.min(centerX + value, width);
        y0 = Math.max(centerY - value, -maxRadius);
        y1 = Math.min(centerY + value, height + maxRadius);
      }
      clipRect.set(x0, y0, x1, y1);
      clipPath.reset();
      clipPath.addRoundRect(clipRect, maxRadius, maxRadius, Path.Direction.CW);
      invalidate();
    }
  };

  /**
   * Acts only in the two expanding states. If startDragging changed the state mid-animation,
   * nothing is posted and the state is kept.
   */
  private Runnable expandEndTask = new Runnable() {
    @Override public void run() {
      ExpandEvent.ExpandAction action = null;
      switch (state) {
        case LONG_PRESS_EXPANDING:
          state = ExpandState.FULL_EXPAND;
          action = ExpandEvent.ExpandAction.LONG_PRESS;
          break;
        case DOUBLE_TAP_EXPANDING:
          state = ExpandState.FULL_EXPAND;
          action = ExpandEvent.ExpandAction.DOUBLE_TAP_FINISH;
          break;
      }
      if (action != null) {
        postEvent(action);
      }
    }
  };

  private void postEvent(ExpandEvent.ExpandAction action) {
    // The centre is truncated to int, in this view's coordinates.
    EventBus.getInstance().postEvent(new ExpandEvent(target, this, action, (int) centerX, (int) centerY));
  }

  /**
   * The shape is drawn before the children, so it sits under the content. The animator is asked to
   * schedule after every draw.
   */
  @Override protected void dispatchDraw(Canvas canvas) {
    if (state != ExpandState.INACTIVE) {
      canvas.drawPath(clipPath, fillPaint);
    }
    super.dispatchDraw(canvas);
    rippleAnimator.scheduleIfNeeded();
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    initViews();
  }

  private void initViews() {
    contentLayout = (ViewGroup) findViewById(ViewIds.mainLayout);
    rippleAnimator = new ViewAnimator(this);
    fillPaint.setColor(getResources().getColor(ColorIds.transBackground));
    fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    maxRadiusPx = getResources().getDimensionPixelSize(DimenIds.maxMaterialRadius);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    this.width = r - l;
    this.height = b - t;
    contentLayout.layout(0, 0, width, height);
    // Recomputed on every layout, so the cap follows size changes.
    this.maxRadius = Math.min(maxRadiusPx, Math.min(width/2, height/2));
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The group takes exactly the content's measured size under the same specs.
    contentLayout.measure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(contentLayout.getMeasuredWidth(), contentLayout.getMeasuredHeight());
  }

  /**
   * Resets the state and cancels animations without posting any event.
   */
  public void setTarget(View target) {
    this.target = target;
    state = ExpandState.INACTIVE;
    rippleAnimator.clearAll();
  }

  /**
   * If onTouchUp already marked a pending tap, this clears it so the expansion goes on and no
   * single-tap finish is posted.
   */
  public void onDoubleTap() {
    state = ExpandState.DOUBLE_TAP_EXPANDING;
    if (tapPending) {
      finishOnRelease = false;
      tapPending = false;
    }
  }

  /**
   * During the first phase the tap is deferred to expandStartTask; otherwise the fade starts now.
   */
  public void onSingleTap() {
    if (state == ExpandState.START_EXPANDING) {
      cancelPending = true;
    } else {
      fadeOut(200);
    }
    finishOnRelease = true;
  }

  /**
   * A release during the first phase is recorded for expandStartTask. A release while dragging
   * fades; in other states it does nothing.
   */
  public void onTouchUp() {
    switch (state) {
      case START_EXPANDING:
        tapPending = true;
        finishOnRelease = true;
        break;
      case DRAGGING:
        fadeOut(200);
        break;
      default:
        break;
    }
  }

  public void startDragging() {
    state = ExpandState.DRAGGING;
    postEvent(ExpandEvent.ExpandAction.DRAGGING);
  }

  public void startExpand(float x, float y) {
    if (state == ExpandState.INACTIVE) {
      centerX = x;
      centerY = y;
      state = ExpandState.START_EXPANDING;
      cancelPending = false;
      stopRequested = false;
      finishOnRelease = false;
      tapPending = false;
      rippleAnimator.addIndexAnimationWithEnd(0, maxRadius, 350, expandListener, expandStartTask);
      fillPaint.setAlpha(80);
      clipPath.reset();
      invalidate();
    }
  }

  /**
   * Read only by expandStartTask, so it has no effect once the first phase has ended.
   */
  public void requestStop() {
    stopRequested = true;
  }

  public void fadeIfActive() {
    if (state != ExpandState.INACTIVE) {
      fadeOut(200);
    }
  }

  /**
   * Changes only the state; running animations and their end tasks continue.
   */
  public void markInactive() {
    state = ExpandState.INACTIVE;
  }

  public boolean handleTap(ExpandEvent expandEvent) {
    Rect rect = new Rect();
    return dispatchTouchToChild(this, expandEvent.getX(), expandEvent.getY(), rect);
  }

  /**
   * Checks children in index order, and the first visible child whose hit rect holds the point
   * decides the result. A plain view that rejects the click returns false without trying later
   * siblings. Nested groups get coordinates shifted by the child's left and top: (120, 40) in a
   * child at (100, 30) becomes (20, 10). One scrap Rect is reused at every depth.
   */
  private boolean dispatchTouchToChild(ViewGroup group, int x, int y, Rect scrap) {
    int count = group.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = group.getChildAt(i);
      if (child.getVisibility() == VISIBLE) {
        child.getHitRect(scrap);
        if (scrap.contains(x, y)) {
          if (child instanceof CommandView) {
            ((CommandView) child).performClickAt(scrap, x - scrap.left, y - scrap.top);
            return true;
          } else if (child instanceof CheckBox) {
            child.performClick();
            return true;
          } else if (child.performClick()) {
            return true;
          } else if (child instanceof EditText) {
            SailUtils.focusAndShowKeyboard(child);
            return true;
          } else if (child instanceof ViewGroup) {
            return dispatchTouchToChild((ViewGroup) child, x - scrap.left, y - scrap.top, scrap);
          } else {
            return false;
          }
        }
      }
    }
    return false;
  }

  /**
   * Immutable record of one outcome, with the target view, the sending group and the touch centre.
   */
  public static class ExpandEvent {

    public enum ExpandAction {SINGLE_TAP_FINISH, DOUBLE_TAP_FINISH, DRAGGING, LONG_PRESS};

    private final View view;
    private final ListViewGroup group;
    private final ExpandAction action;
    private final int x;
    private final int y;

    ExpandEvent(View view, ListViewGroup group, ExpandAction action, int x, int y) {
      this.view = view;
      this.group = group;
      this.action = action;
      this.x = x;
      this.y = y;
    }

    public ExpandAction getAction() {
      return action;
    }

    public View getView() {
      return view;
    }

    public ListViewGroup getGroup() {
      return group;
    }

    public int getX() {
      return x;
    }

    public int getY() {
      return y;
    }
  }
}
