// Stands for rx.functions.Func1 (io.reactivex:rxjava 1.3.8) under its obfuscated name f.m.e_2;
// a = call.
package f.m;

public interface e_2<T, R> { R a(T t); }
