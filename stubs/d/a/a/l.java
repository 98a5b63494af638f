// Stands for com.google.zxing.Result (com.google.zxing:core 3.5.3) under its obfuscated name d.a.a.l:
// b = getBarcodeFormat, e = getResultPoints, f = getText.
package d.a.a;

public final class l {
    private final com.google.zxing.Result result;

    l(com.google.zxing.Result result) { this.result = result; }

    public com.google.zxing.BarcodeFormat b() { return result.getBarcodeFormat(); }

    public n[] e() {
        com.google.zxing.ResultPoint[] points = result.getResultPoints();
        if (points == null) return null;
        n[] out = new n[points.length];
        for (int k = 0; k < points.length; k++) out[k] = n.of(points[k]);
        return out;
    }

    public String f() { return result.getText(); }
}
