/*
 * Gives focus to the first EditText in this layout's tree after the first draw, then shows the
 * soft keyboard for it. dispatchDraw runs the search only once, guarded by focusRequested.
 */
package com.garvalio.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * A relative layout that finds focus for an EditText if one appears in the layout hierarchy.
 */
public class RelativeLayoutEditFocus extends RelativeLayout {
    /**
     * Set on the first draw whether or not an EditText is found, so later draws never search
     * again.
     */
    boolean focusRequested;

    public RelativeLayoutEditFocus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Searches depth-first in child order: a nested group is searched fully before its later
     * siblings, and the first EditText found is returned.
     */
    private View findEditText(ViewGroup viewGroup) {
        int children = viewGroup.getChildCount();
        for (int i = 0; i < children; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof EditText) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View cand = findEditText((ViewGroup)child);
                if (cand != null) {
                    return cand;
                }
            }
        }
        return null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Runs after super.dispatchDraw, once the children have been drawn.
        if (!focusRequested) {
            focusRequested = true;
            View editText = findEditText(this);
            if (editText != null) {
                editText.requestFocus();
                SailUtils.showKeyboard(editText);
            }
        }
    }
}
