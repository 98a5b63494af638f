package com.garvalio.rx;

import com.garvalio.common.SailUtils;

import f.i;

/**
 * Simple forwarding subscriber.
 */
public class ForwardingSubscriber<T> extends i<T> {
    /**
     * Receives every call unchanged and in the same order.
     */
    private final f.r.d_2<T, T> delegate;

    public ForwardingSubscriber(f.r.d_2<T, T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void c(Throwable throwable) {
        // Forwarding comes first; if the delegate throws here, the throwable is never logged.
        delegate.c(throwable);
        SailUtils.logError("SF", throwable);
    }

    @Override
    public void e() {
        delegate.e();
    }

    @Override
    public void g(T t) {
        delegate.g(t);
    }
}
