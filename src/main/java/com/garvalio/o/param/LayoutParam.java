/*
 * Represents a parameter selecting a page layout by guid, along with its title and a flag marking
 * the default layout. Instances come from fromJson, from the extra-field layout through
 * fromLegacyJson, or from LayoutLoadTask. That task lists a form's layouts in the background and
 * passes them to a ParamListView. Equality treats an empty guid as matching any param flagged as
 * default.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.FormStore;
import com.garvalio.database.LayoutStore;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LayoutParam extends Param {

    final String layoutGuid;
    final String layoutName;
    final boolean layoutDefault;

    public LayoutParam(CommandParam commandParam, boolean simpleBinding, String guid,
                       String name, boolean layoutDefault) {
        super(commandParam, simpleBinding);
        this.layoutGuid = guid;
        this.layoutName = name;
        this.layoutDefault = layoutDefault;
    }

    public static LayoutParam createCurrentDefault(CommandParam type) {
        // The result has no guid and the default flag set, so equals matches it against any
        // default layout and against any param with an empty guid.
        return new LayoutParam(type, true, null, "Cur Default", true);
    }

    public static void appendLayoutInfo(FileOutputStream outfs, int oldFormat, StringBuilder paramText,
                                        List<String> errors, JSONObject json) {
        paramText.append(" LAYOUT: " + json.optString("layoutName"));
    }

    public static void loadLayouts(ParamContext pContext,
                                   Param parent, CommandParam parentType,
                                   ParamListView callback) {
        LayoutLoadTask task = new LayoutLoadTask(pContext, parentType, callback);
        task.execute();
    }

    /**
     * layoutDefault is always false here, because toJson does not write it; only writeExtra and
     * fromLegacyJson carry the flag. layoutGuid is optional, but layoutName is required.
     */
    public static LayoutParam fromJson(JSONObject container, boolean enabled) throws JSONException {
        String type = container.getString("type");
        CommandParam paramType = CommandParam.fromName(type, null);
        if (paramType == null || (paramType != CommandParam.LAYOUT &&
                paramType != CommandParam.LAYOUT_LINK)) {
            throw new JSONException("LayoutParam: Type not correct " + type);
        }
        String guid = container.optString("layoutGuid");
        String name = container.getString("layoutName");
        return new LayoutParam(paramType, enabled, guid, name, false);
    }

    /**
     * A missing or empty name is replaced by fixed text. The guid and the flag are optional, and
     * simpleBinding is always true.
     */
    public static LayoutParam fromLegacyJson(CommandParam paramType, JSONObject container) {
        String name = container.optString("layoutName");
        String guid = container.optString("layoutGuid");
        boolean layoutDefault = container.optBoolean("layoutDefault", false);
        if (TextUtils.isEmpty(name)) {
            name = "DefAulT Layout";
        }
        return new LayoutParam(paramType, true, guid, name, layoutDefault);
    }

    public static JSONObject defaultJson(CommandParam commandParam) throws JSONException {
        // Because org.json's put with a null value removes the key, the result holds only the base
        // fields.
        return new LayoutParam(commandParam, true, null, null, false).toJson();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject container = toJsonBase();
        container.put("layoutGuid", layoutGuid);
        container.put("layoutName", layoutName);
        return container;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof LayoutParam) {
            // Example: A with a null guid against B with guid "g1" and the default flag gives
            // true. Swapping A and B is caught by the second check. All other cases compare the
            // two guids with SailUtils.isChanged.
            if (TextUtils.isEmpty(layoutGuid) && ((LayoutParam) o).layoutDefault) {
                return true;
            }
            if (TextUtils.isEmpty(((LayoutParam) o).layoutGuid) && layoutDefault) {
                return true;
            }
            return !SailUtils.isChanged(((LayoutParam) o).layoutGuid, layoutGuid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null name or guid contributes 0 to the hash.
        return 31 * (super.hashCode() * 31 + (layoutName == null ? 0 : layoutName.hashCode()))
                + (layoutGuid == null ? 0 : layoutGuid.hashCode());
    }

    @Override
    public ListBoxObjectItem<? extends Param> makeListBoxItem(Context context, boolean selected) {
        return makeTextItem(selected, getLayoutName(), -1);
    }

    @Override
    public void writeExtra(JSONObject container) throws JSONException {
        // Writes all three fields, including layoutDefault, in the shape fromLegacyJson reads.
        container.put("layoutName", layoutName);
        container.put("layoutGuid", layoutGuid);
        container.put("layoutDefault", layoutDefault);
    }

    @Override
    public String toString() {
        return "LayoutParam " + layoutName + " " + layoutGuid;
    }

    public String getLayoutGuid() {
        return layoutGuid;
    }

    public String getLayoutName() {
        return layoutName;
    }

    public static class LayoutLoadTask extends
            AsyncTask<Void, Void, List<ListBoxObjectItem<? extends Param>>> {

        private final GroupAccess groupAccess;
        private final ParamListView callback;
        private LayoutStore layoutDataSource;
        private CommandParam paramType;
        private String selectText;
        private String layoutGuid;

        /**
         * All inputs are captured on the calling thread. The value kept in layoutGuid comes from
         * pContext.getTitle() and is looked up later as a form db name.
         */
        public LayoutLoadTask(ParamContext pContext, CommandParam paramType, ParamListView callback) {
            groupAccess = pContext.getSource();
            layoutDataSource = new LayoutStore(groupAccess);
            this.callback = callback;
            this.paramType = paramType;
            this.selectText = pContext.getString(ResourceIds.selectLayoutTextView);
            this.layoutGuid = pContext.getTitle();
        }

        @Override
        protected List<ListBoxObjectItem<? extends Param>> doInBackground(Void... params) {
            String formGuid = FormStore.getSyncIdByDbName(groupAccess.sysAccess, layoutGuid);

            List<PageLayoutSet> cLayoutList = layoutDataSource.listLayouts(formGuid, false);
            // The store is released as soon as the list is read; after that, only the returned
            // list is used.
            layoutDataSource.release();

            ArrayList<ListBoxObjectItem<? extends Param>> items = new ArrayList<>();
            items.add(new ListBoxObjectItem<>(null, null,
                    SpannableTextKt.errorSpanned(selectText), true,
                    DrawableIds.listbox_normal, -1, DrawableIds.delete_sm));

            // Adds one unselected row per layout, carrying its guid, title and default flag.
            for (PageLayoutSet layout : cLayoutList) {
                LayoutParam param = new LayoutParam(paramType, false, layout.getGuid(),
                        layout.getTitle(), layout.isDefault());
                items.add(new ListBoxObjectItem<>(param, layout.getTitle(),
                        false, paramType, -1, -1));
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<ListBoxObjectItem<? extends Param>> items) {
            // With exactly two rows, the placeholder plus one layout, that single layout is passed
            // as the current value; otherwise null is passed.
            Param existingParam = items.size() == 2 ? items.get(1).getValue() : null;
            callback.fillItems(items, existingParam, ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST,
                    Param.noProvider);
        }
    }
}
