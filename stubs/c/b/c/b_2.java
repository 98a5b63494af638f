// Stands for androidx.core.util.Pair (androidx.core:core) under its obfuscated name c.b.c.b_2; the
// fields first and second appear as a_4 and b.
package c.b.c;

public class b_2<F, S> extends androidx.core.util.Pair<F, S> {
    public final F a_4;
    public final S b;

    public b_2(F first, S second) {
        super(first, second);
        a_4 = first;
        b = second;
    }
}
