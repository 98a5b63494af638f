// Stands for the obfuscated package d.a.a.q.a.f.a (com.google.zxing.client.android.camera.open of
// ZXing's Barcode Scanner app, which is on no registry). The app names both "d.a.a.q.a.f.a.b_2" and
// "a.b_2" after importing d.a.a.q.a.f.a, so it is a class holding the nested type b_2: the front light
// mode the camera is opened with (ON, AUTO, OFF as in the scanner app; the app passes AUTO).
package d.a.a.q.a.f;

public final class a {
    private a() {}

    public enum b_2 { ON, AUTO, OFF }
}
