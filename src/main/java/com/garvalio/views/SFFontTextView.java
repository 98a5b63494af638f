/*
 * A TextView that applies a FontStyle chosen by an XML attribute. It uses REGULAR when there are
 * no attributes or the attribute is absent.
 */
package com.garvalio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garvalio.StyleableIds;

public class SFFontTextView extends TextView
{
  public SFFontTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    applyFont(context, attrs);
  }

  private void applyFont(Context context, AttributeSet attrs)
  {
    FontStyle fontStyle = FontStyle.REGULAR;

    if (attrs != null)
    {
      TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.SFFont);
      // The integer is used as an index into FontStyle.values(), so the attribute values must
      // follow the enum's declaration order.
      int style = ta.getInt(StyleableIds.SFFont_fonts, -1);
      ta.recycle();

      if (style != -1)
      {
        FontStyle[] fontStyles = FontStyle.values();
        fontStyle = fontStyles[style];
      }
    }

    fontStyle.applyToView(this);
  }
}
