/*
 * Holds the paints, nine-patch backgrounds, icons and measured sizes used to draw form widgets
 * onto a Canvas, with one instance for portrait and one for landscape, picked from the current
 * configuration. Both instances start with empty fields; initResources fills them from the
 * application's resources and from a measured EditText and TextView, and most other instance
 * methods read those fields, so it has to run on an instance before they are used. Getters such as
 * getFillPaint, getGridPaint and getRingPaint change one shared Paint and return it, so each call
 * also changes what earlier callers hold. Drawing helpers set a drawable's bounds and then draw
 * it, several of them through one scratch Rect, and the static text helpers share one
 * FontMetricsInt.
 */
package com.garvalio.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.ApplicationHolder;
import com.garvalio.ArrayIds;
import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.StyleIds;
import com.garvalio.form.layout.ScreenDensity;

public class FormRenderer {
    /**
     * Filled by initScreenSize from the default display; getDensity reads its density.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Physical screen size in pixels, always stored with the shorter side in x and the longer side
     * in y, whatever the orientation.
     */
    private Point screenSize;
    /**
     * One metrics object refilled by every static font helper, so those helpers allocate nothing;
     * each value is only good until the next helper call overwrites it.
     */
    private static Paint.FontMetricsInt sharedFontMetrics = new Paint.FontMetricsInt();
    private Paint gridPaint;
    private float gridLineWidth;
    private Paint thickLinePaint;
    private Paint mathPadPaint;
    private TextPaint rowDataPaint;
    private TextPaint boldRowDataPaint;
    private Paint itemLabelPaint;
    private Paint entryLabelPaint;
    /**
     * Average width of one character of the entry style, measured over ten wide letters in
     * measureEditMetrics.
     */
    private float digitWidth;
    /**
     * Measured height of a single-line EditText with the entry style applied.
     */
    private int editHeight;
    private int labelHeight;
    private Paint formLabelPaint;
    private int formLabelHeight;
    private Paint grayStrokePaint;
    private Paint ctrlBigPaint;
    private Paint ctrlSmallPaint;
    private Drawable listTabNormal;
    private Rect listTabPadding = new Rect();
    private Paint listTabPaint;
    private TextPaint bubblePaint;
    private int bubbleFontHeight;
    private Rect bubblePadding = new Rect();
    private Paint ringPaint;
    private Paint calendarDayPaint;
    private Paint calendarDayTitlePaint;
    private NinePatchDrawable entryNormal;
    private NinePatchDrawable entryDisabled;
    private NinePatchDrawable remoteFieldBackground;
    private NinePatchDrawable textBubbleBackground;
    private Drawable propertiesIcon;
    private Drawable checkboxOn;
    private Drawable checkboxOff;
    private int overDistance;
    private Paint fillPaint;
    /**
     * Indexed by the ARROW_* constants; all eight slots are filled in initResources before
     * arrowBounds is built from them.
     */
    private Drawable[] arrowDrawables = new Drawable[8];
    /**
     * Per-direction offsets read from an integer array resource; drawArrow subtracts them from the
     * anchor point to get the image's top-left corner.
     */
    private int[] arrowCenterX;
    private int[] arrowCenterY;
    /**
     * One reusable bounds holder per direction, sized to that arrow drawable's intrinsic size.
     */
    private ScaledArrow[] arrowBounds = new ScaledArrow[8];
    private Drawable arrowUpDown;
    private Drawable arrowLeftRight;
    private Drawable arrowTopRight;
    private Drawable arrowMove;
    private Drawable cornerMark;
    private Drawable lowerCornerMark;
    private Drawable selectedHighlight;
    /**
     * Scratch rectangle shared by several draw methods; its contents are only meaningful during a
     * single call.
     */
    private Rect tempRect = new Rect();
    /**
     * Set from the includePath argument of initResources and only read back through isEnabled.
     */
    private boolean enabled;
    private int iconMargin;
    private IconImageGetter imageGetter;
    private float errorBorderWidth;
    /**
     * Zero means not yet measured; getAverageCharWidth fills it on first use.
     */
    private float averageCharWidth;
    private int pdfLayoutMargin;
    protected Drawable transparentButton;
    private int tableBackground;

    /**
     * Private so the only instances are the two created by the portrait and landscape holders.
     */
    private FormRenderer() {
    }

    /**
     * Fetches a drawable and gives it bounds equal to its intrinsic size, because Html image spans
     * lay the image out at whatever bounds the drawable already has; with empty bounds the image
     * would take no space.
     */
    private Drawable loadDrawable(Resources resources, int resId) {
        Drawable result = resources.getDrawable(resId);
        result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
        return result;
    }

    /**
     * Resolves the src names of img tags in Html text to the app's icon drawables; each call loads
     * a new drawable, and any name not matched below yields null.
     */
    private class IconImageGetter implements Html.ImageGetter {
        Resources resources;

        IconImageGetter(Context context) {
            resources = context.getResources();
        }

