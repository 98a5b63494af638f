// Stands for rx.functions.Action1 (io.reactivex:rxjava 1.3.8) under its obfuscated name f.m.b_2;
// a = call.
package f.m;

public interface b_2<T> { void a(T t); }
