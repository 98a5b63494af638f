// Stands for com.google.zxing.BarcodeFormat (com.google.zxing:core 3.5.3) under its obfuscated name
// d.a.a.a: the two formats the app compares results with.
package d.a.a;

public final class a {
    private a() {}
    public static final com.google.zxing.BarcodeFormat UPC_A = com.google.zxing.BarcodeFormat.UPC_A;
    public static final com.google.zxing.BarcodeFormat EAN_13 = com.google.zxing.BarcodeFormat.EAN_13;
}
