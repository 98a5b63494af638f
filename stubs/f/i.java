// Stands for rx.Subscriber (io.reactivex:rxjava 1.3.8) under its obfuscated name f.i: it is a real
// rx.Subscriber whose callbacks carry the obfuscated names g = onNext, c = onError, e = onCompleted;
// d = isUnsubscribed, f = unsubscribe.
package f;

public abstract class i<T> extends rx.Subscriber<T> implements j {
    @Override public final void onNext(T t) { g(t); }
    @Override public final void onError(Throwable e) { c(e); }
    @Override public final void onCompleted() { e(); }

    public abstract void g(T t);
    public abstract void c(Throwable e);
    public abstract void e();

    @Override public final boolean d() { return isUnsubscribed(); }
    @Override public final void f() { unsubscribe(); }
}
