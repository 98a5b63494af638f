/*
 * Base class for Single subscribers that only implement onSuccess. Errors are logged through
 * SailUtils with their message, then a stack-trace divider, then the throwable.
 */
package com.garvalio.rx;

import android.util.Log;

import com.garvalio.common.SailUtils;

import rx.SingleSubscriber;

public abstract class LoggingSingleSubscriber<T> extends SingleSubscriber<T> {
    @Override
    public void onError(Throwable e) {
        SailUtils.logThread("SF", "SingleErrorSubscriber Error " + e.getMessage());
        Log.d("SF", "----------- STACK TRACE ------------");
        SailUtils.logError("SF", e);
    }
}
