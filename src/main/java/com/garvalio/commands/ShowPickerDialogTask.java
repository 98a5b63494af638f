package com.garvalio.commands;

import com.garvalio.ResourceIds;
import com.garvalio.dialogs2.LayoutPickerDialog;

import rx.subjects.AsyncSubject;

/**
 * Lists only form layouts for the root record's form, named by its GUID and name; PickerListener
 * reports the choice.
 */
class ShowPickerDialogTask implements Runnable {
    final CommandExecuter exec;
    final CommandGroup group;
    final AsyncSubject result;

    ShowPickerDialogTask(OpenPickerStep step, CommandExecuter exec, CommandGroup group, AsyncSubject result) {
        this.exec = exec;
        this.group = group;
        this.result = result;
    }

    @Override
    public void run() {
        // Must run on the UI thread; OpenPickerStep posts it with runOnUiThread.
        LayoutPickerDialog dlg = new LayoutPickerDialog(exec.getContext(), null, ResourceIds.form_name,
                exec.getRootRecord().getForm().getFormId(), exec.getRootRecord().getFormName(), null, null,
                LayoutPickerDialog.PickMode.PICK_ONLY_FORM_LAYOUTS, new PickerListener(this));
        dlg.show();
    }
}
