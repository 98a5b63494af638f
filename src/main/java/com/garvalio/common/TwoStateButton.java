package com.garvalio.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A CompoundButton subclass that can toggle between two states.
 */
public class TwoStateButton extends CompoundButton {

    /**
     * The only constructor takes attributes, as used by XML inflation.
     */
    public TwoStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
