/*
 * Shared base for popup views: holds the id, the arrow position and a selection callback, and
 * handles dismissal, back presses and outside-touch tests. A back press runs the back runnable
 * first and then dismiss, which runs the removed runnable and then the onDismissed hook that
 * subclasses override. A touch counts as outside only when it falls outside both this view's
 * screen rectangle and the control view's, so tapping the anchoring control does not close the
 * popup. Selection events reach the callback through notifySelected, and a null callback drops
 * them.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.DimenIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;

abstract public class BasePopup extends ViewGroup implements Popup {

    public BasePopup (Context context, String popupId, ArrowPosition pointer, PopupCallback listener) {
        super(context);
        this.popupId = popupId;
        this.pointer = pointer;
        this.listener = listener;
        FormRenderer.getInstance();
    }

    protected final ArrowPosition pointer;
    private final PopupCallback listener;
    private   Runnable removedRunnable;
    private Runnable backRunnable;
    protected final String popupId;


    /**
     * Lets the control view decide where to draw itself relative to the placed popup.
     *
     * @return true if handled
     */
    @Override
    public boolean forwardTouch(PopupViewLayout holder) {
        if ((controlView instanceof PopupViewLayout.PopupPositionListener)) {
            ((PopupViewLayout.PopupPositionListener) controlView).onPopupPlaced(holder, this);
            return true;
        }
        else return false;
    }

    @Override
    public void onBackPressed() {
        // The back runnable runs before dismiss, so on back both runnables fire, the back one
        // first.
        if (backRunnable != null) backRunnable.run();
        dismiss();
    }

    public void dismiss() {
        if (removedRunnable != null) removedRunnable.run();
        onDismissed();
    }


    public void onDismissed() {
    }

    @Override
    public boolean isOutsideTouch(int[] coordinates) {
        // Index 0 is read as screen x and index 1 as y, matching the rectangles from
        // SailUtils.getScreenRect. Example: a tap inside the control view but outside the popup
        // returns false.
        if (!SailUtils.getScreenRect(this).contains(coordinates[0], coordinates[1])) {
            if (controlView != null && SailUtils.getScreenRect(controlView).contains(coordinates[0], coordinates[1]))
                return false;
            else  return true;
        }
        return false;
    }


    public ArrowPosition getPointer() {
        return pointer;
    }

    public String getPopupId() {
        return popupId;
    }

    public enum ArrowPosition

    {TOP(DimenIds.popup_corner_radius), BOTTOM(DimenIds.popup_corner_radius), LEFT(DimenIds.popup_corner_radius),
            RIGHT(DimenIds.popup_corner_radius), ALIGN_LEFT(DimenIds.popup_small_corner_radius), ALIGN_RIGHT(DimenIds.popup_small_corner_radius),
            ALIGN_RIGHT_FULL(DimenIds.popup_small_corner_radius), ALIGN_FULL(DimenIds.popup_small_corner_radius), STRETCH_FIT(DimenIds.popup_small_corner_radius),
            LIST_FLIPPER(DimenIds.popup_small_corner_radius);
        /**
         * Corner radius dimension id per arrow position: the four edge arrows use the normal
         * radius, and the aligned, stretched and flipper positions use the small one.
         */
        final int cornerRadius;

        ArrowPosition(int rd) {
            this.cornerRadius = rd;
        }
    }


    public interface PopupCallback {
        /**
         * Notification that an item in the popup was selected.  Set dismiss to true for the popup to be removed
         * immediately.
         */
        void onSelected(Popup popup, int selected, boolean dismiss);
    }


    public void notifySelected(Popup popup, int selected, boolean dismiss) {
        if (listener != null) listener.onSelected(popup, selected, dismiss);
    }

    /**
     * Null until setControlView is called; while it is null only this view's own bounds decide
     * outside touches, and forwardTouch returns false.
     */
    private View controlView;

    @Override
    public void setControlView(View targetView) {
        this.controlView = targetView;
    }

    public void setNotifyRemoved(Runnable dismiss) {
        removedRunnable = dismiss;
    }

    public void setNotifyRemovedOnBack(Runnable backRunnable) {
        this.backRunnable = backRunnable;
    }


}
