/*
 * Builds styled Android text: whole-string color, underline and bubble spans, and an editable form
 * of text in which each $`name` reference becomes a variable span. toEditable searches with
 * findStartEnd, inserts the plain text of each pass, and hands the name to insertVariableSpan,
 * which writes the reference back with its span and returns the index after it. indentText pads a
 * line with spaces and ends it with a newline for TextIndentKt. A null string comes back as null
 * from the color, bubble and error helpers, and yields an empty Editable from toEditable.
 */
package com.garvalio.text;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import com.garvalio.common.MathSpan;
import com.garvalio.common.SpanType;
import com.garvalio.views.VarExtract;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

@SuppressWarnings("JavaDoc")
public final class SpannableTextKt {

    /** Converts a string to an Editable, turning each $`name` variable reference
     *  into a variable span. */
    public static final Editable toEditable( String $this$toEditable, Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Starts empty, so a null string yields an empty Editable rather than null.
        Editable editableText = Editable.Factory.getInstance().newEditable("");
        if ($this$toEditable != null) {
            String valueLeft = $this$toEditable;
            VarExtract varStartEnd = SpannableTextKt.findStartEnd(valueLeft);
            int editIndex = 0;
            // Each pass inserts textStr as plain text ahead of the span for varName, then replaces
            // valueLeft with what extractValue returns before searching again.
            while (!varStartEnd.isMissing()) {
                String textStr = varStartEnd.extractName(valueLeft);
                valueLeft = varStartEnd.extractValue(valueLeft);

                editableText.insert(editIndex, textStr);

                // editIndex is the insertion point: moved past the plain text, then past the span
                // to the end index that insertVariableSpan returns.
                editIndex = textStr.length() + editIndex;
                String varName = varStartEnd.getVarName();
                Intrinsics.checkExpressionValueIsNotNull(editableText, "editableText");
                editIndex = SpannableTextKt.insertVariableSpan(varName, context, editIndex, editableText);

                varStartEnd = SpannableTextKt.findStartEnd(valueLeft);
            }
            // Appends the remaining text unstyled; when the loop never ran, this is the whole
            // input.
            editableText.insert(editIndex, valueLeft);
        }
        Intrinsics.checkExpressionValueIsNotNull(editableText, "editableText");
        return editableText;
    }

    /**
     * Covers the whole text with one bubble-type MathSpan.
     */
    public static final SpannedString bubbleSpanned( String text, Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        if (text == null)
            return null;

        SpannableString spannableString = new SpannableString(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing over text later inserted at either
        // end; valueOf then gives an immutable Spanned.
        spannableString.setSpan(new MathSpan(context, SpanType.BUBBLE, text), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //noinspection ConstantConditions
        return SpannedString.valueOf(spannableString);
    }

    /**
     * Paints the whole string in the given ARGB color.
     */
    public static final SpannedString coloredSpanned( String thisString, int color) {

        if (thisString == null)
            return null;

        SpannableString spannableString = new SpannableString(thisString);
        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //noinspection ConstantConditions
        return SpannedString.valueOf(spannableString);
    }

    /** Creates a spanned string based on whether we are enabled or not. */
    public static final SpannedString enabledSpanned( String $this$createEnabledSpannable, boolean enabled) {
        Intrinsics.checkParameterIsNotNull($this$createEnabledSpannable, "$this$createEnabledSpannable");
        SpannableString spannableString = new SpannableString($this$createEnabledSpannable);
        // Enabled text gets no span and keeps the view's own color; disabled text is painted light
        // gray.
        if (!enabled)
            spannableString.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, spannableString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannedString spannedString = SpannedString.valueOf(spannableString);
        Intrinsics.checkExpressionValueIsNotNull(spannedString, "SpannedString.valueOf(spannableString)");
        return spannedString;
    }

    /**
     * Dark gray through coloredSpanned, unlike the light gray that enabledSpanned gives disabled
     * text.
     */
    public static final SpannedString greySpanned( String $this$createEnabledSpannable) {
        return SpannableTextKt.coloredSpanned($this$createEnabledSpannable, Color.DKGRAY);
    }

    /**
     * Two separate spans over the same range make the whole string red and underlined.
     */
    public static final SpannedString errorSpanned( String thisString) {
        if (thisString == null)
            return null;

        SpannableString spannableString = new SpannableString(thisString);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        //noinspection ConstantConditions
        return SpannedString.valueOf(spannableString);
    }

    public static final void syslog( String message) {
        Intrinsics.checkParameterIsNotNull(message, "$this$syslog");
    }

    /** Finds the first $`name` variable reference: the index of its "$`" opener, the index of
     * its closing backtick and the name between them. Returns (-1, -1, "") when there is no
     * reference or its closing backtick is missing. */
    public static final VarExtract findStartEnd( CharSequence text) {

        Intrinsics.checkParameterIsNotNull(text, "$this$getStartEnd");

        // The false argument makes the match case-sensitive.
        int leftIndex = StringsKt.indexOf(text, "$`", 0, false);
        if (leftIndex == -1)
            return new VarExtract(-1, -1, "");

        // The closer is searched for after the two-character opener, so the opener's own backtick
        // is never taken as the closer.
        leftIndex = leftIndex + 2;
        int rightIndex = StringsKt.indexOf(text, '`', leftIndex, false);
        if (rightIndex == -1)
            return new VarExtract(-1, -1, "");

        String varName = text.subSequence(leftIndex, rightIndex).toString();

        // For "ab$`x`c": opener at 2, name from 4, closer at 5, giving (2, 5, "x"); the end index
        // is the backtick itself, not one past it. An empty reference $`` gives an empty name with
        // valid indices, unlike the (-1, -1, "") result.
        return new VarExtract(leftIndex - 2, rightIndex, varName);
    }


    /**
     * Prefixes n spaces and adds one newline: indentText("ab", 2) gives "  ab\n". A negative n
     * adds no spaces, but the initial capacity text.length() + n throws once it falls below zero.
     */
    public static final String indentText( String text, int n) {
        Intrinsics.checkParameterIsNotNull(text, "$this$indent");
        StringBuilder sb = new StringBuilder(text.length() + n);
        for (int indexOfEl = 0; indexOfEl < n; ++indexOfEl)
            sb.append(' ');

        sb.append(text).append('\n');

        String string = sb.toString();
        Intrinsics.checkExpressionValueIsNotNull(string, "sb.toString()");
        return string;
    }

    /**
     * Writes $`name` at insertIndex and covers all of it with a string-variable MathSpan,
     * returning the index just past the closing backtick.
     */
    public static final int insertVariableSpan( String $this$insertVariableCommandSpan, Context context, int insertIndex, Editable editable) {
        Intrinsics.checkParameterIsNotNull($this$insertVariableCommandSpan, "$this$insertVariableCommandSpan");
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(editable, "editable");

        MathSpan varSpan = new MathSpan(context, SpanType.STRING_VAR, $this$insertVariableCommandSpan);
        editable.insert(insertIndex, "$`" + $this$insertVariableCommandSpan + "`");
        // The 3 counts the two-character opener and the closing backtick: name "x" at index 1
        // occupies 1 up to 5, and 5 is returned.
        int varCmdLen = $this$insertVariableCommandSpan.length() + insertIndex + 3;
        editable.setSpan(varSpan, insertIndex, varCmdLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return varCmdLen;
    }
}
