// Stands for com.squareup.otto.Bus (com.squareup:otto 1.3.8) under its obfuscated name d.b.a.b_2:
// i = post, j = register, l = unregister. Handlers are the methods marked @d.b.a.h (Otto's @Subscribe
// under its obfuscated name), found by com.squareup.otto.ObfuscatedBusFactory.
package d.b.a;

public class b_2 {
    private final com.squareup.otto.Bus bus;

    public b_2(i enforcer) { bus = com.squareup.otto.ObfuscatedBusFactory.create(enforcer.enforcer, h.class); }

    public void i(Object event) { bus.post(event); }
    public void j(Object object) { bus.register(object); }
    public void l(Object object) { bus.unregister(object); }
}
