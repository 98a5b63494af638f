package com.garvalio.rx;

import com.garvalio.common.SailUtils;

import rx.Subscriber;

/**
 * Subscriber that logs errors and ignores completion.
 */
public abstract class LoggingSubscriber<T> extends Subscriber<T> {
    @Override
    public void onError(Throwable e) {
        // The throwable is only logged under the SF tag, never rethrown.
        SailUtils.logError("SF", e);
    }

    @Override
    public void onCompleted() {
    }
}
