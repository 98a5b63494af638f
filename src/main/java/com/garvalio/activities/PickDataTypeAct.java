/*
 * Shows the EntryFormat values in a dialog-style list through FormatListAdapter, which receives
 * the incoming "entryType" format. Tapping a row returns that format's name under the same extra
 * on the original intent, and back returns no result.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.FormatListAdapter;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.views.listBox.ListBoxObjectItem;

public class PickDataTypeAct extends BasePermissionActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(ViewIds2.list_view_dialog);
        ((TextView) findViewById(ViewIds.title)).setText("Pick Data Type");

        FormatListAdapter adapter = new FormatListAdapter();
        String typeString = getIntent().getStringExtra("entryType");
        // A missing or empty extra gives null; a name that is not an EntryFormat constant makes
        // valueOf throw IllegalArgumentException.
        EntryFormat type = !TextUtils.isEmpty(typeString) ? EntryFormat.valueOf(typeString) : null;
        adapter.populateFormats(this, type);

        ListView listView = (ListView) findViewById(ViewIds.listview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        //noinspection unchecked
                        ListBoxObjectItem<EntryFormat> typeItem = (ListBoxObjectItem<EntryFormat>) ((FormatListAdapter) parent.getAdapter()).getItem(position);
                        // Reuses the incoming intent, so the caller's other extras come back with
                        // the choice.
                        Intent data = getIntent();
                        data.putExtra("entryType", typeItem.getValue().toString());

                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
        );
    }

    public void onTitlebarActionBack(View view)
    {
        // Finishes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }
}
