// Stands for rx.SingleSubscriber (io.reactivex:rxjava 1.3.8) under its obfuscated name f.h: a real
// rx.SingleSubscriber with c = onSuccess, b = onError; d = isUnsubscribed, f = unsubscribe.
package f;

public abstract class h<T> extends rx.SingleSubscriber<T> implements j {
    @Override public final void onSuccess(T value) { c(value); }
    @Override public final void onError(Throwable error) { b(error); }

    public abstract void c(T value);
    public abstract void b(Throwable error);

    @Override public final boolean d() { return isUnsubscribed(); }
    @Override public final void f() { unsubscribe(); }
}
