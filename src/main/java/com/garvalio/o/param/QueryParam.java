/*
 * Represents a saved query (filter) for a command, identified by guid and carrying a display name,
 * under the QUERY type; a null guid stands for no query. fromJson and toJson use "filterGuid" and
 * "filterName". fromFilterJson reads a filter block that may lack a name. writeExtra writes the
 * guid only when it is non-empty. populateQueries starts QueryListLoader, which reads the form's
 * saved filters through ListSortStore off the UI thread and fills the list view. createQuery opens
 * the SavedQuery for this guid.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvalio.ApplicationHolder;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.ListSortStore;
import com.garvalio.entry.FormDataSet;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryParam extends Param {
    /**
     * Always null; it is passed to SavedQuery.open in createQuery.
     */
    public final static String NO_GUID_PLACEHOLDER = null;

    final String guid;
    final String name;

    public QueryParam(CommandParam type_, boolean enabled, String guid_, String name_) {
        super(type_,enabled);

        guid = guid_;
        name = name_;
    }

    public static void  appendSummary(FileOutputStream outputStream, int level, StringBuilder lineText, List<String> lines, JSONObject paramJson) {
        lineText.append(" QUERY: "+ paramJson.optString("filterName"));
    }

    /**
     * show available queries
     */
    public static void populateQueries(ParamContext context,  Param currentValue, CommandParam paramNature, Param.ParamListView listBox) {
        QueryListLoader task = new QueryListLoader(context, listBox);
        // Returns immediately; the list view is filled later in onPostExecute.
        task.execute();
    }

    public static QueryParam fromJson(JSONObject inputJson, boolean enabled) throws JSONException {
        final String type = inputJson.getString("type");
        // parse for existing value
        CommandParam paramType = CommandParam.fromName(type, null);
        // Unknown names map to null, and any non-QUERY type is rejected; both cases throw a
        // JSONException.
        if (paramType == null || paramType != CommandParam.QUERY) {
            throw new JSONException("QueryParam: Type not correct " + type);
        }
        // A missing or empty "filterGuid" falls back to "guid"; when both are absent, optString
        // yields an empty string, not null.
        String guid = inputJson.optString("filterGuid");
        if (TextUtils.isEmpty(guid)) {
            guid = inputJson.optString("guid");
        }
        final String label = inputJson.getString("filterName");
        return new QueryParam(paramType, enabled, guid, label);
    }

    public static QueryParam fromFilterJson(CommandParam paramType, JSONObject inputJson) throws JSONException {
        final String label, guid;
        // The presence of "filterName" decides the case. Without it, the label comes from the
        // noQuery resource and the guid is null, which gives the no-query value. With it, a
        // missing "filterGuid" becomes an empty string.
        if (inputJson.has("filterName")) {
            label = inputJson.getString("filterName");
            guid = inputJson.optString("filterGuid");
        }
        else {
            label = ApplicationHolder.getApplication().getResources().getString(ResourceIds.noQuery);
            guid = null;    // no query
        }
        // Always enabled, unlike fromJson, which takes the flag from its caller.
        return new QueryParam(paramType, true, guid, label);
    }

    public static JSONObject defaultQueryJson() throws JSONException {
        // initialize with no query
        QueryParam q = new QueryParam(CommandParam.QUERY, true, null, null);
        return q.toJson();
    }

    public @Override JSONObject toJson() throws JSONException {
        JSONObject json = toJsonBase();
        json.put("filterGuid", guid);
        json.put("filterName", name);
        return json;
    }

    public @Override
    boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof QueryParam) {
            QueryParam p = (QueryParam) other;
            // Two params are equal when SailUtils.isChanged reports no change between their guids;
            // the name plays no part.
            if (!SailUtils.isChanged(guid, p.guid)) {
                result = true;
            }
        }
        return result;
    }

    public @Override int hashCode() {
        // Only the guid takes part, matching equals.
        int result = 17;
        // A null guid contributes 0, so a no-query value hashes to 17*31 = 527.
        result = result*31 + (guid == null ? 0 : guid.hashCode());
        return result;
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean filterCheck) {
        throw new IllegalStateException("QueryParam needs makeListBoxItem");
    }

    @Override
    public void writeExtra(JSONObject json) throws JSONException {
        json.put("filterName", name);
        // Unlike toJson, this omits the guid key for an empty guid as well as a null one.
        if (!TextUtils.isEmpty(guid)) {
            json.put("filterGuid", guid);
        }
    }

    @Override
    public String toString() {
        return "QueryParam "+ name +" "+ guid;
    }

    // factories

    public SavedQuery createQuery(GroupContext context, String formGuid, FormDataSet.LoadMode mode) {
        // Opens by this param's guid for the given form; a null guid is passed through unchanged.
        return SavedQuery.open(context, formGuid, guid, null, NO_GUID_PLACEHOLDER, mode);
    }

    /**
     * background lister to lookup filters for the form
     */
    public static class QueryListLoader extends AsyncTask<Void, Void, List<ListBoxObjectItem<? extends Param>>> {

        private final GroupAccess groupAccess;
        private final ParamListView listView; // just where the list is loaded to
        private final String selectText;
        private final String noQueryText;
        private final String noQueriesText;
        private final String title;
        private final ListSortStore store;
        /**
         * Set in doInBackground and read in onPostExecute; it stays null when no form guid or no
         * cursor is found.
         */
        ListBoxContent.SelectionClearMode clearMode = null;

        public QueryListLoader(ParamContext context,
                                 ParamListView listVw)    {
            groupAccess = context.getSource();

            // The store is opened here, on the calling thread, and released in the finally block
            // of doInBackground, whichever path that method takes.
            store = ListSortStore.open(groupAccess);

            listView = listVw;
            selectText = context.getString(ResourceIds.selectQueryTextView);
            noQueryText = context.getString(ResourceIds.noQuery);
            noQueriesText = context.getString(ResourceIds.noQueriesDefined);
            title = context.getTitle();
        }

        @Override
        protected List<ListBoxObjectItem<? extends Param>> doInBackground(Void... voids) {
            String formGuid = groupAccess.getFormGuid(title);
            ArrayList<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
            Cursor cursor = null;
            try {
                if (formGuid != null) {
                    cursor = store.queryListFilters(formGuid);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            // With filters present, the list is the prompt row, then a no-query
                            // row whose param has a null guid, then one row per cursor record; for
                            // 3 filters that is 5 rows.
                            items.add(new ListBoxObjectItem(null, null, SpannableTextKt.errorSpanned(selectText), true, DrawableIds.listbox_normal, -1, DrawableIds.delete_sm));
                            QueryParam p = new QueryParam(CommandParam.QUERY,false, null, noQueryText);
                            // provide a special 'no query' clear value
                            items.add(new ListBoxObjectItem<Param>(p, noQueryText, false, CommandParam.QUERY, -1, -1));
                            // Column 1 of each row is read as the filter guid, and column 3 as
                            // both its name and its row text.
                            while (cursor.moveToNext()) {
                                p = new QueryParam(CommandParam.QUERY,false, cursor.getString(1), cursor.getString(3));
                                ListBoxObjectItem<? extends Param> item = new ListBoxObjectItem<Param>(p, cursor.getString(3), false, CommandParam.QUERY, -1, -1);
                                items.add(item);
                            }
                            clearMode = ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST;
                        } else {
                            // no filters defined
                            QueryParam p1 = new QueryParam(CommandParam.QUERY, false, null, noQueriesText);
                            ListBoxObjectItem<? extends Param> item1 = new ListBoxObjectItem<Param>(p1, noQueriesText, true, CommandParam.QUERY, -1, -1);
                            items.add(item1);
                            clearMode = ListBoxContent.SelectionClearMode.NO_CLEAR;
                        }
                    }
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
                // Runs on every path, so the store opened in the constructor is released even when
                // no form guid was found.
                store.release();
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ListBoxObjectItem<? extends Param>> items)   {
            // Only a one-item list, the no-filters case, gets a preselected value. An empty list,
            // from no form guid or no cursor, passes a null selection and a null clearMode.
            Param setParam = items.size() == 1 ? items.get(0).getValue() : null;
            listView.fillItems(items, setParam, clearMode, noProvider);
        }

    }

}
