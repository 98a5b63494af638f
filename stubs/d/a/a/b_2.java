// Stands for com.google.zxing.Binarizer (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.b_2: ctor(LuminanceSource), a = getBlackMatrix, b = getBlackRow, e = getWidth, c = getHeight.
// The app's subclass has no createBinarizer (the shrinker dropped it); the real binarizer handed to
// ZXing answers it with ZXing's HybridBinarizer.
package d.a.a;

public abstract class b_2 {
    final com.google.zxing.Binarizer binarizer;

    protected b_2(g source) {
        binarizer = new com.google.zxing.Binarizer(source.source) {
            @Override public com.google.zxing.common.BitArray getBlackRow(int y, com.google.zxing.common.BitArray row) {
                return b(y, new d.a.a.r.a(row)).bits;
            }
            @Override public com.google.zxing.common.BitMatrix getBlackMatrix() { return a().matrix; }
            @Override public com.google.zxing.Binarizer createBinarizer(com.google.zxing.LuminanceSource s) {
                return new com.google.zxing.common.HybridBinarizer(s);
            }
        };
    }

    public abstract d.a.a.r.b_2 a();
    public abstract d.a.a.r.a b(int y, d.a.a.r.a row);
    public final int e() { return binarizer.getWidth(); }
    public final int c() { return binarizer.getHeight(); }
}
