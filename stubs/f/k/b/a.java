// Stands for rx.android.schedulers.AndroidSchedulers (io.reactivex:rxandroid 1.2.1) under its
// obfuscated name f.k.b.a; b() = mainThread().
package f.k.b;

public final class a {
    private a() {}
    public static rx.Scheduler b() { return rx.android.schedulers.AndroidSchedulers.mainThread(); }
}
