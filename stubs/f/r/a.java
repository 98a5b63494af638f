// Stands for rx.subjects.AsyncSubject (io.reactivex:rxjava 1.3.8) under its obfuscated name f.r.a;
// T() = create().
package f.r;

public final class a<T> extends d_2<T, T> {
    private a(rx.subjects.AsyncSubject<T> s) { super(s); }
    public static <T> a<T> T() { return new a<>(rx.subjects.AsyncSubject.<T>create()); }
}
