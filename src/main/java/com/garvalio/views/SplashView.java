/*
 * Draws an animated splash screen: the app name and version at the top, then four title words
 * revealed one per fade, then a description shown in a child EditText built from string resources
 * as HTML. The stage counter drives the sequence, and each dispatchDraw advances it only when the
 * fade counter is idle. Measurement builds the description once to size the view and then empties
 * it until stage 6 fills it again. onFinishInflate must run first to create the paint, helper and
 * description view that drawing and measuring use.
 */
package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;

import com.garvalio.common.ViewAnimator;
import com.garvalio.common.AppUtils;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.ViewIds;
import com.garvalio.StyleIds;

public class SplashView extends ViewGroup {
  private int[] headerTextIds;
  private int[] bodyTextIds;
  private int[] footerTextIds;
  private String versionName;
  private boolean bulleted;
  private int topOffset;

  /**
   * 0 starts the first fade; 1 to 4 each fade in one word; 5 starts the counter from 255; 6 loads
   * and animates the description; 8 and above draws the children instead of the words.
   */
  private int stage = 0;
  private FormRenderer layoutHelper;
  private int measuredWidth, measuredHeight;
  private EditText descriptionView;
  private int maxHeight;

  private ViewAnimator fader;
  private ViewAnimator.CounterAnimation fadeState = new ViewAnimator.CounterAnimation();
  private Paint paint;

  public SplashView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private String formatBullets(String str) {
    int seg;
    String line;
    StringBuilder result = new StringBuilder();
    String[] lines = str.split("<br>");
    for(seg = 0; seg < lines.length; seg++) {
      line = lines[seg].trim();
      if (line.length() > 0) {
        if (line.charAt(0) != '<') {
          result.append("\t\u2022\t");
          result.append(line);
        } else {
          // Lines that already start with markup are kept as they are, without a line break
          result.append(line);
          continue;
        }
      }
      result.append("<br>");
    }
    return result.toString();
  }

  /**
   * Centers the pair using the width at the base size, then draws word1 bold at 3 points larger
   * and word2 at the base size directly after it on one baseline. When draw is false the paint
   * keeps whatever alpha it has. Returns y advanced by the enlarged bold font's spacing.
   */
  private int drawStageWord(Canvas canvas, String word1, String word2, boolean draw, int y) {
    if (draw) {
      paint.setAlpha(fadeState.getCount());
    }
    String title = word1 + word2;
    int x = layoutHelper.getCenteredX(paint, title, getWidth());
    float size = paint.getTextSize();
    Typeface typeface = paint.getTypeface();
    paint.setTextSize(size + 3f);
    paint.setTypeface(Typeface.DEFAULT_BOLD);
    int nextY = (int) paint.getFontSpacing() + y;
    // y is the top of the line; ascent is negative, so subtracting it moves down to the baseline.
    float baseline = (int) (y - paint.ascent());
    canvas.drawText(word1, x, baseline, paint);
    x = (int) (x + paint.measureText(word1));
    paint.setTextSize(size);
    paint.setTypeface(typeface);
    canvas.drawText(word2, x, baseline, paint);
    return nextY;
  }

  /**
   * Blank or single-space strings are skipped in all three groups; bulleted body strings carry
   * their own breaks from formatBullets, and "<p>" follows the body only when body ids exist.
   */
  private void refreshText() {
    int i;
    String line;
    Resources res = getResources();
    StringBuilder sb = new StringBuilder();
    if (headerTextIds != null && headerTextIds.length > 0) {
      for(i = 0; i < headerTextIds.length; i++) {
        line = res.getString(headerTextIds[i]);
        if (!TextUtils.isEmpty(line) && !line.equals(" ")) {
          sb.append(line + "<br>");
        }
      }
    }
    if (bodyTextIds != null && bodyTextIds.length > 0) {
      for(i = 0; i < bodyTextIds.length; i++) {
        line = res.getString(bodyTextIds[i]);
        if (!TextUtils.isEmpty(line) && !line.equals(" ")) {
          if (bulleted) {
            line = formatBullets(line);
            sb.append(line);
          } else {
            sb.append(line + "<br>");
          }
        }
      }
      sb.append("<p>");
    }
    if (footerTextIds != null && footerTextIds.length > 0) {
      for(i = 0; i < footerTextIds.length; i++) {
        line = res.getString(footerTextIds[i]);
        if (!TextUtils.isEmpty(line) && !line.equals(" ")) {
          sb.append(line + "<br>");
        }
      }
    }
    line = sb.toString();
    descriptionView.setText(Html.fromHtml(line, layoutHelper.getImageGetter(), null));
    Linkify.addLinks(descriptionView, Linkify.ALL);
  }

