/*
 * Draws a hue bar as a bitmap gradient across the full hue range, with a thumb centered on the
 * current progress. The bitmap is rebuilt in onLayout when the size changes. onDraw replaces the
 * SeekBar's own drawing and uses that bitmap, so layout must happen before the first draw.
 */
package com.garvalio.dialogs.colorPicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.garvalio.DrawableIds;

public class ColorSeekBar extends SeekBar
{
	private Drawable thumb;
	private Bitmap gradientBitmap;

	public ColorSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadThumb(context);
	}

	private void loadThumb(Context context) {
		thumb = context.getResources().getDrawable(DrawableIds.thumb_color_seek);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(gradientBitmap, 0, 0, null);
		// For example, progress 180 of max 360 on a 600 px bar puts the thumb center at 300; the
		// thumb is as wide as the bar is tall.
		int thumbX = (int)((getProgress() / (float)getMax()) * getWidth());
		int height = getHeight();
		thumb.setBounds(thumbX - height/2, 0, thumbX + height/2, height);
		thumb.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			int width = right - left;
			int height = bottom - top;
			thumb.setBounds(0, 0, height/2, height);
			if (null == gradientBitmap || gradientBitmap.getWidth() != width || gradientBitmap.getHeight() != height)
				gradientBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// horizontal hue gradient over the full 0..360 range
			float[] hsv = new float[3];
			// Each pixel column gets its own hue at full saturation and 0.8 brightness; for
			// example, a 720 px bar gives half a degree per pixel.
			float s = 360f / width;
			for (int i=0; i<width; ++i) {
				hsv[0] = i * s;
				hsv[1] = 1f;
				hsv[2] = 0.8f;
				int color = Color.HSVToColor(hsv);
				for (int j=0; j<height; ++j) {
					gradientBitmap.setPixel(i, j, color);
				}
			}
		}
	}
}
