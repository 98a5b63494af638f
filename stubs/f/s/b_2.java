// Stands for rx.subscriptions.CompositeSubscription (io.reactivex:rxjava 1.3.8) under its obfuscated
// name f.s.b_2: a = add, f = unsubscribe, d = isUnsubscribed.
package f.s;

public final class b_2 implements f.j {
    private final rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    public void a(f.j s) { subscriptions.add(f.j.unwrap(s)); }
    @Override public void f() { subscriptions.unsubscribe(); }
    @Override public boolean d() { return subscriptions.isUnsubscribed(); }
}
