/*
 * Draws a file row as an icon followed by the file's name, with offsetY serving as the vertical
 * padding and as the gap between icon and text. The measured height is twice offsetY plus the icon
 * height, so offsetY 8 with a 32-pixel icon gives 48, and the width takes whatever the spec
 * offers. bind lets a view be reused for another file and horizontal offset.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.garvalio.DrawableIds;

import java.io.File;

public class FileItemView2 extends View {

    Paint textPaint;
    File file;
    Bitmap icon;
    int offsetX;
    int offsetY;
    public FileItemView2(Context context, File file, Paint textPaint, Bitmap icon, int offsetX,
                         int offsetY, OnClickListener clicker) {
        super(context);
        this.textPaint = textPaint;
        this.icon = icon;
        this.offsetY = offsetY;
        this.setOnClickListener(clicker);
        setBackgroundResource(DrawableIds.menu_states);
        bind(file, offsetX);
    }

    public void bind(File f, int offsetX) {
        this.file = f;
        this.offsetX = offsetX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(icon, offsetX, offsetY, null);
        // Subtracting the negative ascent puts the text's top at offsetY, aligned with the icon
        // top.
        canvas.drawText(file.getName(), offsetX + icon.getWidth() + offsetY,
                        offsetY  - textPaint.ascent(), textPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        int width = MeasureSpec.getSize(widthSpec);
        int height = offsetY * 2 + icon.getHeight();
        setMeasuredDimension(width, height);
    }
}
