/*
 * Animates a view's bounds over time and re-lays out a second view at each step. A 30 ms Rx timer
 * drives the steps, and each tick is handled on the Android main thread. One helper animates
 * toward zero height, the other toward the view's measured natural height. Both stop themselves
 * once the animator reports nothing left to run.
 */
package com.garvalio.common;

import android.graphics.Rect;
import android.view.View;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.garvalio.rx.LoggingSubscriber;

import java.util.concurrent.TimeUnit;

public class ViewRelayoutUtils {

    /**
     * Registers a resize between the view's current hit rect and a zero-height rect with the same
     * top. Every 30 ms it runs the animation and re-lays out target, and unsubscribes once the
     * animation has finished.
     */
    public static void scheduleRelayout(View v, final View target) {
        final ViewAnimator animator = new ViewAnimator();
        final Rect hitBounds = new Rect();
        v.getHitRect(hitBounds);
        final Rect endBounds = new Rect(hitBounds.left,
                                        hitBounds.top,
                                        hitBounds.right,
                                        hitBounds.top);
        animator.addResizeAnimation(v, endBounds, hitBounds);
        // The interval never completes by itself; unsubscribing inside onNext is the only thing
        // that stops it. observeOn moves each tick to the main thread, where touching views is
        // allowed.
        Observable.interval(30, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<Long>() {
            @Override
            public void onNext(Long aLong) {
                if(animator.hasAnimations()) {
                    animator.run();
                    target.requestLayout();
                } else {
                    unsubscribe();
                }
            }
        });
    }

    /**
     * Works like scheduleRelayout, but the end rect keeps the view's width and takes the height
     * the view reports when measured at that exact width with no height limit.
     */
    public static void scheduleRelayoutMeasured(View v, final View target) {
        final ViewAnimator animator = new ViewAnimator();
        final Rect hitBounds = new Rect();
        v.getHitRect(hitBounds);
        // Measuring changes the view's measured size before the animation starts. For example, a
        // hit rect with top 100 and a measured height of 240 gives an end rect running from 100 to
        // 340.
        v.measure(View.MeasureSpec.makeMeasureSpec(hitBounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final Rect endBounds = new Rect(hitBounds.left,
                                        hitBounds.top,
                                        hitBounds.right,
                                        hitBounds.top + v.getMeasuredHeight());
        animator.addResizeAnimation(v, endBounds, hitBounds);
        // Ticks the same way as in scheduleRelayout and ends only when the animator has nothing
        // left to run.
        Observable.interval(30, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<Long>() {
            @Override
            public void onNext(Long aLong) {
                if(animator.hasAnimations()) {
                    animator.run();
                    target.requestLayout();
                } else {
                    unsubscribe();
                }
            }
        });
    }

}
