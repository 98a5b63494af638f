/*
 * Builds a fixed list of entry formats for a ListBox picker and marks the one matching a given
 * format as checked. createFormatPicker fills a new adapter through populateFormats, wraps it in a
 * ListAdapterListBoxContent and selects the same format there. Each row wraps one EntryFormat in a
 * ListBoxObjectItem, and getView shows its sub label with an optional heading line.
 */
package com.garvalio.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.views.listBox.ListAdapterListBoxContent;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;

public class FormatListAdapter extends BaseAdapter  {

    /**
     * Filled only by populateFormats; calling it twice appends a second copy of every format.
     */
    private ArrayList<ListBoxObjectItem> items = new ArrayList<>();

    /**
     * append true passes the format's entry type label as the item's second argument, false passes
     * null. check is compared by reference, so only the identical EntryFormat constant is marked
     * checked.
     */
    private void addFormat(Context context, EntryFormat type, boolean append, EntryFormat check) {

        if (append) {
            ListBoxObjectItem<EntryFormat> item = new ListBoxObjectItem<>(type, type.getEntryType().getLabel(context), -1, type.getSpannedTitle(), type == check, -1, -1, -1);
            items.add(item);
        } else {
            ListBoxObjectItem<EntryFormat> item = new ListBoxObjectItem<>(type, null, -1, type.getSpannedTitle(), type == check, -1, -1, -1);
            items.add(item);
        }
    }

    public static ListBoxContent createFormatPicker(Context context, EntryFormat check, ListBox.ItemSelectionListener listener) {

        FormatListAdapter fla = new FormatListAdapter();
        fla.populateFormats(context, check);

        ListAdapterListBoxContent content = ListAdapterListBoxContent.create(fla, false, null, listener);
        content.selectObject(check);
        return content;
    }

    /**
     * Adds eighteen formats in a fixed order; append is true for seven of them (text, integer, the
     * first float, date, time, timestamp and checkbox off) and false for the eleven variants that
     * follow them.
     */
    public void populateFormats(Context context, EntryFormat check) {

        addFormat(context, EntryFormat.FORMAT_TEXT, true, check);
        addFormat(context, EntryFormat.FORMAT_INT, true, check);
        addFormat(context, EntryFormat.FORMAT_FLOAT_D1, true, check);
        addFormat(context, EntryFormat.FORMAT_FLOAT_D2, false, check);
        addFormat(context, EntryFormat.FORMAT_FLOAT_D3, false, check);
        addFormat(context, EntryFormat.FORMAT_FLOAT_D4, false, check);
        addFormat(context, EntryFormat.FORMAT_FLOAT_ANY, false, check);
        addFormat(context, EntryFormat.FORMAT_DATE, true, check);
        addFormat(context, EntryFormat.FORMAT_DATE_F1, false, check);
        addFormat(context, EntryFormat.FORMAT_DATE_F2, false, check);
        addFormat(context, EntryFormat.FORMAT_DATE_F3, false, check);
        addFormat(context, EntryFormat.FORMAT_DATE_F4, false, check);
        addFormat(context, EntryFormat.FORMAT_TIME, true, check);
        addFormat(context, EntryFormat.FORMAT_TIME24, false, check);
        addFormat(context, EntryFormat.FORMAT_TIMESTAMP, true, check);
        addFormat(context, EntryFormat.FORMAT_TIMESTAMP24, false, check);
        addFormat(context, EntryFormat.FORMAT_CHECKBOX_OFF, true, check);
        addFormat(context, EntryFormat.FORMAT_CHECKBOX_ON, false, check);
    }

    @Override
    public ListBoxObjectItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so each view below is set on every call to hide content
        // from the row it showed before.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.group_form_item, null);
        }
        ListBoxObjectItem item = items.get(position);

        TextView textView = (TextView) convertView.findViewById(R.id.list_view_text1);
        textView.setText(item.getSubLabel());

        TextView groupName = (TextView) convertView.findViewById(R.id.groupName);

        String text = item.getText(parent.getContext());

        // GONE rather than INVISIBLE, so rows without heading text take no space for it.
        if (!TextUtils.isEmpty(text)) {
            groupName.setVisibility(View.VISIBLE);
            groupName.setText(text);
        } else {
            groupName.setVisibility(View.GONE);
        }

        textView = (TextView) convertView.findViewById(R.id.list_view_text2);
        // The second text line is always hidden in this list.
        textView.setVisibility(View.GONE);
        return convertView;
    }
}
