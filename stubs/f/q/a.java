// Stands for rx.schedulers.Schedulers (io.reactivex:rxjava 1.3.8) under its obfuscated name f.q.a;
// a() = computation(), c() = io() (names in alphabetical order; b was the private getInstance()).
package f.q;

public final class a {
    private a() {}
    public static rx.Scheduler a() { return rx.schedulers.Schedulers.computation(); }
    public static rx.Scheduler c() { return rx.schedulers.Schedulers.io(); }
}
