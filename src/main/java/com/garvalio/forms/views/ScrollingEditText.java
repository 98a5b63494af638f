/*
 * Text field that sends its text to an attached AsyncSearch and shows the returned items in a
 * ListPopup. The popup is hosted by the nearest PopupViewLayout ancestor and placed over the
 * field's screen rectangle. Text changes, touch-down and refresh() send requests, and onItems or
 * onSingle then show or dismiss the popup. Picking an item writes its sub-label into the field
 * while the filter is detached, so no new search starts. Gestures arrive through a
 * GestureController, and vertical drags at the scroll limits go to the FormRunControlView. In
 * popup mode, gaining focus clears the input type until the next touch-down restores it and opens
 * the keyboard.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

import com.garvalio.DimenIds;
import com.garvalio.adapters.AsyncSearch;
import com.garvalio.adapters.AsyncSearch.ResultListener;
import com.garvalio.adapters.PickerAdapter;
import com.garvalio.common.GestureController;
import com.garvalio.common.GestureController.GestureListener;
import com.garvalio.common.GestureController.GestureType;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.PopupViewLayout.PopupPositionListener;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ViewAnimator;
import com.garvalio.common.ViewAnimator.IntCallback;
import com.garvalio.entry.BaseField.UpdateMode;
import com.garvalio.entry.DbFormat;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.Refreshable;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.BasePopup.ArrowPosition;
import com.garvalio.views.popup.ListPopup;
import com.garvalio.views.popup.ListPopup.DividerMode;
import com.garvalio.views.popup.Popup;

import java.util.List;

/**
 * The same instance is handed as `this` to GestureController, to AsyncSearch.request and to
 * ListPopup.setControlView, so it serves as gesture target, result receiver and control view all
 * at once.
 */
