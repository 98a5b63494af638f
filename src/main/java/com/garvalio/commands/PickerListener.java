package com.garvalio.commands;

import com.garvalio.dialogs2.LayoutPickerDialog;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.rx.ForwardingSubscriber;

/**
 * Only breakReference decides: true applies the picked layout set, false reports FAILED_RESULT and
 * drops the pick.
 */
class PickerListener implements LayoutPickerDialog.PickListener {
    final ShowPickerDialogTask owner;

    PickerListener(ShowPickerDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void onLayoutPicked(boolean breakReference, PageLayoutSet appearance, String formGuid, Boolean list) {
        if (breakReference) {
            owner.exec.applyLayout(owner.group, appearance).subscribe(new ForwardingSubscriber(owner.result));
        } else {
            owner.result.onNext(CommandResult.FAILED_RESULT);
        }
        owner.result.onCompleted();
    }
}
