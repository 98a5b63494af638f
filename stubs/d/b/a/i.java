// Stands for com.squareup.otto.ThreadEnforcer (com.squareup:otto 1.3.8) under its obfuscated name
// d.b.a.i; a = ANY (the first of ANY, MAIN).
package d.b.a;

public final class i {
    public static final i a = new i(com.squareup.otto.ThreadEnforcer.ANY);

    final com.squareup.otto.ThreadEnforcer enforcer;

    private i(com.squareup.otto.ThreadEnforcer enforcer) { this.enforcer = enforcer; }
}
