// Stands for com.google.zxing.common.BitArray (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.r.a; the app only passes it through.
package d.a.a.r;

public final class a {
    public final com.google.zxing.common.BitArray bits;

    public a(com.google.zxing.common.BitArray bits) { this.bits = bits; }
}
