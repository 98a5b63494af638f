/*
 * Draws one inline math token inside Android text as a padded label, with an optional background,
 * whose colour, background and text size come from its SpanType. Layout calls getSize first, which
 * measures the label and stores its width and height. draw then uses those stored values to place
 * the background and the text. The label is either the fixed string given at construction or, when
 * that string is empty, a slice of the spanned characters.
 */
package com.garvalio.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;

import com.garvalio.DimenIds;

/**
 * A Span to contain mathematical entities.
 */
public final class MathSpan extends DynamicDrawableSpan {
	
	private final Paint paint;
	private final Paint.FontMetricsInt fontMetrics;
	/**
	 * Taken from the background drawable when there is one, otherwise a horizontal-only pad from a
	 * dimension resource.
	 */
	private final Rect padding;
	private final String text;
	private final SpanType type;
	private int width;
	private int height;
	/**
	 * Stays 0 when the type has no size resource, which makes applyTextSize fall back to the
	 * surrounding text's size.
	 */
	private float textSize;
	private Drawable drawable;
	
	public MathSpan(Context context, SpanType spanType, String txt) {
		super(ALIGN_BASELINE);
		type = spanType;
		text = txt;
		padding = new Rect();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fontMetrics = new Paint.FontMetricsInt();
		
		Resources resources = context.getResources();
		if (type.getBackground() != -1) {
			drawable = context.getResources().getDrawable(type.getBackground());
			drawable.getPadding(padding);
		} else {
			int pad = resources.getDimensionPixelSize(DimenIds.mathPadding);
			padding.set(pad, 0, pad, 0);
		}
		if (type.getTextSizeRes() != -1) {
			textSize = resources.getDimension(type.getTextSizeRes());
		}
		paint.setColor(resources.getColor(type.getTextColor()));
		
		if (type == SpanType.HINT) {
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
		}
	}
	
	/**
	 * Configures and returns this span's own Paint. Colour and typeface set in the constructor are
	 * kept, and only the size follows either the resource or the caller's paint.
	 */
	private Paint applyTextSize(Paint paint_) {
		if (textSize != 0) {
			paint.setTextSize(textSize);
		} else {
			paint.setTextSize(paint_.getTextSize());
		}
		return paint;
	}
	
	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint_) {
		final Paint p = applyTextSize(paint_);
		p.getFontMetricsInt(fontMetrics);
		
		// Centres the label box vertically in the line; for example, top 0, bottom 40 and height
		// 30 give transY 5.
		int transY = top + (bottom - top - height) / 2;
		if (drawable != null) {
			int transX = (int) x;
			drawable.setBounds(transX, transY, transX + width,
					transY + height);
			drawable.draw(canvas);
		}
		
		// fontMetrics.top is negative, so subtracting it puts the baseline low enough that the
		// tallest glyphs start just below the top padding.
		int textY = transY + padding.top - fontMetrics.top;
		switch (type) {
			case COMMAND:
			{
				int textX = (int) x + padding.left;
				String txt = text.subSequence(start, end).toString();
				canvas.drawText(txt, textX, textY, p);
				break;
			}
			
			case HINT:
			case FIELD:
			case BUBBLE:
			case VARIABLE:
			case STRING_VAR:
			{
				int textX = (int) x + padding.left;
				canvas.drawText(this.text, textX, textY, p);
				break;
			}
			
			case OPERATOR:
				if (TextUtils.isEmpty(this.text)) {
					int textX = (int) x + padding.left;
					// Without fixed text, the first and last characters of the span are dropped,
					// so a span over five characters draws the middle three.
					String txt = text.subSequence(start + 1, end - 1).toString();
					canvas.drawText(txt, textX, textY, p);
				} else {
					int textX = (int) x + padding.left;
					canvas.drawText(this.text, textX, textY, p);
				}
				break;
		}
	}
	
	@Override
	public Drawable getDrawable() {
		return drawable;
	}
	
	@Override
	public int getSize(Paint paint_, CharSequence text_, int start, int end,
			Paint.FontMetricsInt fontMetrics_) {
		final Paint p = applyTextSize(paint_);
		
		switch (type) {
			case COMMAND:
				{
					width = padding.left + (int)p.measureText(text_.subSequence(start, end).toString()) + padding.right;
				}
				break;
			
			case HINT:
			case OPERATOR:
			case FIELD:
			case BUBBLE:
			case VARIABLE:
				if (TextUtils.isEmpty(this.text)) {
					width = padding.left + (int)p.measureText(text_.subSequence(start + 1, end - 1).toString()) + padding.right;
				} else {
					width = padding.left + (int)p.measureText(this.text) + padding.right;
				}
				break;
			
			case STRING_VAR:
				// String variables carry a two-character prefix in the source text.
				if (TextUtils.isEmpty(this.text)) {
					width = padding.left + (int)p.measureText(text_.subSequence(start + 2, end - 1).toString()) + padding.right;
				} else {
					width = padding.left + (int)p.measureText(this.text) + padding.right;
				}
				break;
		}
		
		p.getFontMetricsInt(fontMetrics_);
		p.getFontMetricsInt(fontMetrics);
		// Stored for draw, which uses it to size the background and centre the box.
		height = padding.top + (fontMetrics.bottom - fontMetrics.top) + padding.bottom;
		
		return width;
	}
}
