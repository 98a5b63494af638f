/*
 * Turns a view's raw touch events into named gestures and delivers them to that same view, which
 * must implement GestureListener. handleTouch deals with moves, pinches, lifts and cancels itself.
 * It then passes every event it accepts to a platform GestureDetector, which reports downs, taps,
 * scrolls and flings. Long press uses its own one-second timer instead of the detector's: it
 * starts on down and is cancelled by most later events. Pinch state (baseline distance, last
 * focus, last distance change) is kept in fields that pointer down, pointer up and cancel reset.
 */
package com.garvalio.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garvalio.DimenIds;

public class GestureController {

    /**
     * The attached view itself; every gesture and the shouldHandle filter go to it.
     */
    private GestureListener listener;
    private GestureDetector detector;

    private Handler handler;
    /**
     * Distance between the two pointers at the last pinch start or the last dispatched in/out
     * step; deltaP is measured against it.
     */
    private double pinchDistance;
    private float downX;
    private float downY;
    /**
     * Pixel size read from a dimension resource in attachTo, like pinchSensitivity.
     */
    private double moveSlop;
    /**
     * Focus point of the last reported pinch move. The point (0,0) means no pinch move has been
     * seen since the last reset.
     */
    private float lastFocusX;
    private float lastFocusY;
    private double pinchSensitivity;
    /**
     * deltaP of the previous pinch move. An in/out step needs both this value and the current
     * change to pass the thresholds in the same direction.
     */
    private double lastPinchDelta;
    /**
     * Set by dispatchTouch so that the next event is swallowed.
     */
    private boolean consumeNext;
    /**
     * The press event is held from onShowPress until the lift, so that SHOWPRESS_UP can report
     * where the press began.
     */
    private MotionEvent pendingShowPress;

    public enum GestureType {
        DOWN, MOVE, LONGPRESS, SHOWPRESS, SHOWPRESS_UP, SINGLETAP, SINGLETAP_ONLY,
        SCROLL_RIGHT, SCROLL_LEFT, SCROLL_UP, SCROLL_DOWN, DOUBLE_TAP,
        THROW_RIGHT, THROW_LEFT, THROW_UP, THROW_DOWN,
        PINCH_START, PINCH_IN, PINCH_OUT, PINCH_MOVE,
        PINCH_UP, PINCH_DOWN, PINCH_LEFT, PINCH_RIGHT, PINCH_DONE,
        UP, CANCEL
    }

    public static interface GestureListener {
        boolean shouldHandle(MotionEvent event);
        boolean onGesture(GestureType type, float factor1, float factor2);
    }

    private enum Direction {
        RIGHT(GestureType.SCROLL_RIGHT, GestureType.THROW_RIGHT, GestureType.PINCH_RIGHT),
        LEFT(GestureType.SCROLL_LEFT, GestureType.THROW_LEFT, GestureType.PINCH_LEFT),
        UP(GestureType.SCROLL_UP, GestureType.THROW_UP, GestureType.PINCH_UP),
        DOWN(GestureType.SCROLL_DOWN, GestureType.THROW_DOWN, GestureType.PINCH_DOWN);
        final GestureType scrollGesture;
        final GestureType throwGesture;
        final GestureType pinchGesture;

        Direction(final GestureType scrollGesture,
                         final GestureType throwGesture,
                         final GestureType pinchGesture) {
            this.scrollGesture = scrollGesture;
            this.throwGesture = throwGesture;
            this.pinchGesture = pinchGesture;
        }
    }

    /**
     * Picks a direction only when one axis outweighs the other by more than a factor of two,
     * otherwise returns null; y grows downward. For example, (1, 3) gives a ratio of 3 and DOWN,
     * (3, 1) gives RIGHT on the second check, and (2, 2) and (0, 0) both give null.
     */
    private static Direction directionOf(final float dx, final float dy) {
        float tiltRatio;
        if(dx == 0) {
            if(dy > 0) {
                return Direction.DOWN;
            } else if(dy < 0) {
                return Direction.UP;
            } else {
                return null;
            }
        } else {
            tiltRatio = dy / Math.abs(dx);
            if(tiltRatio < -2.f) {
                return Direction.UP;
            } else if(tiltRatio > 2.f) {
                return Direction.DOWN;
            }
        }

        if(dy == 0) {
            if(dx > 0) {
                return Direction.RIGHT;
            } else if(dx < 0) {
                return Direction.LEFT;
            } else {
                return null;
            }
        } else {
            tiltRatio = dx / Math.abs(dy);
            if(tiltRatio < -2.f) {
                return Direction.LEFT;
            } else if(tiltRatio > 2.f) {
                return Direction.RIGHT;
            } else {
                return null;
            }
        }
    }

    private void checkMoveSlop(final MotionEvent event) {
        final double dx = event.getX() - downX;
        final double dy = event.getY() - downY;

        // The distance is truncated to whole pixels before the comparison, so a move of 10.9
        // counts as 10.
        final int distance = (int) Math.sqrt(dx * dx + dy * dy);
        if(distance > moveSlop) {
            cancelLongPress();
        }
    }

