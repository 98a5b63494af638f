package com.garvalio.common;

import android.content.Context;
import android.text.TextPaint;

/**
 * A TextPaint is required to measure the lines in most forms where text is involved. This
 * measure contains an instance of the TextPaint and implemenentations to use when wrapping
 * text in a line.
 */
public class TextPaintMeasure extends SpanMeasure {

    private final TextPaint paint;

    public TextPaintMeasure(Context context, TextPaint paint, int baseSize, int widthRatio) {
        super(context, baseSize, widthRatio);
        this.paint = paint;
        paint.getTextSize();
    }

    public TextPaint getPaint() {
        return paint;
    }

    public void restoreColor(int color) {
        paint.setColor(color);
    }


    @Override
    public int computeLineWidth(TextWrapper.Line line, int lineMax, float fontSize, int spanWidth) {
        // Example: lineMax 60, start 20, fontSize 10, spanWidth 5 gives 40 / 10 * 5 = 20, less 2
        // is 18. Never below 2.
        return Math.max(2, (int)((lineMax - line.getStart()) / fontSize * spanWidth) - 2);
    }

    @Override
    public int measureSpan(int spanWidth) {
        if (spanWidth > 0) {
            float fontHeight = FormRenderer.getFontHeight(paint);
            // Example: spanWidth 3, font height 20 gives 60 + 5 = 65.
            return (int) ((spanWidth * fontHeight) + fontHeight/4);
        }
        return 0;
    }

    @Override
    public int measureRange(String source, int start, int end) {
        // The +1 covers the truncated fraction. Every measure here adds it, so widths compare
        // alike.
        return ((int) paint.measureText(source, start, end)) + 1;
    }

    @Override
    public float measureRangeF(String source, int text, int limit) {
        return paint.measureText(source, text, limit) + 1.0F;
    }

    @Override
    public int measureTextWidth(String text) {
        return ((int) paint.measureText(text)) + 1;
    }

    /**
     * Assumes the {@link com.garvalio.common.SpanMeasure#getSpecSize} has not changed.
     * @return true if the line overflowed.
     */
    @Override
    public boolean consumeRest(TextWrapper.Line line) {
        if (line.getStart() >= line.getEnd()) {
            line.setWidth(0);
            return false;
        } else {
            // Compared against the current spec, which must be the one the line was wrapped with.
            float width = paint.measureText(line.getSource(), line.getStart(), line.getEnd());
            width += 1;
            line.setWidth(width);
            return width > getSpecSize();
        }
    }

    @Override
    public boolean overflows(TextWrapper.Line line, int spaceGoal) {
        boolean rest;
        if (line.getStart() >= spaceGoal) {
            rest = false;
        } else {
            float width = paint.measureText(line.getSource(), line.getStart(), spaceGoal) + 1;
            // Determine if the text taken to spaceGoal overflowed.
            rest = width > getSpecSize();
        }
        return rest;
    }

    @Override
    public void applyTextScale(FontScale scale, float textSize) {
        // Sets the size on the paint passed to the constructor, so every holder of that paint sees
        // it.
        paint.setTextSize(scale.getScale(textSize));
    }

    /**
     * Returns the previous color so the caller can restore it.
     */
    public int swapColor(int color) {
        int oldColor = paint.getColor();
        paint.setColor(color);
        return oldColor;
    }
}
