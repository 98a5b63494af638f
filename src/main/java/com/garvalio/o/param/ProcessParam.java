/*
 * Represents a stored process, identified by a guid and carrying a display name, as a PROCESSES
 * command parameter. fromJson and toJson round-trip it through the "processGuid" and "processName"
 * keys. findProcessRecord resolves the guid against ProcessTable for a given form.
 * populateProcesses starts the ProcessListLoader AsyncTask, which reads the form's processes on a
 * background thread and adds them first when none exist. The rows are then handed to the list view
 * on the UI thread.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.ProcessTable;
import com.garvalio.records.ProcessingRecord;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessParam extends Param {

    /**
     * The guid is the sole key for equals and hashCode; the name is display text only.
     */
    final String guid;
    final String name;


    public ProcessParam(CommandParam type_, boolean enabled, String guid_, String name_) {
        super(type_,enabled);
        this.guid = guid_;
        this.name = name_;
    }

    public static void populateProcesses(ParamContext context,  Param currentValue, CommandParam paramNature, Param.ParamListView listView) {
        ProcessListLoader task = new ProcessListLoader(context, listView);
        // Returns at once; the list view is filled later from onPostExecute.
        task.execute();
    }

    public static ProcessParam fromJson(JSONObject inputJson, boolean enabled) throws JSONException {
        final String type = inputJson.getString("type");
        // parse for existing value
        CommandParam paramType = CommandParam.fromName(type, null);
        // fromName gets null as its fallback. As a result, an unknown type name and any type other
        // than PROCESSES both end in a JSONException.
        if (paramType == null || paramType != CommandParam.PROCESSES) {
            throw new JSONException("ProcessParam: Type not correct " + type);
        }
        // optString returns an empty string for a missing key, so a record without "processGuid"
        // falls back to the "guid" key, which may itself yield an empty string.
        String guid = inputJson.optString("processGuid");
        if (TextUtils.isEmpty(guid)) {
            guid = inputJson.optString("guid");
        }
        // getString makes the name mandatory: a missing "processName" throws JSONException.
        final String label = inputJson.getString("processName");
        return new ProcessParam(paramType, enabled, guid, label);
    }

    public @Override JSONObject toJson() throws JSONException {
        JSONObject json = toJsonBase();
        json.put("processGuid", guid);
        json.put("processName", name);
        return json;
    }

    public @Override boolean equals(Object other) {
        boolean result = false;
        if (other != null && other instanceof ProcessParam) {
            ProcessParam p = (ProcessParam) other;
            // The other object's guid must be non-null here; names are not compared.
            if (p.guid.equals(guid)) {
                result = true;
            }
        }
        return result;
    }

    public @Override int hashCode() {
        int result = 17;
        // Uses the guid alone, matching equals.
        result = result*31 + guid.hashCode();
        return result;
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean filterCheck) {
        throw new IllegalStateException("ProcessParam needs makeListBoxItem");
    }

    @Override
    public String toString() {
        return "ProcessPram "+name+" "+guid;
    }

    public ProcessingRecord findProcessRecord(GroupAccess groupAccess, String formGuid) {
        // The lookup key is the pair of the form guid and this param's guid.
        return ProcessTable.findProcess(groupAccess, formGuid, guid);
    }

    public static class ProcessListLoader extends AsyncTask<Void, Void, List<ListBoxObjectItem<? extends Param>>>   {

        private String title;
        private String label;
        private GroupContext host;
        private final ParamListView listView;

        public ProcessListLoader(ParamContext context, Param.ParamListView listView_) {
            super();
            listView = listView_;
            // The strings and the host are captured in the constructor, on the calling thread, so
            // doInBackground only reads these fields.
            label = context.getString(ResourceIds.selectProcessTextView);
            title = context.getTitle();
            host = context.getHost();

        }
        @Override
        protected List<ListBoxObjectItem<? extends Param>> doInBackground(Void... task) {
            ProcessTable pt = new ProcessTable(host.groupAccess);
            final String formGuid = host.groupAccess.getFormGuid(title);
            // Without a form guid there is nothing to list: the table is released and null is
            // passed on to onPostExecute.
            if (formGuid == null) {
                pt.release();
                return null;
            }
            try {
                ArrayList<ListBoxObjectItem<? extends Param>> items = new ArrayList<ListBoxObjectItem<? extends Param>>();
                List<ProcessingRecord> procs = pt.listProcesses(formGuid, false);
                items.add(new ListBoxObjectItem(null, null, SpannableTextKt.errorSpanned(label), true, DrawableIds.listbox_normal, -1, DrawableIds.delete_sm));
                // An empty list triggers addFormProcesses for this form, and the list is then read
                // again so that processes added by that call appear.
                if (procs.size() == 0) {
                    ProcessTable.addFormProcesses(host, title, formGuid);
                    procs = pt.listProcesses(formGuid , false);
                }
                for (ProcessingRecord p:procs) {
                    ProcessParam pp = new ProcessParam(CommandParam.PROCESSES, false, p.getName(), p.getGuid());
                    ListBoxObjectItem<? extends Param> item = new ListBoxObjectItem<Param>(pp, p.getGuid(), false, CommandParam.PROCESSES, -1, -1);
                    items.add(item);
                }
                return items;
            }
            finally {
                // Releases the table on every exit from the try, including an exception while
                // listing.
                pt.release();
            }
        }

        @Override
        protected void onPostExecute(List<ListBoxObjectItem<? extends Param>> items)   {
            listView.fillItems(items, noParam, ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST, noProvider);
        }
    }

}
