package com.garvalio.text;

import kotlin.jvm.internal.Intrinsics;

/** Appends indented lines to a StringBuilder. */

public final class TextIndentKt {


    /**
     * Appends n spaces, then value, then a newline. For example, ("ab", 2) appends "  ab\n".
     */
    public static final void appendIndent(StringBuilder $this$appendIndent, String value, int n) {
        Intrinsics.checkParameterIsNotNull($this$appendIndent, "$this$appendIndent");
        Intrinsics.checkParameterIsNotNull(value, "value");
        $this$appendIndent.append(SpannableTextKt.indentText(value, n));
    }
}
