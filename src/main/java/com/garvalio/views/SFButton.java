/*
 * A Button that paints one of two state drawables over itself, chosen by whether it is pressed or
 * selected. Its padding is raised to at least the minimums given in the resources. When it is
 * disabled it switches to grey text on a light grey background. When re-enabled it restores either
 * the colour given to setColor or a resource background. The static drawShadow paints a fill and
 * shadow edges onto any canvas passed to it.
 */
package com.garvalio.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.common.FormRenderer;

public class SFButton extends Button
{
  private Drawable upDrawable;
  private Drawable downDrawable;
  /**
   * Holds the colour passed to setColor; setEnabled checks hasBackgroundColor to choose between
   * restoring this colour and restoring the resource background.
   */
  private int backgroundColor = -1;
  private boolean hasBackgroundColor = false;
  /**
   * Text colour captured at the moment the button is disabled. It is written back on re-enable
   * only when setColor has been called.
   */
  private int savedTextColor = -1;

  public SFButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    loadResources(context);
  }

  private void loadResources(Context context)
  {
    Resources res = context.getResources();
    res.getDimension(DimenIds.buttonShadow);

    upDrawable = res.getDrawable(DrawableIds.sfbutton_up);    
    downDrawable = res.getDrawable(DrawableIds.sfbutton_dn);
    
    int topBottomPad = res.getDimensionPixelSize(DimenIds.sfButtonPaddingTopBottom);
    int leftRightPad = res.getDimensionPixelSize(DimenIds.sfButtonPaddingLeftRight);
    
    // Each side keeps the larger of the XML padding and the resource minimum. For example, XML
    // left padding 4px with a 12px minimum gives 12px, while 20px stays 20px.
    int leftPadding = Math.max(getPaddingLeft(), leftRightPad);
    int topPadding = Math.max(getPaddingTop(), topBottomPad);
    int rightPadding = Math.max(getPaddingRight(), leftRightPad);
    int bottomPadding = Math.max(getPaddingBottom(), topBottomPad);

    setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
  }

  @Override
  protected void drawableStateChanged()
  {
    // onDraw chooses its drawable from isPressed and isSelected, so any state change must force a
    // redraw.
    invalidate();
    super.drawableStateChanged();
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    // The bounds are reset on every draw so the drawable follows size changes.
    if (isPressed() || isSelected())
    {
      downDrawable.setBounds(0, 0, getWidth(), getHeight());
      downDrawable.draw(canvas);
    }
    else
    {
      upDrawable.setBounds(0, 0, getWidth(), getHeight());
      upDrawable.draw(canvas);
    }
  }

  public void setColor(int color)
  {
    backgroundColor = color;
    hasBackgroundColor = true;
    setBackgroundColor(color);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // Repeated calls with the current state do nothing. Without this, a second disable would save
    // the grey as savedTextColor.
    if (enabled != isEnabled())
    {
      super.setEnabled(enabled);
      if (!enabled)
      {
        savedTextColor = getCurrentTextColor();
        setTextColor(Color.GRAY);
        setBackgroundColor(Color.LTGRAY);
      }
      else
      {
        // Without a prior setColor, re-enabling applies the resource background and text colour
        // list, not whatever colours were in effect before disabling.
        if (hasBackgroundColor)
        {
          setBackgroundColor(backgroundColor);
          setTextColor(savedTextColor);
        }
        else
        {
          setBackgroundResource(DrawableIds.tabview_states);
          setTextColor(getResources().getColorStateList(ColorIds.tabview_text_colors));
        }
      }
    }
  }

  public static void drawShadow(Context context, Canvas canvas, Rect bounds, int insetsColor)
  {
    // The whole canvas is filled first, so the bounds only position the edges.
    canvas.drawColor(insetsColor);

    Resources res = context.getResources();

    final float shadowInset = res.getDimension(DimenIds.buttonShadow);
    final float halfShadow = shadowInset / 2;

    final float top = shadowInset;
    final float left = shadowInset;
    // The lines are shadowInset thick and centred half a thickness in from the edge. For example,
    // a 4px inset with bottom 100 and right 200 draws at y=98 and x=198, starting from 4.
    final float bottom = bounds.bottom - halfShadow;
    final float right = bounds.right - halfShadow;

    Paint paint = FormRenderer.getInstance().getRingPaint(Color.BLACK, shadowInset, 80);
    canvas.drawLine(left, bottom, right, bottom, paint);
    canvas.drawLine(right, top, right, bottom, paint);

    // Alpha is set after setColor because setColor replaces the alpha with that of the opaque
    // white.
    paint.setColor(Color.WHITE);
    paint.setAlpha(80);
    canvas.drawLine(left, bottom, right, bottom, paint);
    // This right edge stops at bottom minus the full inset, 96 in the example above.
    canvas.drawLine(right, top, right, bounds.bottom - shadowInset, paint);
  }

}
