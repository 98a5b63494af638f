// Stands for rx.subjects.PublishSubject (io.reactivex:rxjava 1.3.8) under its obfuscated name
// f.r.c_2; T() = create().
package f.r;

public final class c_2<T> extends d_2<T, T> {
    private c_2(rx.subjects.PublishSubject<T> s) { super(s); }
    public static <T> c_2<T> T() { return new c_2<>(rx.subjects.PublishSubject.<T>create()); }
}
