/*
 * Relays each event it receives into a Subject, so anything subscribed to that Subject sees the
 * same values, completion and error. Errors are also logged under the "SF" tag after being
 * forwarded.
 */
package com.garvalio.rx;

import com.garvalio.common.SailUtils;

import rx.Subscriber;
import rx.subjects.Subject;

/**
 * Simple forwarding subscriber.
 */
public class ForwardingSubscriber<T> extends Subscriber<T> {
    private final Subject<T, T> delegate;

    public ForwardingSubscriber(Subject<T, T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(Throwable throwable) {
        delegate.onError(throwable);
        SailUtils.logError("SF", throwable);
    }

    @Override
    public void onCompleted() {
        delegate.onCompleted();
    }

    @Override
    public void onNext(T t) {
        delegate.onNext(t);
    }
}
