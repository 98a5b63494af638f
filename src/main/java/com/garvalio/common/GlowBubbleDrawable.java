/*
 * Draws a rounded, filled bubble holding one or two horizontally centred text lines, sized from
 * dimension resources. The constructor reads the corner radius, paddings and text size, and sets
 * the height for one line. setText splits the text at its first newline, ellipsizes each line to
 * the text width, stores each line's x offset and recomputes the height. draw then uses those
 * offsets with the current bounds. Until setText runs, only an empty first line is drawn.
 */
package com.garvalio.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.garvalio.DimenIds;
import com.garvalio.StyleIds;

public class GlowBubbleDrawable extends Drawable {

	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF bubbleRect = new RectF();
	private float cornerRadius;
	private String firstLine, secondLine;
	/**
	 * Intrinsic height: font spacing plus both paddings; for example spacing 20, top 4 and bottom
	 * 6 give 30.
	 */
	private int height;
	/**
	 * Offsets from the left of the bounds, set by setText; both stay 0 before it runs.
	 */
	private int line1X, line2X;
	private int textWidth;
	private TextPaint textPaint;
	private int topPadding, bottomPadding;
	private float baselineOffset;

	public GlowBubbleDrawable(Context ctx, int fill, int text, int maxWidth) {
		Resources res = ctx.getResources();

		cornerRadius = res.getDimension(DimenIds.glow_bubble_corner);
		topPadding = res.getDimensionPixelSize(DimenIds.glow_bubble_top);
		bottomPadding = res.getDimensionPixelSize(DimenIds.glow_bubble_bottom);
		baselineOffset = 0;
		firstLine = "";

		// Keeps text out of the rounded corners: maxWidth 200 with a corner radius of 8 leaves
		// 184. getIntrinsicWidth adds the corners back to this narrower width.
		textWidth = maxWidth - (int) (cornerRadius * 2);
		fillPaint.setStyle(Paint.Style.FILL);
		textPaint = SailUtils.createTextPaint(ctx, StyleIds.TextAppearance_TextBubble);
		textPaint.setTextSize(res.getDimension(DimenIds.glow_bubble_textsize));

		height = (int) (textPaint.getFontSpacing()) + topPadding + bottomPadding;

		setColors(text, fill);
	}

	@Override
	public void draw(Canvas c) {
		Rect drawRect = getBounds();
		// The fill stops bottomPadding above the bounds' bottom, so the reserved bottom space
		// stays unpainted.
		bubbleRect.set(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom - bottomPadding);
		c.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, fillPaint);

		// Moves the baseline below the top padding by the font ascent, which is negative, so the
		// glyph tops sit at the padding line.
		int line1Y = (int) (drawRect.top + (baselineOffset / 2) - textPaint.ascent() + topPadding);

		c.drawText(firstLine, drawRect.left + line1X, line1Y, textPaint);
		if (!TextUtils.isEmpty(secondLine)) {
			// The second baseline sits 0.8 font spacings below the first, which matches the 1.8
			// factor used for the two-line height.
			line1Y += (int) (textPaint.getFontSpacing() * 0.8f);
			c.drawText(secondLine, drawRect.left + line2X, line1Y, textPaint);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public int getIntrinsicWidth() {
		return textWidth + (int) (cornerRadius * 2);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// Only the fill takes the alpha; the text paint keeps its own.
		fillPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	public void setColors(int text, int fill) {
		textPaint.setColor(text);
		fillPaint.setColor(fill);
	}

	public void setText(String text) {
		int pos = text.indexOf('\n');
		// The test is pos > 0, so text that begins with a newline is kept as one line, newline
		// included.
		if (pos > 0) {
			firstLine = text.substring(0, pos);
			secondLine = text.substring(pos + 1);
		} else {
			firstLine = text;
			secondLine = null;
		}
		if (TextUtils.isEmpty(secondLine)) {
			height = (int) (textPaint.getFontSpacing()) + topPadding + bottomPadding;
		} else {
			// With spacing 20 and paddings 4 and 6 this gives 36 + 10 = 46.
			height = (int) (textPaint.getFontSpacing() * 1.8f) + topPadding + bottomPadding;
		}
		firstLine = TextUtils.ellipsize(firstLine, textPaint, textWidth, TextUtils.TruncateAt.END).toString();
		// Centred in the text width, past the left corner: 184 wide with text measuring 100 and a
		// corner radius of 8 gives an offset of 50.
		line1X = (int) ((textWidth - textPaint.measureText(firstLine)) / 2 + cornerRadius);
		if (!TextUtils.isEmpty(secondLine)) {
			secondLine = TextUtils.ellipsize(secondLine, textPaint, textWidth, TextUtils.TruncateAt.END).toString();
			line2X = (int) ((textWidth - textPaint.measureText(secondLine)) / 2 + cornerRadius);
		}
	}
}
