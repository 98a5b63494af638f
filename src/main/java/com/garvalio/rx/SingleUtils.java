package com.garvalio.rx;

public class SingleUtils {
    /**
     * func is not called here; each source value reaches it through a deferred lambda.
     */
    public static <T, R> f.c_2<R> flatMapSingle(f.c_2<T> source, f.m.e_2<T, f.c_2<R>> func) {
        return f.c_2.b(source.x(val -> f.c_2.f(() -> func.a(val))));
    }
}
