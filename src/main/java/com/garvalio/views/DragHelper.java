/*
 * Wraps one child view so it can be moved vertically during drag reordering, either instantly or
 * by animating its top through a ViewAnimator. The helper tracks at most one pending animation at
 * a time. While that animation runs, getTargetTop reports the animated value instead of the
 * laid-out top. The hit tests, midpoint and state queries all build on getTargetTop, so they see
 * where the view is heading rather than where it currently sits. updatePosition compares a
 * requested top with that state and starts, replaces or leaves the animation.
 */
package com.garvalio.views;

import android.view.View;

import com.garvalio.common.ViewAnimator;

public class DragHelper {
    View view;
    /**
     * The animation currently driving this view's top; it is cleared when the animation ends or is
     * cancelled.
     */
    ViewAnimator.Animation pendingAnimation;

    DragHelper(View view) {
        this.view = view;
    }

    void moveTo(final ViewAnimator animator, int newTop, final ViewAnimator.Interpolation interp) {
        // Only one animation is kept per helper, so any previous one is removed first. If it was
        // still running, the gap between its current value and the laid-out top is added to
        // newTop: an animated value of 120 over a view top of 100 turns a newTop of 300 into 320.
        if (pendingAnimation != null) {
            if (pendingAnimation.isRunning()) {
                int foff = pendingAnimation.getValue() - view.getTop();
                newTop += foff;
            }
            animator.removeAnimation(pendingAnimation);
        }
        // The animation runs from the current laid-out top to newTop over 200 ticks of the
        // animator. It passes this helper as the object, so each frame re-lays out the view at the
        // new top and invalidates through the animator.
        pendingAnimation = animator.addObjectAnimation(view.getTop(), newTop, 200, interp, this,
                new ViewAnimator.ObjectCallback() {
                    @Override
                    public void onObject(int animationVal, Object o) {
                        DragHelper currentItem = (DragHelper) o;
                        currentItem.setViewTop(animationVal);
                        animator.invalidateView();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the field on completion makes getTargetTop and getStateAt fall
                        // back to the real view top.
                        pendingAnimation = null;
                    }
                });
    }

    void cancelAnimation(ViewAnimator animator) {
        if (pendingAnimation != null) {
            animator.removeAnimation(pendingAnimation);
            pendingAnimation = null;
        }
    }

    int getViewBottom() {
        return view.getBottom() ;
    }
    int getDraggedBottom() {
        return getTargetTop() + view.getMeasuredHeight();
    }

    int getMidY() {
        return getTargetTop() + view.getMeasuredHeight()/2;
    }

    /**
     * The value reported is where the view is animating to right now, or its laid-out top when
     * nothing is running.
     */
    int getTargetTop() {
        int target = view.getTop();
        if (pendingAnimation != null && pendingAnimation.isRunning())
            target = pendingAnimation.getValue();
        return target;
    }

    int getViewHeight() {
        return view.getMeasuredHeight();
    }

    int getViewWidth() {
        return view.getMeasuredWidth();
    }

    int getViewTop() {
        return view.getTop();
    }

    /**
     * While dragging, the lower half counts as a hit, from the midpoint to the bottom. Otherwise
     * the upper half counts, from the top to the midpoint. With a target top of 100 and a height
     * of 40 the midpoint is 120, so y=130 hits only while dragging and y=110 hits only when not
     * dragging.
     */
    public boolean isHit(int y, boolean isDragging) {
        if (isDragging) {
            return y >= getMidY() && y <= getDraggedBottom();
        } else {
            return y <= getMidY() && y >= getTargetTop() ;
        }
    }

    boolean isDraggingItem() {
        return (view instanceof DraggingListViewItem);
    }

    /**
     * Views that are not DraggingListViewItem can always be dragged.
     */
    boolean canDrag() {
        if (isDraggingItem()) {
            final DraggingListViewItem lvItem = (DraggingListViewItem) view;
            return lvItem.getMoveable();
        }
        return true;
    }

    /**
     * Only the vertical position changes: left and right are kept, and the height comes from the
     * last measure.
     */
    void setViewTop(int animationVal) {
        view.layout(view.getLeft(), animationVal, view.getRight(), animationVal  +
            view.getMeasuredHeight());
    }

    /**
     * A running animation aimed at a different top is cancelled first, so moveTo does not add the
     * running offset. A view at rest at the wrong top starts a new animation. When the requested
     * top already matches, nothing happens. The return value is where the next item would start,
     * for example top 200 with height 50 gives 250.
     */
    public int updatePosition(ViewAnimator animator, int top, final ViewAnimator.Interpolation interp) {
        final DragState dragState = getStateAt(top);
        switch (dragState) {
            case MOVING_WRONG:
                cancelAnimation(animator);
                moveTo(animator, top - view.getTop(), interp);
                break;
            case AT_WRONG:
                moveTo(animator, top - view.getTop(), interp);
                break;
            case AT_Y:
                break;
            case MOVING_TO_Y:
                break;
        }
        return top + view.getMeasuredHeight();
    }

    void setLongPressed(boolean pressed) {
        if (isDraggingItem()) {
            final DraggingListViewItem lvItem = (DraggingListViewItem) view;
            lvItem.setLongPress(pressed);
        }
    }

    public void setViewPressed(boolean selected) {
        view.setPressed(selected);
    }


    enum DragState { AT_Y, MOVING_TO_Y, MOVING_WRONG, AT_WRONG }

    public DragState getStateAt(int top) {
        // Matching uses exact equality against the running animation's current value when one
        // runs, otherwise against the laid-out top.
        if (pendingAnimation != null && pendingAnimation.isRunning()) {
            if (top == pendingAnimation.getValue())
                return DragState.MOVING_TO_Y;
            else
                return DragState.MOVING_WRONG;
        } else {
            if (top == view.getTop()) {
                return DragState.AT_Y;
            } else {
                return DragState.AT_WRONG;
            }
        }
    }
}