        @Override
        public Drawable getDrawable(String source) {
            if ("add".equals(source)) return loadDrawable(resources, DrawableIds.add_btn);
            if ("add_sm".equals(source)) return loadDrawable(resources, DrawableIds.add_sm);
            if ("replace".equals(source)) return loadDrawable(resources, DrawableIds.replace_btn);
            if ("replaceReturn".equals(source)) return loadDrawable(resources, DrawableIds.replace_return_btn);
            if ("delete".equals(source)) return loadDrawable(resources, DrawableIds.delete_btn);
            if ("delete_sm".equals(source)) return loadDrawable(resources, DrawableIds.delete_sm);
            if ("menu".equals(source)) return loadDrawable(resources, DrawableIds.menu_btn);
            if ("back".equals(source)) return loadDrawable(resources, DrawableIds.back_sm);
            if ("edit".equals(source)) return loadDrawable(resources, DrawableIds.ic_edit);
            if ("arrow_move".equals(source)) return loadDrawable(resources, DrawableIds.arrow_move_sm);
            if ("arrow_left_right".equals(source)) return loadDrawable(resources, DrawableIds.arrow_left_right);
            if ("arrow_up".equals(source)) return loadDrawable(resources, DrawableIds.arrowt);
            if ("arrow_right".equals(source)) return loadDrawable(resources, DrawableIds.arrowr);
            if ("properties".equals(source)) return loadDrawable(resources, DrawableIds.properties);
            if ("twitter".equals(source)) return loadDrawable(resources, DrawableIds.twitter);
            if ("favorite".equals(source)) return loadDrawable(resources, DrawableIds.ic_favorite_on);
            if ("link".equals(source)) return loadDrawable(resources, DrawableIds.ic_link_sm);
            if ("pro_icon_sm".equals(source)) return loadDrawable(resources, DrawableIds.ic_pro_sm);
            return null;
        }
    }

    /**
     * Places the bitmap's top-left so its center falls in the middle of the box; for example x 10,
     * hSize 100 and a 40-pixel-wide bitmap give left = 10 + 30 = 40. A bitmap larger than the box
     * gets a negative offset and spills out equally on both sides.
     */
    public static void drawBitmapCentered(Canvas canvas, Bitmap bitmap, int x, int y, int hSize, int vSize) {
        int left = x + (hSize - bitmap.getWidth()) / 2;
        int top = y + (vSize - bitmap.getHeight()) / 2;
        canvas.drawBitmap(bitmap, left, top, null);
    }

    public static void drawTextCenteredHorizontally(Canvas canvas, Paint textPaint, String text, int x, int hSize, int top) {
        int left = x + (hSize - (int) textPaint.measureText(text)) / 2;
        // Ascent is negative, so top minus ascent is the baseline at which the glyph tops line up
        // with top.
        canvas.drawText(text, left, top - textPaint.ascent(), textPaint);
    }

    /**
     * Centers both ways using the full font box (top to bottom) rather than the text's own glyph
     * bounds, so every string gets the same vertical position whatever letters it holds.
     */
    public static void drawTextCentered(Canvas canvas, Paint textPaint, String text, int x, int hSize, int y, int vSize) {
        int left = x + (hSize - (int) textPaint.measureText(text)) / 2;
        int fontHeight = getFontHeight(textPaint);
        int top = y + (vSize - fontHeight) / 2;
        // Font top is negative; for example y 0, vSize 40 and a font with top -16 and bottom 4
        // give height 20, top 10 and baseline 26.
        int baseline = top - getFontTop(textPaint);
        canvas.drawText(text, left, baseline, textPaint);
    }

