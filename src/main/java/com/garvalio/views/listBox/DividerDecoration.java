/*
 * Paints a bar of the configured height below every visible child of a RecyclerView, spanning the
 * parent's width inside its padding. The child at adapter position 0 also gets a bar above it.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds a divider between items on a recycler view.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration
{
    private final int dividerHeight;
    private final int dividerColor;
    private final Paint dividerPaint = new Paint();

    public DividerDecoration(Context context, int dividerHeight, int dividerColor) {
        final Resources res = context.getResources();
        // Both arguments are resource ids, resolved once here into pixels and a color value.
        this.dividerHeight = res.getDimensionPixelSize(dividerHeight);
        this.dividerColor = res.getColor(dividerColor);
        dividerPaint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        dividerPaint.setColor(dividerColor);

        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Starting at the bottom plus the bottom margin places the bar just below the item's
            // margin. Item offsets are not reserved, so the bar only has room if the margins leave
            // space.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerHeight;

            c.drawRect(left, top, right, bottom, dividerPaint);
            // Children that are being removed can report an adapter position other than 0, so only
            // the real first item gets the extra top bar.
            int position = parent.getChildAdapterPosition(child);
            // The first item also gets a divider at its top edge.
            if(position == 0) {
                final int top1 = child.getTop() - params.topMargin;
                final int bottom1 = top1 + dividerHeight;
                c.drawRect(left, top1, right, bottom1, dividerPaint);
            }
        }
    }
}
