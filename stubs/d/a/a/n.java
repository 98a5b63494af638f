// Stands for com.google.zxing.ResultPoint (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.n: c = getX, d = getY.
package d.a.a;

public class n extends com.google.zxing.ResultPoint {
    public n(float x, float y) { super(x, y); }

    public final float c() { return getX(); }
    public final float d() { return getY(); }

    static n of(com.google.zxing.ResultPoint p) { return p == null || p instanceof n ? (n) p : new n(p.getX(), p.getY()); }
}
