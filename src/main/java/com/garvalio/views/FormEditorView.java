/*
 * Lays out form fields as child views, either on one unbounded screen page or on a vertical stack
 * of PDF pages, and lets the user focus, move, stretch and box-select them by touch.
 * GestureController sends each gesture to onGesture. On DOWN, beginTouch hit-tests the handles
 * around the focused field or the selection rectangle to pick an EditMode. MOVE then applies the
 * drag for that mode, snapping edges to nearby fields, and UP or CANCEL commits the bounds and
 * returns to a resting mode. dispatchDraw paints pages, children, handles and snap guides under
 * the zoom scale. bindForm must run before loadDocument, which builds pageRects and lays out the
 * fields. Property edits go through activities started for a result and come back through
 * onFieldResult or onFieldUpdated.
 */
package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.DimenIds;
import com.garvalio.ColorIds;
import com.garvalio.DrawableIds;
import com.garvalio.activities.FieldPropertiesAct;
import com.garvalio.activities.FormEditorAct;
import com.garvalio.activities.PDFPropertyAct;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.GestureController;
import com.garvalio.common.ViewAnimator;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.dialogs2.PickFieldsDialog;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.form.element.LabelItemView;
import com.garvalio.form.element.LineItemView;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.form.layout.ScreenSize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor view that lays out the {@link FormItem}s of a form, either on screen or on PDF pages.
 */
public class FormEditorView extends ViewGroup implements GestureController.GestureListener {

    /**
     * Page size in page units; setPageSize overwrites it and swaps width and height in landscape,
     * and initPages resets it to these defaults in multi-page mode.
     */
    public int pageWidth = 612;
    public int pageHeight = 792;
    public boolean landscape = false;

    private FormController fieldManager;
    private FormDb formData;
    private FormDataSet formSettings;
    /**
     * Field that currently shows handles. focusListener and setFocusItem set it; focus loss,
     * hideFocusedField, deleteFocusedField and startSelection clear it.
     */
    private FormItem focusedField;
    /**
     * Distance in layout units from a field's bottom to the vertical centre of its move handle,
     * plus the gap. positionBelow recomputes it on every call, so drawing and hit tests refresh it
     * as a side effect.
     */
    private int verticalOffset;
    private int verticalGap;
    private NinePatchDrawable backgroundDrawable;
    private int pdfBackgroundColor;
    private int formBackgroundColor;
    /**
     * Divisor from page units to layout pixels: 1 on screen, and the renderer's label scale in
     * multi-page mode.
     */
    public float displayScale;
    private boolean showPro;

    private Rect scratchRect = new Rect();
    private Paint strokePaint;
    private ViewAnimator animator;
    /**
     * Counter passed to getGridPaint when guides are drawn; clearGuides sets it to 255 and
     * delayedRedraw animates it.
     */
    private ViewAnimator.CounterAnimation paintState = new ViewAnimator.CounterAnimation();
    /**
     * Selection rectangle in unzoomed layout coordinates, normalised so that left <= right and top
     * <= bottom.
     */
    private RectF selectionRect = new RectF();
    private int selectionMargin;
    /**
     * Shared scratch list: startMoveSelection fills it with the selected children, but alignField
     * and snapFieldRight overwrite it with a single field.
     */
    private ArrayList<FormItem> selectedFields = new ArrayList<>();
    /**
     * Fixed corner of a SETTING_SELECTION drag; the opposite corner follows the finger.
     */
    private float startX, startY;

    public int pageMargin;
    /**
     * Largest distance in pixels over which an edge is pulled onto a neighbouring field's edge;
     * set to half of spacing.
     */
    private int snapThreshold;
    private int spacing;
    private ScreenSize screenMetrics;

    private GroupContext activityContext;
    private FormLayout document;

    /**
     * Right scroll limit in layout units; Integer.MAX_VALUE on screen, and recomputed by
     * updateLayoutWidth for PDF pages.
     */
    private float maxRight;
    private float scrollMargin;
    /**
     * Last width given to updateLayoutWidth; a change triggers a zoom refit there.
     */
    private float viewScale;

    /**
     * Scale from layout units to view pixels. zoomBy keeps it within 0.3 to 1.3, while
     * updateLayoutWidth may set any fit value.
     */
    private float zoom = 1;
    private FormLayout.ExportTarget drawCacheProvider;
    /**
     * Snap guides, one list per edge kind, rebuilt during each drag step and drawn after the
     * children.
     */
    private ArrayList<GuideLine> topGuides = new ArrayList<>();
    private ArrayList<GuideLine> bottomGuides = new ArrayList<>();
    private ArrayList<GuideLine> leftGuides = new ArrayList<>();
    private ArrayList<GuideLine> rightGuides = new ArrayList<>();
    private boolean multiPage;
    /**
     * Page rectangles in layout units: one unbounded rect on screen, or 20 stacked rects for PDF.
     * It is null before loadDocument and after clearPages, and while null dispatchDraw paints only
     * the gray fill.
     */
    private Rect[] pageRects;
    private int pageCount;
    /**
     * Index of the page under the last touch; findPageIndex keeps the old value when the touch
     * misses every page, so it stays a valid index.
     */
    private int hoveredPage;

    /**
     * States of the touch state machine. STRETCHING_* and MOVING_ITEM act on focusedField.
     * SETTING_SELECTION and the SELECTING_* modes edit selectionRect, and MOVE_SELECTED_ITEMS is
     * the resting state of a group move whose drag runs as MOVING_SELECTED_ITEMS.
     */
    private enum EditMode {
        NONE,
        STRETCHING_TOP,
        STRETCHING_RIGHT,
        STRETCHING_BOTTOM,
        STRETCHING_TOP_RIGHT,
        MOVING_ITEM,
        SETTING_SELECTION,
        SELECTING_ITEMS,
        SELECTING_TOP,
        SELECTING_LEFT,
        SELECTING_RIGHT,
        SELECTING_BOTTOM,
        MOVING_SELECTION,
        MOVE_SELECTED_ITEMS,
        MOVING_SELECTED_ITEMS
    }

    private EditMode editMode = EditMode.NONE;

    /**
     * One guide segment in layout coordinates, stored as a single startX, startY, stopX, stopY
     * quadruple for Canvas.drawLines.
     */
    static class GuideLine {
        private float[] points = new float[4];

        GuideLine(float startX, float startY, float stopX, float stopY) {
            this.points[0] = startX;
            this.points[1] = startY;
            this.points[2] = stopX;
            this.points[3] = stopY;
        }

        void draw(Canvas canvas, Paint paint) {
            canvas.drawLines(points, paint);
        }

        @Override
        public String toString() {
            return "Line{" + "mLines=" + Arrays.toString(points) + '}';
        }
    }

    /**
     * Converts the view centre to layout units, then uses half of it as the top-left corner and
     * three halves as the bottom-right, which centres the box on that point. Example: scroll 0,
     * view 800x1200, zoom 1 gives centre (400,600) and box (200,300)-(600,900).
     */
    public void startSelectingAtCenter() {
        int l = getScrollX() + getWidth() / 2;
        int t = getScrollY() + getHeight() / 2;
        l /= zoom;
        t /= zoom;
        l /= 2;
        t /= 2;
        int r = l * 3;
        int b = t * 3;
        startSelection(l, t, r, b, EditMode.SELECTING_ITEMS);
    }

    /**
     * Posted 200 ms after a finger lifts; it starts a 300 ms counter animation of paintState and
     * redraws.
     */
    private Runnable delayedRedraw = new Runnable() {
        @Override
        public void run() {
            animator.addCounterAnimation(paintState, 300);
            invalidate();
        }
    };

