/*
 * Hosts pop-up views as children over full-size content and places each one against an anchor
 * rectangle given in screen coordinates. showPopup registers a popup by its id, adds it as a child
 * and stores the anchor, which positionPopup then reads to measure and lay out that popup
 * according to its pointer type; onMeasure and onLayout skip BasePopup children so only
 * positionPopup sizes them. Popups leave through dismissPopup, through dismissAll on a back press,
 * or through an outside touch caught in onInterceptTouchEvent. onSizeChanged infers keyboard
 * visibility from height changes and rotation, notifies a listener and re-places popups against
 * the last stored anchor.
 */
package com.garvalio.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.garvalio.DimenIds;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.HelpTextPopupView;
import com.garvalio.views.popup.Popup;
import com.garvalio.views.popup.Tip;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A layout that hosts {@link com.garvalio.views.popup.Popup} children above its content and
 * positions them relative to an anchor.
 */
public class PopupViewLayout extends ViewGroup {
    /**
     * Orientation last seen; onSizeChanged compares it with the current one to tell a rotation
     * apart from a keyboard resize.
     */
    private int orientation;
    /**
     * Set in onSizeChanged: false after a rotation, otherwise true when the height shrank.
     */
    private boolean keyboardOn;

    /**
     * Decides, after a delay, whether a tip still has to be shown.
     */
    public static interface Dismissable {
        /**
         * Checked once, 5000 ms after showTip; true means no popup is created and the tip is
         * marked unseen again.
         */
        boolean wasShown();
    }

    /**
     * Anchor rectangle in screen coordinates, overwritten by each positionPopupAt call and read by
     * positionPopup for every popup, so repositionPopups places all popups against the most recent
     * anchor.
     */
    private int anchorLeft;
    private int anchorRight;
    private int anchorTop;
    private int anchorBottom;
    /**
     * Re-read from resources on each showPopup and subtracted from the available width and height
     * when measuring popups.
     */
    private int popupMargin;

    /**
     * One flag for the whole layout: the last showPopup call decides whether a touch that closes
     * popups is also kept from the content.
     */
    private boolean consumeOutsideTouch;
    /**
     * Lets onLayout notify a LayoutListener only once until clearLayoutDispatched resets it.
     */
    private boolean layoutDispatched;
    /**
     * Posted and cleared the next time onSizeChanged takes the keyboard as hidden.
     */
    private Runnable pendingKeyboardAction;

    private LayoutListener layoutListener;

    /**
     * Notified once when the PopupViewLayout has been laid out.
     */
    public interface LayoutListener {
        /**
         * The PopupViewLayout was laid out.
         */
        void onLaidOut(PopupViewLayout popupLayout);
    }

    public interface KeyboardListener {
        /**
         * Called when the layout size or orientation changes, with the current keyboard state.
         * @param visible Whether the keyboard is considered shown.
         */
        void onKeyboardVisibilityChanged(boolean visible);
    }

    private KeyboardListener keyboardListener;

    public void setOnKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public void setOnLayoutListener(LayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    public interface PopupPositionListener {
        void onPopupPlaced(PopupViewLayout target, BasePopup popup);
    }

    /**
     * Popups keyed by popup id; showing a popup whose id is already present removes the older one
     * first.
     */
    private HashMap<String, Popup> popupsById = new HashMap<>();

    public PopupViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        orientation = SailUtils.getOrientation(context);
    }

