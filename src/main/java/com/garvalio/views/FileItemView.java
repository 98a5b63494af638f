/*
 * A list row view that draws an optional icon chosen by the item's mode, then the file's name
 * beside it, over a highlight colour when the row is selected. The constructor stores the shared
 * paint, icons and vertical padding, then hands the file, x padding and mode to setFileInfo.
 * setFileInfo can be called again to reuse the view for another item. The row takes the width its
 * parent offers, and its height comes from the first icon plus padding above and below.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.garvalio.ColorIds;
import com.garvalio.DrawableIds;

import java.io.File;

/**
 * Basic file list item view
 *
 */
public class FileItemView extends View {
    private int offsetX, offsetY;
    private Paint paint;
    private File file;
    private int mode;
    private Bitmap iconOne, iconTwo, iconThree;
    private boolean selected;


    public FileItemView(
        Context ctx, File item, Paint textPaint, Bitmap iconOne, Bitmap iconTwo, Bitmap iconThree,
            int paddingX, int offsetY, int initMode, OnClickListener listener) {
        super(ctx);
        paint = textPaint;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;
        this.offsetY = offsetY;
        setOnClickListener(listener);
        setBackgroundResource(DrawableIds.menu_states);
        setFileInfo(item, paddingX, initMode);
    }


    /**
     * Only replaces fields, with no redraw or relayout request, so the new item appears on the
     * next onDraw.
     */
    public void setFileInfo(File item, int paddingX, int initMode) {
        offsetX = paddingX;
        mode = initMode;
        file = item;
    }


    /**
     * Only modes 2 and 3 count as interactive; modes 1 and 4 still get an icon but are not.
     */
    public boolean isInteractive() {
        return mode == 3 || mode == 2;
    }


    public File getFile() {
        return file;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The colour is filled before the icon and text so both stay on top of it.
        if (selected) {
            canvas.drawColor(getResources().getColor(ColorIds.listbox_selected_background));
        }
        // the icon drawn depends on the item mode; other modes draw no icon
        switch (mode) {
            case 1:
                canvas.drawBitmap(iconTwo, offsetX, offsetY, null);
                break;
            case 2:
                canvas.drawBitmap(iconOne, offsetX, offsetY, null);
                break;
            case 3:
            case 4:
                canvas.drawBitmap(iconThree, offsetX, offsetY, null);
                break;
        }
        // The text starts after the first icon's width even when the mode draws no icon, so names
        // line up across rows; e.g. offsetX 10, icon width 32, offsetY 6 gives x 48.
        int masterOffsetX = offsetX + iconOne.getWidth() + offsetY;
        // ascent() is negative, so subtracting it moves the baseline down; e.g. offsetY 6, ascent
        // -12 gives baseline 18, which puts the text top at offsetY.
        float masterOffsetY = offsetY - paint.ascent();
        canvas.drawText(file.getName(), masterOffsetX, masterOffsetY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
      // For example, an icon 32 tall with offsetY 6 gives a row 44 tall.
      int    h = iconOne.getHeight() + 2 * offsetY;
        setMeasuredDimension(w, h);
    }


    /**
     * Sets the flag without invalidating, so the highlight shows on the next draw.
     */
    public void setDirSelected(boolean trueOrFalse) {
        selected = trueOrFalse;
    }
}
