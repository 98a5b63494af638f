package com.garvalio.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;

/**
 * Draws a camera placeholder: the bounds are filled with the background color, then a translucent
 * white camera outline is centered on top.
 */
public class CameraFrameDrawable extends Drawable {

  private float maxWidth;
  private float minLine;
  private int backgroundColor;
  private RectF frameRect = new RectF();
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public CameraFrameDrawable(Context context) {
    super();
    Resources res = context.getResources();
    backgroundColor = res.getColor(ColorIds.picture_background);
    maxWidth = res.getDimension(DimenIds.camera_drawable_maxwidth);
    minLine = res.getDimension(DimenIds.camera_drawable_minline);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();

    // determine the size of a framed 7 x 5 image with a camera border
    float width = bounds.width();
    float height = bounds.height();
    float bWidth, bHeight;
    // The frame keeps a 1.4 : 1 (7 x 5) ratio. For example, bounds 1000 x 600 with maxWidth 700
    // give bHeight = min(500, 420) = 420 and bWidth = 588.
    if (width > height) {
      // limit the frame to the maximum width and to 70% of the height
      bHeight = Math.min(maxWidth / 1.4f, height * 0.7f);
      bWidth = bHeight * 1.4f;
    } else {
      bWidth = Math.min(maxWidth, width * 0.7f);
      bHeight = bWidth / 1.4f;
    }

    // center the frame and fill the background
    float bRectWidth = (width - bWidth) / 2f;
    float bRectHeight = (height - bHeight) / 2f;
    frameRect.set(bounds.left + bRectWidth, bounds.top + bRectHeight, bounds.left + (width - bRectWidth),
        bounds.top + (height - bRectHeight));
    paint.setColor(backgroundColor);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    canvas.drawRect(bounds, paint);

    // draw the camera frame
    paint.setColor(Color.WHITE);
    // The stroke is a twelfth of the frame width, never thinner than minLine; 588 / 12 gives 49.
    float strokeWidth = Math.max(minLine, bWidth / 12f);
    paint.setStrokeWidth(strokeWidth);
    paint.setStyle(Paint.Style.STROKE);
    // This must come after setColor, which replaces the alpha with the color's own. 0x78 is 120 of
    // 255, about 47%.
    paint.setAlpha(0x78);
    canvas.drawRect(frameRect, paint);

    // draw the lens in the middle of the frame
    paint.setStrokeWidth(strokeWidth / 2f);
    // The lens is lowered by half a stroke and its radius is kept two strokes inside half the
    // frame height.
    canvas.drawCircle(frameRect.centerX(), frameRect.centerY() + strokeWidth / 2f,
        frameRect.height() / 2f - 2f * strokeWidth, paint);

    // draw the flash near the top right corner of the frame
    paint.setStrokeWidth(strokeWidth / 3f);
    float flashTop = frameRect.top + strokeWidth;
    float flashRight = frameRect.right - strokeWidth * 1.5f;
    // frameRect is reused for the flash, so the lens must be drawn first. The flash is a tenth of
    // the frame's width and height, inset from the top right by one and one and a half strokes.
    frameRect.set(flashRight - frameRect.width() / 10f,
        flashTop,
        flashRight,
        frameRect.height() / 10f + flashTop);
    canvas.drawRect(frameRect, paint);
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }

  @Override
  public int getOpacity() {
    // The whole bounds are filled with the background color before anything else is drawn.
    return PixelFormat.OPAQUE;
  }

}
