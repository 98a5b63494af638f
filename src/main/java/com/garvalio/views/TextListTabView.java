/*
 * A text column header cell that keeps its key in a TextWrapper, shows the first wrapped line on
 * screen, and can draw the whole wrapped text into a PDF. measureCell takes its width from one of
 * three sources: a fixed pixel width in the model, an exact spec, or the measured text clamped to
 * the space available. It then narrows the shared SpanMeasure to that width to measure the first
 * line, and restores the spec before returning. layoutCell places the header and underlay and sets
 * the sort arrow.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.TextWrapper;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.report.ReportColumn;

public class TextListTabView extends ListTabView {

    private TextView textView;
    private TextWrapper wrapper;


    public TextListTabView(Context ctx, ReportColumn model, FormRenderer renderer) {
        super(ctx, model, renderer);
    }


    private TextView getTextView() {
        return textView;
    }


    @Override
    protected void setKey(String key) {
        // getKey and every measure call read the wrapper, so they depend on setKey having run at
        // least once.
        if (wrapper == null) {
            wrapper = new TextWrapper();
        }
        // The stored text is the output of sanitizeTabs, and getKey returns that processed form
        // rather than the raw argument.
        wrapper.setText(SailUtils.sanitizeTabs(key));
        measured = false;
    }


    @Override
    public String getKey() {
        return wrapper.getText();
    }


    @Override
    protected RelativeLayout createView(LayoutInflater inflater) {
        return (RelativeLayout) inflater.inflate(ViewIds2.list_tab_text, null);
    }


    @Override
    public void updateText() {
        getTextView().setText(getKey());
    }


    @Override
    public int drawCell(PdfWriter writer, FontScale fontScale, int y, Rect bounds, int padding) {
        // The right edge adds padding on both sides to the width in page units; e.g. left 50,
        // converted width 100, padding 4 gives 158.
        int right = left + writer.toPixels(getMeasuredWidth()) + padding * 2;
        bounds.set(left, y, right, y + writer.lineHeight(fontScale));
        // bounds starts one line tall; the y that drawLines returns becomes the position of the
        // rule.
        y = wrapper.drawLines(writer, fontScale, bounds, padding, isUnsaved(), Color.BLACK);
        // A black rule, 1 thick and inset by padding at each end, underlines the text.
        writer.drawLine(left + padding, y, right - padding, y, 1, Color.BLACK);
        // The next cell starts a small gap below the rule; TABPADDING / 5 uses integer division.
        return y + TABPADDING / 5;
    }



    @Override
    public void layoutCell(int scroll) {
        if (layout != null) {
            int top = topMargin;
            // Only the first wrapped line is shown in the on-screen header.
            textView.setText(wrapper.getLine(0));
            int left = getOffsetX(scroll);

            layout.measure(
                    View.MeasureSpec.makeMeasureSpec(width + TABSPACE * 2, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            layout.layout(left, top, left + width + TABSPACE * 2, top + layout.getMeasuredHeight());
            top += layout.getMeasuredHeight();
            if (underlay != null) {
                underlay.layout(left, top, left + width + TABSPACE * 2, top + underlay.getMeasuredHeight());
            }
            ImageView imageView = (ImageView) layout.findViewById(ViewIds.sortImage);
            if (this.isSorted()) {
                imageView.setVisibility(View.VISIBLE);
                if (this.isAscending()) {
                    imageView.setImageResource(DrawableIds.uparrow);
                }
                else {
                    imageView.setImageResource(DrawableIds.downarrow);
                }
            }
            else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    protected void bindViews(RelativeLayout layout) {
        textView = (TextView) layout.findViewById(ViewIds.listTabTextButton);
        textView.setText(getKey());
    }


    @Override
    public int measureCell(SpanMeasure spanMeasure, FontScale fontScale, boolean bind) {
        if (measured && spanMeasure.getSpec() == lastVersion) {
            return width;
        }

        lastVersion = spanMeasure.getSpec();
        int desiredWidth = spanMeasure.getSpecSize();

        boolean exact = spanMeasure.isExactly();
        // A fixed pixel width in the model overrides both the spec and the clamp, and the text is
        // then measured as exact.
        if (model.hasFixedPxWidth()) {
            width = model.getFixedPxWidth();
            exact = true;
        } else {
            if (!exact) {
                width = Math.max(width, wrapper.measureText(spanMeasure) + padding * 2);
            } else {
                width = desiredWidth;
            }
            // The clamp keeps the width within the spec; e.g. text needing 180 against a spec size
            // of 150 gives 150.
            if (width > desiredWidth) {
                width = desiredWidth;
            }
        }

        // saveSpec and restoreSpec bracket the narrowing, including the layoutCell call, so the
        // caller's spec is unchanged on return.
        spanMeasure.saveSpec();
        if (exact) {
            // Padding is taken off the width for the text area; e.g. width 150 with padding 8
            // measures text in 142.
            spanMeasure.applyExactly(width - padding);
        }
        else {
            spanMeasure.applyAtMost(width - padding);
        }
        // The first line is measured against the narrowed spec, so it fits the cell's content
        // width.
        wrapper.measureFirstLine(spanMeasure);
        if (bind) {
            layoutCell(spanMeasure.getOffset());
        }
        spanMeasure.restoreSpec();
        measured = true;
        return width;
    }
}
