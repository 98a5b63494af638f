/*
 * Access check that grants every item at once; the constructor argument only sets the inherited
 * enabled flag.
 */
package com.garvalio.grouplist;

import android.content.Context;

import rx.Observable;

public class AlwaysAllowCheck extends AccessCheck {

    public AlwaysAllowCheck(boolean icon) {
        super(icon);
    }

    @Override
    public Observable<Boolean> check(Context context, String itemId) {
        return Observable.just(true);
    }
}
