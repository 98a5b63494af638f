package com.garvalio.common;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.RowView;

import java.util.ArrayList;

/**
 * Wrapping text is difficult when each item expects a different number of lines per row.
 * This class stores the wrapped lines of a text item so they can be measured or drawn.
 * Borrowing from pdf terminology, we will break the process into measure/layout/draw.
 */
public class TextWrapper {
    private String text;
    private ArrayList<Line> lines = new ArrayList<Line>();

    /**
     * Flags that the lines must be wrapped again before they are drawn or appended.
     */
    private boolean needsRewrap;
    /**
     * Zero means not yet measured; getMaxWidth then recomputes it from the lines.
     */
    private float width = 0;
    /**
     * -1 until measured or laid out; setText resets it.
     */
    private int lineCount = -1;

    /**
     * applyWrapType treats NO_WRAP like NORMAL; the line limit there comes from the maxLines
     * argument, not from these values.
     */
    public enum WrapType {
        /**
         * Expects a single line.
         */
        NO_WRAP(1),

        /**
         * Wrap lines at spaces, we don't know how many there will be.
         */
        NORMAL(100),

        /**
         * Wrap lines at dashes in a date (not spaces).
         */
        DATE(100),
        /**
         * Wrap lines at spaces and colons.
         */
        TIME(100),

        /**
         * Wrap lines at spaces, dashes and colons.
         */
        TIMESTAMP(100),
        /**
         * Wrap lines at the decimal point.
         */
        DECIMAL(100);

        private final int value;
        private WrapType(int value) {
            this.value = value;
        }

        public int getValue(){
            return value;
        }
    }

    public enum Alignment {LEFT, RIGHT};

    public enum LineBreak {
        /**
         * break a line after the char, the char stays at the end of the top line
         */
        KEEP_TOP_LINE,
        /**
         * break a line before the char, the char starts the next line
         */
        KEEP_NEXT_LINE,
        /**
         * break a line at the char, the char is dropped
         */
        DONT_KEEP
    }

    /**
     * A [start, end) range into the shared source text. setEnd rejects an end past the text or
     * before start with IllegalStateException, so start must be set first.
     */
    public static class Line {
        private int end;
        private boolean ellipsized;
        private final String text;
        private int start;
        private float width;

        Line(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.setEnd(end);
        }

        Line(String text, int start, int end, float width) {
            this.text = text;
            this.start = start;
            this.width = width;
            this.setEnd(end);
        }

        /**
         * Walks back from end to the first index that measure says does not overflow and splits
         * there: this line keeps [start, i), the new line gets [i, oldEnd). If end itself fits,
         * the new line is empty. Lines shorter than two chars are not split.
         */
        private Line breakAtSpace(SpanMeasure measure) {
            Line newLine = null;
            int overflow;
            if (getLength() > 1) {
                overflow = this.end;

                for (int i = overflow; i + 1 > start; --i) {
                    if (!measure.overflows(this, i)) {
                        int oldEnd = this.end;
                        this.setEnd(i);
                        newLine = new Line(text, i, oldEnd);
                        break;
                    }
                }
            }
            return newLine;
        }

        public int draw(PdfWriter writer, Rect dstRect, final int alignment, boolean bold, FontScale textScale, int diffFontSize) {
            return writer.drawTextInRect(dstRect, alignment, bold, textScale, diffFontSize, getText());
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }

        public String getSource() {
            return text;
        }

        public float getWidth() {
            return width;
        }

        public String getText() {
            if (ellipsized) {
                return text.substring(start, end) + "...";
            }
            return text.substring(start, end);
        }

        int getLength() {
            // Counts the three ellipsis chars: start 0, end 10 and ellipsized gives 13.
            return (ellipsized ? end + "...".length() : end) - start;
        }

        public int measure(SpanMeasure measure) {
            // An empty range measures 0 without calling measure.
            if (start >= end) {
                width = 0;
            } else {
                width = measure.measureRange(text, start, end);
            }
            return (int) width;
        }

        public void setEllipsized(boolean ellipsized) {
            this.ellipsized = ellipsized;
        }

        void setEnd(int newEnd) {
            this.end = newEnd;
            if (end > text.length()) {
                throw new IllegalStateException("String [" + text + "] is not " + end);
            }
            if (end < start) {
                throw new IllegalStateException("String [" + text + "] end (" + end + ") less that start(" + start
                        + ")");
            }
        }

