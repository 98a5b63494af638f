// Stands for rx.Single (io.reactivex:rxjava 1.3.8) under its obfuscated name f.g; every member hands
// on to the wrapped rx.Single.
package f;

import java.util.concurrent.Callable;

public class g<T> {
    final rx.Single<T> src;

    protected g(rx.Single<T> src) { this.src = src; }

    static <T> g<T> wrap(rx.Single<T> s) { return new g<>(s); }

    /** fromCallable(Callable) */
    public static <T> g<T> g(Callable<? extends T> func) { return wrap(rx.Single.fromCallable(func)); }
    /** just(T) */
    public static <T> g<T> h(T value) { return wrap(rx.Single.just(value)); }
    /** defer(Callable) */
    public static <T> g<T> c(final Callable<g<T>> factory) {
        return wrap(rx.Single.defer(() -> { g<T> r = factory.call(); return r == null ? null : r.src; }));
    }

    /** subscribeOn(Scheduler) */
    public g<T> o(rx.Scheduler scheduler) { return wrap(src.subscribeOn(scheduler)); }
    /** observeOn(Scheduler) */
    public g<T> k(rx.Scheduler scheduler) { return wrap(src.observeOn(scheduler)); }
    /** doAfterTerminate(Action0) */
    public g<T> d(f.m.a action) { return wrap(src.doAfterTerminate(action::call)); }
    /** doOnSuccess(Action1) */
    public g<T> e(f.m.b_2<? super T> action) { return wrap(src.doOnSuccess(action::a)); }
    /** flatMap(Func1) */
    public <R> g<R> f(final f.m.e_2<? super T, ? extends g<? extends R>> func) {
        return wrap(src.flatMap(t -> { g<? extends R> r = func.a(t); return r == null ? null : r.src; }));
    }
    /** map(Func1) */
    public <R> g<R> i(f.m.e_2<? super T, ? extends R> func) { return wrap(src.map(func::a)); }
    /** toObservable() */
    public c_2<T> p() { return c_2.wrap(src.toObservable()); }

    /** subscribe(SingleSubscriber) */
    public j l(h<? super T> subscriber) { return j.of(src.subscribe(subscriber)); }
    /** subscribe(Subscriber) */
    public j m(i<? super T> subscriber) { return j.of(src.subscribe(subscriber)); }
    /** subscribe(Action1 onSuccess, Action1 onError) */
    public j n(f.m.b_2<? super T> onSuccess, f.m.b_2<Throwable> onError) {
        return j.of(src.subscribe(onSuccess::a, onError::a));
    }
}