    /**
     * Posted 1000 ms after a down; it reports the down position, and the listener's result is
     * ignored.
     */
    private Runnable longPressRunnable = new Runnable() {

        @Override
        public void run() {
            dispatchGesture(GestureType.LONGPRESS, downX, downY, false);
        }

    };

    private void cancelLongPress() {
        handler.removeCallbacks(longPressRunnable);
    }

    private float midpointX(final MotionEvent event) {
        final float x0 = event.getX(0);
        final float x1 = event.getX(1);
        // Halfway point between the first two pointers; any further pointers are ignored.
        return x1 + (x0 - x1)/2f;
    }

    private float midpointY(final MotionEvent event) {
        final float y0 = event.getY(0);
        final float y1 = event.getY(1);
        return y1 + (y0 - y1)/2f;
    }

    private double pointerDistance(final MotionEvent event) {
        final double dx = event.getX(0) - event.getX(1);
        final double dy = event.getY(0) - event.getY(1);
        return Math.sqrt(dx * dx + dy * dy);
    }

    private boolean dispatchGesture(final GestureType type, final float x, final float y, final boolean handled) {
        // The listener is always called first, so an earlier handled=true cannot skip it. The
        // result is true if either value is true.
        return listener.onGesture(type, x, y) || handled;
    }

