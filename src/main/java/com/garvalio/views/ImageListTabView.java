/*
 * A column header cell that shows an image rather than text, built on ListTabView. It keeps its
 * key as a plain string and inflates an image header layout. It places that layout at an x offset
 * that depends on scroll, with a sort arrow that follows the column's sort state. measureCell
 * caches the width for the last measure spec and, when the spec is not exact, grows the width to
 * fit the image. With bind set, it lays the cell out at once.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SpanMeasure;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.report.ReportColumn;

public class ImageListTabView extends ListTabView{

    private ImageView imageView;
    private String key;


    public ImageListTabView(Context ctx, ReportColumn model, FormRenderer renderer) {
        super(ctx, model, renderer);
    }


    @Override
    protected void setKey(String key) {
        this.key = key;
        // Clearing measured makes the next measureCell recompute, even with an unchanged spec.
        measured = false;
    }


    @Override
    public String getKey() {
        return key;
    }


    @Override
    protected RelativeLayout createView(LayoutInflater inflater) {
        return (RelativeLayout) inflater.inflate(ViewIds2.list_tab_image, null);
    }


    @Override
    public void layoutCell(int scroll) {
        if (layout != null) {
            int top = topMargin;
            int left = getOffsetX(scroll);

            // width excludes the TABSPACE margins, so the layout is forced to width plus both
            // margins, while its height is left unconstrained to follow its content.
            layout.measure(
                    View.MeasureSpec.makeMeasureSpec(width + TABSPACE * 2, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            layout.layout(left, top, left + layout.getMeasuredWidth(), top + layout.getMeasuredHeight());
            // The underlay, if present, goes directly below the header at the same width.
            top += layout.getMeasuredHeight();
            if (underlay != null) {
                underlay.layout(
                        getOffsetX(scroll), top, getOffsetX(scroll) + width + TABSPACE * 2, top + underlay.getMeasuredHeight());
            }
            ImageView imageView = (ImageView) layout.findViewById(ViewIds.sortImage);
            // A hidden arrow is INVISIBLE rather than GONE, so its space stays reserved and the
            // header does not shift when sorting changes.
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
        // measureCell reads this image's drawable, so bindViews has to run before the cell is
        // measured.
        imageView = (ImageView) layout.findViewById(ViewIds.listTabImageButton);
    }


    @Override
    public int drawCell(PdfWriter writer, FontScale fontScale, int y, Rect bounds, int padding) {
        return 0;
    }


    @Override
    public int measureCell(SpanMeasure spanMeasure, FontScale fontScale, boolean bind) {
        // While the spec still matches the one last measured, the cached width is returned without
        // any work.
        if (measured && spanMeasure.getSpec() == lastVersion) {
            return width;
        }

        lastVersion = spanMeasure.getSpec();
        int desiredWidth = spanMeasure.getSpecSize();

        if (!spanMeasure.isExactly()) {
            // Taking the max means the width only grows across non-exact passes; e.g. width 40,
            // image 24 wide, padding 8 stays 40.
            width = Math.max(width, imageView.getDrawable().getIntrinsicWidth() + padding * 2);
        }
        else {
            width = desiredWidth;
        }

        if (bind) {
            layoutCell(spanMeasure.getOffset());
        }
        measured = true;
        return width;
    }


    @Override
    public void updateText() {

    }
}
