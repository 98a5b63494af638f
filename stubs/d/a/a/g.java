// Stands for com.google.zxing.LuminanceSource (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.g: ctor(width, height), b = getRow. The app's subclass has no getMatrix (the shrinker dropped
// it), so the real source handed to ZXing answers it with a blank matrix.
package d.a.a;

public abstract class g {
    final com.google.zxing.LuminanceSource source;

    protected g(int width, int height) {
        source = new com.google.zxing.LuminanceSource(width, height) {
            @Override public byte[] getRow(int y, byte[] row) { return b(y, row); }
            @Override public byte[] getMatrix() { return new byte[getWidth() * getHeight()]; }
        };
    }

    public abstract byte[] b(int y, byte[] row);
}
