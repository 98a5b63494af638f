/*
 * A list row whose long-press state makes it 20% taller and draws its children scaled by 1.2 from
 * the top-left corner. setLongPress saves the measured height, stretches the layout params, and
 * lays the row out at once; dispatchDraw applies the matching scale while the flag is set.
 * Clearing the flag sets the height back to wrap-content and restores the saved measured height.
 * The moveable flag is only stored here and read back through its getter.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class DraggingListViewItem extends RelativeLayout {
    private boolean moveable = true;
    private int savedHeight;
    private boolean longPressed;

    public DraggingListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getMoveable() {
        return moveable;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (longPressed) {
            canvas.save();
            // Scaling about the origin grows content right and down, matching the taller bounds
            // set in setLongPress.
            canvas.scale(1.2f, 1.2f);
        }
        super.dispatchDraw(canvas);
        if (longPressed) {
            canvas.restore();
        }
    }

    public void setLongPress(boolean isLongPress) {
        if (isLongPress && !longPressed) {
            savedHeight = getMeasuredHeight();

            ViewGroup.LayoutParams lp = getLayoutParams();
            // For example, a saved height of 100 gives 120.
            lp.height = (int) (savedHeight * 1.2f);
            setLayoutParams(lp);

            // Laying out now applies the new height at once rather than waiting for the next
            // layout pass.
            this.layout(getLeft(), getTop(), getRight(), getTop() + lp.height);
            setMeasuredDimension(getMeasuredWidth(), lp.height);
            setSelected(true);
        } else if (!isLongPress && longPressed) {

            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(lp);

            setMeasuredDimension(getMeasuredWidth(), savedHeight);
            setSelected(false);
        }
        // Stored after both branches, so a repeated call with the same value only redraws.
        this.longPressed = isLongPress;
        invalidate();
    }

    public void setMoveable(boolean isMoveable) {
        moveable = isMoveable;
    }
}
