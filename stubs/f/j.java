// Stands for rx.Subscription (io.reactivex:rxjava 1.3.8) under its obfuscated name f.j:
// d = isUnsubscribed, f = unsubscribe. of/unwrap convert from and to the real rx.Subscription.
package f;

public interface j {
    boolean d();
    void f();

    static j of(final rx.Subscription s) {
        if (s instanceof j) return (j) s;
        return new j() {
            @Override public boolean d() { return s.isUnsubscribed(); }
            @Override public void f() { s.unsubscribe(); }
        };
    }

    static rx.Subscription unwrap(final j s) {
        if (s instanceof rx.Subscription) return (rx.Subscription) s;
        return rx.subscriptions.Subscriptions.create(s::f);
    }
}
