/*
 * Activity that, on creation, asks the user to pick a form from the shared database source and
 * then opens a shortcut dialog for it. The shortcut intent becomes the activity result only when
 * both steps succeed; every path ends with finish, so cancelling either dialog closes the activity
 * with its default result.
 */
package com.garvalio.pro.activities;

import android.content.Intent;
import android.os.Bundle;

import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.data.FormAccess;
import com.garvalio.database.DatabaseManager;
import com.garvalio.dialogs2.FormShortcutDlg;
import com.garvalio.dialogs2.PickValueDialog;

public class CreateShortcut extends BasePermissionActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PickValueDialog.showFormPicker(this, DatabaseManager.getInstance().getSource(), new PickValueDialog.FormPickListener() {
            @Override
            public void onFormPicked(boolean ok, FormAccess form, String profile, String title) {
                if (ok) {
                    FormShortcutDlg.show2(CreateShortcut.this, form, title, profile, new FormShortcutDlg.OnShortcutResultListener() {
                        @Override
                        public void onResult(boolean ok, Intent intent) {
                            if (ok) {
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        });
    }
}