    /**
     * Walks up from the view's parent, not the view itself, and returns the nearest
     * PopupViewLayout ancestor, or null when the root is reached without one.
     */
    public static PopupViewLayout getPopupLayout(View v) {
        ViewParent parent = v.getParent();
        while (parent != null) {
            if (parent instanceof PopupViewLayout) {
                return (PopupViewLayout)parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Measures and lays out one popup against the stored anchor. The anchor's top and bottom are
     * shifted into this layout's coordinates by subtracting its on-screen position, and the popup
     * then goes below the anchor (forward) or above it, depending on its pointer type and the free
     * space.
     */
    private void positionPopup(String popupId) {
        View popupView = (View) getPopup(popupId);
        if (popupView == null) {
            // The popup may have been removed.
            return;
        }

        int anchorXY[] = new int[2];
        getLocationOnScreen(anchorXY);

        int anchorTopY = anchorTop - anchorXY[1];;
        int anchorBottomY = anchorBottom - anchorXY[1];
        boolean forward;

        // Forward only when the anchor has height and the space below it is at least the space
        // above. For example, layout height 1000 with anchor top 300 and bottom 350 leaves 650
        // below against 300 above, so forward. A point anchor from showPopupAt has equal top and
        // bottom, so it starts as not forward.
        if (anchorTopY != anchorBottomY && (getHeight() - anchorBottomY) >= anchorTopY) {
            forward = true;
        } else {
            forward = false;
        }

        int anchorY = forward ? anchorBottomY : anchorTopY;
        int leftX;
        Popup popup = (Popup) popupView;

        switch (popup.getPointer()) {
            case TOP:
                // Pop-up goes beneath the anchor.
                popupView.measure(MeasureSpec.makeMeasureSpec(getWidth() - popupMargin, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getHeight() - popupMargin - anchorY, MeasureSpec.AT_MOST));
                // The horizontal start comes from the popup's own computeOffset, given the
                // anchor's right edge in layout coordinates.
                leftX = popup.computeOffset(anchorRight - anchorXY[0], getWidth());
                popupView.layout(leftX, anchorY, leftX + popupView.getMeasuredWidth(), anchorY + popupView.getMeasuredHeight());
                break;
            case BOTTOM:
                // Pop-up goes above the widget.
                popupView.measure(MeasureSpec.makeMeasureSpec(getWidth() - popupMargin, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(anchorY, MeasureSpec.AT_MOST));
                leftX = popup.computeOffset(anchorRight - anchorXY[0], getWidth());
                // The popup was measured at most anchorY tall, and its top is clamped to at least
                // 3 so it is never placed above the layout's top edge.
                int topY = Math.max(3, anchorY - popupView.getMeasuredHeight());
                popupView.layout(leftX, topY, leftX + popupView.getMeasuredWidth(), topY + popupView.getMeasuredHeight());
                break;
            default:
                // Side-aligned, full-width and list pointer types start from the stored forward
                // choice but may switch to below once the popup's height is known.
                switch (popup.getPointer()) {
                    case ALIGN_LEFT:
                    case ALIGN_RIGHT:
                        int availableHeight = anchorTopY - popupMargin;
                        if (forward) {
                            availableHeight = getHeight() - popupMargin - anchorBottomY;
                        }
                        popupView.measure(MeasureSpec.makeMeasureSpec(getWidth() - popupMargin, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                        int popupHeight;
                        // Goes below when forward was already chosen, or when the measured height
                        // is less than the space above and also fits below. Otherwise the popup's
                        // bottom sits on the anchor top.
                        if (forward
                                || ((popupHeight = popupView.getMeasuredHeight()) < availableHeight
                                && getHeight() - anchorBottomY >= popupHeight)) {
                            // We're going to go below the anchor because there is nothing above the
                            // anchor to speak of or because we want to go below.
                            forward = true;
                        }
                        // The offset is computed from the raw anchor right edge and then shifted
                        // by the layout's on-screen x.
                        leftX = popup.computeOffset(anchorRight, getWidth()) - anchorXY[0];
                        if (forward) {
                            popupView.layout(leftX, anchorBottomY, leftX + popupView.getMeasuredWidth(), anchorBottomY + popupView.getMeasuredHeight());
                        } else {
                            popupView.layout(leftX, anchorTopY - popupView.getMeasuredHeight(), leftX + popupView.getMeasuredWidth(), anchorTopY);
                        }
                        break;
                    case ALIGN_FULL:
                    case ALIGN_RIGHT_FULL:
                    case STRETCH_FIT:
                        availableHeight = anchorTopY - popupMargin;
                        if (forward) {
                            availableHeight = getHeight() - popupMargin - anchorBottomY;
                        }
                        popupView.measure(MeasureSpec.makeMeasureSpec(getWidth() - popupMargin, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                        // The width grows from the anchor's right edge until the popup fits beside
                        // the anchor's left edge plus the margin, then is capped at the layout
                        // width minus the margin. For example, anchorLeft 100, anchorRight 300,
                        // measured width 250 and margin 20 give 370; in a 360-wide layout this is
                        // capped to 340, so fitTo is 240.
                        int popupWidth = anchorRight;
                        if (anchorLeft + popupView.getMeasuredWidth() + popupMargin > anchorRight) {
                            popupWidth = anchorLeft + popupView.getMeasuredWidth() + popupMargin;
                        }
                        if (popupWidth > getWidth() - popupMargin) {
                            popupWidth = getWidth() - popupMargin;
                        }
                        // Determine how much popupView wants to be, then see if popupWidth is enough.
                        int fitTo = popupWidth - anchorLeft;
                        // Get the desired measure.
                        popupView.measure(MeasureSpec.makeMeasureSpec(popupWidth, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                        // Now enforce it.
                        popupView.measure(MeasureSpec.makeMeasureSpec(popupView.getMeasuredWidth() > fitTo ? popupView.getMeasuredWidth() : fitTo, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
                        if (forward
                                || ((popupHeight = popupView.getMeasuredHeight()) < availableHeight
                                && getHeight() - anchorBottomY >= popupHeight)) {
                            // We're going to go below the anchor because there is nothing above the
                            // anchor to speak of or because we want to go below.
                            forward = true;
                        }
                        // The popup never starts further right than the anchor's left edge.
                        leftX = Math.min(popup.computeOffset(popupWidth, getWidth()), anchorLeft);
                        if (forward) {
                            popupView.layout(leftX, anchorBottomY, leftX + popupView.getMeasuredWidth(), anchorBottomY + popupView.getMeasuredHeight());
                        } else {
                            popupView.layout(leftX, anchorTopY - popupView.getMeasuredHeight(), leftX + popupView.getMeasuredWidth(), anchorTopY);
                        }
                        break;
                    case LIST_FLIPPER:
                        // The list flipper is sized exactly to the anchor rectangle and laid over
                        // it.
                        popupView.measure(MeasureSpec.makeMeasureSpec(anchorRight - anchorLeft, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(anchorBottomY - anchorTopY, MeasureSpec.EXACTLY));
                        popupView.layout(anchorLeft - anchorXY[0], anchorTopY, anchorLeft - anchorXY[0] + popupView.getMeasuredWidth(), anchorBottomY);
                        break;
                }
        }
    }

    /**
     * Unlike dismissAll, this calls dismiss rather than onBackPressed, and it drops the map entry
     * before removing the view.
     */
    private void removePopup(Popup popup) {
        popupsById.remove(popup.getPopupId());
        popup.dismiss();
        removeView((View) popup);
    }

    /**
     * The old popup with the same id is removed before the new view is added, so each id has at
     * most one popup child. The anchor is stored and the popup is positioned at once, without
     * waiting for a layout pass.
     */
    public void showPopup(Popup popup, int anchorLeft, int anchorRight, int anchorTop, int anchorBottom, boolean consumeOutsideTouch) {
        Popup other = popupsById.get(popup.getPopupId());
        if (other != null) {
            removePopup(other);
        }
        popupsById.put(popup.getPopupId(), popup);
        popupMargin = getResources().getDimensionPixelSize(DimenIds.popup_margin);
        this.consumeOutsideTouch = consumeOutsideTouch;
        addView((View) popup);
        positionPopupAt(popup.getPopupId(), anchorLeft, anchorRight, anchorTop, anchorBottom);
    }

    /**
     * Show popup anchored by point.
     */
    public void showPopupAt(BasePopup popup, int x, int y, boolean consumeOutsideTouch) {
        showPopup(popup, x, x, y, y, consumeOutsideTouch);
    }

    /**
     * Recompute positions of the popups.
     */
    public void repositionPopups() {
        for (Popup popup : popupsById.values()) {
            // Popups whose forwardTouch returns true stay where they are; the others are re-placed
            // against the last stored anchor.
            if (!popup.forwardTouch(this)) {
                positionPopup(popup.getPopupId());
            }
        }
    }

    public Popup getPopup(String popupId) {
        return popupsById.get(popupId);
    }

    public boolean isShowing() {
        return !popupsById.isEmpty();
    }


    // If there is a popup then handle the back press. Don't
    // allow this to go on to the activity until the popup is gone..
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of the back key is consumed, and only while a popup is showing.
        // dismissAll returns true then, so that event does not reach super.
        if (popupsById.size() > 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Pressing back should dismiss all popups. This eats the back press.
                return dismissAll();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Chooses TOP (popup below) when the anchor's center is above the screen center, and BOTTOM
     * otherwise, including when the two centers are equal.
     */
    public BasePopup.ArrowPosition computeDirection(Rect anchorPos) {
        Rect screen = SailUtils.getScreenRect(this);
        if (screen.centerY() > anchorPos.centerY()) {
            return BasePopup.ArrowPosition.TOP; // popup below anchor.
        } else {
            return BasePopup.ArrowPosition.BOTTOM; // popup above anchor.
        }
    }

    public boolean getKeyboardOn() {
        return keyboardOn;
    }

    public void positionPopupAt(String popupId, int anchorLeft, int anchorRight, int anchorTop, int anchorBottom) {
        this.anchorLeft = anchorLeft;
        this.anchorRight = anchorRight;
        this.anchorTop = anchorTop;
        this.anchorBottom = anchorBottom;
        positionPopup(popupId);
    }

    /**
     * Calls onBackPressed on each popup rather than dismiss, and clears the map only after the
     * loop so it is not changed while being iterated. An empty map returns false, so the back
     * press goes on to super.
     */
    public boolean dismissAll() {
        if (!popupsById.isEmpty()) {
            for (Popup p : popupsById.values()) {
                p.onBackPressed();
                removeView((View) p);
            }
            popupsById.clear();
            return true;
        } else {
            // Pass it along.
            return false;
        }
    }

    public boolean dismissPopup(String popupId) {
        Popup popup = getPopup(popupId);
        if (popup != null) {
            removePopup(popup);
            return true;
        }
        return false;
    }

    /**
     * Lets the next onLayout notify the LayoutListener again.
     */
    public void clearLayoutDispatched() {
        this.layoutDispatched = false;
    }

    /**
     * Without a Dismissable the tip shows at once. With one, the decision waits 5000 ms: if
     * wasShown is still false, the help popup is shown at the point; otherwise the tip is marked
     * unseen through setSeen(false). Tips pass false for consumeOutsideTouch, which turns off
     * outside-touch consuming for the whole layout.
     */
    public void showTip(final Tip tip, final int anchorX, final int anchorY, final BasePopup.ArrowPosition pointer, final Dismissable dismissable) {
        final Context context = getContext();
        if (dismissable == null) {
            HelpTextPopupView helpPopup = new HelpTextPopupView(context, "Tip", 0, pointer, null);
            helpPopup.setHelpText(tip.getTextResId());
            showPopupAt(helpPopup, anchorX, anchorY, false);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!dismissable.wasShown()) {
                        // Didn't display yet. Show the tip.
                        HelpTextPopupView helpPopup = new HelpTextPopupView(context, "Tip", 0, pointer, null);
                        helpPopup.setHelpText(tip.getTextResId());
                        showPopupAt(helpPopup, anchorX, anchorY, false);
                    } else {
                        // Was displayed. Reset tip.
                        tip.setSeen(context, false);
                    }
                }
            }, 5000L);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Close the popups that the touch is outside of.
            ArrayList<String> closedIds = null;
            // Ids are collected here and removed after the loop, because removing from popupsById
            // while iterating its values would throw a ConcurrentModificationException.
            for (Popup p : popupsById.values()) {

                // The touch point is converted to screen coordinates before each popup tests it.
                if (p.isOutsideTouch(SailUtils.getScreenLocation(this, (int)event.getX(), (int)event.getY()))) {
                    // This popup wants to be dismissed by the outside touch.
                    removeView((View) p);
                    p.dismiss();
                    if (closedIds == null) {
                        closedIds = new ArrayList<>();
                    }
                    closedIds.add(p.getPopupId());
                }
            }

            if (closedIds != null) {
                for (String ci : closedIds) {
                    popupsById.remove(ci);
                }
                // The down event is intercepted only when some popup closed and
                // consumeOutsideTouch is set; otherwise the touch reaches the content.
                if (consumeOutsideTouch) {
                    // Outside touch shall not reach below.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean isInEditMode() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            // Content children fill the whole layout; popups are skipped because positionPopup
            // lays them out.
            if (!(child instanceof BasePopup)) {
                child.layout(0, 0, r - l, b - t);
            }
        }
        // A listener set through setOnLayoutListener takes precedence. Because the flag is set
        // first, the context is notified only when no listener is set.
        if (layoutListener != null && !layoutDispatched) {
            layoutDispatched = true;
            layoutListener.onLaidOut(this);
        }
        if (getContext() instanceof LayoutListener && !layoutDispatched) {
            layoutDispatched = true;
            LayoutListener layoutListener = (LayoutListener) getContext();
            layoutListener.onLaidOut(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int children = getChildCount();
        for (int i = 0; i < children; i++) {
            View child = getChildAt(i);
            // Popups are not measured here; positionPopup measures them against the anchor.
            if (!(child instanceof BasePopup)) {
                child.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        // Records this layout's own size from the incoming specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A rotation wins over any height change: the keyboard is taken as hidden, and the stored
        // orientation is updated only after the popups are re-placed.
        if (SailUtils.getOrientation(getContext()) != orientation) {
            // The orientation changed: the keyboard is taken as hidden.
            keyboardOn = false;
            if (keyboardListener != null) {
                keyboardListener.onKeyboardVisibilityChanged(false);
            }
            if (!keyboardOn && pendingKeyboardAction != null) {
                post(pendingKeyboardAction);
                pendingKeyboardAction = null;
            }
            repositionPopups();
            orientation = SailUtils.getOrientation(getContext());
        } else if (oldh > 0) {
            // The keyboard is taken as shown when the height shrank.
            keyboardOn = oldh > h;
            // For example, a height change from 1800 to 1100 sets keyboardOn, and a change back to
            // 1800 clears it and posts any pending action. The first size assignment, where oldh
            // is 0, is skipped.
            if (keyboardListener != null) {
                keyboardListener.onKeyboardVisibilityChanged(keyboardOn);
            }
            if (!keyboardOn && pendingKeyboardAction != null) {
                post(pendingKeyboardAction);
                pendingKeyboardAction = null;
            }
            repositionPopups();
        }
    }
}
