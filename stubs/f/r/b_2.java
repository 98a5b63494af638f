// Stands for rx.subjects.BehaviorSubject (io.reactivex:rxjava 1.3.8) under its obfuscated name
// f.r.b_2; T() = create().
package f.r;

public final class b_2<T> extends d_2<T, T> {
    private b_2(rx.subjects.BehaviorSubject<T> s) { super(s); }
    public static <T> b_2<T> T() { return new b_2<>(rx.subjects.BehaviorSubject.<T>create()); }
}
