/*
 * Lists saved values read from a ListSortStore, marking at most one as selected and letting the
 * user flag the default. loadSavedValues reads the stored titles for a table, keeps the listed
 * types, and adds each one through addValue. addValue clears earlier selections whenever a
 * selected value arrives. getView tags each row's views with their SavedValue so click and check
 * handlers can tell which value they belong to.
 */
package com.garvalio.adapters;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.ListSortStore;

import java.util.ArrayList;

public class SavedValuesAdapter  extends BaseAdapter {

    public static class SavedValue {
        private final String text;
        private final String key;
        private boolean selected;
        private int type;

        /**
         * A value starts selected when its key equals selectedKey. The key must not be null, since
         * equals is called on it.
         */
        SavedValue(String text, String key, int type, String selectedKey) {
            this.text = text;
            this.key = key;
            selected =  key.equals(selectedKey);
            this.type = type;
        }
        public int getType() {
            return type;
        }
        public  String getKey() {
            return key;
        }
        public String getText() {
            return text;
        }

        public boolean isDefault() {
            // Type 4 marks the default value, while loadSavedValues also accepts type 3.
            return type == 4;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
    private ArrayList<SavedValue> items = new ArrayList<>();
    private final CompoundButton.OnCheckedChangeListener checkedListener;

    public SavedValuesAdapter(CompoundButton.OnCheckedChangeListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    public void addValue(SavedValue value) {
        // Adding a selected value deselects all earlier ones, so only the newest match stays
        // marked.
        if (value.selected)
            for (SavedValue v : items) v.selected=false;
        items.add(value);
        // Each addition notifies the list, so loading n rows triggers n refreshes.
        notifyDataSetChanged();
    }

    public String loadSavedValues(GroupAccess database, String tableName, String currentKey) {
        ListSortStore store = ListSortStore.open(database);
        String selectedValue = null;
        Cursor c = null;
        try {
            // Column 1 holds the key, column 2 the displayed text, and column 3 the type.
            c = store.queryTitles(tableName);
            if (c != null) {
                while (c.moveToNext()) {
                    // only types 3 and 4 are listed
                    int type = c.getInt(3);
                    if (type != 3 && type != 4) continue;
                    String value = c.getString(1);
                    String text = c.getString(2);
                    // If several keys match, the last one's text is returned; null means no row
                    // matched.
                    if (value.equals(currentKey)) selectedValue = text;
                    addValue(new SavedValue(text, value, type, currentKey));
                }
            }
        } finally {
            // The cursor and store are released even if reading a row throws.
            if (c != null) c.close();
            store.release();
        }
        return selectedValue;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SavedValue getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view =  LayoutInflater.from(parent.getContext()).inflate(com.garvalio.ViewIds2.saved_list_value_item, null);
        SavedValue savedValue = items.get(position);
        view.setTag(savedValue);
        ImageButton imageButton = (ImageButton) view.findViewById(ViewIds.ib_value);
        imageButton.setImageResource(DrawableIds.checkmark);
        // INVISIBLE rather than GONE keeps the checkmark's space, so the rows stay aligned.
        if (savedValue.selected) imageButton.setVisibility(View.VISIBLE);
        else imageButton.setVisibility(View.INVISIBLE);
        imageButton.setTag(savedValue);
        CheckBox cb = (CheckBox) view.findViewById(ViewIds.cb_default);
        cb.setTag(savedValue);
        // Detaching the listener before setChecked stops the rebinding of a recycled row from
        // firing checkedListener as if the user had clicked.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(savedValue.isDefault());
        cb.setOnCheckedChangeListener(checkedListener);
        TextView tv = (TextView) view.findViewById(ViewIds.text);
        tv.setText(savedValue.text);
        tv.setTag(savedValue);
        // The same variable now holds the row's second button, which is also tagged with its
        // value.
        imageButton = (ImageButton) view.findViewById(ViewIds.list_view_button);
        imageButton.setImageResource(DrawableIds.delete_sm);
        imageButton.setTag(savedValue);
        return view;
    }
}