        void setWidth(float width) {
            this.width = width;
        }

        public Line splitAtChar(char marker, LineBreak keepFlag) {
            Line newLine = null;
            int overflow = end;
            // The search starts one char before end, and a marker at start is ignored so the top
            // line is never empty. For "12:30" and ':' the lines are "12:" and "30" with
            // KEEP_TOP_LINE, "12" and ":30" with KEEP_NEXT_LINE, and "12" and "30" with DONT_KEEP.
            int i = text.lastIndexOf(marker, overflow - 1);

            if ((i > -1) && (i > start)) {
                switch (keepFlag) {
                    case KEEP_TOP_LINE: {
                        int oldEnd = this.end;
                        this.setEnd(i + 1);
                        newLine = new Line(text, i + 1, oldEnd);
                        break;
                    }
                    case KEEP_NEXT_LINE: {
                        int oldEnd = this.end;
                        this.setEnd(i);
                        newLine = new Line(text, i, oldEnd);
                        break;
                    }
                    case DONT_KEEP: {
                        int oldEnd = this.end;
                        this.setEnd(i);
                        newLine = new Line(text, i + 1, oldEnd);
                        break;
                    }
                    default:
                        break;
                }
            }
            return newLine;
        }

        /**
         * Splits at the last occurrence of the first marker found, or else at a fitting break.
         *
         * @param measure
         * @param markers a string of char markers, tried in order, for example " :" or "."
         * @param keepFlag where the markers go
         * @return the split off remainder, or null when the line was not split
         */
        public Line split(SpanMeasure measure, String markers, LineBreak keepFlag) {
            Line newLine = null;

            // The first marker present anywhere in the range wins, even when a later marker lies
            // further right.
            int inputSize = markers.length();
            for (int i = 0; i < inputSize; ++i) {
                newLine = splitAtChar(markers.charAt(i), keepFlag);
                if (newLine != null) {
                    break;
                }
            }
            if (newLine == null) {
                newLine = breakAtSpace(measure);
            }
            return newLine;
        }

        @Override
        public String toString() {
            // Shows the raw range without any ellipsis.
            return "StartEnd{" + "[" + text.substring(start, end) + "] " + "start=" + start + ", end=" + end + '}';
        }
    }

    public TextWrapper() {
        // Null text is stored as an empty string.
        this.setText(null);
    }

    public TextWrapper(String text) {
        this.setText(text);
    }

    private float applyWrapType(SpanMeasure measure, int maxLines, WrapType wrap) {
        // Only NORMAL and NO_WRAP honour maxLines; the marker-based types split as far as the
        // measure asks.
        switch(wrap){
            case NORMAL:
            case NO_WRAP:
                wrapLines(measure, maxLines);
                break;
            case DATE:
                // split date at dashes
                splitOn(measure, "-", LineBreak.DONT_KEEP);
                break;
            case TIME:
                // split time on colons and spaces
                splitOn(measure, " :", LineBreak.DONT_KEEP);
                break;
            case TIMESTAMP:
                // split timestamp on spaces, dashes and colons
                splitOn(measure, " -:", LineBreak.DONT_KEEP);
                break;
            case DECIMAL:
                // split on decimal point
                splitOn(measure, ".", LineBreak.KEEP_NEXT_LINE);
                break;
            default:
                break;
        }
        lineCount = lines.size();
        return getMaxWidth();
    }

    /**
     * @param measure has the max width, font widths
     * @param maxLines applies max wrapped lines
     */
    private void wrapLines(SpanMeasure measure, int maxLines) {
        lines.clear();
        needsRewrap = false;
        int start = 0;
        int textSize = text.length();

        String ellipsis = "...";
        int ellipsisWidth = 0;

        int availableWidth = measure.getSpecSize();
        int adjustedWidth = availableWidth;

        Line line;
        int spaceAtEnd;

        // For maxLines of at least 1 this always leaves one line or more, an empty one for empty
        // text, so getLine(0) has something to return.
        while (lines.size() < maxLines) {
            line = new Line(text, start, start);
            spaceAtEnd = findBreak(measure, adjustedWidth, line, text, textSize);
            if (spaceAtEnd == 0) {
                if (lines.size() == 0) {
                    lines.add(line);
                }
                break;
            } else {
                // When text remains, the last allowed line is re-broken at the width less the
                // ellipsis and flagged: 100 available with an ellipsis of 12 leaves 88.
                if ((lines.size() + 1 == maxLines) && (line.getEnd() != textSize )) {
                    ellipsisWidth = measure.measureTextWidth(ellipsis);
                    adjustedWidth = availableWidth - ellipsisWidth;
                    spaceAtEnd = findBreak(measure, adjustedWidth, line, text, textSize);
                    line.setEllipsized(true);
                } else {
                    line.setEllipsized(false);
                }
                lines.add(line);
                // spaceAtEnd includes a consumed newline, so the next line starts after it.
                start = start + spaceAtEnd;
                if (start >= textSize) {
                    break;
                }
            }
        }
        lineCount = lines.size();
    }

