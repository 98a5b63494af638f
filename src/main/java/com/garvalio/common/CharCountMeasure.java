/*
 * Measures text by counting characters instead of pixels, so every width is a character count
 * checked against the spec size kept by SpanMeasure.
 */
package com.garvalio.common;

import android.content.Context;

/**
 * This measure takes the width of text to be its count of characters.
 */
public class CharCountMeasure extends SpanMeasure {

    public CharCountMeasure(Context context, int baseSize, int widthRatio) {
        super(context, baseSize, widthRatio);
    }

    @Override
    public int computeLineWidth(TextWrapper.Line line, int lineMax, float fontSize, int spanWidth) {
        // The width is the characters left from the line start to lineMax, capped by spanWidth;
        // for example lineMax 30, start 10 and spanWidth 15 give min(15, 20) = 15.
        return Math.min(spanWidth, lineMax - line.getStart());
    }

    @Override
    public int measureSpan(int spanWidth) {
        // Spans add no height in this measure.
        return 0;
    }

    @Override
    public int measureRange(String source, int start, int end) {
        return end - start;
    }

    @Override
    public float measureRangeF(String source, int text, int limit) {
        // Same count as measureRange, returned as a float.
        return limit - text;
    }

    @Override
    public int measureTextWidth(String text) {
        // Null counts as zero characters.
        return text != null ? text.length() : 0;
    }

    @Override
    public boolean consumeRest(TextWrapper.Line line) {
        // An empty or inverted range gets width 0 and never overflows.
        if (line.getStart() >= line.getEnd()) {
            line.setWidth(0);
            return false;
        } else {
            int width = line.getEnd() - line.getStart();
            line.setWidth(width);
            // Overflow means more characters than the spec size; for example start 4, end 20 and
            // spec size 12 give width 16, so true.
            return width > getSpecSize();
        }
    }

    @Override
    public boolean overflows(TextWrapper.Line line, int spaceGoal) {
        boolean rest;
        if (line.getStart() >= spaceGoal) {
            rest = false;
        } else {
            // Counts the characters from the line start to spaceGoal; for example start 5, goal 15
            // and spec size 12 give 10, so no overflow.
            rest = (spaceGoal - line.getStart()) > getSpecSize();
        }
        return rest;
    }

    @Override
    public void applyTextScale(FontScale scale, float textSize) {
        // Nothing.
    }

}
