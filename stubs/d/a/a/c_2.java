// Stands for com.google.zxing.BinaryBitmap (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.c_2: ctor(Binarizer).
package d.a.a;

public final class c_2 {
    final com.google.zxing.BinaryBitmap bitmap;

    public c_2(b_2 binarizer) { bitmap = new com.google.zxing.BinaryBitmap(binarizer.binarizer); }
}
