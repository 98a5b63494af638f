/*
 * Lists the report output formats, each pairing a string resource for its label with the numeric
 * report type passed on to ReportExporter.create. buildChoices turns every constant into a
 * list-box item and marks the selected one; choicesAsync wraps that in a Single, and parseFormat
 * maps a constant name back to a format.
 */
package com.garvalio.export.report;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.views.listBox.ListBoxObjectItem;

import rx.Single;

import java.util.ArrayList;
import java.util.List;

public enum ReportFormat {
    /**
     * reportType values are not in declaration order (PDF_DETAILS is 4, PDF_LIST is 7). Choice
     * lists follow declaration order, not these numbers.
     */
    TXT(ResourceIds.textReport, 1),
    CSV(ResourceIds.csvReport, 2),
    PDF_LIST(ResourceIds.pdfListReport, 7),
    PDF_DETAILS(ResourceIds.pdfDetailsReport, 4);

    public final int reportType;
    public final int labelRes;

    ReportFormat(final int labelRes, final int reportType) {
        this.labelRes = labelRes;
        this.reportType = reportType;
    }

    public static List<ListBoxObjectItem<ReportFormat>> buildChoices(final Resources res, final ReportFormat selected) {
        final List<ListBoxObjectItem<ReportFormat>> choices = new ArrayList<>();

        for (ReportFormat format : values()) {
            // Items come in declaration order, and only the constant equal to selected is checked;
            // a null selected leaves all of them unchecked.
            final ListBoxObjectItem<ReportFormat> lboi = new ListBoxObjectItem<>(format, res.getString(format.labelRes), format == selected, -1, -1, -1);
            choices.add(lboi);
        }

        return choices;
    }

    public static Single<List<ListBoxObjectItem<ReportFormat>>> choicesAsync(Context context, final ReportFormat selected) {
        // fromCallable postpones the resource lookups until subscription.
        return Single.fromCallable(() -> {
            return buildChoices(context.getResources(), selected);
        });
    }

    /**
     * Matching is by exact, case-sensitive constant name. For example "CSV" gives CSV, while
     * "csv", null, empty or unknown text gives def.
     */
    public static ReportFormat parseFormat(String format, ReportFormat def) {
        try {
            if (!TextUtils.isEmpty(format)) {
                return ReportFormat.valueOf(format);
            }
        } catch (IllegalArgumentException ignored) {
        }
        return def;
    }
}
