// Stands for rx.Observable (io.reactivex:rxjava 1.3.8) under its obfuscated name f.c_2; every member
// hands on to the wrapped rx.Observable. Static members stay static (the app calls some on null).
package f;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class c_2<T> {
    final rx.Observable<T> src;

    protected c_2(rx.Observable<T> src) { this.src = src; }

    static <T> c_2<T> wrap(rx.Observable<T> o) { return new c_2<>(o); }

    /** just(T) */
    public static <T> c_2<T> u(T value) { return wrap(rx.Observable.just(value)); }
    /** fromCallable(Callable) */
    public static <T> c_2<T> q(Callable<? extends T> func) { return wrap(rx.Observable.fromCallable(func)); }
    /** defer(Func0) */
    public static <T> c_2<T> f(final f.m.d_2<c_2<T>> factory) {
        return wrap(rx.Observable.defer(() -> { c_2<T> r = factory.call(); return r == null ? null : r.src; }));
    }
    /** empty() */
    public static <T> c_2<T> m() { return wrap(rx.Observable.<T>empty()); }
    /** range(int start, int count) */
    public static c_2<Integer> D(int start, int count) { return wrap(rx.Observable.range(start, count)); }
    /** interval(long, TimeUnit) */
    public static c_2<Long> t(long period, TimeUnit unit) { return wrap(rx.Observable.interval(period, unit)); }
    /** timer(long, TimeUnit) */
    public static c_2<Long> N(long delay, TimeUnit unit) { return wrap(rx.Observable.timer(delay, unit)); }
    /** concat(Observable of Observables) */
    public static <T> c_2<T> b(c_2<? extends c_2<? extends T>> sources) {
        return wrap(rx.Observable.concat(sources.src.map(c -> c == null ? null : (rx.Observable<? extends T>) c.src)));
    }
    /** from(Iterable) */
    public static <T> c_2<T> p(Iterable<? extends T> items) { return wrap(rx.Observable.from(items)); }

    /** asObservable() */
    public c_2<T> a() { return wrap(src.asObservable()); }
    /** onBackpressureBuffer() */
    public c_2<T> C() { return wrap(src.onBackpressureBuffer()); }
    /** last() */
    public c_2<T> v() { return wrap(src.last()); }
    /** toList() */
    public c_2<List<T>> P() { return wrap(src.toList()); }
    /** toSingle() */
    public g<T> Q() { return g.wrap(src.toSingle()); }
    /** subscribeOn(Scheduler) */
    public c_2<T> J(rx.Scheduler scheduler) { return wrap(src.subscribeOn(scheduler)); }
    /** observeOn(Scheduler) */
    public c_2<T> z(rx.Scheduler scheduler) { return wrap(src.observeOn(scheduler)); }
    /** map(Func1) */
    public <R> c_2<R> x(f.m.e_2<? super T, ? extends R> func) { return wrap(src.map(func::a)); }
    /** flatMap(Func1) */
    public <R> c_2<R> o(final f.m.e_2<? super T, ? extends c_2<? extends R>> func) {
        return wrap(src.flatMap(t -> { c_2<? extends R> r = func.a(t); return r == null ? null : r.src; }));
    }
    /** takeUntil(Func1 stopPredicate) */
    public c_2<T> M(f.m.e_2<? super T, Boolean> stopPredicate) { return wrap(src.takeUntil(stopPredicate::a)); }
    /** filter(Func1) */
    public c_2<T> n(f.m.e_2<? super T, Boolean> predicate) { return wrap(src.filter(predicate::a)); }
    /** doOnCompleted(Action0) */
    public c_2<T> h(f.m.a action) { return wrap(src.doOnCompleted(action::call)); }
    /** doOnError(Action1) */
    public c_2<T> i(f.m.b_2<Throwable> action) { return wrap(src.doOnError(action::a)); }
    /** doOnNext(Action1) */
    public c_2<T> j(f.m.b_2<? super T> action) { return wrap(src.doOnNext(action::a)); }
    /** doOnTerminate(Action0) */
    public c_2<T> k(f.m.a action) { return wrap(src.doOnTerminate(action::call)); }
    /** doOnUnsubscribe(Action0) */
    public c_2<T> l(f.m.a action) { return wrap(src.doOnUnsubscribe(action::call)); }

    /** subscribe(Subscriber) */
    public j F(i<? super T> subscriber) { return j.of(src.subscribe(subscriber)); }
    /** subscribe(Action1) */
    public j H(f.m.b_2<? super T> onNext) { return j.of(src.subscribe(onNext::a)); }
    /** subscribe(Action1, Action1, Action0) */
    public j I(f.m.b_2<? super T> onNext, f.m.b_2<Throwable> onError, f.m.a onCompleted) {
        return j.of(src.subscribe(onNext::a, onError::a, onCompleted::call));
    }
}
