package com.garvalio.common;

import android.content.Context;
import android.view.View;

import com.garvalio.views.ListTabView;

import java.util.Stack;

/**
 * An abstract class for measurements for spans of text or other things.
 */
public abstract class SpanMeasure {
    private final Context context;
    /**
     * Passed to makeMeasureSpecFor, and used by resetSpec as the AT_MOST width.
     */
    private int widthRatio;
    private int baseSize;
    /**
     * Created on the first save. Each restoreSpec must follow a saveSpec or setSpec.
     */
    private Stack<Integer> specStack;
    private int spec;
    /**
     * Size 0, UNSPECIFIED mode, shared by all instances.
     */
    private static int emptySpec;
    private int offset;
    private int margin;
    static {
        emptySpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    public SpanMeasure(Context context, int baseSize, int widthRatio) {
        this.context = context;
        this.baseSize = baseSize;
        this.widthRatio = widthRatio;
        // Starts as AT_MOST widthRatio.
        resetSpec();
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getSpecSize() {
        return View.MeasureSpec.getSize(spec);
    }

    public Context getContext() {
        return context;
    }

    public int getMargin() {
        return margin;
    }

    public int getBaseSize() {
        return baseSize;
    }

    public int getOffset() {
        return offset;
    }

    public int getEmptySpec() {
        return emptySpec;
    }

    public int getSpec() {
        return spec;
    }

    public boolean isExactly() {
        return View.MeasureSpec.getMode(spec) == View.MeasureSpec.EXACTLY;
    }

    /**
     * Restore the most recently saved spec.
     */
    public void restoreSpec() {
        // Throws if no spec was saved, so saves and restores must be paired.
        spec = specStack.pop();
    }

    /**
     * Save the current spec and apply the spec measured by the containing unit.
     */
    public void setSpecByUnit(ListTabView column) {
        setSpec(column.makeMeasureSpecFor(widthRatio));
    }

    public void setSpec(int spec) {
        saveSpec();
        this.spec = spec;
    }

    public void saveSpec() {
        if (specStack == null) {
            specStack = new Stack<>();
        }
        specStack.push(spec);
    }

    /**
     * Stores 80 percent: 200 becomes 160. The current spec is not recomputed until resetSpec or a
     * unit apply.
     */
    public void setWidthRatio(int widthRatio) {
        // Scaled by 0.8.
        this.widthRatio = (int) (widthRatio * 0.80F);
    }

    /**
     * Applies the spec measured by the containing unit without saving the current one.
     */
    public void applySpecByUnit(ListTabView column) {
        // Nothing is pushed, so no restoreSpec must follow.
        spec = column.makeMeasureSpecFor(widthRatio);
    }

    public void applyAtMost(int width) {
        spec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
    }

    public void applyExactly(int width) {
        spec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    }

    /**
     * Leaves the saved stack untouched.
     */
    public void resetSpec() {
        applyAtMost(widthRatio);
    }

    /**
     * Given a text line which is not fully measured, measure the line according to the
     * implmentation and set the width of the line.
     * @return true if the line overflowed.
     */
    abstract public boolean consumeRest(TextWrapper.Line line);
    abstract public int measureSpan(int spanWidth);
    abstract public int measureTextWidth(String text);

    /**
     * Measure the text from start (inclusive) to end (exclusive).
     */
    abstract public int measureRange(String source, int start, int end);

    abstract public float measureRangeF(String source, int text, int limit);

    /**
     * Given a line and space goal, see if it overflows that goal.
     */
    abstract public boolean overflows(TextWrapper.Line line, int spaceGoal);

    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Computes the width of the line.
     */
    abstract public int computeLineWidth(TextWrapper.Line line, int lineMax, float fontSize, int spanWidth);

    abstract public void applyTextScale(FontScale scale, float textSize);


}
