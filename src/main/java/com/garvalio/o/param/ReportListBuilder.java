/*
 * Builds the pick list of reports for one form, given as a db name. loadReports returns an RxJava
 * Single that runs on the computation scheduler. It maps the db name to a sync id, queries report
 * titles and turns each cursor row into a ReportParam row. Those rows are optionally preceded by a
 * "select" row and a "roots" row. The builder keeps state across loads: selectedParam takes the
 * first default report seen, and loaded is cleared when a titled report row is added.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.FormStore;
import com.garvalio.database.ListSortStore;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxObjectItem;

import kotlin.jvm.internal.Intrinsics;
import rx.Single;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ReportListBuilder {
    private final Context context;
    private final GroupAccess groupAccess;
    private final String guid;
    private final boolean showSingleEntry;
    private final boolean showRoots;
    private final String selectReportText;
    private final String singleEntryText;
    /**
     * Set only by the first type-1 row this builder sees; later rows and later loads keep that
     * value.
     */
    private Param selectedParam;
    private boolean loaded;
    /**
     * Shared marker for the roots row. Its guid "SingleEntryGuid" is what loadReports compares the
     * parent's guid against to mark the row selected.
     */
    private static final ReportParam rootParam = new ReportParam(CommandParam.PDF_REPORT, true,
            "SingleEntryGuid", "Roots");

    /**
     * Placeholder with a null value, never marked selected.
     */
    public final void addSelectText(ArrayList<ListBoxObjectItem<ReportParam>> values) {
        values.add(new ListBoxObjectItem<ReportParam>(null, null,
                SpannableTextKt.errorSpanned(selectReportText), false,
                DrawableIds.listbox_normal, -1, DrawableIds.delete_sm));
    }

    public final void addRootEntry(ArrayList<ListBoxObjectItem<ReportParam>> values,
                                   boolean selected) {
        values.add(new ListBoxObjectItem<ReportParam>(rootParam,
                SpannableTextKt.bubbleSpanned(singleEntryText, context),
                SpannableTextKt.bubbleSpanned(singleEntryText, context), selected,
                DrawableIds.listbox_normal, -1, -1));
    }

    /**
     * Column 1 holds the report guid and column 2 its title. Rows of any type other than 1, 3 or 4
     * add nothing.
     */
    @SuppressWarnings("unchecked")
    public final void addReportFromCursor(Cursor cursor,
                                          ArrayList<ListBoxObjectItem<ReportParam>> values,
                                          ReportParam parent) {
        // column 3 holds the report type: 1 is the default report, 3 and 4 are titled reports
        int type = cursor.getInt(3);
        CommandParam commandParam;
        String guid;
        switch (type) {
            case 1:
                commandParam = CommandParam.REPORT;
                guid = cursor.getString(1);
                String title = "Default";
                ReportParam defaultParam = new ReportParam(commandParam, false, guid, title);
                if (selectedParam == null) {
                    selectedParam = defaultParam;
                }
                // A row is selected only when the parent's guid equals its own; a null parent
                // selects nothing.
                boolean selected = Intrinsics.areEqual(parent != null ? parent.guid : null, defaultParam.guid);
                CommandParam defaultType = CommandParam.REPORT;
                values.add(new ListBoxObjectItem<ReportParam>(defaultParam, title, selected, defaultType, -1, -1));
                return;
            case 3:
            case 4:
                commandParam = CommandParam.REPORT;
                guid = cursor.getString(1);
                String string = cursor.getString(2);
                ReportParam reportParam = new ReportParam(commandParam, false, guid, string);
                loaded = false;
                boolean isSelected = Intrinsics.areEqual(parent != null ? parent.guid : null, reportParam.guid);
                // An empty title is shown as "NO TITLE", while the param keeps the original value.
                String label = TextUtils.isEmpty(string) ? "NO TITLE" : string;
                CommandParam reportType = CommandParam.REPORT;
                values.add(new ListBoxObjectItem(reportParam, label, isSelected, reportType, -1, -1));
                return;
        }
    }

    public final Param getSelected() {
        return this.selectedParam;
    }

    /**
     * Nothing runs until the Single is subscribed. A null sync id or a null cursor yields an empty
     * list, without the select and roots rows.
     */
    public final Single<List<ListBoxObjectItem<ReportParam>>> loadReports(final ReportParam parent) {
        final ArrayList<ListBoxObjectItem<ReportParam>> items = new ArrayList<>();
        Single<List<ListBoxObjectItem<ReportParam>>> single = Single.fromCallable(new Callable<List<ListBoxObjectItem<ReportParam>>>() {
            @Override
            public final ArrayList<ListBoxObjectItem<ReportParam>> call() {
                String guid = FormStore.getSyncIdByDbName(ReportListBuilder.this.groupAccess.sysAccess, ReportListBuilder.this.guid);
                ListSortStore dataSource = ListSortStore.open(ReportListBuilder.this.groupAccess);
                Cursor cursor = null;

                try {
                    if (guid != null) {
                        cursor = dataSource.queryTitles(guid);
                        if (cursor != null) {
                            if (ReportListBuilder.this.showSingleEntry) {
                                ReportListBuilder.this.addSelectText(items);
                            }

                            if (ReportListBuilder.this.showRoots) {
                                ReportListBuilder.this.addRootEntry(items,
                                        Intrinsics.areEqual(parent != null ? parent.guid : null, "SingleEntryGuid"));
                            }

                            while (cursor.moveToNext()) {
                                ReportListBuilder.this.addReportFromCursor(cursor, items, parent);
                            }
                        }
                    }
                } finally {
                    // The cursor is closed and the store released even if reading a row throws.
                    if (cursor != null) {
                        cursor.close();
                    }
                    dataSource.release();
                }
                return items;
            }
        }).subscribeOn(Schedulers.computation());
        return single;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public ReportListBuilder(Context context, GroupAccess groupAccess,
                             String guid, boolean showSingleEntry, boolean showRoots) {
        // loaded starts true and becomes false once loadReports adds a type 3 or 4 row.
        loaded = true;
        this.context = context;
        this.groupAccess = groupAccess;
        this.guid = guid;
        this.showSingleEntry = showSingleEntry;
        this.showRoots = showRoots;
        String string = context.getString(ResourceIds.selectReportTextView);
        this.selectReportText = string;
        string = context.getString(ResourceIds.singleEntryText);
        this.singleEntryText = string;
    }

    public ReportListBuilder(ParamContext paramContext) {
        // The title is used as the form db name, with the select row shown and the roots row
        // hidden.
        this(paramContext.getContext(), paramContext.getSource(), paramContext.getTitle(), true, false);
    }
}