  /**
   * Maps the text in at an exact width, capped at maxHeight, and caches the size before clearing
   * it; maxHeight is 0 until setMaxHeight is called, which caps the height at 0.
   */
  private void measureDescription(int widthSize) {
    refreshText();
    descriptionView.setMaxHeight(maxHeight);
    descriptionView.measure(
      MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), 
      MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
    );
    measuredWidth = descriptionView.getMeasuredWidth();
    measuredHeight = descriptionView.getMeasuredHeight();  
    descriptionView.setText("");
  }


  @Override
  protected void dispatchDraw(Canvas canvas) {
    // With a margin of 40 the top spacing is 10 and the side inset 20.
    int offset = layoutHelper.getPdfLayoutMargin();
    int spacing = offset / 4;
    int windowWidth = getWidth();
    int x = offset / 2;
    String appTitle = AppUtils.getAppType(getContext()).getDisplayName();
    canvas.drawText(appTitle, x, spacing - paint.ascent(), paint);
    layoutHelper.drawTextRightAligned(canvas, "Version " + versionName, paint, windowWidth - x, spacing);

    // The side inset is added as an extra gap: with spacing 10, font spacing 20 and x 20, the
    // first word starts at y = 50.
    int y = (int) (spacing + (paint.getFontSpacing() + x));
    // Stages 1-4 reveal the title words one at a time; from stage 6 on the description is shown
    if (stage < 8) {
      if (stage >= 1) {
        y = drawStageWord(canvas, "S", "imple", stage == 1 || stage >= 6, y);
      }
      if (stage > 1) {
        y = drawStageWord(canvas, "A", "ccount", stage == 2 || stage >= 6, y);
      }
      if (stage > 2) {
        y = drawStageWord(canvas, "I", "nformation", stage == 3 || stage >= 6, y);
      }
      if (stage > 3) {
        y = drawStageWord(canvas, "L", "ayout", stage == 4 || stage >= 6, y);
      }
    }

    if (stage > 5) {
      if (stage == 6) {
        stage++;
        refreshText();
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(500);
        descriptionView.startAnimation(anim);
      }
    }
    // A stage advances only once its fade has finished; stages below 5 restart the counter at 0
    // toward 255 over 400, stage 5 starts it at 255 for 500, and stage 7 simply moves on to 8.
    if (stage < 8) {
      if (!fadeState.isRunning()) {
        if (stage == 5) {
          fadeState.setCount(255);
          fader.addCounterAnimation(fadeState, 500);
        } else if (stage < 5) {
          fadeState.setCount(0);
          fader.addCounterRangeAnimation(fadeState, 255, 400);
        }
        stage++;
      }
    }
    // Resets the alpha so that the next frame's name and version are drawn opaque.
    paint.setAlpha(255);
    fader.scheduleIfNeeded();
    // The description child is drawn only from stage 8, after the stage-6 fade has completed.
    if (stage > 7) {
      super.dispatchDraw(canvas);
    }
  }

  /**
   * fastForward jumps straight to stage 6, skipping the word reveal; the text ids are read on
   * first measure and again at stage 6, so they need to be set before measurement to affect the
   * size.
   */
  public void setContent(
    String versionName,
    int[] headerTextIds, 
    int[] bodyTextIds,
    int[] footerTextIds,
    boolean fastForward,
    boolean bulleted
  ) {
    this.versionName = versionName;
    this.headerTextIds = headerTextIds;
    this.bodyTextIds = bodyTextIds;
    this.footerTextIds = footerTextIds;
    this.bulleted = bulleted;
    if (fastForward) {
      stage = 6;
    }
  }

  @Override
  protected void onFinishInflate() {

    // The cast throws ClassCastException if the view is inflated with a context that is not an
    // Activity.
    Activity activity = (Activity)getContext();
    layoutHelper = FormRenderer.getInstance();
    fader = new ViewAnimator(this);

    paint = SailUtils.createPaint(activity, StyleIds.TextAppearance_SplashLabel);
    
    descriptionView = (EditText)findViewById(ViewIds.splash_description);
    // Reserves twice the layout margin at the top for the name and version line; onLayout places
    // the description below it.
    topOffset = layoutHelper.getPdfLayoutMargin() * 2;
    super.onFinishInflate();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The description spans the full width from topOffset down to the bottom edge.
    descriptionView.layout(0, topOffset, r - l, b - t);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measures once and caches: after a non-zero width is stored, later width specs are ignored,
    // and a zero result triggers a fresh measure on every pass.
    if (measuredWidth == 0) {
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      measureDescription(widthSize);
    }
    setMeasuredDimension(measuredWidth, measuredHeight + topOffset);
  }

  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
  }


}
