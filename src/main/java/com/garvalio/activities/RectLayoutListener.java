package com.garvalio.activities;

import android.graphics.Rect;

import com.garvalio.entry.format.TextFieldControl;

/**
 * Lays out a field control within the given rectangle.
 */
public interface RectLayoutListener
{
	/**
	 * rect is the area given to fc; implementers place fc within it.
	 */
	void layoutInRect(TextFieldControl fc, Rect rect);
}
