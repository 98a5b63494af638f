/*
 * Runs func for each source value and concatenates the results in source order; defer postpones
 * each call until concat subscribes.
 */
package com.garvalio.rx;

import rx.Observable;
import rx.functions.Func1;

public class SingleUtils {
    public static <T, R> Observable<R> flatMapSingle(Observable<T> source, Func1<T, Observable<R>> func) {
        return Observable.concat(source.map(val -> Observable.defer(() -> func.call(val))));
    }
}
