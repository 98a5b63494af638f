/*
 * A TextView that shrinks its text during measuring so the text fits the offered width across up
 * to maxLines lines. initFont reads the font and line count and builds a measuring Paint with the
 * same typeface. It also records the base and minimum sizes in dp. onMeasure passes the offered
 * width to fitTextSize and applies the result before the normal measure.
 */
package com.garvalio.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.StyleableIds;
import com.garvalio.common.FormRenderer;

public class SFResizeTextView extends TextView
{
  private Paint measurePaint;
  private float minTextSize;
  private float baseTextSize;
  private int maxLines = 2;

  private int attempt;

  public SFResizeTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initFont(context, attrs);
  }

  /**
   * For n lines the budget is n times the width. Sizes step down from the base in fifths of (base
   * minus min), and the first size that fits is returned less half a step. For example, base 20,
   * min 10 and 300px wide: 20 measures 350px and fails, 18 fits, so the result is 17. If nothing
   * fits, the next line count is tried with min lowered by 2. If every count fails, the lowered
   * min is returned.
   */
  private float fitTextSize(int windowWidth)
  {
    String text = getText().toString();

    float minSize = minTextSize;

    attempt = 1;
    while (attempt <= maxLines)
    {
      float testTextSize = baseTextSize;
      float availableTextSpace = attempt * windowWidth;
      float incrementSize = (baseTextSize - minSize) / 5; // allow 5 attempt to figure proper textSize

      while (testTextSize > minSize)
      {
        // Sizes are kept in dp, so they are scaled by density to compare pixel widths with
        // windowWidth.
        measurePaint.setTextSize(testTextSize * FormRenderer.getInstance().getDensity());
        float measureTextWidth = measurePaint.measureText(text);

        if (measureTextWidth <= availableTextSpace)
        {
          return testTextSize - incrementSize / 2;
        }

        testTextSize -= incrementSize;
      }

      attempt += 1;
      minSize -= 2;
    }

    return minSize;

  }

  private void initFont(Context context, AttributeSet attrs)
  {
    minTextSize = (float) getResources().getDimensionPixelSize(DimenIds.minSFTextSize)
        / FormRenderer.getInstance().getDensity();
    Typeface tf;

    FontStyle fontStyle = FontStyle.REGULAR;

    if (attrs != null)
    {
      TypedArray ta = context.obtainStyledAttributes(attrs, StyleableIds.SFFont);
      int style = ta.getInt(StyleableIds.SFFont_fonts, -1);
      maxLines = ta.getInt(StyleableIds.SFFont_maxTvLines, 2);
      ta.hasValue(StyleableIds.MinTextSize_min_width);

      ta.recycle();

      if (style != -1)
      {
        FontStyle[] fontStyles = FontStyle.values();
        fontStyle = fontStyles[style];
      }
    }

    tf = fontStyle.applyToView(this);

    measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    measurePaint.setTypeface(tf);

    // Captured once, from the XML size, so the setTextSize calls in onMeasure never move the
    // starting point.
    baseTextSize = getTextSize() / FormRenderer.getInstance().getDensity();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int windowWidth = MeasureSpec.getSize(widthMeasureSpec);
    float newSize = fitTextSize(windowWidth);
    // Set before super.onMeasure so the measured height reflects the fitted size.
    setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }



}
