/*
 * Appends text to a StringBuilder as one line indented by n spaces, with the padding and trailing
 * newline coming from SpannableTextKt.indentText.
 */
package com.garvalio.text;

import kotlin.jvm.internal.Intrinsics;

/** Appends indented lines to a StringBuilder. */

public final class TextIndentKt {


    public static final void appendIndent(StringBuilder builder, String value, int n) {
        Intrinsics.checkParameterIsNotNull(builder, "$this$appendIndent");
        Intrinsics.checkParameterIsNotNull(value, "value");
        builder.append(SpannableTextKt.indentText(value, n));
    }
}