    /**
     * Finds where the line starting at line.getStart() ends so it fits the given width.
     *
     * @param measure has the max width, font widths
     * @param adjustedWidth an adjusted width, less ellipsis for example
     * @return the number of chars used up by the line
     */
    private int findBreak(SpanMeasure measure, int adjustedWidth, Line line, String text, int textSize) {
        // At or past the end the line is empty and 0 is returned, which ends wrapLines.
        if (textSize <= line.getStart()) {
            line.setEnd(line.getStart());
            line.setWidth(0);
            return 0;
        }

        // A newline at the start becomes a one-char line of its own.
        if (text.charAt(line.getStart()) == '\n') {
            line.setEnd(line.getStart() + 1);
            line.measure(measure);
            return line.getLength();
        }

        float requiredWidth = measure.measureRangeF(text, line.getStart(), textSize);
        int charsUsed = measure.computeLineWidth(line, textSize, requiredWidth, adjustedWidth);
        // Clamped to the last index so charAt(end) below stays in range.
        int end = Math.min(textSize - 1, line.getStart() + charsUsed);

        int newline = text.indexOf('\n', line.getStart());
        // A newline within reach ends the line before it; the extra 1 consumes the newline.
        if ((newline > -1) && (newline <= end)) {
            line.setEnd(newline);
            line.measure(measure);
            return line.getLength() + 1;
        }

        // The whole remaining text fits, so it is taken as is.
        if (requiredWidth <= adjustedWidth) {
            line.setEnd(textSize);
            line.setWidth(requiredWidth);
            return line.getLength();
        } else {
            // break at the last space or other non letter/digit that fits
            for (int i = end; i > line.getStart(); --i) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c) || Character.isSpaceChar(c) || !Character.isLetterOrDigit(c)) {
                    line.setEnd(i + 1);
                    requiredWidth = line.measure(measure);
                    if (requiredWidth <= adjustedWidth) {
                        return line.getLength();
                    }
                }
            }
        }
        // No fitting break char: break hard at end, leaving the char at end for the next line.
        line.setEnd(end);
        line.measure(measure);
        return line.getLength();
    }

    /**
     * Splits the text into spans at the markers.
     *
     * The first marker has precedence over 2nd, 2nd over 3rd etc.
     *
     * @param measure
     * @param markers characters used to break different spans, for example " :" or "."
     */
    private void splitOn(SpanMeasure measure, String markers, LineBreak keepFlag) {
        lines.clear();
        // Starts from one line holding the whole text; maxLines does not apply here.
        Line src = new Line(text, 0, text.length());
        lines.add(src);
        splitAllLines(measure, markers, keepFlag);
        needsRewrap = false;
        lineCount = lines.size();
    }

    /**
     * Measures the text against the available width. Text with embedded new lines is wrapped,
     * otherwise the line count is estimated and the lines are wrapped later.
     *
     * Units are in pixels.
     *
     * @param measure struct contains measuring functions and adjusted width
     * @return the measured width
     */
    private int wrapToWidth(SpanMeasure measure, int maxLines) {
        lines.clear();
        int textSize = text.length();
        int rangeWidth = measure.measureTextWidth(text);
        int width = measure.getSpecSize();

        // Embedded newlines force a real wrap now.
        if (text.indexOf('\n') >= 0) {
            wrapLines(measure, maxLines);
            return (int)getMaxWidth();

        } else if (rangeWidth <= width) {
            lines.add(new Line(text, 0, textSize, rangeWidth));
            needsRewrap = false;
            lineCount = 1;
            this.width = rangeWidth;
            return rangeWidth;
        }

        // Too wide: lines are left unbuilt and only their count is estimated; appendWrapped and
        // draw wrap them later. Until then getLine returns " " for every index.
        needsRewrap = true;
        // Text 250 wide in 100 gives 250 / 100 + 1 = 3 lines.
        int guessAtLines = rangeWidth / width + 1;
        // read the width, get an expected line count
        if ((rangeWidth % width) > (int) (width * .8f)) {
            ++guessAtLines;
        }
        // now limit length
        lineCount = Math.min(guessAtLines, maxLines);
        // Reports the full available width rather than a measured line width.
        this.width = width;

        return width;
    }

    /**
     * Splits each line at the markers, or at a fitting break, while the measure asks for it.
     *
     * @param measure
     * @param markers a string of char markers, for example " :" or "."
     * @param keepFlag where the markers go
     */
    private void splitAllLines(SpanMeasure measure, String markers, LineBreak keepFlag) {
        int i = 0;
        Line splitFrom;
        Line splitTo;
        // i advances only when a line is not split, so the same line is checked again after each
        // split. The remainder is inserted right after it to keep the order.
        while (i < lines.size()) {
            splitFrom = lines.get(i);
            if (measure.consumeRest(splitFrom)) {
                splitTo = lines.get(i).split(measure, markers, keepFlag);
                if (splitTo != null) {
                    // may have truncated since our initial length guess
                    splitTo.measure(measure);
                    splitFrom.measure(measure);

                    lines.add(i + 1, splitTo);
                    continue;
                }
            }
            ++i;
        }
    }

    /**
     * Moves cellRect down one line height per line and clips its bottom to the original bottom.
     * Returns the height from the last line drawn, or that bottom once the rect has moved past it.
     */
    public int drawLines(PdfWriter writer, FontScale textScale, Rect cellRect, final int alignment, boolean bold,
            int diffFontSize) {
        int bottom = cellRect.bottom;
        int returnHeight = 0;
        for (int i = 0, lineSize = lines.size(); i < lineSize; ++i) {
            Line line = lines.get(i);

            returnHeight = line.draw(writer, cellRect, alignment, bold, textScale, diffFontSize);
            cellRect.offset(0, writer.lineHeight(textScale));

            if (cellRect.top > bottom) {
                returnHeight = bottom;
                break;
            }
            if (cellRect.bottom > bottom) {
                cellRect.bottom = bottom;
            }
        }
        return returnHeight;
    }

    /**
     * Draws the lines from startFrom.startIndex on, stopping before a line would pass bottomLimitY.
     *
     * @param writer draws the lines and gives the line height
     * @param cellRect is moved down one line per drawn line and clipped to its original bottom
     * @param bottomLimitY no line is drawn below this
     */
    public void drawLinesFrom(PdfWriter writer, FontScale textScale, RowView.LayoutState startFrom, Rect cellRect, final int bottomLimitY, final int alignment, boolean bold,
            int diffFontSize) {
        int bottom = cellRect.bottom;

        Line line;

        for (int i = startFrom.startIndex, lineSize = lines.size(); i < lineSize; ++i) {
            line = lines.get(i);

            // A line that would cross bottomLimitY is left for the next call, which starts at
            // resumeIndex.
            if (cellRect.top + writer.lineHeight(textScale) > bottomLimitY) {
                startFrom.resumeIndex = i;
                startFrom.finished = false;
                return;
            }

            line.draw(writer, cellRect, alignment, bold, textScale, diffFontSize);
            cellRect.offset(0, writer.lineHeight(textScale));

            if (cellRect.bottom > bottom) {
                cellRect.bottom = bottom;
            }
        }

        // all lines drawn
        startFrom.resumeIndex = lines.size();
    }


    public void appendLine(StringBuilder sb, int index){
        Line line = lines.get(index);
        // Appends the raw range, without an ellipsis.
        sb.append(text, line.getStart(), line.getEnd());
    }

    public void appendWrapped(SpanMeasure measure, ArrayList<StringBuilder> dists, int listSize, int columnWidth, boolean multiline) {
        int lineMax = getLineCount();
        // Lines were only estimated; wrap them now with at least getMargin() lines.
        if (needsRewrap) {
            lineMax = Math.max(measure.getMargin(), lineMax);
            wrapLines(measure, lineMax);
        }
        SailUtils.appendColumns(dists, this, listSize, columnWidth, multiline);
    }

    /**
     * draws the lines top to bottom
     * @param canvas onscreen or offscreen
     * @param align left or right
     * @param x horizontal position, left or right
     * @param y baseline of the first line
     * @param maxX width used for right alignment
     * @param bottomMax height below y after which drawing stops
     * @param charsAndMeasure measures and gives the paint
     */
    public void draw(Canvas canvas, Alignment align, float x, float y, int maxX, int bottomMax, TextPaintMeasure charsAndMeasure) {
        // lineMax is read again after rewrapping, so the loop uses the count of the built lines.
        int lineMax = getLineCount();
        if (needsRewrap) {
            wrapLines(charsAndMeasure, Math.max(charsAndMeasure.getMargin(), lineMax));
            lineMax = getLineCount();
        }

        TextPaint paint = charsAndMeasure.getPaint();
        float fontHeight = paint.getFontSpacing();

        float bottomY = bottomMax + y;
        float textWidth;
        String next;

        for (int i = 0; i < lineMax; ++i) {
            next = getLine(i);
            if (align == Alignment.RIGHT) {
                textWidth = paint.measureText(next);
                canvas.drawText(next, maxX - textWidth + x, y, paint);
            } else {
                canvas.drawText(next, x, y, paint);
            }

            y += fontHeight;
            // A line whose baseline would fall below y + bottomMax is not drawn.
            if (y > bottomY){
                break;
            }
        }
    }

    /**
     * Wraps to a single line and measures it.
     *
     * @param measure
     * @return the width of the first line
     */
    public float measureFirstLine(SpanMeasure measure) {
        // With one line, an overflowing text is ellipsized and the returned width includes "...".
        layout(measure, 1, WrapType.NORMAL);
        return measure.measureTextWidth(getLine(0));
    }

    /**
     * Part of the PDF trilogy measure, layout, draw.
     */
    public float layout(SpanMeasure measure, int maxLines, WrapType wrap) {
        // Reset so getMaxWidth recomputes from the new lines.
        width = 0;
        return applyWrapType(measure, maxLines, wrap);
    }

    public String getLine(int index) {
        if (lines == null) {
            return "!!-no Lines";
        }
        // An index past the end gives a single space; getLineLength throws instead.
        if (lines.size() <= index) {
            return " ";
        }
        return lines.get(index).getText();
    }

    public int getLineLength(int index) {
        return lines.get(index).getLength();
    }

    /**
     * @return the longest width span, measured with our current font
     */
    public float getMaxWidth() {
        // Cached once nonzero; a zero result is recomputed on every call.
        if (width == 0) {
            for (Line line : lines) {
                width = Math.max(width, line.getWidth());
            }
        }
        return width;
    }

    /**
     * @return the number of lines, or -1 before measuring
     */
    public int getLineCount() {
        return lineCount;
    }

    public String getText() {
        return text;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(text);
    }

    /**
     * Measures the whole text as one line.
     */
    public int measureText(SpanMeasure measure) {
        return measure.measureTextWidth(text);
    }

    /**
     * Unlike layout, NORMAL and NO_WRAP may leave lines unbuilt until appendWrapped or draw.
     */
    public float measureSpan(SpanMeasure measure, int maxLines, WrapType wrap) {
        width = 0;
        switch(wrap){
            case NORMAL:
            case NO_WRAP:
                return wrapToWidth(measure, maxLines);
            case DATE:
                // split date at dashes
                splitOn(measure, "-", LineBreak.DONT_KEEP);
                break;
            case TIME:
                // split time on colons and spaces
                splitOn(measure, " :", LineBreak.DONT_KEEP);
                break;
            case TIMESTAMP:
                // split timestamp on spaces, dashes and colons
                splitOn(measure, " -:", LineBreak.DONT_KEEP);
                break;
            case DECIMAL:
                // split on decimal point
                splitOn(measure, ".", LineBreak.KEEP_NEXT_LINE);
                break;
            default:
                break;
        }
        return getMaxWidth();
    }

    @Override
    public String toString() {
        return text + " " + lineCount + " lines";
    }


    public void setText(String text) {
        if (text == null) {
            this.text = "";
        } else {
            this.text = text;
        }
        // Any text change drops the lines, so measure or layout must run again.
        needsRewrap = true;
        lineCount = -1;
        lines.clear();
    }
}
