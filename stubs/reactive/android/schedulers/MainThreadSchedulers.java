// Stands for rx.android.schedulers.AndroidSchedulers (io.reactivex:rxandroid 1.2.1), i.e. f.k.b.a,
// under the name a deobfuscator gave it in tablecontrol/TableItemControl.java.
package reactive.android.schedulers;

public final class MainThreadSchedulers {
    private MainThreadSchedulers() {}
    public static rx.Scheduler mainThread() { return rx.android.schedulers.AndroidSchedulers.mainThread(); }
}
