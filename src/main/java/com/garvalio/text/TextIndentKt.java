package com.garvalio.text;

import e.j.b.d_2;

/** Appends indented lines to a StringBuilder. */

public final class TextIndentKt {


    /**
     * Appends n spaces, then value, then a newline. For example, ("ab", 2) appends "  ab\n".
     */
    public static final void appendIndent(StringBuilder $this$appendIndent, String value, int n) {
        d_2.c($this$appendIndent, "$this$appendIndent");
        d_2.c(value, "value");
        $this$appendIndent.append(SpannableTextKt.indentText(value, n));
    }
}
