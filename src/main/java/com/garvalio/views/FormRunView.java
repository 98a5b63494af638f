/*
 * A container that keeps its children where they already are, clips those extending past its right
 * edge, and sizes itself straight from the measure specs. When it gains focus, it hands focus to
 * the topmost EditText child. It also skips saving and restoring child instance state.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class FormRunView extends ViewGroup {
    public FormRunView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Acts only when no child holds focus. The strict comparison keeps the first child in child
     * order when two EditTexts share the same top.
     */
    private void focusTopEditText() {
        if (this.getFocusedChild() == null) {
            View topItem = null;
            int top = Integer.MAX_VALUE;
            int count = getChildCount();

            for (int index = 0; index < count; index++) {
                View child = getChildAt(index);
                if ((child instanceof EditText) && child.getTop() < top) {
                    top = child.getTop();
                    topItem = child;
                }
            }

            if (topItem != null) {
                topItem.requestFocus();
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    /**
     * Left empty, so child view state is not restored through this group.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
    }

    /**
     * Left empty, so child view state is not saved through this group.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Gaining focus skips super and passes focus to the top EditText.
        if (gainFocus) {
            focusTopEditText();
        } else {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        int width = right - left;

        // Children keep their positions; only those reaching past the right edge are re-laid out.
        for (int index = 0; index < childCount; index++) {
            final View view = getChildAt(index);

            if (view.getLeft() + view.getWidth() > width) {
                // Only the right edge moves, to the group's width. For example, left 50 and width
                // 300 in a 250-wide group gives right 250. Math.max stops right from falling below
                // left, so a child starting at 300 gets zero width.
                view.layout(view.getLeft(), view.getTop(), Math.max(view.getLeft(), width), view.getBottom());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes are taken from the specs whatever their mode, and children are never measured
        // here.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
