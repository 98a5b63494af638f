/*
 * A vertical stack built on ScrollGestureLayout. Measuring gives each child the exact width and
 * unbounded height. Layout then stacks the children top to bottom at full width and reports how
 * far the content overflows the view as the page length. setAdapter fills the children from a
 * MenuListAdapter.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.garvalio.adapters.MenuListAdapter;
import com.garvalio.common.GestureController;

public class ScrollingCommandsView extends ScrollGestureLayout
{
  public ScrollingCommandsView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Child coordinates are relative to this view, so stacking starts at 0 and spans the width r
    // minus l.
    int newLeft = 0;
    int newTop = 0;
    int newRight = r - l;

    int bottom = 0;

		int childCount = getChildCount();
		for (int ii = 0; ii < childCount; ii++)
    {
			View childView = getChildAt(ii);
			int bottomPart = childView.getMeasuredHeight();

			childView.layout(newLeft, newTop, newRight, newTop + bottomPart);

      newTop += bottomPart;
		}

		bottom = newTop;
    int height = b - t;

    // Example: height 500 with content 1200 gives 700; content 600 gives 100; content 400 gives 0.
    setPageLength(Math.max(0, bottom - height));
	}

	@Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		//Measure Child
		int childCount = getChildCount();
		for (int ii = 0; ii < childCount; ii++)
    {
			View childView = getChildAt(ii);
			// An unspecified height lets each child take its natural height, which layout then
			// stacks.
			childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
		}

		// This view always takes the full size offered, whatever the total child height.
		setMeasuredDimension(width, height);
	}

  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    // Runs on every draw pass, before the children are drawn.
    scroller.scheduleIfNeeded();
    super.dispatchDraw(canvas);
  }

	public void setAdapter(MenuListAdapter adapter)
  {
    removeAllViews();
    int itemCount = adapter.getCount();
    for(int i = 0; i < itemCount; ++i)
    {
      // Each item adds two children, its menu view and then its list view, so the child count is
      // twice the item count.
      View j = adapter.getListView(i, this);
      addView(adapter.getMenuView(i, this));
      addView(j);
    }
  }

  @Override
  public boolean onUnhandledGesture(GestureController.GestureType gesture, float distanceX, float distanceY)
  {
    // Returning false reports that this view consumes no unhandled gestures.
    return false;
  }
}
