// Stands for rx.subjects.Subject (io.reactivex:rxjava 1.3.8) under its obfuscated name f.r.d_2: an
// f.c_2 over the subject, with the Observer side g = onNext, c = onError, e = onCompleted.
package f.r;

public abstract class d_2<T, R> extends f.c_2<R> {
    private final rx.subjects.Subject<T, R> subject;

    d_2(rx.subjects.Subject<T, R> subject) { super(subject); this.subject = subject; }

    public void g(T value) { subject.onNext(value); }
    public void c(Throwable error) { subject.onError(error); }
    public void e() { subject.onCompleted(); }
}
