/*
 * Lists fixed paper sizes in inches and, when the constants are built, derives from each a metric
 * label and a size in points (1/72 inch). buildChoices and lazyChoices turn the constants into
 * selectable list items labelled by formatLabel. fromPoints maps a stored point size back to a
 * constant.
 */
package com.garvalio.report;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.TextAppearanceSpan;

import com.garvalio.StyleIds;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Single;

public enum PaperSize {
    Standard("Standard A Letter", "8.5 x 11 inches", 8.5f, 11f),
    Legal("Legal", "8.5 x 14 inches", 8.5f, 14f),
    TABLOID("B (ledger)", "11 x 17 inches", 11f, 17f),
    STATEMENT("Statement", "5 x 8.5 inches", 5f, 8.5f),
    EXECUTIVE("Executive", "7 x 10 inches", 7f, 10f),
    FOLIO("Folio", "8.5 x 13 inches" , 8.5f, 13f),
    QUARTO("Quarto", "8.5 x 10 inches", 8.5f, 10f),
    B3("Super B/Super A3", "13 x 19 inches", 13f, 19f),
    C("C", "17 x 22 inches", 17f, 22f),
    D("D", "22 x 34 inches", 22f, 34f),
    E("E", "34 x 44 inches", 34f, 44f),

    // ISO Standard
    A5("A5", "5.8 x 8.3 inches", 5.8f, 8.3f),
    A4("A4", "8.3 x 11.7 inches", 8.3f, 11.7f),
    A3("A3", "11.7 x 16.5 inches", 11.7f, 16.5f),
    A3p("A3+", "13 x 19 inches", 13.0f, 19.0f),
    A2("A2", "16.5 x 23.4 inches", 16.5f, 23.4f),
    A1("A1", "23.4 x 33.1 inches", 23.4f, 33.1f),
    A0("A0", "33.1 x 46.8 inches", 33.1f, 46.8f);

    public final String displayName;
    public final String dimensions;
    public final String metricSize;
    public final int widthPoints;
    public final int heightPoints;

    /**
     * Millimetres are rounded to whole numbers and points are truncated. Standard is 215.9 x 279.4
     * mm, shown as 216 x 279 mm, and 612 x 792 points.
     */
    PaperSize(String name, String dim, float widthIn, float heightIn) {
        displayName = name;
        dimensions = dim;
        metricSize = String.format(Locale.US, "%.0f x %.0f mm",
            widthIn * 25.4f, 25.4f * heightIn);
        widthPoints = (int)(widthIn * 72f);
        heightPoints = (int)(heightIn * 72f);
    }

    /**
     * Returns the paper size choices from buildChoices, built through Single.fromCallable.
     */
    public static Single<List<ListBoxObjectItem<PaperSize>>> lazyChoices(Context ctx, PaperSize current) {
        // buildChoices runs each time the Single is subscribed, not when this method is called.
        return Single.fromCallable(() -> buildChoices(ctx, current));
    }


    /**
     * Returns the list of paper size choices, with the given value marked as selected.
     */
    public static List<ListBoxObjectItem<PaperSize>> buildChoices(Context ctx, PaperSize current) {
        List<ListBoxObjectItem<PaperSize>> choices = new ArrayList<>();
        for (PaperSize sz : PaperSize.values()) {
            // Items follow declaration order. Only the constant equal to current is marked, so a
            // null current marks none.
            choices.add(new ListBoxObjectItem<>(sz, sz.formatLabel(ctx), sz == current, -1, -1, -1));
        }
        return choices;
    }

    /**
     * Finds a PaperSize by width/height in points (1/72 inch).
     */
    public static PaperSize fromPoints(int width, int height, PaperSize defaultValue) {
        // Matches exactly on the truncated points and in the given orientation, so 792 x 612
        // matches nothing and returns defaultValue. B3 and A3p share 936 x 1368, so B3, declared
        // first, is always the one returned for that size.
        for (PaperSize sz : PaperSize.values()) {
            if (sz.widthPoints == width && sz.heightPoints == height) {
                return sz;
            }
        }
        return defaultValue;
    }

    public SpannedString formatLabel(Context ctx) {
        final String size = dimensions + " (" + metricSize + ")";
        SpannableString s = new SpannableString(displayName + "\n" + size);
        int textLength = displayName.length();
        TextAppearanceSpan textAppearanceSpan1 = new TextAppearanceSpan(ctx, StyleIds.TextAppearance_RowLabel);
        TextAppearanceSpan textAppearanceSpan2 = new TextAppearanceSpan(ctx, StyleIds.TextAppearance_RowLabel2small);
        s.setSpan(textAppearanceSpan1, 0, textLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span starts just after the newline at textLength and runs to the end of the
        // string.
        s.setSpan(textAppearanceSpan2, textLength + 1, textLength + size.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return SpannedString.valueOf(s);
    }
}
