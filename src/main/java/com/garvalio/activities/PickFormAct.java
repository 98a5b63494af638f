/*
 * Lets the user pick a group, a form or a field, depending on the launch extras, and returns the
 * choice to the caller. onCreate picks one list source, checking pickFromPlus, pickFromPro,
 * pickGroup, then an empty formGuid, with fields otherwise. Each source fills the shared ListView
 * through an asynchronous callback. The click listener writes the chosen item's values and a group
 * access onto the launching intent and returns it as the result.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;
import com.garvalio.grouplist.GroupListItem;
import com.garvalio.grouplist.ListLoadTask;
import com.garvalio.grouplist.ListLoaders;
import com.garvalio.grouplist.SelectAdapter;

import java.util.ArrayList;
import java.util.List;

public class PickFormAct extends BasePermissionActivity {
    private SysAccess sysAccess;
    private GroupAccess groupAccess;


    public static Intent createIntent(Activity activity, SysAccess sysAccess) {
        Intent intent = new Intent(activity, PickFormAct.class);
        intent.putExtra("sysAccess", sysAccess);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ViewIds2.list_view_dialog);

        Intent intent = getIntent();

        String formGuid = intent.getStringExtra("formGuid");
        // Extras use the "PickFormAct." prefix, except formGuid, sysAccess, groupAccess and the
        // pickFrom flags. Callers must use these exact keys.
        boolean pickKeys = intent.getBooleanExtra("PickFormAct.pickkey", false);
        boolean pickGroup = intent.getBooleanExtra("PickFormAct.pickGroup", false);
        String exclude = intent.getStringExtra("PickFormAct.pickkeyname");
        sysAccess = intent.getParcelableExtra("sysAccess");
        groupAccess = intent.getParcelableExtra("groupAccess");

        ArrayList<String> pickedFields = intent.getStringArrayListExtra("PickFormAct.picked");

        ListView listView = (ListView) findViewById(ViewIds.listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                GroupListItem listItem = (GroupListItem) av.getAdapter().getItem(pos);

                // The launching intent is reused as the result, so the caller gets back all of its
                // own extras plus the picked values.
                Intent intent = getIntent();
                intent.putExtra("PickFormAct.name", listItem.getSubLabel().toString());
                intent.putExtra("PickFormAct.dbname", listItem.getKey());
                intent.putExtra("PickFormAct.itemname", listItem.getSubLabel2());
                // groupGuid is written only when a group access came with the launch. In that case
                // the code below leaves groupAccess unchanged.
                if (groupAccess != null)
                    intent.putExtra("PickFormAct.groupGuid", groupAccess.guid);
                if (groupAccess == null) {
                    // When no group was given, a group access is built from the picked item's
                    // source name. This sets the field, so any later click keeps that group.
                    groupAccess = sysAccess.makeGroupAccess(listItem.getSourceName());
                }
                intent.putExtra("groupAccess", groupAccess);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        if (intent.getBooleanExtra("pickFromPlus", false)) {
            ((TextView) findViewById(ViewIds.title)).setText(ResourceIds.selectPlusGroup);
            // The Plus and Pro branches load states with a null guid, while the pickGroup branch
            // passes groupAccess.guid.
            ListLoaders.loadStates(this, sysAccess, null, new SelectAdapter.ResultCallback() {
                @Override
                public void onResult(SelectAdapter adapter, int selectedPos) {
                    ((ListView) findViewById(ViewIds.listview)).setAdapter(adapter);
                }
            });
        } else if (intent.getBooleanExtra("pickFromPro", false)) {
            ((TextView) findViewById(ViewIds.title)).setText(ResourceIds.selectProGroup);
            ListLoaders.loadStates(this, sysAccess, null, new SelectAdapter.ResultCallback() {
                @Override
                public void onResult(SelectAdapter adapter, int selectedPos) {
                    ((ListView) findViewById(ViewIds.listview)).setAdapter(adapter);
                }
            });
        } else if (pickGroup) {
            ((TextView) findViewById(ViewIds.title)).setText(ResourceIds.selectGroup);
            // This branch and the two below read groupAccess.guid or call groupAccess, so they
            // need a groupAccess extra.
            ListLoaders.loadStates(this, sysAccess, groupAccess.guid, new SelectAdapter.ResultCallback() {
                @Override
                public void onResult(SelectAdapter adapter, int selectedPos) {
                    ((ListView) findViewById(ViewIds.listview)).setAdapter(adapter);
                }
            });
        } else if (TextUtils.isEmpty(formGuid)) {
            boolean showStates = intent.getBooleanExtra("PickFormAct.showFavorites", false);

            ((TextView) findViewById(ViewIds.title)).setText(ResourceIds.selectForm);
            // With no formGuid, forms of the group are listed. The "PickFormAct.showFavorites"
            // extra is passed as the sixth argument of loadListItems.
            ListLoaders.loadListItems(this, sysAccess, groupAccess.guid, null, null, showStates, false, true, new ListLoadTask.ListLoadCallback() {
                @Override
                public void onLoaded(List<GroupListItem> list) {
                    SelectAdapter adapter = new SelectAdapter(list);
                    ((ListView) findViewById(ViewIds.listview)).setAdapter(adapter);
                }
            });
        } else {
            ((TextView) findViewById(ViewIds.title)).setText(ResourceIds.selectField);
            // The field list is loaded only when formGuid matches a form in the group; otherwise
            // the list stays empty under the "select field" title.
            FormAccess formAccess = groupAccess.findForm(formGuid);
            if (formAccess != null) {
                ListLoaders.loadFormChoices(this, formAccess, pickedFields, pickKeys, false, exclude, new SelectAdapter.ResultCallback() {
                    @Override
                    public void onResult(SelectAdapter adapter, int selectedPos) {
                        ((ListView) findViewById(ViewIds.listview)).setAdapter(adapter);
                    }
                });
            }
        }
    }

    public void onTitlebarActionBack(View view) {
        finish();
    }

}
