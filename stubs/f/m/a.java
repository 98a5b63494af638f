// Stands for rx.functions.Action0 (io.reactivex:rxjava 1.3.8) under its obfuscated name f.m.a.
package f.m;

public interface a { void call(); }
