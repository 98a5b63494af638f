package com.garvalio.rx;

import com.garvalio.common.SailUtils;

import rx.Subscriber;

/**
 * Do-nothing subscriber that only logs errors.
 */
public class SimpleSubscriber<T> extends Subscriber<T> {

    @Override
    public void onError(Throwable e) {
        SailUtils.logError("SF", e);
    }

    @Override
    public void onCompleted() {
    }

    /**
     * Every value is discarded; only onError, which logs, has any output.
     */
    @Override
    public void onNext(T response) {
    }
}
