// Stands for com.google.zxing.ResultPointCallback (com.google.zxing:core 3.5.3) under its obfuscated
// name d.a.a.o; a = foundPossibleResultPoint.
package d.a.a;

public interface o {
    void a(n point);
}
