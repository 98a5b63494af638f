// Stands for com.google.zxing.ReaderException (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.k; it carries the real exception as its cause.
package d.a.a;

public class k extends Exception {
    k(com.google.zxing.ReaderException cause) { super(cause); }
}