public class ScrollingEditText extends EditText
    implements
        GestureListener,
        ResultListener,
        PopupPositionListener,
        Refreshable {

    /**
     * Created lazily by slideOut or slideIn and kept afterwards; onDraw pumps it on every frame.
     */
    private ViewAnimator slideAnimator;
    private ListPopup listPopup;
    /**
     * Pixel insets read from dimension resources. The x value is added to the left edge of the
     * popup anchor, and the y value is added to the top and taken off the bottom; setYOverlap
     * replaces the y value.
     */
    private int xOverlap;
    private int yOverlap;
    /**
     * Set by attachFilter. When true, a tap does not open the keyboard, and gaining focus
     * suppresses the input type.
     */
    private boolean popupMode;
    /**
     * Smallest vertical travel, in pixels, between MOVE events before a drag is considered for
     * handing up to controlView.
     */
    private float moveSensitivity;
    private AsyncSearch textFilter;
    /**
     * While true, focus changes are not passed to EditText and touch-down does not restore the
     * input type.
     */
    private boolean disabled;

    /**
     * Walks up the parent chain and returns the first PopupViewLayout, or null when there is none;
     * the popup-showing paths test the result before use.
     */
    private PopupViewLayout getPopupViewLayout() {
        for (ViewParent p = this.getParent(); p != null; p = p.getParent()) {
            if (p instanceof PopupViewLayout) {
                return (PopupViewLayout)p;
            }
        }
        return null;
    }

    /**
     * Y of the last DOWN or of the last MOVE that passed the sensitivity test, further shifted by
     * the amounts that controlView.consumeGesture returns.
     */
    private float lastY;
    /**
     * Set once a gesture since DOWN was handed on or blocked; gestures that fall through the
     * switch return it.
     */
    private boolean consumed;
    /**
     * True after any scroll or throw since DOWN, so the closing tap or up does not open the
     * keyboard.
     */
    private boolean scrolled;
    /**
     * Set when popup-mode focus applied TYPE_NULL; the first touch-down that restores the input
     * type clears it.
     */
    private boolean restoreCursorPending;

    /**
     * Combines the on-screen location with the drawing rect's size. Only the width and height are
     * used, so the view's scroll offset does not move the result. Example: location (40, 300) and
     * size 200x50 give (40, 300, 240, 350).
     */
    public static Rect getScreenRect(View view) {
        Rect target = new Rect();
        int[] off = new int[] {0, 0};
        view.getLocationOnScreen(off);
        view.getDrawingRect(target);
        target.set(
            off[0],
            off[1],
            off[0] + target.width(),
            off[1] + target.height());
        return target;
    }

    /** Part of the resultListener API */
    @Override
    public void onItems(List<? extends ListBoxItem> items) {
        // Each non-empty result list replaces any popup shown before it; a null or empty list
        // dismisses it.
        PopupViewLayout layout = getPopupViewLayout();
        if ((items != null) && (items.size() > 0)) {
            if (layout != null) {
                // Dismissing first keeps this field to one popup named "List", which refresh and
                // refreshSuggestions look up by that name.
                if (listPopup != null)
                    layout.dismissPopup(listPopup.getPopupId());

                listPopup = new ListPopup(
                    (Activity)getContext(),
                    "List",
                    ArrowPosition.ALIGN_RIGHT_FULL,
                    selectionListener);
                listPopup.setControlView(this);
                listPopup.setListItems(
                    getContext(),
                    items,
                    DividerMode.ADD_DIVIDER);
                // Example: a screen rect of (40, 300, 240, 350) with xOverlap 8 and yOverlap 4
                // anchors the popup at left 48, right 240, top 304, bottom 346.
                Rect screenRect = ScrollingEditText.getScreenRect(this);
                layout.showPopup(
                    listPopup,
                    screenRect.left + xOverlap,
                    screenRect.right,
                    screenRect.top + yOverlap,
                    screenRect.bottom - yOverlap,
                    false);
            }
        } else {
            // Also clears listPopup, so the next result builds a fresh popup.
            dismissPopup();
        }
    }

    /**
     * Shared by both popups, the one built by onItems and the one built by onSingle.
     */
    private BasePopup.PopupCallback selectionListener =
        new BasePopup.PopupCallback() {
            @Override
            public void onSelected(Popup p, int i, boolean longClick) {
                PopupViewLayout layout = getPopupViewLayout();
                if (p != null) {
                    final Object item = ((ListPopup)p).getItemAt(i);

                    // The text is replaced only when a filter is attached and validate returns
                    // false for the picked index and item; otherwise nothing more happens here.
                    if (
                        textFilter != null &&
                        !textFilter.validate(
                            i,
                            item,
                            UpdateMode.UPDATE_UI)) {
                        SpannedString newText = ((ListBoxItem)item).getSubLabel();
                        layout.dismissPopup(p.getPopupId());

                        // The filter is detached around setText so that onTextChanged does not
                        // start a search for the text just chosen; it is put back once the caret
                        // is placed.
                        AsyncSearch _textFilter = textFilter;
                        textFilter = null; // force update without filtering
                        ScrollingEditText.this.setText(newText);
                        ScrollingEditText.this
                            .setSelection(newText.length());
                        textFilter = _textFilter;
                    }
                }
            }
        };
    /**
     * When false the field is single-line, and onTextChanged adjusts scrollX to keep the cursor in
     * view.
     */
    private boolean horizontalScroll;
    /**
     * Width of "X" in the current paint, used as a one-character margin when scrolling; it is
     * measured only in the programmatic constructor.
     */
    private int charWidth;

    /**
     * Last type given through setInputType, or read on inflate; it is put back after popup-mode
     * suppression ends.
     */
    private int savedInputType;
    private boolean inputTypeSuppressed;
    /**
     * Gates the requests made from text changes, touch-down and refresh(); refreshSuggestions does
     * not check it.
     */
    private boolean filterEnabled = true;

    /**
     * Receives vertical drags, pinch moves and horizontal throws. While it is null those gestures
     * stay in this view.
     */
    private FormRunControlView controlView;

    /**
     * Inflation path; the rest of the setup runs in onFinishInflate.
     */
    public ScrollingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingEditText(
        Context context,
        FormRunControlView controlView,
        boolean horizontalScrollLayout) {
        super(context);
        // The controller is not stored here; it is built with this view as its listener.
        new GestureController(this);
        Resources res = getResources();
        xOverlap = res.getDimensionPixelSize(
            DimenIds.popupview_listbox_Xoverlap);
        yOverlap = res.getDimensionPixelSize(
            DimenIds.popupview_listbox_Yoverlap);
        moveSensitivity = res.getDimension(DimenIds.moveSensitivity);

        setControlView(controlView);

        this.horizontalScroll = horizontalScrollLayout;
        if (!horizontalScrollLayout) {
            setSingleLine(true);
        }
        // Measured once, so a later change of text size leaves the margin at its old value.
        charWidth = (int)getPaint().measureText("X");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Repeats the programmatic setup for inflated fields. It also captures the input type from
        // XML, and it always sets horizontal scrolling, so the single-line cursor tracking in
        // onTextChanged is off.
        new GestureController(this);
        Resources res = getResources();
        xOverlap = res.getDimensionPixelSize(
            DimenIds.popupview_listbox_Xoverlap);
        yOverlap = res.getDimensionPixelSize(
            DimenIds.popupview_listbox_Yoverlap);
        moveSensitivity = res.getDimension(DimenIds.moveSensitivity);
        savedInputType = getInputType();
        horizontalScroll = true;
    }

    /**
     * Passing null turns suggestions off; popupMode decides the keyboard and focus behaviour
     * described at those fields.
     */
    public void attachFilter(AsyncSearch callback, boolean popupMode) {
        textFilter = callback;
        this.popupMode = popupMode;
    }

    /**
     * The filter is detached so that setting a value in code starts no search. A null value, or
     * one whose isNull() is true, clears the text.
     */
    public void setValue(DbFormat value) {
        AsyncSearch _filter = textFilter;
        textFilter = null;
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        if ((value != null) && (!value.isNull()))
            setText(value.getFormattedValue());
        else
            setText("");

        // The old selection is restored only while focused and only when the new text reaches its
        // end. Example: an old selection of 3..5 with new text of length 4 leaves the caret where
        // setText put it.
        if (hasFocus() && (getText().length() >= selEnd)) {
            setSelection(selStart, selEnd);
        }
        textFilter = _filter;
    }

    /**
     * Reissues the search only while a "List" popup is shown, which is the opposite test from
     * refresh(); it ignores filterEnabled.
     */
    public void refreshSuggestions() {
        if (textFilter != null) {
            PopupViewLayout layout = getPopupViewLayout();
            if ((layout != null) && (layout.getPopup("List") != null)) {
                Editable text = getText();
                textFilter.request(this, text);
            }
        }
    }

    public void setControlView(FormRunControlView controlView) {
        this.controlView = controlView;
    }

    /**
     * Returning true routes every motion event to onGesture.
     */
    @Override
    public boolean shouldHandle(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onGesture(GestureType gesture, float x, float y) {
        switch (gesture) {
            // DOWN resets the per-gesture state.
            case DOWN:
                consumed = false;
                scrolled = false;
                lastY = y;
                // Touching the field opens suggestions when none are shown. This early return
                // skips the cursor restore below for that touch.
                if (filterEnabled && (textFilter != null)) {
                    PopupViewLayout layout = getPopupViewLayout();
                    if ((layout != null) &&
                        (layout.getPopup("List") == null)) {
                        Editable text = getText();
                        textFilter.request(this, text);
                        return false; // let change propagate
                    }
                }
                // The first touch after popup-mode focus puts back the saved input type, moves the
                // caret to the end, shows the cursor and opens the keyboard.
                if (
                    !disabled &&
                    inputTypeSuppressed &&
                    restoreCursorPending) {
                    restoreCursorPending = false;
                    // Calls super so that savedInputType is not overwritten by the override below.
                    super.setInputType(savedInputType);
                    Editable text = getText();
                    setSelection(
                        TextUtils.isEmpty(text) ? 0 : text.length());
                    setCursorVisible(true);
                    SailUtils.showKeyboard(this);
                }
                return false;
            case MOVE:
                int scrollY = getScrollY();
                // Positive when the finger moves up, negative when it moves down.
                float deltaY = lastY - y;
                // Example: lastY 100, y 130 and sensitivity 10 give deltaY -30. If the text is
                // already at the top (scrollY 0), the drag goes to controlView as SCROLL_DOWN with
                // -30.
                if (deltaY < -moveSensitivity) {
                    // Updated on each step that passes the threshold, even when nothing is handed
                    // on, so the next delta starts here.
                    lastY = y;
                    if (scrollY == 0) {
                        if (controlView != null) {
                            lastY +=
                                controlView.consumeGesture(
                                    GestureType.SCROLL_DOWN,
                                    deltaY);
                            consumed = true;
                            return true;
                        }
                    }
                } else if (deltaY > moveSensitivity) {
                    lastY = y;
                    // The text is at the bottom when scrollY reaches the range minus the inner
                    // height. Example: range 300, height 120 and padding 10+10 give a threshold of
                    // 200.
                    if (
                        scrollY >=
                        computeVerticalScrollRange() -
                        (getHeight() -
                        (getPaddingTop() + getPaddingBottom()))) {
                        if (controlView != null) {
                            lastY +=
                                controlView.consumeGesture(
                                    GestureType.SCROLL_UP,
                                    deltaY);
                            consumed = true;
                            return true;
                        }
                    }
                }
                // Small moves, or moves while the text can still scroll that way, are left to
                // EditText.
                return false;
            case PINCH_MOVE:
                // if it's crossing here there's scrolling happening.
                // always pass it up, even if this view can scroll.
                if (y > 0 && controlView != null) {
                    // As in MOVE, nothing is passed up while controlView is unset. A y of 0
                    // passes nothing up.
                    lastY += controlView.consumeGesture(
                        GestureType.SCROLL_DOWN,
                        y);
                }
                // The sign of y picks the direction, and the value is passed on unchanged.
                if (y < 0 && controlView != null) {
                    lastY += controlView.consumeGesture(
                        GestureType.SCROLL_UP,
                        y);
                }
                return true;
            // Vertical flings are swallowed so the text does not fling-scroll.
            case THROW_UP:
            case THROW_DOWN:
                consumed = true;
                scrolled = true;
                return true; // don't allow scroll
            // Horizontal flings go to controlView only for horizontal-layout fields; otherwise
            // EditText gets them.
            case THROW_RIGHT:
            case THROW_LEFT:
                // for horizontal field, you can't throw at all.
                scrolled = true;
                if (horizontalScroll && (controlView != null)) {
                    controlView.onGesture(gesture, x, y);
                    consumed = true;
                    return true; // don't allow scroll
                }
                return false;
            // Scrolls only mark the gesture and then return consumed.
            case SCROLL_DOWN:
            case SCROLL_LEFT:
            case SCROLL_RIGHT:
            case SCROLL_UP:
                scrolled = true;
                break;
            // When the gesture ended with no scroll, it opens the keyboard (outside popup mode)
            // and returns false; after a scroll it returns true.
            case CANCEL:
                // fall through
            case SINGLETAP:
            case UP:
                // fall through
            case SINGLETAP_ONLY:
                if (!scrolled) {
                    if (!popupMode) {
                        SailUtils.showKeyboard(this);
                    }
                    return false;
                }
                return true;
            default:
                break;
        }
        return consumed;
    }

    /** Part of the resultListener API */
    @Override
    public void onSingle(PickerAdapter adapter) {
        PopupViewLayout layout = getPopupViewLayout();
        if ((adapter != null) && (adapter.getCount() > 0)) {
            if (layout != null) {
                if (listPopup != null)
                    layout.dismissPopup(listPopup.getPopupId());

                listPopup = new ListPopup(
                    getContext(),
                    "List",
                    ArrowPosition.ALIGN_FULL,
                    selectionListener);
                listPopup.setControlView(this);
                int selected = adapter.getSelectedPosition();
                listPopup.setAdapter2(
                    getContext(),
                    adapter,
                    selected,
                    DividerMode.ADD_DIVIDER);

                Rect screenRect = getScreenRect(this);
                layout.showPopup(
                    listPopup,
                    screenRect.left + xOverlap,
                    screenRect.right,
                    screenRect.top + yOverlap,
                    screenRect.bottom - yOverlap,
                    false);
            }
        } else {
            // An adapter with no items is released here; an adapter that is shown is handed to the
            // popup instead.
            dismissPopup();
            if (adapter != null) {
                adapter.release();
            }
        }
    }

    /**
     * Recomputes the same anchor used when the popup was shown, so the popup follows the field
     * after a layout change.
     */
    @Override
    public void onPopupPlaced(PopupViewLayout layout, BasePopup popup) {
        Rect screenRect = getScreenRect(this);
        layout.positionPopupAt(
            popup.getPopupId(),
            screenRect.left + xOverlap,
            screenRect.right,
            screenRect.top + yOverlap,
            screenRect.bottom - yOverlap);
    }

    /**
     * Opens suggestions only when no "List" popup is shown, so it does not restart an open list.
     */
    @Override
    public void refresh() {
        if (filterEnabled && (textFilter != null)) {
            PopupViewLayout layout = getPopupViewLayout();
            if ((layout != null) && (layout.getPopup("List") == null)) {
                Editable text = getText();
                textFilter.request(this, text);
            }
        }
    }

    /**
     * Animates the width from the measured width to -width with a duration argument of 300. It
     * returns false without starting anything while a previous slide is still running.
     */
    public boolean slideOut(Runnable callback) {
        if (slideAnimator == null)
            slideAnimator = new ViewAnimator(this);
        else if (slideAnimator.hasAnimations())
            return false;

        final int width = getMeasuredWidth();
        final int left = getLeft();
        final int top = getTop();

        slideAnimator.addIndexAnimationWithEnd(width, -width, 300,
            new IntCallback() {
                @Override
                public void onInt(int value) {
                    // Each step re-measures at an exact width and lays the view out at the left
                    // and top captured at the start, so only the right edge moves.
                    ScrollingEditText.this.measure(
                        MeasureSpec.makeMeasureSpec(
                            value,
                            MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            0,
                            MeasureSpec.UNSPECIFIED));
                    ScrollingEditText.this.layout(
                        left,
                        top,
                        left + getMeasuredWidth(),
                        top + getMeasuredHeight());
                    // When the value passes 0, the animator is scheduled again from inside the
                    // callback.
                    if (value == 0) {
                        slideAnimator.scheduleIfNeeded();
                    }
                }
            }, callback);
        // Starts the first frame; onDraw keeps scheduling later frames.
        slideAnimator.scheduleIfNeeded();
        ScrollingEditText.this.invalidate();
        return true;
    }

    /**
     * Grows the width from 0 to the given width. It makes the view visible on the first step, so a
     * hidden field can be slid in.
     */
    public boolean slideIn(final int width, Runnable callback) {
        if (slideAnimator == null)
            slideAnimator = new ViewAnimator(this);
        else if (slideAnimator.hasAnimations())
            return false;

        final int left = getLeft();
        final int top = getTop();

        slideAnimator.addIndexAnimationWithEnd(0, width, 300,
            new IntCallback() {
                @Override
                public void onInt(int value) {
                    ScrollingEditText.this.measure(
                        MeasureSpec.makeMeasureSpec(
                            value,
                            MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                            0,
                            MeasureSpec.UNSPECIFIED));
                    ScrollingEditText.this.layout(
                        left,
                        top,
                        left + getMeasuredWidth(),
                        top + getMeasuredHeight());
                    if (getVisibility() != View.VISIBLE)
                        setVisibility(View.VISIBLE);
                }
            }, callback);
        slideAnimator.scheduleIfNeeded();
        ScrollingEditText.this.invalidate();
        return true;
    }

    public boolean isPopupMode() {
        return popupMode;
    }

    /**
     * Clears listPopup even when no layout is found.
     */
    public void dismissPopup() {
        PopupViewLayout layout = getPopupViewLayout();
        if ((listPopup != null) && (layout != null))
            layout.dismissPopup(listPopup.getPopupId());
        listPopup = null;
    }

    public void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    /**
     * Advances any running slide before each draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (slideAnimator != null)
            slideAnimator.scheduleIfNeeded();
        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(
        boolean focused,
        int direction,
        Rect previouslyFocusedRect
        ) {
        // Returns before calling super, so EditText sees no focus change at all.
        if (disabled) return;
        // only applies to popup list layout
        // don't touch anything if we're not doing popup input
        if (!popupMode) {
            super.onFocusChanged(
                focused,
                direction,
                previouslyFocusedRect);
        } else if (focused) {
            // if gaining focus, suppress input type until the field
            // is touched
            if (!inputTypeSuppressed || !popupMode) {
                // popupMode is true in this branch, so the test reduces to !inputTypeSuppressed.
                // TYPE_NULL keeps the keyboard away until a touch-down restores the type.
                inputTypeSuppressed = true;
                restoreCursorPending = true;
                super.setInputType(InputType.TYPE_NULL);
                super.onFocusChanged(
                    focused,
                    direction,
                    previouslyFocusedRect);
            } else {
                super.onFocusChanged(
                    focused,
                    direction,
                    previouslyFocusedRect);
            }
        } else {
            // when losing focus, restore it
            if (inputTypeSuppressed) {
                // Restores the type only if suppression was in effect, then resets the flag for
                // the next focus.
                super.setInputType(savedInputType);
            }
            inputTypeSuppressed = false;
            super.onFocusChanged(
                focused,
                direction,
                previouslyFocusedRect);
        }
    }

    @Override
    protected void onTextChanged(
        CharSequence text,
        int start,
        int lengthBefore,
        int lengthAfter) {
        // keep the cursor in view on single-line fields
        if (!horizontalScroll) {
            // When text grows, the view scrolls right just enough to show the cursor plus one
            // character and never scrolls left. Example: width 200, text up to the cursor 250 and
            // charWidth 10 give scrollX 60.
            if (lengthAfter >= lengthBefore) {
                scrollTo(
                    Math.max(
                        getScrollX(),
                        charWidth +
                            ((int)
                                getPaint().measureText(
                                    text,
                                    0,
                                    getSelectionEnd())) -
                            getWidth()),
                    0);
            } else {
                // When text shrinks, scrollX is clamped into the range 0 to the cursor x minus one
                // character. Example: scrollX 60 and text up to the cursor 40 give 30.
                int scrollX = getScrollX();
                if (scrollX > 0) {
                    scrollTo(
                        Math.max(
                            Math.min(
                                scrollX,
                                (int)
                                    getPaint().measureText(
                                        text,
                                        0,
                                        getSelectionEnd()) -
                                    charWidth),
                            0),
                        0);
                }
            }
        }

        // Every text change not made while the filter is detached or disabled starts a new search.
        if (filterEnabled && (textFilter != null))
            textFilter.request(this, text);

        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public void setInputType(int type) {
        // Recorded so that the end of suppression restores the latest requested type rather than
        // TYPE_NULL.
        savedInputType = type;
        super.setInputType(type);
    }

    /**
     * Only hides the keyboard; focus and any open popup are left as they are.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled && hasFocus()) {
            SailUtils.hideKeyboard(this);
        }
    }

    public void setYOverlap(int overlap) {
        yOverlap = overlap;
    }
}
