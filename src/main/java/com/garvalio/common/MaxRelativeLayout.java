/*
 * Caps a RelativeLayout's width, reading the limit from the MaxWidth width attribute and falling
 * back to the max_width dimension when it is missing or -1.
 */
package com.garvalio.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.garvalio.DimenIds;
import com.garvalio.StyleableIds;

/**
 * Helper class that forces maximum width for views.
 */
public class MaxRelativeLayout extends RelativeLayout
{
	int maxWidth = -1;

	public MaxRelativeLayout(Context context,AttributeSet attributeSet)
	{
		super(context, attributeSet);
		if (attributeSet != null)
		{
			TypedArray array = context.obtainStyledAttributes(attributeSet, StyleableIds.MaxWidth);
			this.maxWidth = array.getDimensionPixelSize(StyleableIds.MaxWidth_width, -1);
			array.recycle();
		}
		if (this.maxWidth == -1)
			this.maxWidth = this.getResources().getDimensionPixelSize(DimenIds.max_width);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
    	// Turns any width spec into AT_MOST the smaller of its size and maxWidth: an EXACTLY 900
    	// with cap 500 becomes AT_MOST 500.
    	super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(widthSpec), this.maxWidth), MeasureSpec.AT_MOST), heightSpec);
	}
}
