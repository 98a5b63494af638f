// Stands for kotlin.jvm.internal.Intrinsics (org.jetbrains.kotlin:kotlin-stdlib) under its obfuscated
// name e.j.b.d_2: c = checkParameterIsNotNull, b = checkExpressionValueIsNotNull.
package e.j.b;

public final class d_2 {
    private d_2() {}
    public static void c(Object value, String paramName) { kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(value, paramName); }
    public static void b(Object value, String expression) { kotlin.jvm.internal.Intrinsics.checkExpressionValueIsNotNull(value, expression); }
}
