/*
 * Represents a chosen report, by guid and display name, for REPORT or PDF_REPORT commands; it
 * travels as JSON under "reportGuid" and "reportName", or through a Parcel. populateReports picks
 * a loader by the parameter's kind. For STD_REPORT it loads the form with RxJava, makes sure its
 * reports exist, builds items with a ReportListBuilder and delivers them on the main thread. For
 * PDF_REPORT it runs ReportListLoader, an AsyncTask that lists a default layout plus the form's
 * stored page layouts. Both paths end in listView.fillItems.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.database.LayoutStore;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.report.ReportLoader;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportParam extends Param implements Param.ParamJson {

    final String guid;
    final String name;

    public ReportParam(CommandParam type_, boolean enabled, String guid_, String name_) {
        super(type_, enabled);
        guid = guid_;
        name = name_;
    }

    public static void  appendSummary(FileOutputStream outputStream, int level, StringBuilder lineText, List<String> lines, JSONObject paramJson) {
        lineText.append(" REPORT: "+ paramJson.optString("reportName"));
    }

    /**
     * launch a fetcher to find the right choices
     */
    public static void populateReports(ParamContext context, Param currentValue, CommandParam paramNature, Param.ParamListView<ReportParam> listView) {
        // Any other kind matches neither case and leaves the list view untouched.
        switch (paramNature.type) {
            case STD_REPORT:
                final ReportListBuilder reportBuilder = new ReportListBuilder(context);
                // The cast requires currentValue to be a ReportParam or null.
                loadReportItems(context.getHost(), context.getTitle(), reportBuilder, (ReportParam) currentValue)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SingleSubscriber<List<ListBoxObjectItem<ReportParam>>>() {
                            @Override
                            public void onSuccess(List<ListBoxObjectItem<ReportParam>> items) {
                                // When the builder reports that it is loaded, its selected item is
                                // preselected; otherwise no selection is passed.
                                if (reportBuilder.isLoaded()) {
                                    listView.fillItems(items, reportBuilder.getSelected(), ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST, CREATOR);
                                }
                                else {
                                    listView.fillItems(items, noParam, ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST, CREATOR);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed load still fills the view with an empty list, so the
                                // view receives a call in both outcomes.
                                listView.fillItems(new ArrayList<ListBoxObjectItem<ReportParam>>(), noParam, ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST, CREATOR);
                            }
                        });
                break;
            case PDF_REPORT:
                ReportListLoader task = new ReportListLoader(context, listView);
                task.execute();
                break;
        }
    }

    public static ReportParam fromJson(JSONObject inputJson, boolean enabled) throws JSONException {
        final String type = inputJson.getString("type");
        // parse for existing value
        CommandParam paramType = CommandParam.fromName(type, null);
        // Both REPORT and PDF_REPORT names are accepted. The type read here is kept on the result,
        // so a PDF report stays PDF_REPORT.
        if (paramType == null || (paramType != CommandParam.REPORT && paramType != CommandParam.PDF_REPORT)) {
            throw new JSONException("ReportParam: Type not correct " + type);
        }
        // A missing or empty "reportGuid" falls back to "guid"; when both are absent, optString
        // gives an empty string.
        String guid = inputJson.optString("reportGuid");
        if (TextUtils.isEmpty(guid)) {
            guid = inputJson.optString("guid");
        }
        // The name is mandatory; a missing "reportName" throws JSONException.
        final String label = inputJson.getString("reportName");
        return new ReportParam(paramType, enabled, guid, label);
    }


    public static Single<List<ListBoxObjectItem<ReportParam>>> loadReportItems(GroupContext context,
                                                                            final String formName, final ReportListBuilder listBuilder, ReportParam selectedValue) {
        final GroupContext fContext = context;
        // The form must be loaded before its reports are listed. flatMap runs the second step only
        // after loadFormRx emits: it calls ReportLoader.createIfMissing with the loaded data, then
        // switches to listBuilder.loadReports.
        return FormManager.getInstance().loadFormRx(context, formName)
                .flatMap(data -> {
                    ReportLoader.createIfMissing(fContext, data);
                    return listBuilder.loadReports(selectedValue);
                });
    }

    public static ReportParam fromParcel(Parcel value) {
        // Reads the fields in the exact order writeParcel writes them: type name, enabled byte,
        // guid, name. Changing one side without the other misreads the parcel.
        CommandParam type = CommandParam.valueOf(value.readString());
        // Only a byte equal to 1 restores enabled; writeParcel writes either 1 or 0.
        boolean enabled = value.readByte() == 1;
        String guid = value.readString();
        String name = value.readString();
        return new ReportParam(type, enabled, guid, name);
    }

    public @Override JSONObject toJson() throws JSONException {
        JSONObject json = toJsonBase();
        json.put("reportGuid", guid);
        json.put("reportName", name);
        return json;
    }

    public @Override void writeParcel(Parcel dest) {
        dest.writeString(getType().name());
        dest.writeByte((byte) (getEnabled() ? 1 : 0));
        dest.writeString(guid);
        dest.writeString(name);
    }

    public @Override boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof ReportParam) {
            ReportParam p = (ReportParam) other;

            // Both name and guid must match. Names are compared by equals, so this name must be
            // non-null, and guids match when SailUtils.isChanged reports no change. The enabled
            // flag is not compared.
            if (name.equals(p.name)) {
                if (!SailUtils.isChanged(p.guid, guid)) {
                    result = true;
                }
            }
        }
        return result;
    }

    public @Override
    int hashCode() {
        int result = super.hashCode();
        // Combines the base hash with the name and a null-safe guid hash, the two fields that
        // equals compares.
        result = result * 31 + name.hashCode();
        result = result * 31 + (guid != null ? guid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ReportParam " + name + " " + guid;
    }

    @Override
    public ListBoxObjectItem<Param> makeListBoxItem(Context context, boolean filterCheck) {
        // The label is the name, and -1 is passed where other params pass a help resource.
        return makeTextItem(filterCheck, getName(), -1);
    }

    /**
     * Always null; populateReports passes it to fillItems as the items provider.
     */
    public final static CommandGroup.ItemsProvider<ReportParam> CREATOR = null;

    public String getGuid() {
        return guid;
    }

    public String getName() {
        return name;
    }

    /**
     * read the default and the defined layouts
     */
    public static class ReportListLoader extends AsyncTask<Void, Void, List<ListBoxObjectItem<? extends Param>>> {

        private final Param.ParamListView listView; // just where the list is loaded to
        private final ParamContext context;
        private String selectText;
        private String title;
        private LayoutStore layoutStore;

        public ReportListLoader(ParamContext context_, Param.ParamListView listVw) {
            super();

            context = context_;
            // The store is created on the calling thread and released in doInBackground once the
            // layouts are listed.
            layoutStore = new LayoutStore(context.getSource());
            listView = listVw;
            selectText = context.getString(ResourceIds.selectReportTextView);
            title = context.getTitle();
        }

        /**
         * look up possible reports.
         */
        @Override
        protected List<ListBoxObjectItem<? extends Param>> doInBackground(Void... voids) {
            // The form guid is looked up by the context title before layouts are listed for it.
            String formGuid = FormStore.findFormGuid(context.getSource().sysAccess, title);
            List<PageLayoutSet> layouts = layoutStore.listLayouts(formGuid, true);
            // Released as soon as the layouts are read, before the rows are built.
            layoutStore.release();
            ArrayList<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
            // Row order is the prompt row, then the default layout with a null guid, then one row
            // per stored layout; two stored layouts give four rows.
            items.add(new ListBoxObjectItem(null, null, SpannableTextKt.errorSpanned(selectText), true, DrawableIds.listbox_normal, -1, DrawableIds.delete_sm));
            // add a default pdf layout
            ReportParam defaultParam = new ReportParam(CommandParam.PDF_REPORT, false, null, context.getString(ResourceIds.defaultLayout));
            items.add(new ListBoxObjectItem<Param>(defaultParam, context.getString(ResourceIds.defaultLayout), false, CommandParam.REPORT, -1, -1));
            // add defined layouts
            for (PageLayoutSet layout : layouts) {
                ReportParam layoutParam = new ReportParam(CommandParam.PDF_REPORT, false, layout.getGuid(), layout.getTitle());
                items.add(new ListBoxObjectItem<Param>(layoutParam, layout.getTitle(), false, CommandParam.REPORT, -1, -1));
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ListBoxObjectItem<? extends Param>> items) {
            // Passes no preselection, unlike the STD_REPORT path, which may preselect.
            listView.fillItems(items, noParam, ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST, noProvider);
        }

    }


}
