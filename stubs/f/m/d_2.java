// Stands for rx.functions.Func0 (io.reactivex:rxjava 1.3.8) under its obfuscated name f.m.d_2; like
// Func0 it extends Callable, so call() kept its name.
package f.m;

public interface d_2<R> extends java.util.concurrent.Callable<R> { @Override R call(); }
