package com.garvalio.commands;

import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.rx.ForwardingSubscriber;

/**
 * Maps dialog codes: -1 reports DONE, 0 and 1 both report FAILED, any other code reports nothing.
 * Unlike ChoiceListener, no data is passed.
 */
class CommandType$ShowOptionDialogTask$OptionListener implements YesNoDialog.ResultListener {
    final CommandType$ShowOptionDialogTask owner;

    CommandType$ShowOptionDialogTask$OptionListener(CommandType$ShowOptionDialogTask owner) {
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
