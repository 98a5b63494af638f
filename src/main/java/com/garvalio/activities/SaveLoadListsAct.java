/*
 * Shows a form's saved list layouts under a name entry, and returns either a picked saved list or
 * a newly saved one through the launching intent's "reportGuid" and "reportTitle" extras. onCreate
 * puts the name field at index 0 of reportListLayout and one adapter row per saved value after it.
 * Row handlers read the SavedValue from each row's tag. Saving reuses chosenReportGuid when the
 * title is unchanged and otherwise gets an id for the new title from ListSortStore. Checking a
 * row's default box makes it the only shown row of type 4, writing each change to ListSortStore.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.SavedValuesAdapter;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.database.ListSortStore;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.views.HelpEntryLayout;
import com.garvalio.views.TitleBarView;

public class SaveLoadListsAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener, CompoundButton.OnCheckedChangeListener {

    private GroupContext helper;
    private String formGuid;
    private String reportGuid;
    private String reportTitle;
    private LinearLayout reportListLayout;
    private HelpEntryLayout reportNameField;
    private String chosenReportGuid;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.pick_add_layout);

        Intent intent = getIntent();
        helper = new GroupContext(this, getIntent());
        
        formGuid = intent.getStringExtra("formGuid");
        // Set before anything else, so leaving by back or the back icon, which only call finish,
        // still returns RESULT_OK with this intent.
        setResult(RESULT_OK, intent);
        
        reportGuid = intent.getStringExtra("reportGuid");
        chosenReportGuid = intent.getStringExtra("chosenReportGuid");
        
        reportListLayout = (LinearLayout) findViewById(ViewIds.linearLayout);

        TextView text = (TextView)findViewById(ViewIds.name);
        text.setText(FormStore.getTitleBySyncId(helper.groupAccess, formGuid));
        
        text = (TextView)findViewById(ViewIds.label);
        text.setText(ResourceIds.form_name);
        
        setupTitleBar();
        
        // The field's action button saves and closes only when a name was entered.
        reportNameField = new HelpEntryLayout(this, 
                null, 
                ResourceIds.saveListTextHint, 
                ResourceIds.saveListText,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (saveReport(helper.groupAccess))
                            finish();
                    }
                });
        reportListLayout.addView(reportNameField);
        SavedValuesAdapter adapter = new SavedValuesAdapter(this);
        // The returned title, when non-empty, prefills the name field, and saveReport later
        // compares against it to choose between updating and creating.
        reportTitle = adapter.loadSavedValues(helper.groupAccess, formGuid, chosenReportGuid);
        if (!TextUtils.isEmpty(reportTitle)) {
            reportNameField.setText(reportTitle);
        } else {
            reportNameField.hideKeyboard();
        }

        int count = adapter.getCount();
        // Rows are built once here with no recycling, so the children after index 0 follow the
        // adapter's positions at load time.
        for (int i = 0; i < count; i++) {
            reportListLayout.addView(adapter.getView(i, null, reportListLayout));
        }
    }

   

    public void onLVItemClick(View view) {
        // Each row's tag is its SavedValue; picking one returns its key and text and closes.
        SavedValuesAdapter.SavedValue sv = (SavedValuesAdapter.SavedValue) view.getTag();
        Intent intent = getIntent();
        intent.putExtra("reportGuid", sv.getKey());
        intent.putExtra("reportTitle", sv.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
    
    public void onLVItemDefault(View view) {
        
    }
    
    public void onLVItemRemove(View view) {
        
        final SavedValuesAdapter.SavedValue sv = (SavedValuesAdapter.SavedValue) view.getTag();
        
        // Searches for the row whose tag equals the clicked value, so the view removed is that row
        // rather than the clicked view.
        final int count = reportListLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = reportListLayout.getChildAt(i);
            Object tag = child.getTag();
            if ((tag instanceof SavedValuesAdapter.SavedValue) && sv.equals(tag)) {
                final YesNoDialog dlg = new YesNoDialog(this);
                dlg.setTitleRes(ResourceIds.deleteListLayout);
                dlg.setMessage(getString(ResourceIds.deleteListLayoutMessage, sv.getText()));
                final String sv_key = sv.getKey();
                dlg.setResultListener(new YesNoDialog.ResultListener() {
                    @Override
                    public void onResult(int result) {
                        // Only a -1 result removes the row and deletes the stored entry; any other
                        // result leaves both.
                        if (result == -1) {
                            reportListLayout.removeView(child);
                            ListSortStore.deleteItem(helper.groupAccess, formGuid, sv_key);
                        }
                    }
                });
                dlg.show();
                // Stops at the first matching row.
                break;
            }
        }
    }
    
    private void setupTitleBar () {
        TitleBarView tbv = (TitleBarView) findViewById(ViewIds.titleBarView);
        tbv.setTitleResource(ResourceIds.saveLoadListsTitle);
        tbv.setTitleIconId(DrawableIds.ic_list);
        tbv.setIcon1(DrawableIds.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        // The second icon saves and closes, the same as the name field's action.
        tbv.setIcon2(DrawableIds.replace_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (saveReport(helper.groupAccess))
                    finish();
            }
        });
    }
    
    public void setDefaultReport (String formId, SavedValuesAdapter.SavedValue sv) {
        ListSortStore sortReports = ListSortStore.open(helper.groupAccess);
        try {
            int count = reportListLayout.getChildCount();
            // Index 0 is the name field, so rows start at 1 and a count of 1 means no saved lists
            // are shown.
            if (count > 1) {
                for (int i = 1; i < count; i++) {
                    View child = reportListLayout.getChildAt(i);
                    final SavedValuesAdapter.SavedValue svItem = (SavedValuesAdapter.SavedValue) child.getTag();
                    // Compared by identity: sv must be the very SavedValue object tagged on a row.
                    if (svItem == sv) {
                        // Example: with rows A of type 4 and B of type 3, checking B writes B as 4
                        // and A as 3 and sets both boxes to match.
                        if (svItem.getType() != 4) {
                            sortReports.updateDefaultType(formId, svItem.getKey(), 4);
                            svItem.setType(4);
                            setDefaultCheckbox(child, true);
                        }
                    } else {
                        if (svItem.getType() == 4) {
                            sortReports.updateDefaultType(formId, svItem.getKey(), 3);
                            svItem.setType(3);
                            setDefaultCheckbox(child, false);
                        }
                    }
                }
                reportListLayout.invalidate();
            }
        } finally {
            // The store opened above is closed even if an update throws.
            sortReports.close();
        }
    }
    
    private void setDefaultCheckbox (View child, boolean checked) {
        CheckBox cb = ((CheckBox)child.findViewById(ViewIds.cb_default));
        // The listener is detached while the state is set so this change made in code does not
        // re-enter onCheckedChanged.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener(this);
    }
    
    @Override
    public void onLaidOut(PopupViewLayout layout) {
        // Only the name field is shown, there are no saved lists
        if (reportListLayout.getChildCount() == 1) {
            // With no saved lists, the keyboard is hidden after a 100 ms delay once layout is
            // done.
            reportNameField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reportNameField.hideKeyboard();
                }
            }, 100);
        }
    }

    /**
     * Static method for constructing the intent; returns null when there is no report guid.
     */
    public static Intent createIntent(GroupContext helper, 
            String formGuid, String reportGuid, String chosenReportGuid) {
        // The intent is built first, but null is returned whenever reportGuid is null.
        Intent ret = helper.newIntent(SaveLoadListsAct.class);
        ret.putExtra("formGuid", formGuid);
        if (!TextUtils.isEmpty(chosenReportGuid))
            ret.putExtra("chosenReportGuid", chosenReportGuid);
        if (reportGuid == null)
            return null;
        ret.putExtra("reportGuid", reportGuid);
        return ret;
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }
    
    private void closeActivity() {
        finish();
    }
    
    /**
     * Put the report title (name) and guid in the intent.
     * 
     * @param groupAccess
     * @return true on success, false if the user needs to enter a list name.
     */
    private boolean saveReport(GroupAccess groupAccess) {
        String newTitle = reportNameField.getEditTextValue();
        if (!TextUtils.isEmpty(newTitle)) {
            String myGuid;
            // Example: if the list was loaded as "Weekly" and the name is still "Weekly", entry
            // chosenReportGuid is updated; typing "Monthly" instead asks renameAndGetId for an id
            // under the new name.
            if (newTitle.equals(reportTitle)) {
                myGuid = chosenReportGuid;
                ListSortStore.updateItemFor(groupAccess, formGuid, myGuid,
                        reportGuid, newTitle);
            } else {
                myGuid = ListSortStore.renameAndGetId(groupAccess, formGuid, newTitle);
            }
            // The extras go on the launching intent, the same object given to setResult in
            // onCreate; setResult is not called again here.
            Intent intent = getIntent();
            intent.putExtra("reportTitle", newTitle);
            intent.putExtra("reportGuid", myGuid);
            return true;
        } else {
            Toast.makeText(this, ResourceIds.enterAReportName, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        SavedValuesAdapter.SavedValue sv = (SavedValuesAdapter.SavedValue) button.getTag();
        // Checking goes through setDefaultReport, which also resets other rows; unchecking sets
        // only this row's type to 3.
        if (isChecked) {
            setDefaultReport(formGuid, sv);
        } else {
            ListSortStore.setDefaultType(helper.groupAccess, formGuid, sv.getKey(), 3);
            sv.setType(3);
        }
    }
}
