package com.garvalio.commands;

import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.rx.ForwardingSubscriber;

/**
 * Maps dialog codes: -1 reports DONE, 0 and 1 both report FAILED, any other code reports nothing.
 * Unlike ChoiceListener, no data is passed.
 */
class OptionListener implements YesNoDialog.ResultListener {
    final ShowOptionDialogTask owner;

    OptionListener(ShowOptionDialogTask owner) {
        this.owner = owner;
    }


    @Override
    public void onResult(int choice) {
        switch (choice) {
            case -1:
                owner.exec.done(CommandStatus.DONE, owner.group).subscribe(new ForwardingSubscriber<>(owner.result));
                break;
            case 0:
            case 1:
                owner.exec.done(CommandStatus.FAILED, owner.group).subscribe(new ForwardingSubscriber<>(owner.result));
                break;
        }
    }
}
