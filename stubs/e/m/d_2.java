// Stands for kotlin.text.StringsKt (org.jetbrains.kotlin:kotlin-stdlib) under its obfuscated name
// e.m.d_2: s and r are the indexOf$default bridges (String and char); the mask selects the defaults
// (bit 2: startIndex = 0, bit 4: ignoreCase = false), as the synthetic bridge does.
package e.m;

public final class d_2 {
    private d_2() {}

    public static int s(CharSequence cs, String str, int startIndex, boolean ignoreCase, int mask, Object unused) {
        if ((mask & 2) != 0) startIndex = 0;
        if ((mask & 4) != 0) ignoreCase = false;
        return kotlin.text.StringsKt.indexOf(cs, str, startIndex, ignoreCase);
    }

    public static int r(CharSequence cs, char ch, int startIndex, boolean ignoreCase, int mask, Object unused) {
        if ((mask & 2) != 0) startIndex = 0;
        if ((mask & 4) != 0) ignoreCase = false;
        return kotlin.text.StringsKt.indexOf(cs, ch, startIndex, ignoreCase);
    }
}