    /**
     * Computes the physical screen size, preferring the real size over the size left after system
     * decorations where the platform exposes it.
     */
    private void initScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        screenSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // On API levels 14 to 16 the raw size is reached through reflection; if the lookup or call
        // fails, the metrics size from above is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                screenSize.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                screenSize.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }
        // From API 17 getRealSize overwrites whatever the earlier steps set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(screenSize);
        }
        // Keep the shorter side in x and the longer side in y.
        if (screenSize.x > screenSize.y) {
            // Swaps the two sides; for example 1920 x 1080 becomes x 1080, y 1920.
            int x, y;
            x = screenSize.y;
            y = screenSize.x;
            screenSize.x = x;
            screenSize.y = y;
        }
    }

    public static FormRenderer getLandscapeInstance() {
        return LandscapeHolder.instance;
    }

    public int getScreenHeight() {
        return screenSize.y;
    }

    public int getScreenWidth() {
        return screenSize.x;
    }

    public float getDensity() {
        return displayMetrics.density;
    }

    /**
     * Chooses by the application's current configuration: portrait returns the portrait instance,
     * and every other orientation value, landscape or undefined included, returns the landscape
     * one.
     */
    public static FormRenderer getInstance() {
        Context appContext = ApplicationHolder.getApplication();
        Configuration config = appContext.getResources().getConfiguration();
        switch (config.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return getPortraitInstance();
            default:
                return getLandscapeInstance();
        }
    }

    public static FormRenderer getPortraitInstance() {
        return PortraitHolder.instance;
    }

    /**
     * Builds a throwaway EditText styled like the form entries and measures it at a fixed 50-pixel
     * width with unlimited height, so editHeight is the height one line of entry text needs.
     */
    private void measureEditMetrics(Context context) {
        EditText edit = new EditText(context);
        SailUtils.applyEntryStyle(context, edit);
        edit.setMaxLines(1);
        edit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        edit.measure(MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Averaging over ten copies of a wide letter spreads rounding across the string, giving a
        // per-character width for sizing fields.
        String dash = "MMMMMMMMMM";
        digitWidth = edit.getPaint().measureText(dash) / dash.length();
        editHeight = edit.getMeasuredHeight();
    }

    /**
     * Measures a one-character TextView in the entry label style with no size limits, so
     * labelHeight is one line's natural height including the view's padding.
     */
    private void measureLabelMetrics(Context context) {
        TextView label = new TextView(context);
        label.setText("X");
        label.setTextAppearance(context, StyleIds.TextAppearance_EntryLabel);
        label.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        labelHeight = label.getMeasuredHeight();
    }

    /**
     * Uses the full top-to-bottom extent rather than ascent and descent, so the result also covers
     * accents and descenders beyond the usual line box.
     */
    public static int getFontHeight(Paint p) {
        p.getFontMetricsInt(sharedFontMetrics);
        return sharedFontMetrics.bottom - sharedFontMetrics.top;
    }

    public static int getFontTop(Paint p) {
        p.getFontMetricsInt(sharedFontMetrics);
        return sharedFontMetrics.top;
    }

    /**
     * Converts the top edge of a text box to the baseline to draw at; top in the metrics is
     * negative, so the baseline lies below top.
     */
    public static int getBaseline(Paint p, int top) {
        p.getFontMetricsInt(sharedFontMetrics);
        return top - sharedFontMetrics.top;
    }

    public static int getFormBackground(Context context) {
        return context.getResources().getColor(ColorIds.form_background);
    }

    public Paint getGrayStrokePaint() {
        return grayStrokePaint;
    }

    /**
     * Returns the single shared fill paint after recoloring it; callers that keep the reference
     * see later color changes.
     */
    public Paint getFillPaint(int color) {
        fillPaint.setColor(color);
        return fillPaint;
    }

    /**
     * Divides the configured line width by scale so that a canvas scaled by the same factor draws
     * the line at its configured width; for example width 2 and scale 4 give a stroke of 0.5. The
     * alpha change also persists on the shared paint.
     */
    public Paint getGridPaint(int alpha, float scale) {
        gridPaint.setAlpha(alpha);
        gridPaint.setStrokeWidth(gridLineWidth / scale);
        return gridPaint;
    }

    public Paint getThickLinePaint() {
        return thickLinePaint;
    }

    public Paint getMathPadPaint() {
        return mathPadPaint;
    }

    public TextPaint getBoldRowDataPaint() {
        return boldRowDataPaint;
    }

    /**
     * Like the other colored getters, this recolors and returns one shared paint instead of
     * creating a new one.
     */
    public Paint getItemLabelPaint(int textColor) {
        itemLabelPaint.setColor(textColor);
        return itemLabelPaint;
    }

    public Paint getEntryLabelPaint(int textColor) {
        entryLabelPaint.setColor(textColor);
        return entryLabelPaint;
    }

    public int getEditHeight() {
        return editHeight;
    }

    public float getDigitWidth() {
        return digitWidth;
    }

    /**
     * Text size is eight thirteenths of the box height in integer arithmetic, with a floor of 2;
     * boxHeight 26 gives 16, while boxHeight 3 gives 24 / 13 = 1, raised to 2.
     */
    public Paint getScaledFormLabelPaint(int boxHeight) {
        formLabelPaint.setTextSize(Math.max(2, boxHeight * 8 / 13));
        return formLabelPaint;
    }

    public int getFormLabelHeight() {
        return formLabelHeight;
    }

    /**
     * Returns the offset from 0, not an absolute position; callers add their own left edge. Text
     * wider than width gives a negative result.
     */
    public int getCenteredX(Paint p, String text, int width) {
        int measure = (int)p.measureText(text);
        return (width - measure) / 2;
    }

    public int getRightAlignedX(Paint p, String text, int right) {
        int measure = (int) p.measureText(text);
        return right - measure;
    }

    /**
     * Draws so the text ends at right and its ascent starts at top.
     */
    public void drawTextRightAligned(Canvas canvas, String text, Paint paint, int right, int top) {
        canvas.drawText(text, getRightAlignedX(paint, text, right), top - paint.ascent(), paint);
    }

    public Paint getCtrlBigPaint() {
        return ctrlBigPaint;
    }

    public Paint getCtrlSmallPaint() {
        return ctrlSmallPaint;
    }

    /**
     * Sizes the tab to the text plus the nine-patch's own padding, draws the background and then
     * the text inside that padding, and returns the right edge so a caller can start the next tab
     * there.
     */
    public int drawListTab(Canvas canvas, int left, int top, int height, String text) {
        int width = (int) listTabPaint.measureText(text) + listTabPadding.left + listTabPadding.right;
        int right = left + width;
        listTabNormal.setBounds(left, top, right, top + height);
        listTabNormal.draw(canvas);
        canvas.drawText(text, left + listTabPadding.left, top + listTabPadding.top - listTabPaint.ascent(), listTabPaint);
        return right;
    }

    /**
     * Matches the height of the text area drawListTab lays out, using the padding read from the
     * tab drawable in initResources.
     */
    public int getListTabHeight() {
        return getFontHeight(listTabPaint) + listTabPadding.top + listTabPadding.bottom;
    }

    /**
     * Height of a one-line bubble: the bubble font's full height plus the background's top and
     * bottom padding.
     */
    public int getBubbleChromeHeight() {
        return bubbleFontHeight + bubblePadding.top + bubblePadding.bottom;
    }

    /**
     * Draws a one-line bubble whose bottom edge sits at bottom when its total width is at most
     * centerX; the left edge is half the leftover, so centerX 200 and width 120 give left 40.
     */
    public void drawBubbleText(Canvas canvas, String text, int bottom, int centerX) {
        int textWidth = (int) bubblePaint.measureText(text);
        int bubbleWidth = textWidth + bubblePadding.left + bubblePadding.right;
        if (bubbleWidth <= centerX) {
            int bubbleLeft = (centerX - bubbleWidth) / 2;
            int bubbleTop = bottom - getBubbleChromeHeight();
            tempRect.set(bubbleLeft, bubbleTop, bubbleLeft + bubbleWidth, bottom);
            textBubbleBackground.setBounds(tempRect);
            textBubbleBackground.draw(canvas);
            canvas.drawText(text, bubbleLeft + bubblePadding.left, bubbleTop + bubblePadding.top - bubblePaint.ascent(), bubblePaint);
        } else {
            // When the bubble would be wider, the text is split at its first space into two lines;
            // if the first space is at index 0 or 1, or there is none, nothing is drawn.
            int space = text.indexOf(' ');
            if (space > 1) {
                drawTwoLineBubble(canvas, text.substring(0, space), text.substring(space + 1), bottom, centerX);
            }
        }
    }

    /**
     * Sizes one background to the wider of the two lines and one extra line of font spacing, then
     * centers each line by its own width, so a shorter line sits inward from the background's left
     * edge.
     */
    public void drawTwoLineBubble(Canvas canvas, String text1, String text2, int bottom, int centerX) {
        int textWidth1 = (int) bubblePaint.measureText(text1);
        int bWidth1 = textWidth1 + bubblePadding.left + bubblePadding.right;
        int textWidth2 = (int) bubblePaint.measureText(text2);
        int bWidth2 = textWidth2 + bubblePadding.left + bubblePadding.right;
        int bbWidth = Math.max(bWidth1, bWidth2);
        int bubbleLeft = (centerX - bbWidth) / 2;
        int bx1 = (centerX - bWidth1) / 2;
        int bx2 = (centerX - bWidth2) / 2;
        int bubbleTop = bottom - (getBubbleChromeHeight() + (int) bubblePaint.getFontSpacing());
        tempRect.set(bubbleLeft, bubbleTop, bubbleLeft + bbWidth, bottom);
        textBubbleBackground.setBounds(tempRect);
        textBubbleBackground.draw(canvas);
        canvas.drawText(text1, bx1 + bubblePadding.left, bubbleTop + bubblePadding.top - bubblePaint.ascent(), bubblePaint);
        // Moves down by one line's spacing so the second line's baseline falls below the first
        // inside the same background.
        bubbleTop += (int) bubblePaint.getFontSpacing();
        canvas.drawText(text2, bx2 + bubblePadding.left, bubbleTop + bubblePadding.top - bubblePaint.ascent(), bubblePaint);
    }

    /**
     * Color, stroke width and alpha are all set on one shared stroke paint; setting alpha after
     * the color overrides the color's own alpha.
     */
    public Paint getRingPaint(int color, float width, int alpha) {
        ringPaint.setColor(color);
        ringPaint.setStrokeWidth(width);
        ringPaint.setAlpha(alpha);
        return ringPaint;
    }

    public Paint getCalendarDayTitlePaint() {
        return calendarDayTitlePaint;
    }

    public Paint getCalendarDayPaint(boolean inThisMonth) {
        return calendarDayPaint;
    }

    public void drawArrowUpDown(Canvas canvas, Rect area) {
        arrowUpDown.setBounds(area);
        arrowUpDown.draw(canvas);
    }

    /**
     * Fills the given rect with the arrow's intrinsic size at the origin; the caller then moves it
     * where it wants before drawing.
     */
    public void setArrowUpDownBounds(Rect bounds) {
        bounds.set(0, 0, arrowUpDown.getIntrinsicWidth(), arrowUpDown.getIntrinsicHeight());
    }

    public int getCheckboxHeight() {
        return checkboxOn.getIntrinsicHeight();
    }

    public int getPdfLayoutMargin() {
        return pdfLayoutMargin;
    }

    public Drawable getCheckbox(boolean checked) {
        return checked? checkboxOn: checkboxOff;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Null or empty labels measure as the bare checkbox; otherwise the checkbox, the icon margin
     * and the label text. Measuring goes through getEntryLabelPaint, which leaves the shared entry
     * label paint colored blue.
     */
    public int getCheckboxLabelWidth(String label) {
        return TextUtils.isEmpty(label)? checkboxOn.getIntrinsicWidth(): checkboxOn.getIntrinsicWidth() + getIconMargin()
                + (int) getEntryLabelPaint(Color.BLUE).measureText(label);
    }

    /**
     * Stretches the remote-field background over the area and, for computed fields, adds the lower
     * corner mark at its intrinsic size flush with the area's bottom-right corner.
     */
    public void drawRemoteField(Canvas canvas, Rect area, boolean computed, boolean patching) {
        remoteFieldBackground.setBounds(area);
        remoteFieldBackground.draw(canvas);
        if (computed) {
            lowerCornerMark.setBounds(area.right - lowerCornerMark.getIntrinsicWidth(),
                    area.bottom - lowerCornerMark.getIntrinsicHeight(),
                    area.right,
                    area.bottom);
            lowerCornerMark.draw(canvas);
        }
    }

    /**
     * The disabled background is chosen only by forceDisable; the corner mark is added on top for
     * math pad fields either way.
     */
    public void drawEntryBackground(Canvas canvas, Rect area, boolean mathPadField, boolean forceDisable) {
        if (forceDisable) {
            entryDisabled.setBounds(area);
            entryDisabled.draw(canvas);
        } else {
            entryNormal.setBounds(area);
            entryNormal.draw(canvas);
        }
        if (mathPadField) {
            lowerCornerMark.setBounds(area.right - lowerCornerMark.getIntrinsicWidth(),
                    area.bottom - lowerCornerMark.getIntrinsicHeight(),
                    area.right,
                    area.bottom);
            lowerCornerMark.draw(canvas);
        }
    }

    /**
     * Indexes of the eight arrow directions.
     */
    final static int ARROW_UP_RIGHT = 0;
    final static int ARROW_UP = 1;
    final static int ARROW_UP_LEFT = 2;
    final static int ARROW_DOWN_RIGHT = 3;
    final static int ARROW_DOWN = 4;
    final static int ARROW_DOWN_LEFT = 5;
    final static int ARROW_LEFT = 6;
    final static int ARROW_RIGHT = 7;

    /**
     * Bounds of an arrow image, shrunk around its center by a scale factor.
     */
    static class ScaledArrow {
        int width;
        int height;
        Rect bounds;
        ScaledArrow(int w, int h) {
            width = w;
            height = h;
            bounds = new Rect();
        }

        /**
         * Returns the same Rect on every call, so the result is only valid until the next
         * placement for that direction. A scale above 1 shrinks the box around its center: width
         * 40 and scale 2 give dx 20, an inset of 10 per side, and a 20-pixel width. Scale 1 leaves
         * it unchanged, and a scale below 1 makes the inset negative and enlarges it; 0.5 turns 40
         * into 80.
         */
        public Rect placeScaled(int left, int top, float scale) {
            bounds.set(left, top, left + width, top + height);
            int dx = width - (int)(width/scale);
            int dy = height - (int)(height/scale);
            bounds.inset(dx/2, dy/2);
            return bounds;
        }
    }

    /**
     * The which index selects the drawable, its bounds holder and its offsets, so it has to lie in
     * 0 to 7 or the array lookups throw.
     */
    public void drawArrow(Canvas canvas, int which, int x, int y, float scale) {
        arrowBounds[which].placeScaled(x - arrowCenterX[which], y - arrowCenterY[which], scale);
        arrowDrawables[which].setBounds(arrowBounds[which].bounds);
        arrowDrawables[which].draw(canvas);
    }

    public void drawArrowInRect(Canvas canvas, int which, Rect area, float scale) {
        drawArrowInCell(canvas, which, area.left, area.top, area.right, area.bottom, scale);
    }

    public void drawArrowInRectF(Canvas canvas, int which, RectF area, float scale) {
        drawArrowInCell(canvas, which, (int) area.left, (int) area.top, (int) area.right, (int) area.bottom, scale);
    }

    /**
     * Picks the anchor on the cell's edge that matches the direction: corners for diagonals, edge
     * midpoints for straight arrows; the per-direction offsets then decide how the image sits
     * around that point.
     */
    public void drawArrowInCell(Canvas canvas, int which, int left, int top, int right, int bottom, float scale) {
        int x = left + (right - left)/2;
        int y = top + (bottom - top)/2;
        switch(which) {
            case ARROW_UP_RIGHT:
                drawArrow(canvas, which, right, top, scale);
                break;
            case ARROW_UP:
                drawArrow(canvas, which, x, top, scale);
                break;
            case ARROW_UP_LEFT:
                drawArrow(canvas, which, left, top, scale);
                break;
            case ARROW_DOWN_RIGHT:
                drawArrow(canvas, which, right, bottom, scale);
                break;
            case ARROW_DOWN:
                drawArrow(canvas, which, x, bottom, scale);
                break;
            case ARROW_DOWN_LEFT:
                drawArrow(canvas, which, left, bottom, scale);
                break;
            case ARROW_LEFT:
                drawArrow(canvas, which, left, y, scale);
                break;
            case ARROW_RIGHT:
                drawArrow(canvas, which, right, y, scale);
                break;
            default:
                drawArrow(canvas, which, x, y, scale);
                break;
        }
    }

    /**
     * Draws the four straight arrows at the midpoints of the area's edges.
     */
    public void drawArrowsAround(Canvas canvas, RectF area, float scale) {
        drawArrowInRectF(canvas, ARROW_UP, area, scale);
        drawArrowInRectF(canvas, ARROW_LEFT, area, scale);
        drawArrowInRectF(canvas, ARROW_RIGHT, area, scale);
        drawArrowInRectF(canvas, ARROW_DOWN, area, scale);
    }

    public void setArrowMoveBounds(Rect bounds) {
        bounds.set(0, 0, arrowMove.getIntrinsicWidth(), arrowMove.getIntrinsicHeight());
    }

    public void setPropertiesBounds(Rect bounds) {
        bounds.set(0, 0, propertiesIcon.getIntrinsicWidth(), propertiesIcon.getIntrinsicHeight());
    }

    public void setArrowLeftRightBounds(Rect bounds) {
        bounds.set(0, 0, arrowLeftRight.getIntrinsicWidth(), arrowLeftRight.getIntrinsicHeight());
    }
    /**
     * Position the left/right arrow image so that it is centered at (x, y).
     *
     * @param bounds receives the arrow's bounds
     * @param x horizontal center of the arrow
     * @param y vertical center of the arrow
     */
    public void centerLeftRightArrow(Rect bounds, int x, int y) {
        // Sizing first at the origin provides the width and height that the offset below needs to
        // center the image.
        setArrowLeftRightBounds(bounds);
        bounds.offsetTo(x - bounds.width() / 2, y - bounds.height() / 2);
    }

    public void drawArrowLeftRight(Canvas canvas, Rect bounds) {
        arrowLeftRight.setBounds(bounds);
        arrowLeftRight.draw(canvas);
    }

    public void setArrowTopRightBounds(Rect bounds) {
        bounds.set(0, 0, arrowTopRight.getIntrinsicWidth(), arrowTopRight.getIntrinsicHeight());
    }

    public void drawArrowTopRight(Canvas canvas, Rect bounds) {
        arrowTopRight.setBounds(bounds);
        arrowTopRight.draw(canvas);
    }

    public void drawArrowMove(Canvas canvas, Rect bounds) {
        arrowMove.setBounds(bounds);
        arrowMove.draw(canvas);
    }

    public void drawProperties(Canvas canvas, Rect area) {
        propertiesIcon.setBounds(area);
        propertiesIcon.draw(canvas);
    }

    /**
     * Places the mark at its intrinsic size, 3 pixels in from the top-left corner of bounds.
     */
    public void drawCornerMark(Canvas canvas, Rect bounds) {
        tempRect.set(bounds.left+3, bounds.top+3, bounds.left+3+cornerMark.getIntrinsicWidth(), bounds.top+3+cornerMark.getIntrinsicHeight());
        cornerMark.setBounds(tempRect);
        cornerMark.draw(canvas);
    }

    /**
     * Centers horizontally within 0 to width at the intrinsic width, but stretches vertically to
     * fill top to bottom.
     */
    public void drawCenteredDrawable(Canvas canvas, Drawable drawable, int top, int bottom, int width) {
        int dWidth = drawable.getIntrinsicWidth();
        int left = (width - dWidth) / 2;
        tempRect.set(left, top, left+ dWidth, bottom);
        drawable.setBounds(tempRect);
        drawable.draw(canvas);
    }

    public Paint getDebugPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLUE);
        p.setStrokeWidth(6);
        return p;
    }

    /**
     * Because x always holds the shorter screen side, the width is 80 percent of that side in
     * either orientation; 1080 gives 864.
     */
    public int getDialogWidth() {
        return (int) (screenSize.x * 0.8f);
    }

    public ScreenDensity getDensityScale() {
        return ScreenDensity.fromDensity(getDensity());
    }

    public int getIconMargin() {
        return iconMargin;
    }

    public Html.ImageGetter getImageGetter() {
        return imageGetter;
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    /**
     * Ratio of 12 to the measured label height; a 24-pixel label gives 0.5. A zero height yields
     * positive infinity, since the division is in double.
     */
    public double getLabelScale() {
        double height = getLabelHeight();
        return 12.0 / height;
    }

    public int getTableBackground() {
        return tableBackground;
    }

    /**
     * Holder classes defer creating each instance until its getter is first called, and class
     * initialization makes that creation happen once.
     */
    private static class LandscapeHolder {
        public static final FormRenderer instance = new FormRenderer();
    }

    private static class PortraitHolder {
        public static final FormRenderer instance = new FormRenderer();
    }

    /**
     * Fills every field for this instance and returns it so a caller can chain a getter. Screen
     * size and the measured edit and label sizes come first, then paints, then drawables; the
     * padding rects are read from the list tab and bubble nine-patches right after those load.
     */
    public FormRenderer initResources(boolean includePath) {
        Context context = ApplicationHolder.getApplication();
        Resources res = context.getResources();
        enabled = includePath;
        initScreenSize(context);
        errorBorderWidth = res.getDimension(DimenIds.error_border_width);
        float thickLineWidth = res.getDimension(DimenIds.thick_line_width);
        overDistance = res.getDimensionPixelSize(DimenIds.overDistance);
        pdfLayoutMargin = res.getDimensionPixelSize(DimenIds.pdfLayoutMargin);
        measureEditMetrics(context);
        measureLabelMetrics(context);

        grayStrokePaint = new Paint();
        grayStrokePaint.setStyle(Paint.Style.STROKE);
        grayStrokePaint.setStrokeWidth(0);
        grayStrokePaint.setColor(Color.rgb(100, 100, 100));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setColor(Color.rgb(100, 100, 100));

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridLineWidth = res.getDimension(DimenIds.gridLineWidth);
        gridPaint.setStrokeWidth(gridLineWidth);
        gridPaint.setColor(Color.rgb(100, 100, 100));

        thickLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thickLinePaint.setStyle(Paint.Style.STROKE);
        thickLinePaint.setStrokeWidth(thickLineWidth);
        thickLinePaint.setColor(Color.rgb(100, 100, 100));

        mathPadPaint = SailUtils.createPaint(context, StyleIds.TextAppearance_MathPad);

        SailUtils.createPaint(context, StyleIds.TextAppearance_titleBar);
        SailUtils.createPaint(context, StyleIds.TextAppearance_Menu_Item);

        rowDataPaint = SailUtils.createTextPaint(context, StyleIds.TextAppearance_row_data);

        boldRowDataPaint = SailUtils.createTextPaint(context, StyleIds.TextAppearance_row_data);
        boldRowDataPaint.setTypeface(Typeface.DEFAULT_BOLD);

        itemLabelPaint = SailUtils.createPaint(context, StyleIds.TextAppearance_Item_Label);

        entryLabelPaint = SailUtils.createPaint(context, StyleIds.TextAppearance_EntryLabel);

        formLabelPaint = SailUtils.createPaint(context, StyleIds.TextAppearance_Form_Label);
        // Height at the style's own text size; getScaledFormLabelPaint later changes the size
        // without updating this value.
        formLabelHeight = getFontHeight(formLabelPaint);

        ctrlBigPaint = SailUtils.createPaint(context, StyleIds.TextAppearance_CtrlBig);
        ctrlSmallPaint = SailUtils.createPaint(context, StyleIds.TextAppearance_CtrlSmall);

        listTabPaint = SailUtils.createPaint(context, StyleIds.TextAppearance_ListTabWhite);

        SailUtils.createPaint(context, StyleIds.TextAppearance_EntryField);
        bubblePaint = SailUtils.createTextPaint(context, StyleIds.TextAppearance_TextBubble);
        bubbleFontHeight = getFontHeight(bubblePaint);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);

        calendarDayTitlePaint = SailUtils.createPaint(context, StyleIds.TextAppearance_CalendarDayTitle);
        calendarDayPaint = SailUtils.createPaint(context, StyleIds.TextAppearance_CalendarDay);

        entryNormal = (NinePatchDrawable) res.getDrawable(DrawableIds.entry_normal);
        entryDisabled = (NinePatchDrawable) res.getDrawable(DrawableIds.entry_disabled);
        remoteFieldBackground = (NinePatchDrawable) res.getDrawable(DrawableIds.remote_field_bkg);
        textBubbleBackground = (NinePatchDrawable) res.getDrawable(DrawableIds.text_bubble);
        // The nine-patch's padding becomes the text inset used by the bubble drawing and chrome
        // height methods.
        textBubbleBackground.getPadding(bubblePadding);

        propertiesIcon = res.getDrawable(DrawableIds.properties);

        arrowUpDown = res.getDrawable(DrawableIds.arrow_up_down);
        arrowLeftRight = res.getDrawable(DrawableIds.arrow_left_right);
        arrowTopRight = res.getDrawable(DrawableIds.arrow_top_right);
        arrowMove = res.getDrawable(DrawableIds.arrow_move);
        cornerMark = res.getDrawable(DrawableIds.cornermark);
        lowerCornerMark = res.getDrawable(DrawableIds.lowercornermark);
        res.getDrawable(DrawableIds.ic_help);

        listTabNormal = res.getDrawable(DrawableIds.listtab_std_normal);
        listTabNormal.getPadding(listTabPadding);

        selectedHighlight = res.getDrawable(DrawableIds.selected_highlight);

        transparentButton = res.getDrawable(DrawableIds.transparent_btn_normal);
        checkboxOn = res.getDrawable(DrawableIds.checkbox_on);
        checkboxOff = res.getDrawable(DrawableIds.checkbox_off);

        iconMargin = res.getDimensionPixelSize(DimenIds.icon_margin);

        res.getColor(ColorIds.remoteField);
        res.getColor(ColorIds.writeOnceField);
        tableBackground = res.getColor(ColorIds.table_bkg);

        res.getDimensionPixelSize(DimenIds.buttonHeight);

        arrowDrawables[0] = res.getDrawable(DrawableIds.arrowtr);
        arrowDrawables[ARROW_UP] = res.getDrawable(DrawableIds.arrowt);
        arrowDrawables[ARROW_UP_LEFT] = res.getDrawable(DrawableIds.arrowtl);
        arrowDrawables[ARROW_DOWN_RIGHT] = res.getDrawable(DrawableIds.arrowbr);
        arrowDrawables[ARROW_DOWN] = res.getDrawable(DrawableIds.arrowb);
        arrowDrawables[ARROW_DOWN_LEFT] = res.getDrawable(DrawableIds.arrowbl);
        arrowDrawables[ARROW_LEFT] = res.getDrawable(DrawableIds.arrowl);
        arrowDrawables[ARROW_RIGHT] = res.getDrawable(DrawableIds.arrowr);

        res.getDrawable(DrawableIds.uparrow);
        res.getDrawable(DrawableIds.downarrow);

        // Built after all eight arrow drawables exist, since each holder copies its drawable's
        // intrinsic size.
        for (int i = 0; i < 8; i++) {
            arrowBounds[i] = new ScaledArrow(arrowDrawables[i].getIntrinsicWidth(),
                    arrowDrawables[i].getIntrinsicHeight());
        }
        arrowCenterX = res.getIntArray(ArrayIds.arrowXcenters);
        arrowCenterY = res.getIntArray(ArrayIds.arrowYcenters);
        imageGetter = new IconImageGetter(context);

        return this;
    }

    /**
     * Draws the transparent button background at the drawable's current bounds first, so the
     * drawable lies on top of it; the drawable needs bounds already set.
     */
    public void drawTransparentButton(Canvas canvas, Drawable drawable) {
        transparentButton.setBounds(drawable.getBounds());
        transparentButton.draw(canvas);
        drawable.draw(canvas);
    }

    public int getSpacing() {
        return 20;
    }

    public int getEntryNormalWidth() {
        return entryNormal.getIntrinsicWidth();
    }

    public int getTextFieldHeight() {
        // Seventy percent of the measured edit height, truncated; editHeight 60 gives 42.
        return (int) (editHeight * 0.7f);
    }

    /**
     * A quarter of the row data font height, truncated toward zero.
     */
    public int getLineGap() {
        return (int) (getFontHeight(rowDataPaint) * 0.25f);
    }
    /**
     * Whole lines of row data text plus one quarter-line gap; a font height of 20 and 3 lines give
     * 65.
     */
    public int getScaledLineSpacing(int lines) {
        float fontHeight = getFontHeight(rowDataPaint);
        float gap = fontHeight * 0.25f;
        return (int) (lines * fontHeight + gap);
    }

    /**
     * Alpha is set after getFillPaint sets the color, since setting the color also replaces alpha;
     * afterwards alpha goes back to 255 rather than to its earlier value.
     */
    public void fillRectAlpha(Canvas canvas, int l, int t, int r, int b, int color, int alpha) {
        tempRect.set(l, t, r, b);
        Paint fill = getFillPaint(color);
        fill.setAlpha(alpha);
        canvas.drawRect(tempRect, fill);
        fill.setAlpha(255);
    }

    /**
     * Temporarily gives the shared thick-line paint the error width and color, draws a border
     * around the view's own 0-based bounds, then puts back the saved color and width so other
     * users of the paint are unaffected.
     */
    public void drawErrorBorder(Canvas canvas, View view) {
        int saveColor = thickLinePaint.getColor();
        float saveWidth = thickLinePaint.getStrokeWidth();
        thickLinePaint.setStrokeWidth(errorBorderWidth);
        thickLinePaint.setColor(Color.rgb(219, 33, 69));
        canvas.drawRect(0, 0, view.getWidth(), view.getHeight(), thickLinePaint);
        thickLinePaint.setColor(saveColor);
        thickLinePaint.setStrokeWidth(saveWidth);
    }

    /**
     * Measured once over a fixed sample of digits and upper- and lower-case letters and then
     * cached; zero serves as the not-yet-measured marker.
     */
    public float getAverageCharWidth() {
        if (averageCharWidth == 0) {
            String letters = "0abcdefghimnoprstuvw1ABCDEFGHIMNOPRSTUVW";
            averageCharWidth = rowDataPaint.measureText(letters) / letters.length();
        }
        return averageCharWidth;
    }

    /**
     * The highlight fills from the canvas origin to right and bottom.
     */
    public void drawSelectedHighlight(Canvas canvas, int right, int bottom) {
        selectedHighlight.setBounds(0, 0, right, bottom);
        selectedHighlight.draw(canvas);
    }

    /**
     * Uses the dialog width, 80 percent of the shorter screen side, as the maximum width.
     */
    public TextPaintMeasure createTextBubble(Context context, int fixedWidth) {
        int width = getDialogWidth();
        return buildTextBubble(context, width, fixedWidth);
    }

    /**
     * Positions from the area's width and height alone, so x and y are offsets from the canvas
     * origin rather than from area.left and area.top; text wider than the area gets a negative x.
     */
    public void drawTextCenteredInRect(Canvas canvas, Paint textPaint, String text, Rect area) {
        int left = (int) textPaint.measureText(text);
        int width = area.width();
        int x = (width - left) / 2;
        int fontHeight = getFontHeight(textPaint);
        int height = area.height();
        int y = (height - fontHeight) / 2;
        // Ascent is negative, so subtracting it moves the baseline down from the centered top.
        float baseline = y - textPaint.ascent();
        canvas.drawText(text, x, baseline, textPaint);
    }

    /**
     * Builds the measuring object from the row data paint, the overDistance dimension and
     * maxWidth, then resets it and applies fixedWidth as its offset, in that order, before
     * returning it.
     */
    public TextPaintMeasure buildTextBubble(Context context, int maxWidth, int fixedWidth) {
        TextPaintMeasure entry = new TextPaintMeasure(context, rowDataPaint, overDistance, maxWidth);
        entry.resetSpec();
        entry.setOffset(fixedWidth);
        return entry;
    }
}