    public FormEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers this view as the gesture listener and derives all spacing from one dimension.
     * Example: editorSpacing 16 gives verticalGap 8, selectionMargin 48 and snapThreshold 8.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        new GestureController(this);
        Resources res = getResources();

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.rgb(12, 36, 212));
        strokePaint.setStrokeWidth(2);
        animator = new ViewAnimator(this);
        spacing = res.getDimensionPixelSize(DimenIds.editorSpacing);
        verticalGap = spacing / 2;
        selectionMargin = spacing * 3;
        snapThreshold = verticalGap;
        clearGuides();
        pageMargin = res.getDimensionPixelSize(DimenIds.pdfLayoutMargin);
        scrollMargin = res.getDimension(DimenIds.layoutScrollMargin);
        backgroundDrawable = (NinePatchDrawable) res.getDrawable(DrawableIds.dialogbackground);
        pdfBackgroundColor = res.getColor(ColorIds.pdfBackground);
        formBackgroundColor = res.getColor(ColorIds.form_background);
    }

    public FormItem getFocusedItem() {
        return focusedField;
    }


    /**
     * Attached to every field through applyLayout, addItem and setFocusable. A field that gains
     * focus becomes focusedField, is raised unless isInsertedFirst, and is scrolled into view.
     * Focus loss clears focusedField only when it is still that view, so a late loss event from an
     * older field cannot wipe newer focus.
     */
    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (focusedField != v) {
                    focusedField = (FormItem) v;
                    if (!focusedField.isInsertedFirst()) {
                        focusedField.bringToFront();
                    }
                    scrollToFieldTop(focusedField);
                }
            }
            else if (v == focusedField) {
                focusedField = null;
            }
            invalidate();
        }
    };

    /**
     * Every motion event goes to this view's gesture handling.
     */
    @Override
    public boolean shouldHandle(MotionEvent event) {
        return true;
    }

    public boolean isSelectingItems() {
        return editMode == EditMode.SELECTING_ITEMS;
    }

    /**
     * Must be called before loadDocument, which reads fieldManager.
     */
    public void bindForm(FormController manager, FormDb formData, FormDataSet formSettings, boolean showPro) {
        this.showPro = showPro;
        this.fieldManager = manager;
        this.formData = formData;
        this.formSettings = formSettings;
    }

    /**
     * Hit area of the properties button: its drawn rect grown by twice spacing on every side. DOWN
     * ignores touches here so that SINGLETAP can open the properties screen.
     */
    private void inflateHandleArea(Rect rect, FormRenderer drawCache) {
        positionAboveField(rect, drawCache);
        rect.inset(-spacing * 2, -spacing * 2);
    }

    /**
     * Takes the button size from setPropertiesBounds. It places the left edge four spacings left
     * of the field, clamped at 0, and the top verticalGap below the field's vertical centre.
     */
    private void positionAboveField(Rect rect, FormRenderer drawCache) {
        Rect r = focusedField.getScreenRect();
        drawCache.setPropertiesBounds(rect);
        int left = Math.max(0, r.left - spacing * 4);
        int top = r.centerY() + verticalGap;
        rect.set(left, top, left + rect.width(), top + rect.height());
    }

    /**
     * clipTop and clipBottom give the visible vertical range in layout units. Example: scrollY
     * 900, viewHeight 1200, zoom 0.5 gives 1800 to 4200. Pages outside this range are skipped, and
     * drawOverlays receives the range.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        int clipTop = (int) (getScrollY() / zoom);
        int clipBottom = (int) ((getScrollY() + viewHeight) / zoom);
        canvas.drawColor(0xFFCCCCCC);

        if (pageRects != null) {
            FormRenderer drawCache = getDrawCache();
            canvas.save();
            // From here on all drawing uses layout coordinates; the matching restore is at the end
            // of the block.
            canvas.scale(zoom, zoom);
            if (isMultiPage()) {
                canvas.drawColor(pdfBackgroundColor);
                for (Rect pageRect : pageRects) {
                    if (pageRect.bottom >= clipTop && pageRect.top <= clipBottom) {
                        backgroundDrawable.setBounds(pageRect);
                        backgroundDrawable.draw(canvas);
                    }
                }
            }
            else {
                canvas.drawColor(0xFFCCCCCC);
                // The single-page background runs from x 0 to the display width and down to the
                // visible bottom converted to layout units.
                Rect backRect = new Rect(0, 0, getPageDisplayWidth(), (int) ((getHeight() + getScrollY()) / zoom));
                canvas.drawRect(backRect, drawCache.getFillPaint(formBackgroundColor));
                canvas.drawRect(backRect, drawCache.getThickLinePaint());
            }
            // Overlays take their horizontal extent from the first page even in multi-page mode.
            fieldManager.drawOverlays(canvas, drawCache, pageRects[0].left, clipTop, pageRects[0].right, clipBottom);

            // Children are drawn over the page backgrounds and overlays, and under the handles and
            // guides drawn below.
            super.dispatchDraw(canvas);

            Rect itemRect;
            if (focusedField != null) {
                itemRect = focusedField.getScreenRect();
                canvas.drawRect(itemRect, drawCache.getGrayStrokePaint());
                // At rest, the field shows only the stretch handles it allows, plus the properties
                // button and move handle. During a drag only the matching arrows appear, and
                // STRETCHING_TOP_RIGHT shows only the gray frame.
                switch (editMode) {
                    case NONE:
                        if (focusedField.canStretchTop()) {
                            positionTopHandle(scratchRect, focusedField.getScreenRect(), drawCache);
                            drawCache.drawArrowUpDown(canvas, insetForHitTest(scratchRect));
                        }
                        if (focusedField.canStretchBottom()) {
                            positionBottomHandleAt(scratchRect, focusedField.getScreenRect(), drawCache);
                            drawCache.drawArrowUpDown(canvas, insetForHitTest(scratchRect));
                        }
                        if (focusedField.canStretchRight()) {
                            positionRightHandle(scratchRect, focusedField.getScreenRect(), drawCache);
                            drawCache.drawArrowLeftRight(canvas, insetForHitTest(scratchRect));
                        }
                        if (focusedField.canStretchTopRight()) {
                            positionTopRightCorner(scratchRect, focusedField.getScreenRect(), drawCache);
                            drawCache.drawArrowTopRight(canvas, insetForHitTest(scratchRect));
                        }
                        positionAboveField(scratchRect, drawCache);
                        drawCache.drawProperties(canvas, insetForHitTest(scratchRect));
                        drawSelectionHandles(canvas, drawCache, itemRect);
                        break;
                    case MOVING_ITEM:
                        drawCache.drawArrowInRect(canvas, 1, itemRect, zoom);
                        drawCache.drawArrowInRect(canvas, 6, itemRect, zoom);
                        drawCache.drawArrowInRect(canvas, 7, itemRect, zoom);
                        drawCache.drawArrowInRect(canvas, 4, itemRect, zoom);
                        drawSelectionHandles(canvas, drawCache, itemRect);
                        break;
                    case STRETCHING_BOTTOM:
                        drawCache.drawArrowInRect(canvas, 4, itemRect, zoom);
                        break;
                    case STRETCHING_RIGHT:
                        drawCache.drawArrowInRect(canvas, 7, itemRect, zoom);
                        break;
                    case STRETCHING_TOP:
                        drawCache.drawArrowInRect(canvas, 1, itemRect, zoom);
                        break;
                }
            }
            else {
                // With no focused field, the resting group move shows the rectangle and move
                // handle. Every selecting state also draws the four edge handles, and NONE draws
                // nothing here.
                switch (editMode) {
                    case MOVE_SELECTED_ITEMS:
                        itemRect = new Rect((int) selectionRect.left, (int) selectionRect.top, (int) selectionRect.right, (int) selectionRect.bottom);
                        canvas.drawRect(itemRect, drawCache.getGridPaint(150, zoom));
                        drawSelectionHandles(canvas, drawCache, itemRect);
                        break;
                    case SETTING_SELECTION:
                    case SELECTING_ITEMS:
                    case SELECTING_TOP:
                    case SELECTING_LEFT:
                    case SELECTING_RIGHT:
                    case SELECTING_BOTTOM:
                    case MOVING_SELECTED_ITEMS:
                    case MOVING_SELECTION:
                        itemRect = new Rect((int) selectionRect.left, (int) selectionRect.top, (int) selectionRect.right, (int) selectionRect.bottom);
                        canvas.drawRect(itemRect, drawCache.getGridPaint(150, zoom));
                        positionRightHandle(scratchRect, itemRect, drawCache);
                        drawCache.drawArrowLeftRight(canvas, insetForHitTest(scratchRect));
                        positionLeftHandleAt(scratchRect, itemRect, drawCache);
                        drawCache.drawArrowLeftRight(canvas, insetForHitTest(scratchRect));
                        positionTopHandle(scratchRect, itemRect, drawCache);
                        drawCache.drawArrowUpDown(canvas, insetForHitTest(scratchRect));
                        positionBottomHandleAt(scratchRect, itemRect, drawCache);
                        drawCache.drawArrowUpDown(canvas, insetForHitTest(scratchRect));
                        drawSelectionHandles(canvas, drawCache, itemRect);
                        break;
                }
            }
            drawGuides(canvas, drawCache);
            // Keeps the animator running while any animation still has steps left.
            animator.scheduleIfNeeded();
            canvas.restore();
        }
    }

    private boolean isMultiPage() {
        return multiPage;
    }

    /**
     * Widens the bottom handle by its own width on each side, so a 30 px wide handle gives a 90 px
     * hit area before insetForHitTest.
     */
    private void positionBottomHandleArea(Rect rect, FormRenderer drawCache) {
        positionBottomHandleAt(rect, focusedField.getScreenRect(), drawCache);
        rect.inset(-rect.width(), 0);
    }

    private void positionRightHandleArea(Rect rect, FormRenderer drawCache) {
        positionRightHandle(rect, focusedField.getScreenRect(), drawCache);
        rect.inset(0, -rect.height());
    }

    private void positionTopHandleArea(Rect rect, FormRenderer drawCache) {
        positionTopHandle(rect, focusedField.getScreenRect(), drawCache);
        rect.inset(-rect.width(), 0);
    }

    /**
     * Centres the move handle under r. The gap is spacing / zoom, so it stays the same on screen
     * at any zoom. Example: spacing 16, zoom 0.5 and handle height 40 give top = bottom + 32 and
     * verticalOffset 32 + 52 = 84.
     */
    private void positionBelow(Rect rect, Rect r, FormRenderer drawCache) {
        drawCache.setArrowMoveBounds(rect);
        int left = r.centerX() - rect.width() / 2;
        int gap = (int) (spacing / zoom);
        int top = gap + r.bottom;
        rect.set(left, top, left + rect.width(), top + rect.height());
        verticalOffset = gap + rect.centerY() - r.bottom;
    }

    private void positionTopRightHandleArea(Rect rect, FormRenderer drawCache) {
        positionTopRightCorner(rect, focusedField.getScreenRect(), drawCache);
        rect.inset(-rect.width(), -rect.height());
    }

    /**
     * The bottom handle sits at three quarters of the width and overlaps the edge by a quarter of
     * its height. hitTestSelectionHandles tests the same 0.75 point.
     */
    private void positionBottomHandleAt(Rect rect, Rect r, FormRenderer drawCache) {
        drawCache.setArrowUpDownBounds(rect);
        int left = r.centerX() + r.width() / 4 - rect.width() / 2;
        int top = r.bottom - rect.height() / 4;
        rect.set(left, top, left + rect.width(), top + rect.height());
    }

    private void positionTopRightCorner(Rect rect, Rect r, FormRenderer drawCache) {
        drawCache.setArrowTopRightBounds(rect);
        int left = r.right - rect.width() / 2;
        int top = r.top - rect.height() / 2;
        rect.set(left, top, left + rect.width(), top + rect.height());
    }

    /**
     * Three quarters of the top handle lie above the edge, so it overlaps the field by a quarter
     * of its height.
     */
    private void positionTopHandle(Rect rect, Rect r, FormRenderer drawCache) {
        drawCache.setArrowUpDownBounds(rect);
        int left = r.centerX() - rect.width() / 2;
        int top = r.top - (3 * rect.height()) / 4;
        rect.set(left, top, left + rect.width(), top + rect.height());
    }

    private void positionLeftHandleAt(Rect rect, Rect r, FormRenderer drawCache) {
        drawCache.setArrowLeftRightBounds(rect);
        int left = r.left - rect.width() / 2;
        int top = r.centerY() - rect.height() / 2;
        rect.set(left, top, left + rect.width(), top + rect.height());
    }

    private void positionRightHandle(Rect rect, Rect r, FormRenderer drawCache) {
        drawCache.setArrowLeftRightBounds(rect);
        int left = r.right - rect.width() / 2;
        int top = r.centerY() - rect.height() / 2;
        rect.set(left, top, left + rect.width(), top + rect.height());
    }

    /**
     * The tolerance is selectionMargin / zoom, so it stays constant on screen. Tests run in the
     * order top, bottom, left, right, and then the move handle, and the first hit wins. The
     * inequalities are strict, so a point exactly at the margin misses. Returns null when nothing
     * matches.
     */
    private EditMode hitTestSelectionHandles(int x, int y) {
        float margin = selectionMargin / zoom;
        if (selectionRect.top + margin > y && selectionRect.top - margin < y && selectionRect.centerX() + margin > x && selectionRect.centerX() - margin < x) {
            return EditMode.SELECTING_TOP;
        }
        float bottomX = selectionRect.left + selectionRect.width() * 0.75f;
        if (selectionRect.bottom + margin > y && selectionRect.bottom - margin < y && bottomX + margin > x && bottomX - margin < x) {
            return EditMode.SELECTING_BOTTOM;
        }
        if (selectionRect.left + margin > x && selectionRect.left - margin < x &&
				selectionRect.centerY() + margin > y && selectionRect.centerY() - margin < y) {
            return EditMode.SELECTING_LEFT;
        }
        else if (selectionRect.right + margin > x && selectionRect.right - margin < x &&
				selectionRect.centerY() + margin > y && selectionRect.centerY() - margin < y) {
            return EditMode.SELECTING_RIGHT;
        }
        return hitTestSelection(x, y);
    }

    /**
     * Rebuilds the move-handle rect under the integer-truncated selection. Returns
     * MOVING_SELECTION when the point is inside it, otherwise null.
     */
    private EditMode hitTestSelection(int x, int y) {
        positionBelow(scratchRect, new Rect((int) selectionRect.left, (int) selectionRect.top, (int) selectionRect.right, (int) selectionRect.bottom), getDrawCache());
        if (insetForHitTest(scratchRect).contains(x, y)) {
            return EditMode.MOVING_SELECTION;
        }
        else {
            return null;
        }
    }

    /**
     * Chooses the drag mode for a new touch in layout coordinates. In SELECTING_ITEMS a miss keeps
     * that mode, so MOVE pans the view instead. The stretch and move modes are left unchanged.
     */
    private void beginTouch(int x, int y, FormRenderer drawCache) {
        switch (editMode) {
            case SELECTING_TOP:
            case SELECTING_LEFT:
            case SELECTING_RIGHT:
            case SELECTING_BOTTOM:
            case SETTING_SELECTION:
                return;
            case SELECTING_ITEMS:
                EditMode mode = hitTestSelectionHandles(x, y);
                if (mode != null) {
                    editMode = mode;
                }
                return;
            case MOVING_ITEM:
            case STRETCHING_BOTTOM:
            case STRETCHING_RIGHT:
            case STRETCHING_TOP:
            case STRETCHING_TOP_RIGHT:
                break;
            case MOVE_SELECTED_ITEMS:
                // A hit on the move handle starts a group drag. Each item saves its bounds and is
                // raised so that MOVE can offset it from the saved position.
                if (hitTestSelection(x, y) == EditMode.MOVING_SELECTION) {
                    editMode = EditMode.MOVING_SELECTED_ITEMS;
                    for (FormItem item : selectedFields) {
                        item.saveBounds();
                        item.bringToFront();
                    }
                    break;
                }
                editMode = EditMode.MOVE_SELECTED_ITEMS;
                break;
            // Reached for NONE, MOVING_SELECTION and MOVING_SELECTED_ITEMS. The order of the tests
            // sets priority where areas overlap: right handle, move handle, properties button,
            // top, top-right, then bottom.
            default:
                if (fieldManager != null) {
                    if (focusedField != null) {
                        editMode = EditMode.NONE;
                        if (focusedField.canStretchRight()) {
                            positionRightHandleArea(scratchRect, drawCache);
                            if (insetForHitTest(scratchRect).contains(x, y)) {
                                editMode = EditMode.STRETCHING_RIGHT;
                                // saveBounds runs before every field drag; the MOVE handlers add
                                // the total offset since DOWN to baseRect rather than a per-event
                                // delta.
                                focusedField.saveBounds();
                                return;
                            }
                        }
                        positionBelow(scratchRect, focusedField.getScreenRect(), drawCache);
                        if (insetForHitTest(scratchRect).contains(x, y)) {
                            editMode = EditMode.MOVING_ITEM;
                            focusedField.saveBounds();
                            return;
                        }
                        inflateHandleArea(scratchRect, drawCache);
                        if (insetForHitTest(scratchRect).contains(x, y)) {
                            // properties button, handled on single tap
                            return;
                        }

                        if (focusedField.canStretchTop()) {
                            positionTopHandleArea(scratchRect, drawCache);
                            if (insetForHitTest(scratchRect).contains(x, y)) {
                                editMode = EditMode.STRETCHING_TOP;
                                focusedField.saveBounds();
                                return;
                            }
                        }
                        if (focusedField.canStretchTopRight()) {
                            positionTopRightHandleArea(scratchRect, drawCache);
                            if (insetForHitTest(scratchRect).contains(x, y)) {
                                editMode = EditMode.STRETCHING_TOP_RIGHT;
                                focusedField.saveBounds();
                                return;
                            }
                        }
                        if (focusedField.canStretchBottom()) {
                            positionBottomHandleArea(scratchRect, drawCache);
                            if (insetForHitTest(scratchRect).contains(x, y)) {
                                editMode = EditMode.STRETCHING_BOTTOM;
                                focusedField.saveBounds();
                                return;
                            }
                        }
                    }
                    // A touch on no handle focuses the nearest field within selectionMargin; when
                    // none is found, setFocusItem leaves the current focus in place.
                    FormItem item = fieldManager.findNearestItem(x, y, selectionMargin);
                    setFocusItem(item);
                }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as they are and never measures children; fields are sized directly
        // through layout calls elsewhere. viewWidth and viewHeight feed the zoom and scroll
        // limits.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are not positioned here; only the PDF scroll limit and fit zoom are refreshed.
        updateLayoutWidth((float) r - l);
    }

    /**
     * Scales r about its centre by 1 / zoom, so a handle keeps the same size on screen inside the
     * zoomed canvas. Example: width 60 at zoom 1.5 insets 10 on each side to 40, and at zoom 0.5
     * grows to 120. The result is scratchRect itself and is overwritten by the next positioning
     * call.
     */
    private Rect insetForHitTest(Rect r) {
        scratchRect.set(r);
        scratchRect.inset((r.width() - (int) (r.width() / zoom)) / 2, (r.height() - (int) (r.height() / zoom)) / 2);
        return scratchRect;
    }

    public boolean hasFocusedField() {
        return focusedField != null;
    }

    public boolean canLayoutFields() {
        return fieldManager.hasVisibleItem(isMultiPage());
    }

    /**
     * Re-enables the field in the document and removes it from layout with GONE before dropping
     * focus.
     */
    public void hideFocusedField() {
        if (focusedField != null) {
            focusedField.updateEnabled(true, document);
            focusedField.setVisibility(View.GONE);
            focusedField = null;
        }
    }

    public void zoomOut() {
        zoomBy(-0.1f);
        invalidate();
    }

    public void zoomIn() {
        zoomBy(0.1f);
        invalidate();
    }

    private float touchX, touchY;
    private int downX, downY;
    private float pinchX, pinchY;
    private boolean pinchFinished;

    /**
     * Keeps the layout point under the last pinch start fixed on screen. zoomIn and zoomOut reuse
     * that point, which is 0,0 until a pinch happens.
     */
    private void zoomBy(float delta) {
        float originalX = (pinchX + getScrollX()) / zoom;
        float originalY = (pinchY + getScrollY()) / zoom;

        int pageRight;
        // After the 0.3 to 1.3 clamp, zoom is raised so the view is never wider than 1.5 times the
        // hovered page's right edge. Example: view 1080, page right 632 gives limit 948, and zoom
        // 0.8 becomes 1080 / 948, about 1.14.
        zoom = Math.min(1.3f, Math.max(.3f, zoom + delta));
        pageRight = (int) (pageRects[hoveredPage].right * 1.5f);
        if (viewWidth / zoom > pageRight) {
            zoom = viewWidth / (float) pageRight;
        }

        int scrollX = Math.max(0, (int) (originalX * zoom - pinchX));
        int scrollY = Math.max(0, (int) (originalY * zoom - pinchY));
        int maxX = (int) (pageRight * zoom);
        // Caps horizontal scroll so the view's right edge stops at the scaled page limit.
        if (scrollX + viewWidth > maxX) {
            scrollX = maxX - viewWidth;
        }
        scrollTo(scrollX, scrollY);

        invalidate();
    }

    /**
     * Returns the bottom edge reported by the field manager plus spacing, never less than spacing.
     * placeField uses it to put new fields below existing ones.
     */
    private int getScrollTarget(FormItem item, boolean lastLine) {
        int y = fieldManager.getMaxBottom(item, lastLine, 0);
        y += spacing;
        if (y < spacing) {
            y = spacing;
        }
        return y;
    }

    /**
     * Scroll x is clamped between -scrollMargin * zoom and maxRight * zoom; scroll y has only the
     * same lower bound.
     */
    private void scrollBy(float xdelta, float ydelta) {
        float minX = -scrollMargin * zoom;
        float maxX = maxRight * zoom;
        xdelta += getScrollX();
        scrollTo((int) Math.min(maxX, Math.max(xdelta, minX)), (int) Math.max(ydelta + getScrollY(), minX));
    }

    private int viewHeight;
    private int viewWidth;

    @Override
    public boolean onGesture(GestureController.GestureType type, float x, float y) {
        // Converts view coordinates to layout units. Example: x 100, scrollX 300 and zoom 0.5 give
        // 800.
        float screenX = (x + getScrollX()) / zoom;
        float screenY = (y + getScrollY()) / zoom;
        switch (type) {

            case DOWN:
                // Records the page, the last finger point for per-event deltas, and the scrolled
                // DOWN point that MOVE uses for total drag offsets.
                hoveredPage = findPageIndex(x, y);
                touchX = x;
                touchY = y;
                pinchFinished = false;
                downX = (int) x + getScrollX();
                downY = (int) y + getScrollY();
                beginTouch((int) screenX, (int) screenY, getDrawCache());
                invalidate();
                return true;
            // Long press leaves box selection from SELECTING_ITEMS. From NONE it starts a square
            // selection of ±selectionMargin / zoom around the press, which also clears the focused
            // field.
            case LONGPRESS:
                Vibrator v;
                switch (editMode) {
                    case SELECTING_ITEMS:
                        v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null) {
                            v.vibrate(100);
                        }
                        editMode = EditMode.NONE;
                        invalidate();
                        break;
                    case NONE:
                        v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (v != null){
                            v.vibrate(100);
                        }
                        float margin = selectionMargin / zoom;
                        startSelection(screenX - margin, screenY - margin, screenX + margin, screenY + margin, EditMode.SETTING_SELECTION);
                        break;
                }
                return true;
            case SINGLETAP:
                // A single tap opens properties only when it lands inside the focused field's
                // properties-button hit area.
                if (focusedField != null) {
                    inflateHandleArea(scratchRect, getDrawCache());
                    if (insetForHitTest(scratchRect).contains((int) screenX, (int) screenY)) {
                        editFocusedFieldAndReturn();
                    }
                }
                return true;
            case MOVE:
                // After a pinch the last touch point is out of date, so it is reset here to stop
                // the view jumping on the first move.
                if (pinchFinished) {
                    touchX = x;
                    touchY = y;
                    pinchFinished = false;
                }
                // xdelta and ydelta are per-event view deltas, used for panning and for moving
                // selection edges. difX and difY are total layout offsets since DOWN, used for
                // field drags against baseRect.
                float xdelta = x - touchX;
                float ydelta = y - touchY;
                float scaledX = xdelta / zoom;
                float scaledY = ydelta / zoom;
                touchX = x;
                touchY = y;
                int difX = (int) ((x + getScrollX() - downX) / zoom);
                int difY = (int) ((y + getScrollY() - downY) / zoom);
                switch (editMode) {
                    // Dragging an edge past the opposite one flips the mode, so the finger keeps
                    // driving the moving edge and the rect stays normalised. Example: top 100,
                    // bottom 200, top dragged to 230 becomes SELECTING_BOTTOM with the range 200
                    // to 230.
                    case SELECTING_TOP:
                        scaledY += selectionRect.top;
                        if (selectionRect.bottom < scaledY) {
                            editMode = EditMode.SELECTING_BOTTOM;
                        }
                        selectionRect.set(selectionRect.left, Math.min(selectionRect.bottom, scaledY), selectionRect.right, Math.max(selectionRect.bottom, scaledY));
                        setSelectedItems(selectionRect);
                        break;
                    case SELECTING_LEFT:
                        scaledX += selectionRect.left;
                        if (selectionRect.right < scaledX) {
                            editMode = EditMode.SELECTING_RIGHT;
                        }
                        selectionRect.set(Math.min(selectionRect.right, scaledX), selectionRect.top, Math.max(selectionRect.right, scaledX), selectionRect.bottom);
                        setSelectedItems(selectionRect);
                        break;
                    case SELECTING_RIGHT:
                        scaledX += selectionRect.right;
                        if (selectionRect.left > scaledX) {
                            editMode = EditMode.SELECTING_LEFT;
                        }
                        selectionRect.set(Math.min(selectionRect.left, scaledX), selectionRect.top, Math.max(selectionRect.left, scaledX), selectionRect.bottom);
                        setSelectedItems(selectionRect);
                        break;
                    case SELECTING_BOTTOM:
                        scaledY += selectionRect.bottom;
                        if (selectionRect.top > scaledY) {
                            editMode = EditMode.SELECTING_TOP;
                        }
                        selectionRect.set(selectionRect.left, Math.min(selectionRect.top, scaledY), selectionRect.right, Math.max(selectionRect.top, scaledY));
                        setSelectedItems(selectionRect);
                        break;
                    case NONE:
                    case MOVE_SELECTED_ITEMS:
                        // The view pans opposite to the finger so the content follows it.
                        scrollBy(-xdelta, -ydelta);
                        break;
                    case SETTING_SELECTION:
                        selectionRect.set(Math.min(startX, screenX), Math.min(startY, screenY), Math.max(startX, screenX), Math.max(startY, screenY));
                        setSelectedItems(selectionRect);
                        break;
                    case SELECTING_ITEMS:
                        scrollBy(-xdelta, -ydelta);
                        break;
                    case STRETCHING_BOTTOM:
                        // Snapping runs first, then the minimum height overrides it. Example:
                        // baseRect 100 to 160, minimum 40, difY -50: the bottom would be 110,
                        // below 140, so difY becomes -20.
                        difY = snapBottomEdge(difY, focusedField);
                        if (focusedField.baseRect.bottom + difY < focusedField.baseRect.top + focusedField.getItemMinHeight()) {
                            difY = focusedField.baseRect.top + focusedField.getItemMinHeight() - focusedField.baseRect.bottom;
                        }
                        if (focusedField.isSpecialType(isMultiPage())) {
                            focusedField.setAspectWidthDeltaBottom(difY);
                        }
                        else {
                            focusedField.layout(focusedField.baseRect.left, focusedField.baseRect.top,
                                focusedField.baseRect.right, focusedField.baseRect.bottom + difY);
                        }
                        addBottomGuide(focusedField);
                        break;
                    case STRETCHING_TOP:
                        difY = snapTopEdge(difY, focusedField);
                        if (focusedField.baseRect.top + difY > focusedField.baseRect.bottom - focusedField.getItemMinHeight()) {
                            difY = focusedField.baseRect.bottom - focusedField.getItemMinHeight() - focusedField.baseRect.top;
                        }
                        if (focusedField.isSpecialType(isMultiPage()) || focusedField instanceof LabelItemView) {
                            // special field enforces proportional scaling.
                            focusedField.setAspectWidthDeltaTop(difY);
                        }
                        else {
                            focusedField.layout(focusedField.baseRect.left, focusedField.baseRect.top + difY, focusedField.baseRect.right, focusedField.baseRect.bottom);
                        }
                        addTopGuide(focusedField);
                        break;
                    case STRETCHING_RIGHT:
                        difX = snapRightEdge(difX, focusedField);
                        if (focusedField.baseRect.right + difX < focusedField.baseRect.left + focusedField.getItemMinWidth()) {
                            difX = focusedField.baseRect.left + focusedField.getItemMinWidth() - focusedField.baseRect.right;
                        }
                        if (focusedField.isSpecialType(isMultiPage())) {
                            // special field enforces proportional scaling.
                            focusedField.setAspectHeightDeltaRight(difX);
                        }
                        else {
                            focusedField.layout(focusedField.baseRect.left, focusedField.baseRect.top,
                                    focusedField.baseRect.right + difX, focusedField.baseRect.bottom);
                        }
                        addRightGuide(focusedField);
                        break;
                    case STRETCHING_TOP_RIGHT:
                        // No snapping here. Both axes are clamped to the minimums, and the axis
                        // with the larger offset drives an aspect-preserving resize.
                        if (focusedField.baseRect.top + difY > focusedField.baseRect.bottom - focusedField.getItemMinHeight()) {
                            difY = focusedField.baseRect.bottom - focusedField.getItemMinHeight() - focusedField.baseRect.top;
                        }
                        if (focusedField.baseRect.right + difX < focusedField.baseRect.left + focusedField.getItemMinAspectWidth()) {
                            difX = focusedField.baseRect.left + focusedField.getItemMinAspectWidth() - focusedField.baseRect.right;
                        }
                        if (Math.abs(difX) > Math.abs(difY)) {
                            focusedField.setAspectHeightDeltaRight(difX);
                        }
                        else {
                            focusedField.setAspectWidthDeltaTop(difY);
                        }
                        addTopAndRightGuides(focusedField);
                        break;

                    case MOVING_ITEM:
                        // The top may not rise above the first page. The target page comes from
                        // the finger position less verticalOffset, because the finger is on the
                        // handle below the field, and the field is then kept within that page
                        // horizontally.
                        if (focusedField.baseRect.top + difY < pageRects[0].top) {
                            difY = pageRects[0].top - focusedField.baseRect.top;
                        }
                        hoveredPage = findPageIndex(x, y - verticalOffset);
                        if (focusedField.baseRect.right + difX > pageRects[hoveredPage].right) {
                            difX = pageRects[hoveredPage].right - focusedField.baseRect.right;
                        }
                        if (focusedField.baseRect.left + difX < pageRects[hoveredPage].left) {
                            difX = pageRects[hoveredPage].left - focusedField.baseRect.left;
                        }
                        focusedField.offsetBy(difX, difY);
                        // After the raw offset, alignField snaps the field to nearby edges and
                        // scrollToKeepVisible autoscrolls.
                        alignField(focusedField);
                        scrollToKeepVisible(focusedField);
                        break;
                    case MOVING_SELECTION:
                        selectionRect.offset(scaledX, scaledY);
                        setSelectedItems(selectionRect);
                        break;
                    case MOVING_SELECTED_ITEMS:
                        // Each item may narrow difX so that every item stays within the first page
                        // horizontally before any item moves.
                        for (FormItem item : selectedFields) {
                            difX = item.clampWidth(difX, pageRects[0].left, pageRects[0].right);
                        }
                        for (FormItem item : selectedFields) {
                            int prev = item.getLeft();
                            item.offsetBy(difX, difY);
                            // The rectangle follows the horizontal move actually applied to the
                            // last item, and the scaled finger delta vertically. alignFields is
                            // called with false, so it only draws guides.
                            scaledX = item.getLeft() - prev;
                        }
                        alignFields(selectedFields, false);
                        selectionRect.offset(scaledX, scaledY);
                        break;
                    default:
                }
                invalidate();
                return true;
            case CANCEL:
            case UP:
                // Selection edits return to SELECTING_ITEMS. Stretches snap the right edge, and
                // moves align, before refreshBounds commits to the document. A group drag returns
                // to MOVE_SELECTED_ITEMS without committing; pasteItems does that.
                switch (editMode) {
                    case SETTING_SELECTION:
                    case MOVING_SELECTION:
                        editMode = EditMode.SELECTING_ITEMS;
                        break;
                    case SELECTING_TOP:
                    case SELECTING_LEFT:
                    case SELECTING_RIGHT:
                    case SELECTING_BOTTOM:
                        editMode = EditMode.SELECTING_ITEMS;
                        break;
                    case STRETCHING_BOTTOM:
                    case STRETCHING_RIGHT:
                    case STRETCHING_TOP:
                    case STRETCHING_TOP_RIGHT:
                        snapFieldRight(focusedField);
                        focusedField.refreshBounds(document);
                        editMode = EditMode.NONE;
                        break;
                    case MOVING_ITEM:
                        alignField(focusedField);
                        focusedField.refreshBounds(document);
                        editMode = EditMode.NONE;
                        break;
                    case MOVING_SELECTED_ITEMS:
                        editMode = EditMode.MOVE_SELECTED_ITEMS;
                        break;
                }
                postDelayed(delayedRedraw, 200);
                invalidate();
                return true;
            case PINCH_IN:
                // The zoom step is -x / 1000 for both pinch directions, so the sign comes from the
                // gesture controller; for example x = -100 adds 0.1.
                zoomBy(-x / 1000);
                invalidate();
                break;
            case PINCH_OUT:
                zoomBy(-x / 1000);
                invalidate();
                break;
            case PINCH_DONE:
                // Flags the next MOVE to reset its touch baseline.
                pinchFinished = true;
                break;
            case PINCH_START:
                // Stores the focal point that zoomBy keeps fixed.
                pinchX = x;
                pinchY = y;
                break;
        }
        return false;
    }

    /**
     * Clears focusedField, not view focus, and shows the activity's action bar. The context must
     * be a FormEditorAct.
     */
    private void startSelection(float startX, float startY, float stopX, float stopY, EditMode selectingItems) {
        focusedField = null;
        editMode = selectingItems;
        this.startX = startX;
        this.startY = startY;
        selectionRect.set(startX, startY, stopX, stopY);
        ((FormEditorAct) getContext()).showActionBar();
        invalidate();
    }

    /**
     * Records the field in deleteList, then removes it from the database definition, the
     * controller, the layout document and the view tree.
     */
    public void deleteFocusedField(List<FormDbItem> deleteList) {
        if (focusedField != null) {
            deleteList.add(focusedField.getFormDbItem());
            formData.removeFieldEntry(focusedField.getFormDbItem());
            fieldManager.removeItem(focusedField);
            document.removeElement(focusedField.getName());
            removeView(focusedField);
            focusedField = null;
            invalidate();
        }
    }

    public int getFieldCount() {
        return fieldManager.getItemCount();
    }

    public Collection<FormItem> getFields() {
        return fieldManager.getItems();
    }

    /**
     * Every child is cast to FormItem, so this view must hold only fields.
     */
    public void deselectAll() {
        editMode = EditMode.NONE;
        ((FormEditorAct) getContext()).hideActionBar();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((FormItem) getChildAt(i)).clearSelection(document);
        }
        invalidate();
    }

    public void resetLayouts() {
        editMode = EditMode.NONE;
        ((FormEditorAct) getContext()).hideActionBar();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            ((FormItem) getChildAt(i)).applySelectionLayout();
        }
        invalidate();
    }

    public void animateView(View view, Rect from, Rect to, Runnable onDone) {
        animator.addLayoutAnimation(view, from, to, onDone);
    }

    /**
     * Opens FieldPropertiesAct for a new text field with the caller's request code, and passes the
     * manager's field names as the linked-forms list.
     */
    public void startNewFieldActivity(int replaceResult) {
        Intent intent = activityContext.newIntent(FieldPropertiesAct.class);
        LayoutItem.removeExtras(intent);
        intent.putExtra("com.sailform.flags", EntryFormat.FORMAT_TEXT.getSqlType());
        intent.putExtra("formguid", formData.getFormId());
        intent.putExtra("formDbName", formData.getTableName());
        intent.putExtra("formname", fieldManager.getTitle());
        intent.putExtra("com.garvalio.showPro", showPro);
        putLinkedForms(intent);
        Activity source = (Activity) getContext();
        source.startActivityForResult(intent, replaceResult);
    }

    private void putLinkedForms(Intent intent) {
        intent.putStringArrayListExtra("garvalio.linked.forms", fieldManager.getFieldNames());
    }

    /**
     * Static so it needs no editor instance. It flags the request as a replacement and marks
     * noLayout when the field has no layout item.
     */
    public static Intent createFieldPropertiesIntent(GroupContext activityContext, FormDb formData, FormDbItem item, LayoutItem layout, boolean showPro) {
        Intent intent = activityContext.newIntent(FieldPropertiesAct.class);
        item.writeToIntent(activityContext.context, intent);
        if (layout != null) {
            layout.saveToIntent(intent);
        }
        else {
            intent.putExtra("noLayout", true);
        }
        intent.putExtra("com.sailform.replace", true);
        intent.putExtra("formguid", formData.getFormId());
        intent.putExtra("formDbName", formData.getTableName());
        intent.putExtra("formname", formData.getFormName());
        intent.putExtra("com.garvalio.showPro", showPro);
        intent.putStringArrayListExtra("garvalio.linked.forms", formData.collectColumnNames());
        return intent;
    }

    /**
     * Unsaved work is either layout changes or field definitions that are still deferred.
     */
    public boolean isDirty() {
        return document.isModified() || formData.hasDeferredFields();
    }

    /**
     * Results without the replace flag are ignored; otherwise the field named by item.name takes
     * the result, if it exists.
     */
    public void onFieldUpdated(Intent data) {
        boolean newField = !data.getBooleanExtra("com.sailform.replace", false);
        if (newField) {
            return;
        }
        String fieldName = data.getStringExtra("item.name");
        FormItem item = fieldManager.getItem(fieldName);
        if (item != null) {
            item.applyIntentAndRefresh(data, document);
        }
        invalidate();
    }

    /**
     * Results without the replace flag create a field; the others update the existing one.
     */
    public void onFieldResult(Intent data) {
        boolean newField = !data.getBooleanExtra("com.sailform.replace", false);

        if (newField) {
            addNewField(data);
        }
        else {
            updateCurrentField(data);
        }
        invalidate();
    }

    public String getFocusedFieldName() {
        if (focusedField != null) {
            return focusedField.getName();
        }
        else {
            return null;
        }
    }

    public boolean isFocusedFieldLocked() {
        if (focusedField != null) {
            return focusedField.hasRecordId();
        }
        return false;
    }

    /**
     * PDF mode opens PDFPropertyAct with request code 4, and screen mode opens FieldPropertiesAct
     * with code 1. Returns false when no field is focused.
     */
    public boolean editFocusedFieldAndReturn() {
        if (focusedField != null) {
            if (isMultiPage()) {
                Intent intent = activityContext.newIntent(PDFPropertyAct.class);
                focusedField.applyIntent(getContext(), intent);
                intent.putExtra("com.sailform.replace", true);
                intent.putExtra("formguid", formData.getFormId());
                intent.putExtra("formDbName", formData.getTableName());
                intent.putExtra("formname", fieldManager.getTitle());
                intent.putExtra("com.garvalio.showPro", showPro);
                Activity target = (Activity) getContext();
                target.startActivityForResult(intent, 4);
                return true;
            }
            else {
                Intent intent = createFieldPropertiesIntent(activityContext, formData, focusedField.getFormDbItem(), focusedField.getLayoutItem(), showPro);
                Activity target = (Activity) getContext();
                target.startActivityForResult(intent, 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a focused field; it also refreshes verticalOffset as a side effect.
     */
    public void computeFocusedRect(Rect focusedRect) {
        positionBelow(focusedRect, focusedField.getScreenRect(), getDrawCache());
    }

    /**
     * setPageSize has already swapped the stored sizes for landscape, so this swaps them back.
     * Example: setPageSize(612, 792, true) stores width 792 and height 612, and the extras carry
     * width 612 and height 792.
     */
    public void putPageSize(Intent intent) {
        if (landscape) {
            intent.putExtra("pageHeight", pageWidth);
            intent.putExtra("pageWidth", pageHeight);
        }
        else {
            intent.putExtra("pageHeight", pageHeight);
            intent.putExtra("pageWidth", pageWidth);
        }
        intent.putExtra("landscape", landscape);
    }

    public void loadDocument(GroupContext groupContext, FormLayout layout, ScreenSize screenMetrics, FormLayout.ExportTarget drawCache) {
        this.activityContext = groupContext;
        this.drawCacheProvider = drawCache;
        this.screenMetrics = screenMetrics;
        this.document = layout;
        // Zoom, scroll and children are reset before the pages are rebuilt, so nothing from a
        // previous document survives.
        zoom = 1;
        scrollTo(0, 0);
        removeAllViews();
        initPages(drawCacheProvider.isPdf(), this.screenMetrics);

        if (drawCacheProvider.isPdf()) {
            // For PDF, the default page size set by initPages is replaced by the document's own
            // size.
            setPageSize(document.getPageWidth(), document.getPageHeight(), !document.isPortrait());
        }

        FormRenderer drawCache2 = drawCache.getOrientationSetting();
        FormController fields = fieldManager;
        // Right bound for the field layout. Example: displayScale 1, pageWidth 612, margin 20
        // gives 632.
        int right = (int) (pageWidth / displayScale) + pageMargin;
        int fieldStart = pageMargin;
        fields.applyLayout(this, drawCacheProvider, document, drawCache2, fieldStart, fieldStart, right, displayScale, focusListener);

        Context sourceContext = getContext();
        if (isMultiPage()) {
            // Multi-page text uses 12/14 of the renderer's label and edit heights; for example,
            // label height 28 gives 24.
            int labelTextSize = (int) (drawCache2.getLabelHeight() * 12.0f / 14.0f);
            int blankHeight = (int) (drawCache2.getEditHeight() * 12.0f / 14.0f);
            fieldManager.updateLayout(sourceContext, right, labelTextSize, blankHeight);
        }
        else {
            fieldManager.refresh(sourceContext, drawCache2);
        }
    }

    /**
     * Stacks pageCount page rects top to bottom with pageMargin around and between them. Example:
     * margin 20, displayScale 1, portrait 612x792 gives page 0 at (20,20)-(632,812) and page 1
     * starting at top 832. Requires initPages to have created pageRects.
     */
    public void setPageSize(int hPages, int vPages, boolean landscape) {
        this.landscape = landscape;
        if (landscape) {
            pageHeight = hPages;
            pageWidth = vPages;
        }
        else {
            pageHeight = vPages;
            pageWidth = hPages;
        }
        int lWidth = (int) (this.pageWidth / displayScale);
        int lHeight = (int) (this.pageHeight / displayScale);
        int top = pageMargin;

        for (int i = 0; i < pageCount; i++) {
            pageRects[i].set(pageMargin, top, pageMargin + lWidth, top + lHeight);
            top = pageMargin + top + lHeight;
        }
    }

    /**
     * Before loadDocument supplies a provider, the portrait renderer is used.
     */
    public FormRenderer getDrawCache() {
        if (drawCacheProvider != null) {
            return drawCacheProvider.getOrientationSetting();
        }
        else {
            return FormRenderer.getPortraitInstance();
        }
    }

    /**
     * A null item is ignored. focusedField is set before requestFocus, so when focusListener sees
     * the same view it skips its own raise and scroll.
     */
    private void setFocusItem(FormItem item) {
        if (item != null) {
            focusedField = item;
            if (!item.isInsertedFirst()) {
                focusedField.bringToFront();
            }
            item.requestFocus();
        }
    }

    private void scrollToY(int top) {
        scrollTo(getScrollX(), top < 0 ? 0 : top);
    }

    /**
     * Scrolls up only when the field's top lies above the current scroll position, leaving
     * verticalGap of space above it.
     */
    private void scrollToFieldTop(FormItem field) {
        if (field.getTop() < getScrollY()) {
            scrollToY((int) ((field.getTop() - verticalGap) * zoom));
        }
    }

    /**
     * y is the move handle's position in view pixels. The view scrolls up when the field or handle
     * is above the view. It scrolls down only when the handle is below the view and the field's
     * top is still above the bottom reported by getScrollTarget.
     */
    private void scrollToKeepVisible(FormItem field) {
        int y = (int) ((field.getBottom() + verticalOffset) * zoom);
        int clear = viewHeight / 10;
        int top = (int) (Math.max(y - clear, field.getTop()) * zoom);
        if (top < getScrollY()) {
            scrollToY((int) (top - verticalGap / zoom));
        }

        if (y > getScrollY() + viewHeight) {
            if (field.getTop() < getScrollTarget(field, true)) {
                scrollToY((int) (y + (verticalGap - viewHeight) * zoom));
            }
        }
    }

    /**
     * Collects every child reporting a selection and enters the resting group-move mode.
     */
    public void startMoveSelection() {
        selectedFields.clear();
        editMode = EditMode.MOVE_SELECTED_ITEMS;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            FormItem child =  (FormItem) getChildAt(i);
            if (child.hasSelection()) {
                selectedFields.add(child);
            }
        }
        invalidate();
    }

    public void exportLayout(PageLayoutSet exporter) {
        if (drawCacheProvider.isPdf()) {
            // PDF layouts are converted with displayScale, and screen layouts with the inverse of
            // the document's density factor, before the document is written and exported.
            JSONObject layoutJson = fieldManager.toLayoutJson(pageRects, displayScale);
            document.setLayout(drawCacheProvider, layoutJson);
            exporter.exportPdf(formData.getDatabaseManager(), document, landscape, pageWidth, pageHeight);
        }
        else {
            double scale = 1.0 / document.convertToDensity(getDrawCache());
            JSONObject layoutJson = fieldManager.toLayoutJson(pageRects, scale);
            document.setLayout(drawCacheProvider, layoutJson);
            exporter.exportScreen(formData.getDatabaseManager(), document, screenMetrics);
        }
    }

    /**
     * Reuses selectedFields as a one-item group, replacing any group it held.
     */
    private void alignField(FormItem item) {
        selectedFields.clear();
        selectedFields.add(item);
        alignFields(selectedFields, true);
    }

    /**
     * Each child decides for itself whether the integer-truncated rect selects it; null clears
     * every child's selection.
     */
    private void setSelectedItems(RectF rect) {
        int childCount = getChildCount();
        if (rect == null) {
            for (int i = 0; i < childCount; i++) {
                ((FormItem) getChildAt(i)).setLayoutSelection(null);
            }
        }
        else {
            Rect r = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            for (int i = 0; i < childCount; i++) {
                ((FormItem) getChildAt(i)).setLayoutSelection(r);
            }
        }
    }

    /**
     * For each item, every edge is compared with the nearest edge of any visible field outside the
     * group. On each axis the closer of the two edges snaps, if within snapThreshold. A guide is
     * added for every edge within the threshold, even when the other edge was used. Example:
     * threshold 8, top delta 5 and bottom delta -3 move the item by -3 and draw both guides.
     */
    private void alignFields(ArrayList<FormItem> items, boolean canMove) {
        clearGuides();
        for (FormItem item : items) {
            Rect r = item.getScreenRect();
            int dx = 0;
            int dy = 0;
            int top = verticalSnapDeltaExcluding(r.top, items);
            int bottom = verticalSnapDeltaExcluding(r.bottom, items);
            int left = horizontalSnapDeltaExcluding(r.left, items);
            int right = horizontalSnapDeltaExcluding(r.right, items);
            // With no other fields every delta is Integer.MAX_VALUE, so nothing snaps and no guide
            // is added.
            if (Math.abs(top) < Math.abs(bottom)) {
                if (Math.abs(top) <= snapThreshold) {
                    dy = top;
                }
            }
            else if (Math.abs(bottom) <= snapThreshold) {
                dy = bottom;
            }

            if (Math.abs(left) < Math.abs(right)) {
                if (Math.abs(left) <= snapThreshold) {
                    dx = left;
                }
            }
            else if (Math.abs(right) <= snapThreshold) {
                dx = right;
            }
            if (Math.abs(top) <= snapThreshold) {
                topGuides.add(createHorizontalGuide(r.top + top));
            }

            if (Math.abs(bottom) <= snapThreshold) {
                bottomGuides.add(createHorizontalGuide(r.bottom + bottom));
            }
            if (Math.abs(left) <= snapThreshold) {
                leftGuides.add(new GuideLine(r.left + left, pageRects[hoveredPage].top, r.left + left, pageRects[hoveredPage].bottom));
            }

            if (Math.abs(right) <= snapThreshold) {
                rightGuides.add(new GuideLine(r.right + right, pageRects[hoveredPage].top, r.right + right, pageRects[hoveredPage].bottom));
            }

            if (canMove) {
                item.layout(r.left + dx, r.top + dy, r.right + dx, r.bottom + dy);
            }
        }
    }

    /**
     * Overwrites selectedFields with the single field before snapping.
     */
    private void snapFieldRight(FormItem field) {
        selectedFields.clear();
        selectedFields.add(field);
        snapGroupRight(selectedFields);
    }

    // moves the group together.
    private void snapGroupRight(ArrayList<FormItem> group) {
        // Only the first item's right edge is snapped; the item keeps its left edge, so it widens
        // or narrows.
        clearGuides();
        FormItem field = group.get(0);
        Rect r = field.getScreenRect();
        int left = horizontalSnapDeltaExcluding(r.right, group);
        if (Math.abs(left) <= snapThreshold) {
            r.right += left;
            rightGuides.clear();
            rightGuides.add(new GuideLine(r.right, pageRects[hoveredPage].top, r.right, pageRects[hoveredPage].bottom));
            field.layout(r.left, r.top, r.right, r.bottom);
        }
    }

    /**
     * Shows a guide only and moves nothing; the stretch handlers apply the snap through
     * snapRightEdge.
     */
    private void addRightGuide(FormItem field) {
        clearGuides();
        Rect r = field.getScreenRect();
        int left = horizontalSnapDelta(r.right, field);
        if (Math.abs(left) <= snapThreshold) {
            rightGuides.add(new GuideLine(r.right + left, pageRects[hoveredPage].top, r.right + left, pageRects[hoveredPage].bottom));
        }
    }

    private void addBottomGuide(FormItem field) {
        clearGuides();
        Rect r = field.getScreenRect();
        int bottom = verticalSnapDelta(r.bottom, field);
        if (Math.abs(bottom) <= snapThreshold) {
            bottomGuides.add(createHorizontalGuide(r.bottom + bottom));
        }
    }

    private void addTopAndRightGuides(FormItem field) {
        clearGuides();
        Rect r = field.getScreenRect();
        int top = verticalSnapDelta(r.top, field);
        if (Math.abs(top) <= snapThreshold) {
            topGuides.add(createHorizontalGuide(r.top + top));
        }
        int left = horizontalSnapDelta(r.right, field);
        if (Math.abs(left) <= snapThreshold) {
            rightGuides.add(new GuideLine(r.right + left, pageRects[hoveredPage].top, r.right + left, pageRects[hoveredPage].bottom));
        }
    }

    private void addTopGuide(FormItem field) {
        clearGuides();
        Rect r = field.getScreenRect();
        int top = verticalSnapDelta(r.top, field);
        if (Math.abs(top) <= snapThreshold) {
            topGuides.add(createHorizontalGuide(r.top + top));
        }
    }

    /**
     * Tests where the edge would be after the drag, and adds the pull when a neighbour edge is
     * within snapThreshold. Example: base top 100, difY 27, nearest edge 130: delta 3, so difY
     * becomes 30.
     */
    private int snapTopEdge(int difY, FormItem field) {
        int snapDiff = verticalSnapDelta(field.baseRect.top + difY, field);
        if (Math.abs(snapDiff) <= snapThreshold) {
            difY += snapDiff;
        }
        return difY;
    }

    private int snapBottomEdge(int difY, FormItem field) {
        int snapDiff = verticalSnapDelta(field.baseRect.bottom + difY, field);
        if (Math.abs(snapDiff) <= snapThreshold) {
            difY += snapDiff;
        }
        return difY;
    }

    private int snapRightEdge(int difX, FormItem field) {
        int snapDiff = horizontalSnapDelta(field.baseRect.right + difX, field);
        if (Math.abs(snapDiff) <= snapThreshold) {
            difX += snapDiff;
        }
        return difX;
    }

    private void clearGuides() {
        topGuides.clear();
        bottomGuides.clear();
        leftGuides.clear();
        rightGuides.clear();
        // Setting the counter back to 255 restarts the value used for guide painting after each
        // rebuild.
        paintState.setCount(255);
    }

    /**
     * Horizontal guides span the view width less the margins on each side.
     */
    private GuideLine createHorizontalGuide(int line) {
        return new GuideLine(pageMargin, line, getWidth() - pageMargin, line);
    }

    /**
     * Returns the signed distance from x to the nearest left or right edge of any other visible,
     * laid-out field, or Integer.MAX_VALUE when there is none. Comparisons are strict, so on a tie
     * the first edge found wins.
     */
    private int horizontalSnapDelta(int x, FormItem field) {
        int guideLine = Integer.MAX_VALUE;
        for (FormItem item : fieldManager.getItemMap().values()) {
            if (item.isHiddenOrNoLayout() || field == item) {
                continue;
            }
            Rect other = item.getScreenRect();
            int delta = other.left - x;
            if (Math.abs(delta) < Math.abs(guideLine)) {
                guideLine = delta;
            }
            delta = other.right - x;
            if (Math.abs(delta) < Math.abs(guideLine)) {
                guideLine = delta;
            }
        }
        return guideLine;
    }

    /**
     * Like horizontalSnapDelta, but it skips every member of the group, so items moved together do
     * not snap to each other.
     */
    private int horizontalSnapDeltaExcluding(int x, ArrayList<FormItem> group) {
        int guideLine = Integer.MAX_VALUE;

        for (FormItem item : fieldManager.getItemMap().values()) {
            if (item.isHiddenOrNoLayout() || group.contains(item)) {
                continue;
            }
            Rect other = item.getScreenRect();
            int delta = other.left - x;
            if (Math.abs(delta) < Math.abs(guideLine)) {
                guideLine = delta;
            }
            delta = other.right - x;
            if (Math.abs(delta) < Math.abs(guideLine)) {
                guideLine = delta;
            }
        }
        return guideLine;
    }

    /**
     * Converts view coordinates to layout units; a point outside every page returns the previous
     * hoveredPage.
     */
    private int findPageIndex(float x, float y) {
        int localX = (int) ((x + getScrollX()) / zoom);
        int localY = (int) ((y + getScrollY()) / zoom);
        if (pageRects != null) {
            for (int i = 0; i < pageCount; i++) {
                if (pageRects[i] != null && pageRects[i].contains(localX, localY)) {
                    return i;
                }
            }
        }
        return hoveredPage;
    }

    /**
     * Vertical counterpart of horizontalSnapDelta: the signed distance to the nearest top or
     * bottom edge of another visible field.
     */
    private int verticalSnapDelta(int y, FormItem field) {
        int guideLine = Integer.MAX_VALUE;
        for (FormItem item : fieldManager.getItemMap().values()) {
            if (item.isHiddenOrNoLayout() || field == item) {
                continue;
            }
            Rect other = item.getScreenRect();
            int delta = other.top - y;
            if (Math.abs(delta) < Math.abs(guideLine)) {
                guideLine = delta;
            }
            delta = other.bottom - y;
            if (Math.abs(delta) < Math.abs(guideLine)) {
                guideLine = delta;
            }
        }
        return guideLine;
    }

    private int verticalSnapDeltaExcluding(int top, ArrayList<FormItem> items) {
        int guideLine = Integer.MAX_VALUE;
        for (FormItem item : fieldManager.getItemMap().values()) {
            if (item.isHiddenOrNoLayout() || items.contains(item)) {
                continue;
            }
            Rect other = item.getScreenRect();
            int delta = other.top - top;
            if (Math.abs(delta) < Math.abs(guideLine)) {
                guideLine = delta;
            }
            delta = other.bottom - top;
            if (Math.abs(delta) < Math.abs(guideLine)) {
                guideLine = delta;
            }
        }
        return guideLine;
    }

    private void drawGuides(Canvas canvas, FormRenderer drawCache) {
        // All guides share one paint, built from the current counter value and zoom.
        Paint guidePaint = drawCache.getGridPaint(paintState.getCount(), zoom);
        if (!topGuides.isEmpty()) {
            for (GuideLine line : topGuides) {
                line.draw(canvas, guidePaint);
            }
        }
        if (!bottomGuides.isEmpty()) {
            for (GuideLine line : bottomGuides) {
                line.draw(canvas, guidePaint);
            }
        }
        if (!leftGuides.isEmpty()) {
            for (GuideLine line : leftGuides) {
                line.draw(canvas, guidePaint);
            }
        }
        if (!rightGuides.isEmpty()) {
            for (GuideLine line : rightGuides) {
                line.draw(canvas, guidePaint);
            }
        }
    }

    private void updateCurrentField(Intent data) {
        String compositeKey = data.getStringExtra("item.name");
        FormDbItem fieldDef = formData.getFieldByKey(compositeKey);
        // An unknown key is an error; the field definition must already exist in the form
        // database.
        if (fieldDef == null) {
            throw new IllegalStateException("FormEditorView.updateCurrentField field " + compositeKey + " not found in " + formData);
        }

        Context context = getContext();
        FormRenderer drawCache = getDrawCache();

        FormItem original = fieldManager.getItem(fieldDef.getName());
        if (original != null) {
            FormItem view = fieldManager.handleActivityResult(activityContext, drawCache, original, fieldDef, formSettings, data);
            // The manager returned a new view. It keeps the original's layout origin, takes its
            // size from performAction, and replaces the original in the controller and the view
            // tree.
            if (original != view) {
                document.removeElement(view.getName());
                Rect bounds = new Rect();
                view.performAction(getContext(), getWidth() - spacing * 2, bounds, getDrawCache(), view.getDisplayName(), data);
                LayoutItem layoutItem = original.getLayoutItem();
                Rect layoutBounds = layoutItem.getBounds();

                layoutItem.setBounds(layoutBounds.left, layoutBounds.top, layoutBounds.left + bounds.width(), layoutBounds.top + bounds.height(), true);
                view.bindLayoutItem(layoutItem, drawCache);
                view.layoutOnScreen(context, false, false, drawCache.getLabelHeight(), drawCache.getEditHeight());

                fieldManager.removeItem(original);
                fieldManager.addItem(this, view, focusListener);
                if (!view.isInsertedFirst()) {
                    view.bringToFront();
                }
                removeView(original);
            }
            else {
                // Same view: it is reinitialised in place and laid out again on screen.
                view.reinitWith(activityContext, fieldDef, data, document);
                view.layoutOnScreen(context, false, false, drawCache.getLabelHeight(), drawCache.getEditHeight());
            }
            view.requestFocus();
            view.invalidate();
        }
    }

    private void addNewField(Intent data) {
        FormRenderer drawCache = getDrawCache();
        // Creates the database field, builds its view, places it below the existing fields and
        // focuses it.
        FormDbItem fielditem = formData.createField(activityContext, formSettings, data);
        FormItem item = FormItem.createFormItem(activityContext, fieldManager, fielditem, formSettings, drawCache);
        item.bindForm(drawCache, document, data);
        placeField(item, data, true);
        setFocusItem(item);
    }

    private void placeField(FormItem item, Intent data, boolean singleLayout) {
        int top;
        // A single new field goes below all existing fields; otherwise it starts at the middle of
        // the visible area.
        if (singleLayout) {
            top = getScrollTarget(null, false);
        }
        else {
            top = getHeight() / 2 + getScrollY();
        }
        Rect r = new Rect();
        item.performAction(getContext(), getPageDisplayWidth() - spacing * 2, r, getDrawCache(), item.getPrompt(), data);
        int width = r.width();
        // xlr holds {left, width}. adjustToFit lets the manager shift it until it stops changing,
        // and the width is then raised to the item's minimum.
        int[] xlr = { spacing, width };
        adjustToFit(top, spacing, xlr);
        xlr[1] = Math.max(xlr[1], item.getItemMinWidth());
        // Line items get extra spacing when the width changed, and spacing on both sides when the
        // left edge moved.
        if (item instanceof LineItemView) {
            if (width != xlr[1]) {
                xlr[1] += spacing;
            }
            if (xlr[0] != spacing) {
                xlr[0] -= spacing;
                xlr[1] += spacing;
            }
        }
        item.measure(MeasureSpec.makeMeasureSpec(xlr[1], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
        item.layout(xlr[0], top, xlr[0] + item.getMeasuredWidth(), top + item.getMeasuredHeight());
        // If building the layout JSON fails, the remaining steps are skipped and the error is only
        // printed.
        try {
            document.putLayout(drawCacheProvider, item.getName(), item.getLayoutItem().toJson(pageRects, displayScale));
            fieldManager.addItem(this, item, focusListener);
            if (!item.isInsertedFirst()) {
                item.bringToFront();
            }
            item.invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private int getPageDisplayWidth() {
        FormRenderer drawCache = getDrawCache();
        // isEnabled picks the renderer's orientation: scaled screen width when enabled, scaled
        // screen height otherwise.
        if (drawCache.isEnabled()) {
            return screenMetrics.scaleWidth(drawCache.getDensity());
        }
        return screenMetrics.scaleHeight(drawCache.getDensity());
    }

    private void adjustToFit(final int top, final int indent, final int[] xlr) {
        // The loop depends on snapToEdge eventually returning false.
        while (fieldManager.snapToEdge(top, indent, xlr)) {
            // repeat until the position no longer changes
        }
    }

    public void clearPages() {
        pageRects = null;
        invalidate();
    }

    /**
     * Largest right edge among children, or 0 with no children.
     */
    private float getMaxRight() {
        int result = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            int right = v.getRight();
            if (right > result) {
                result = right;
            }
        }
        return result;
    }

    public void updateLayoutWidth(float width) {
        // PDF only. Scrolling may reach 1.5 times the page width or the farthest child, whichever
        // is larger, plus a margin. A change in that limit or in the width refits zoom to one page
        // plus both margins. Example: width 1080, page 612, margin 20 gives zoom about 1.66.
        if (pageRects != null && isMultiPage()) {
            float mr = Math.max(pageRects[0].width() * 1.5f, getMaxRight()) + pageMargin;
            boolean resize = maxRight != mr || viewScale != width;
            maxRight = mr;
            viewScale = width;
            if (resize) {
                zoom = width / (pageRects[0].width() + pageMargin + pageMargin);
                scrollTo(0, 0);
            }
        }
    }

    private void drawSelectionHandles(Canvas canvas, FormRenderer drawCache, Rect itemRect) {
        // Draws a stem from the item's centre to the move handle, a dot at the centre, and the
        // move arrow; positionBelow also refreshes verticalOffset.
        positionBelow(scratchRect, itemRect, drawCache);
        canvas.drawLine(scratchRect.exactCenterX(), itemRect.exactCenterY(), scratchRect.exactCenterX(), scratchRect.top, getDrawCache().getThickLinePaint());
        canvas.drawCircle(scratchRect.exactCenterX(), itemRect.exactCenterY(), 2, drawCache.getThickLinePaint());
        getDrawCache().drawArrowMove(canvas, insetForHitTest(scratchRect));
    }

    public void saveInstanceState(Bundle instanceState) {

    }

    public void restoreInstanceState(Bundle instanceState) {

    }

    private void initPages(boolean multiPage, ScreenSize screenMetrics) {
        // PDF mode has a fixed 20 stacked pages and takes its scale from the renderer; screen mode
        // uses one unbounded page at scale 1.
        this.multiPage = multiPage;
        pageCount = multiPage ? 20 : 1;
        pageRects = new Rect[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageRects[i] = new Rect();
        }
        if (isMultiPage()) {
            double w = getDrawCache().getLabelScale();
            displayScale = (float) w;
            setPageSize(612, 792, false);
        }
        else {
            displayScale = 1;
            setScreenSize(screenMetrics);
        }
    }

    private void setScreenSize(ScreenSize screenMetrics) {
        this.screenMetrics = screenMetrics;
        // Orientation follows the renderer. The single page and the scroll limit are unbounded, so
        // screen layouts can grow freely.
        landscape = !getDrawCache().isEnabled();
        pageRects[0].set(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        maxRight = Integer.MAX_VALUE;
    }

    /**
     * Ends a cut or copy move: the moved items keep their new bounds and the selection is cleared.
     */
    public void pasteItems() {
        // Commits the bounds that a group drag left uncommitted at finger-up.
        for (FormItem item : selectedFields) {
            item.refreshBounds(document);
        }
        selectedFields.clear();
        // deselectAll also resets the mode to NONE and hides the action bar.
        deselectAll();
    }

    /**
     * Collects every child reporting a selection into selectedFields and enters
     * MOVE_SELECTED_ITEMS, then redraws.
     */
    public void startMoveSelectionRedraw() {
        selectedFields.clear();
        editMode = EditMode.MOVE_SELECTED_ITEMS;
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            FormItem child =  (FormItem) getChildAt(i);
            if (child.hasSelection()) {
                selectedFields.add(child);
            }
        }
        invalidate();
    }

    public void addFields(List<PickFieldsDialog.FieldItem> fields) {
        // first add the fields which are already laid out, and remove them from the list
        Iterator<PickFieldsDialog.FieldItem> iterator = fields.iterator();
        while (iterator.hasNext()) {
            // Every entry is cast to FormFieldItem. Fields that already have a layout are shown,
            // re-enabled, given the focus listener and removed from the list.
            PickFieldsDialog.FormFieldItem field = (PickFieldsDialog.FormFieldItem) iterator.next();
            if (!field.isMissingLayout()) {
                FormItem item = field.formField;
                item.setVisibility(View.VISIBLE);
                item.updateEnabled(false, document);
                item.setFocusable(focusListener);
                iterator.remove();
            }
        }
        // Fields still missing a layout get one centred on the screen width, join the view group,
        // and mark the document modified.
        for (PickFieldsDialog.FieldItem field : fields) {
            if (field.isMissingLayout()) {
                FormItem item = ((PickFieldsDialog.FormFieldItem) field).formField;
                item.setVisibility(View.VISIBLE);
                LayoutItem layout = LayoutItem.createCentered(getContext(), screenMetrics.getWidth(), item, getDrawCache());
                item.initWithLayout(getContext(), layout, getDrawCache());
                item.addToGroup(this, focusListener);
                document.markModified();
            }
        }
    }
}
