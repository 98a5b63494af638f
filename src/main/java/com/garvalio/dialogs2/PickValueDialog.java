/*
 * Dialogs for picking one GroupListItem from a list, reporting through ValuePickListener. One
 * constructor fills a ListView from a ListAdapter; the other fills a RecyclerView from a
 * ListBoxRecyclerAdapter. Tapping an item reports ok=true with that item and closes the dialog,
 * while the back button or a cancel reports ok=false with null. showFormPicker first loads group
 * list items asynchronously, then shows the ListView variant and turns the picked item into a
 * FormAccess plus a group type and id for a FormPickListener.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.data.FormAccess;
import com.garvalio.data.SysAccess;
import com.garvalio.grouplist.GroupListAdapter;
import com.garvalio.grouplist.GroupListItem;
import com.garvalio.grouplist.ListLoadTask;
import com.garvalio.grouplist.ListLoaders;
import com.garvalio.views.listBox.DividerDecoration;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;

import java.util.List;

/**
 *
 * Custom dialog with a simple layout and title for selecting a value from a list
 *
 */
public class PickValueDialog extends Dialog
{
    /**
     * getItem on the adapter must return GroupListItem objects, because the tapped position's item
     * is cast to that type before it reaches the listener.
     */
    public PickValueDialog(Context context, int titleId, int icon, ListAdapter listAdapter,
                           final ValuePickListener listener)
    {
        super(context, StyleIds.CustomDlgNoDim);

        setContentView(ViewIds2.pick_value_dlg);

        ((TextView) findViewById(ViewIds.title)).setText(titleId);

        // A negative icon id hides the icon, but INVISIBLE keeps its space in the layout.
        if (icon >= 0)
            ((ImageView) findViewById(ViewIds.icon)).setImageResource(icon);
        else
            ((ImageView) findViewById(ViewIds.icon)).setVisibility(View.INVISIBLE);

        ListView listView = (ListView)findViewById(ViewIds.listview);

        // fill the list
        listView.setAdapter(listAdapter);

        // When item is picked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The listener is told first and then the dialog is dismissed. Because dismiss
                // does not run the cancel listener, a pick is reported once, with ok=true.
                listener.onValuePicked(true, (GroupListItem)parent.getAdapter().getItem(position));
                dismiss();
            }
        });

        // or cancelled
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onValuePicked(false, null);
            }
        });

        ((ImageButton)findViewById(ViewIds.back)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This calls dismiss rather than cancel, so the cancel listener does not also run
                // and the listener gets a single ok=false report.
                dismiss();
                listener.onValuePicked(false, null);
            }
        });
    }


    //--------------------------------------------------------------------------------------------------------
    // first level call to show the list of groups to pick form from
    //--------------------------------------------------------------------------------------------------------
    public interface FormPickListener
    {
        /**
         * When nothing usable was picked, ok is false and every other argument is null.
         */
        public void onFormPicked(boolean ok, FormAccess formAccess, String groupType, String groupId);
    }

    /**
     * Loads the list of groups and shows a dialog to pick a form from them
     *
     * @param context
     * @param sysAccess
     * @param listener
     */
    public static void showFormPicker(final Context context, final SysAccess sysAccess,
                                      final FormPickListener listener)
    {
        // Loads the items asynchronously with fixed loader flags. The dialog is built and shown
        // only once onLoaded runs.
        ListLoaders.loadListItems(context, sysAccess, null, null, null,
                true, false, true,
                new ListLoadTask.ListLoadCallback()
        {
            public void onLoaded(List<GroupListItem> listItems)
            {
                // show a dialog
                GroupListAdapter adapter = new GroupListAdapter(listItems, null);

                // Passing -1 as the icon hides the title icon through the constructor's
                // negative-id check.
                PickValueDialog dlg = new PickValueDialog(context, ResourceIds.selectForm, -1, adapter, new PickValueDialog.ValuePickListener()
                {
                    @Override
                    public void onValuePicked(boolean ok, GroupListItem item)
                    {
                        // A cancel, or a picked item whose source is null, reports false with all
                        // values null. Only an item with a FormAccess source reports true.
                        if (ok)
                        {
                            FormAccess formAccess = item.getSource();

                            if (formAccess != null)
                            {
                                // The item's sub label text becomes the group type and its key
                                // becomes the group id.
                                String groupType = item.getSubLabel().toString();
                                String groupId = item.getKey();

                                listener.onFormPicked(true, formAccess, groupType, groupId);
                            }
                            else // no form for this item
                                listener.onFormPicked(false, null, null, null);
                        }
                        else
                            listener.onFormPicked(false, null, null, null);
                    }
                });
                dlg.show();
            }
        });
    }

    //--------------------------------------------------------------------------------------------------------
    // generic callback that does something for the value picked, or cancelled
    //--------------------------------------------------------------------------------------------------------

    public interface ValuePickListener
    {
        public void onValuePicked(boolean ok, GroupListItem item);
    }


    //--------------------------------------------------------------------------------------------------------
    // give a title, an icon and a recycler adapter to show as list
    //--------------------------------------------------------------------------------------------------------

    public PickValueDialog(Context context, int titleId, int icon, ListBoxRecyclerAdapter listAdapter, final ValuePickListener listener)
    {
        // Follows the same flow as the ListView constructor, but over a RecyclerView. That needs
        // its own layout manager and divider, and the click listener is given to the adapter
        // instead of the list view.
        super(context, StyleIds.CustomDlgNoDim);

        setContentView(ViewIds2.pick_value_dlg_recycler_view);

        ((TextView) findViewById(ViewIds.title)).setText(titleId);

        if (icon >= 0)
            ((ImageView) findViewById(ViewIds.icon)).setImageResource(icon);
        else
            ((ImageView) findViewById(ViewIds.icon)).setVisibility(View.INVISIBLE);

        final RecyclerView listView = (RecyclerView)findViewById(ViewIds.recylerview);

        // fill the list
        listView.setAdapter(listAdapter);

        // make a 1 column list
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        // set a divider
        listView.addItemDecoration(new DividerDecoration(context, DimenIds.lineWidth, ColorIds.list_line_color));

        // set the action on tapping items
        listAdapter.setOnItemClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The adapter must set each item view's tag to its Integer position. The tag is
                // unboxed here and used to fetch the item, which must be a GroupListItem.
                final int index = (int) view.getTag();

                // first send result
                listener.onValuePicked(true, (GroupListItem)listAdapter.getItem(index));
                dismiss();
            }
        });

        // or cancelled
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onValuePicked(false, null);
            }
        });

        ((ImageButton)findViewById(ViewIds.back)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This calls dismiss before reporting, so the cancel listener does not run and the
                // listener gets only this one ok=false call.
                dismiss();
                listener.onValuePicked(false, null);
            }
        });
    }

}
