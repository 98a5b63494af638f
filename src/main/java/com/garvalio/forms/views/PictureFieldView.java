/*
 * Shows a form's picture field as an image that handles its own touch gestures. Drags become
 * scroll requests sent to the enclosing run control, and releases, cancels and flings are passed
 * to it as unhandled. A single tap asks the host activity for storage read permission and, once
 * granted, opens the picture popup. A GestureController built with this view as its listener feeds
 * onGesture, and shouldHandle accepts every motion event. setHighlighted sets a flag that onDraw
 * reads to paint an error border over the image.
 */
package com.garvalio.forms.views;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.GestureController;
import com.garvalio.entry.format.PictureField;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.popup.BubblePopupView;

import rx.android.schedulers.AndroidSchedulers;

public class PictureFieldView extends ImageView implements GestureController.GestureListener {
    FormRunControlView runControl;
    private PictureField formItemPicture;
    private float lastX;
    private float lastY;
    private String name;
    private boolean highlighted;

    public PictureFieldView(Context context, FormRunControlView runControl, String name,
                            PictureField formItemPicture) {
        super(context);
        // The controller receives this view as its gesture listener and is not kept in a field.
        new GestureController(this);
        this.runControl = runControl;
        this.formItemPicture = formItemPicture;
        this.name = name;
    }


    @Override
    public boolean onGesture(GestureController.GestureType type, float x, float y) {
        switch (type) {

            case DOWN:
                // Records the press point as the base for the deltas computed on MOVE.
                lastY = y;
                lastX = x;
                return true;

            case UP:
            case CANCEL:
                // Releases and cancels are not acted on here; the run control receives them as
                // unhandled gestures.
                runControl.onUnhandledGesture(type, x, y);
                return true;

            // Scroll gestures are consumed with no action, because scrolling is driven from the
            // MOVE deltas below.
            case SCROLL_UP:
            case SCROLL_DOWN:
            case SCROLL_RIGHT:
            case SCROLL_LEFT:
                return true;

            case MOVE:

                // Deltas are previous minus current, so a finger moving up gives a positive myDy.
                // Vertical motion wins: horizontal is reported only when myDy is exactly zero, and
                // lastX has already moved to x either way. Example: lastY 100 and y 90 give myDy
                // 10, which is sent as SCROLL_UP with 10, and lastY becomes 90 plus whatever
                // handleScroll returns.
                float myDy = lastY - y;
                float myDx = lastX - x;
                lastY = y;
                lastX = x;
                if (myDy < 0) {
                    lastY = y + runControl.handleScroll(GestureController.GestureType.SCROLL_DOWN, myDy);
                    return true;
                } else if (myDy > 0) {
                    lastY = y + runControl.handleScroll(GestureController.GestureType.SCROLL_UP, myDy);
                    return true;
                } else if (myDx < 0) {
                    lastX = x + runControl.handleScroll(GestureController.GestureType.SCROLL_RIGHT, myDx);
                    return true;
                } else if (myDx > 0) {
                    lastX = x + runControl.handleScroll(GestureController.GestureType.SCROLL_LEFT, myDx);
                    return true;
                }
                // When neither axis moved, the event is left unconsumed.
                return false;

            case SINGLETAP:
                // The context is captured for the callback, which treats it as a
                // BubblePopupView.PopupAttachListener, while the permission request treats the
                // same context as a BasePermissionActivity.
                final Context context = getContext();
                ((BasePermissionActivity) getContext()).requestPermissionFromView(null, Manifest.permission.READ_EXTERNAL_STORAGE,
                        "Picture Field needs access to Storage").observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean granted) {
                        // The popup for this field opens only when permission was granted; a
                        // refusal does nothing.
                        if (granted) {
                            ((BubblePopupView.PopupAttachListener) context).attach(formItemPicture, PictureFieldView.this);
                        }
                    }
                });
                return true;

            case THROW_UP:
            case THROW_DOWN:
            case THROW_RIGHT:
            case THROW_LEFT:
                runControl.onUnhandledGesture(type, x, y);
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean shouldHandle(MotionEvent event) {
        return true;
    }


    public void setHighlighted(boolean show) {
        this.highlighted = show;
        // invalidate makes onDraw run again, so the border appears or disappears.
        invalidate();
    }

    public PictureField getFormItemPicture() {
        return formItemPicture;
    }


    public String getName() {
        return name;
    }

    public String getPictureDir() {
        return formItemPicture.getPictureDir();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (highlighted) {
            // The border is drawn after the image, so it lies on top of it.
            FormRenderer.getInstance().drawErrorBorder(canvas, this);
        }
    }

}
