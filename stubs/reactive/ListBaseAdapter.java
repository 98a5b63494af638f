// Stands for rx.Observable (io.reactivex:rxjava 1.3.8), i.e. f.c_2, under the name a deobfuscator gave
// it in commands/CommandGroup.java; of(T) = just(T).
package reactive;

public class ListBaseAdapter<T> extends f.c_2<T> {
    private ListBaseAdapter(rx.Observable<T> o) { super(o); }
    public static <T> ListBaseAdapter<T> of(T value) { return new ListBaseAdapter<>(rx.Observable.just(value)); }
}
