/*
 * Gives a ViewGroup vertical scrolling driven by GestureController gestures and passes any other
 * gesture to subclasses through onUnhandledGesture. onFinishInflate creates a GestureController
 * for this view and the ViewAnimator used for animated scrolls, so gestures and animateScrollTo
 * depend on inflation having finished. consumeGesture forwards a gesture to onGesture and returns
 * how far the horizontal offset or the scroll position moved. onGesture drags and throws the
 * scroll position and keeps it between 0 and pageLength. Each scroll step goes to the optional
 * OnScrollListener, and the enclosing PopupViewLayout repositions popups after an animation and
 * dismisses them on pinches.
 */
package com.garvalio.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.garvalio.common.GestureController;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.ViewAnimator;

/**
 * This is a thin layer on top of ViewGroup that knows how to handle GestureController gestures.
 * It scrolls using the gestures it knows and passes any other gesture to onUnhandledGesture.
 */
public abstract class ScrollGestureLayout extends ViewGroup implements GestureController.GestureListener
    {
    /**
     * True while the current touch has more than one pointer; set on every onInterceptTouchEvent.
     */
    protected boolean       isPinching;
    /**
     * Nothing in this class changes it, so consumeGesture reports 0 for a horizontal scroll unless
     * a subclass updates it while handling the gesture.
     */
    protected int           horizontalOffset = 0;
    /**
     * Upper bound for scroll Y used by the clamping in onGesture; it starts at 0 until
     * setPageLength is called.
     */
    protected int           pageLength;
    protected ViewAnimator  scroller;

    private OnScrollListener scrollListener;

    protected void animateScrollTo(int scrollPos)
        {
        int y = getScrollY();
        // Animates from the current Y by the difference to the target, with duration argument 800.
        // Frames go to scrollAnimationListener, and the end runs animationEndAction. For example,
        // Y 200 with a target of 500 gives start 200 and delta 300.
        scroller.addIndexAnimationWithEnd(y, scrollPos - y, 800, scrollAnimationListener, animationEndAction);

        invalidate();
        }

    public PopupViewLayout getPopupViewLayout()
        {
        // Walks up the parent chain to the nearest PopupViewLayout ancestor and returns null if
        // there is none.
        for (
                ViewParent p = this.getParent();
                p != null;
                p = p.getParent())
            if (p instanceof PopupViewLayout)
                return (PopupViewLayout)p;

        return null;
        }

    /** Run by the ViewAnimator when the scroll animation ends */
    private Runnable animationEndAction = new Runnable()
        {
        public void run()
            {
            getPopupViewLayout().repositionPopups();
            }
        };

    /** This is hooked up to the ViewAnimator that changes our scroll Y position */
    private ViewAnimator.IntCallback scrollAnimationListener = new ViewAnimator.IntCallback()
        {
        public void onInt(int value)
            {
            // Reports the step before moving, so the listener gets the difference. For example,
            // value 320 at Y 300 reports 20.
            notifyScroll(value - getScrollY());
            scrollTo(0, value);
            }
        };

    public int consumeGesture(GestureController.GestureType type, float offset)
        {
        switch (type)
            {
            case SCROLL_LEFT:
            // Returns the old offset minus the new one, so a decrease in horizontalOffset counts
            // as a positive amount consumed.
            case SCROLL_RIGHT:     { int offset0 = horizontalOffset; onGesture(type, offset, 0);int x = offset0 - horizontalOffset; return x; }
            case SCROLL_UP:
            // Returns the distance actually scrolled after clamping, so this is 0 when a drag is
            // already at a limit.
            case SCROLL_DOWN:      { int scroll0 = getScrollY();  onGesture(type, 0, offset);   int y = getScrollY() - scroll0;       return y; }
            case UP:
            case CANCEL:
            case THROW_LEFT:
            // End and throw events are passed on but report nothing consumed.
            case THROW_RIGHT:      onGesture(type, offset, 0);return 0;
            case THROW_UP:
            case THROW_DOWN:       onGesture(type, 0, offset);return 0;
            default: return 0;
            }
        }

    @Override
    protected void onFinishInflate()
        {
        // Created before the scroller; this class keeps no reference to it.
        new GestureController(this);
        scroller  = new ViewAnimator(this);

        super.onFinishInflate();
        }

    public ScrollGestureLayout(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
        {
        // Returning true takes multi-pointer touches away from the children, while single-pointer
        // events stay with them.
        if (ev.getPointerCount() > 1)
            isPinching = true;
        else
            isPinching = false;

        return isPinching;
        }

    private void notifyScroll(int amount)
        {
        if (scrollListener != null)
            {
            scrollListener.onScrolled(amount);
            }
        }

    @Override
    public boolean onGesture(GestureController.GestureType type, float hOffset, float vOffset)
        {
        // the cases are ordinals of GestureController.GestureType
        switch (type.ordinal())
            {
            case 15:
                // Moves a tenth of the throw offset against its sign and animates there, clamped
                // at 0. For example, Y 100 with vOffset 2000 gives -100, which animates to 0.
                int spos = getScrollY() - (int)(vOffset / 10);
                animateScrollTo(spos >= 0 ? spos : 0);
                return true;

            case 14:
                spos = getScrollY() - (int)(vOffset / 10);
                // The same step clamped at pageLength. For example, Y 100, pageLength 400 and
                // vOffset -5000 give 600, which animates to 400.
                animateScrollTo(spos > pageLength ? pageLength : spos);
                return true;

            case 9:
            case 20:
                {
                if (type == GestureController.GestureType.PINCH_UP)
                    getPopupViewLayout().dismissAll();

                int scrl = (int) vOffset;
                // Clamps so the scroll never passes pageLength. For example, Y 380, pageLength 400
                // and vOffset 50 scroll by 20. With pageLength still 0 this allows no movement.
                float actual = getScrollY() + vOffset;

                if (actual > pageLength)
                    scrl = pageLength - getScrollY();

                notifyScroll(scrl);
                scrollBy(0, scrl);
                return true;
                }

            case 10:
            case 21:
                {
                if (type == GestureController.GestureType.PINCH_DOWN)
                    getPopupViewLayout().dismissAll();

                int scrl = (int) vOffset;

                // Clamps at the top. For example, Y 30 with vOffset -50 scrolls by -30.
                if (getScrollY() + vOffset < 0)
                    scrl = -getScrollY();

                notifyScroll(scrl);
                scrollBy(0, scrl);
                return true;
                }

            // Consumed without any action.
            case 0:
                return true;

            default:
                return this.onUnhandledGesture(type, hOffset, vOffset);
            }
        }

    /**
     * Gets every gesture whose ordinal is not handled in onGesture, with the same offsets.
     */
    abstract public boolean onUnhandledGesture(GestureController.GestureType type, float startx, float starty);

    public interface OnScrollListener
        {
        /** Note, this is called repeatedly whilst scrolling. */
        public boolean onScrolled(int amt);
        }

    public void setOnScrollListener(OnScrollListener listener)
        {
        scrollListener = listener;
        }

    @Override
    public boolean shouldHandle(MotionEvent event)
        {
        // Claims every motion event.
        return true;
        }

    protected void setPageLength(int length)
        {
        this.pageLength = length;
        }
    }