    private boolean handleTouch(MotionEvent event) {
        boolean handled = false;
        // The swallowed event reaches neither the listener nor the detector, and it counts as
        // handled.
        if(consumeNext) {
            consumeNext = false;
            return true;
        }
        if(listener.shouldHandle(event)) {

            // The raw action is compared, not the masked one, so pointer events carry their
            // pointer index in the upper bits. ACTION_DOWN has no case here and reaches only the
            // detector.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() > 1) {
                        handled = handlePinch(event);
                    } else {
                        checkMoveSlop(event);
                        handled = dispatchGesture(GestureType.MOVE, event.getX(), event.getY(), false);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    cancelLongPress();
                    if (pendingShowPress != null) {
                        // Its result is carried into the UP dispatch below, which ORs it with the
                        // listener's answer.
                        handled = dispatchGesture(GestureType.SHOWPRESS_UP, pendingShowPress.getX(), pendingShowPress.getY(), false);
                        pendingShowPress = null;
                    }
                    handled = dispatchGesture(GestureType.UP, event.getX(), event.getY(), handled);
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                // Matches a pointer going down at index 0 or 1 only; higher indexes match no case
                // in this switch.
                case MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
                    cancelLongPress();
                    // Resets the pinch baseline, so that deltaP and focus moves are measured from
                    // this moment.
                    pinchDistance = pointerDistance(event);
                    lastFocusX = 0.f;
                    lastFocusY = 0.f;
                    lastPinchDelta = 0.0;
                    handled = dispatchGesture(GestureType.PINCH_START, midpointX(event), midpointY(event), false);
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
                    handled = dispatchGesture(GestureType.PINCH_DONE, midpointX(event), midpointY(event), false);
                    lastFocusX = 0.f;
                    lastFocusY = 0.f;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    cancelLongPress();
                    handled = dispatchGesture(GestureType.CANCEL, event.getX(), event.getY(), false);
                    lastFocusX = 0.f;
                    lastFocusY = 0.f;
                    lastPinchDelta = 0.0;
                    break;

            }

            // Uses a non-short-circuit OR so the detector sees every event this class accepts.
            // This keeps its down, tap and fling tracking in step even when handleTouch already
            // handled the event.
            return detector.onTouchEvent(event) | handled;
        }
        return false;
    }

    private boolean handlePinch(final MotionEvent event) {
        boolean handled = false;
        final double newPinchDist = pointerDistance(event);
        final float newFocusX = midpointX(event);
        final float newFocusY = midpointY(event);
        // Differences are old minus new, so a positive dx means the focus moved left; directionOf
        // is given the negated values.
        float dx = lastFocusX - newFocusX;
        float dy = lastFocusY - newFocusY;

        // First move after a reset: adopt the current focus and report no movement.
        if(lastFocusX == 0f && lastFocusY == 0f) {
            lastFocusX = newFocusX;
            lastFocusY = newFocusY;
            dx = dy = 0f;
        }
        // The last focus advances only on an axis whose change passed the sensitivity, so slow
        // drifts add up until they pass it.
        if(Math.abs(dx) > pinchSensitivity) {
            lastFocusX = newFocusX;
        } else {
            dx = 0f;
        }
        if(Math.abs(dy) > pinchSensitivity) {
            lastFocusY = newFocusY;
        } else {
            dy = 0f;
        }

        // Positive when the pointers are closer than at the baseline. For example, with a baseline
        // of 200, a current distance of 190, a sensitivity of 8 and a previous change of 5, deltaP
        // is 10. That gives PINCH_OUT(10, 10), and the baseline becomes 190.
        final float deltaP = (float)(pinchDistance - newPinchDist);
        // The previous change must also be past ±2, so a single jittery sample cannot start an
        // in/out step. The baseline stays put until a step fires, so changes accumulate.
        if(lastPinchDelta > 2.0 && deltaP > pinchSensitivity) {
            handled = dispatchGesture(GestureType.PINCH_OUT, deltaP, deltaP, false);
            pinchDistance = newPinchDist;
        } else if(lastPinchDelta < -2.0 && deltaP < -pinchSensitivity) {
            handled = dispatchGesture(GestureType.PINCH_IN, deltaP, deltaP, false);
            pinchDistance = newPinchDist;
        }
        if(dx != 0f || dy != 0f) {
            handled = dispatchGesture(GestureType.PINCH_MOVE, dx, dy, handled);
            final Direction pinchDirection = directionOf(-dx, -dy);
            if(pinchDirection != null) {
                handled = dispatchGesture(pinchDirection.pinchGesture, dx, dy, handled);
            }
        }

        // Stored whether or not a step fired, so it can gate the next sample.
        lastPinchDelta = deltaP;
        return handled;
    }

    private void setupDetector(final Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A pending long press is cancelled for every fling. A fling is reported only when
                // its speed along the dominant axis is at least 350 pixels per second.
                cancelLongPress();
                final int pointerCount = e2.getPointerCount();
                if(pointerCount == 1) {
                    final Direction flingDirection = directionOf(velocityX, velocityY);
                    boolean handled = false;
                    if(flingDirection != null) {
                        switch (flingDirection) {
                            case RIGHT:
                            case LEFT:
                            if(Math.abs(velocityX) < 350f) {
                                return false;
                            }
                            break;
                            case UP:
                            case DOWN:
                            if(Math.abs(velocityY) < 350f) {
                                return false;
                            }
                            break;
                        }
                        handled = dispatchGesture(flingDirection.throwGesture, velocityX, velocityY, false);
                    }
                    return handled;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                final int pointerCount = e2.getPointerCount();
                if(pointerCount == 1) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to find the direction of travel. The listener still
                    // receives the raw distances.
                    final Direction scrollDirection = directionOf(-distanceX, -distanceY);
                    if(scrollDirection != null) {
                        return dispatchGesture(scrollDirection.scrollGesture, distanceX, distanceY, false);
                    } else {
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                final int pointerCount = e.getPointerCount();
                if(pointerCount == 1) {
                    dispatchGesture(GestureType.SHOWPRESS, e.getX(), e.getY(), false);
                    // Kept until the next down or the lift.
                    pendingShowPress = e;
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                cancelLongPress();
                final int pointerCount = e.getPointerCount();
                if(pointerCount == 1) {
                    return dispatchGesture(GestureType.SINGLETAP, e.getX(), e.getY(), false);
                } else {
                    return false;
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onDown(MotionEvent e) {
                pendingShowPress = null;
                startLongPress(e);
                return dispatchGesture(GestureType.DOWN, e.getX(), e.getY(), false);
            }

        });
        detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                cancelLongPress();
                final int pointerCount = e.getPointerCount();
                if(pointerCount == 1) {
                    return dispatchGesture(GestureType.DOUBLE_TAP, e.getX(), e.getY(), false);
                } else {
                    return false;
                }
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Claims every event of a double tap and also stops the long-press timer while it
                // lasts.
                cancelLongPress();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                cancelLongPress();
                final int pointerCount = e.getPointerCount();
                if(pointerCount == 1) {
                    return dispatchGesture(GestureType.SINGLETAP_ONLY, e.getX(), e.getY(), false);
                } else {
                    return false;
                }
            }

        });
    }

    private void attachTo(final View view) {
        final Resources res = view.getResources();
        pinchSensitivity = res.getDimension(DimenIds.touch_pinch_sensitivy);
        moveSlop = res.getDimension(DimenIds.moveMax);

        // Throws ClassCastException unless the view implements GestureListener.
        listener = (GestureListener)view;
        setupDetector(view.getContext());

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(event);
            }

        });
    }

    private void startLongPress(final MotionEvent e) {
        downX = e.getX();
        downY = e.getY();
        // Posted on handler, which the constructor creates only after attachTo; this works because
        // touch events arrive after the constructor returns.
        handler.postDelayed(longPressRunnable, 1000);
    }

    public GestureController(View view) {
        attachTo(view);
        // The Handler binds to the current thread's Looper, so the controller must be built on a
        // thread that has one.
        handler = new Handler();
    }

    // When this event is handled, the next event reaching the touch listener is swallowed
    public boolean dispatchTouch(MotionEvent event) {
        // Unlike the path through the view's own touch listener, a true result here also arms
        // consumeNext.
        final boolean handled = handleTouch(event);
        if(handled) {
            consumeNext = true;
        }
        return handled;
    }

}
