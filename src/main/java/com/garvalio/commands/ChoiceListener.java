package com.garvalio.commands;

import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.rx.ForwardingSubscriber;

/**
 * Maps dialog codes: -1 gives okStatus, 0 gives noStatus, 1 gives FAILED; each carries data. Any
 * other code reports nothing.
 */
class ChoiceListener implements YesNoDialog.ResultListener {
    final ShowChoiceDialogTask owner;

    ChoiceListener(ShowChoiceDialogTask owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(int choice) {
        if (choice != -1) {
            if (choice == 0) {
                owner.exec.doneWith(owner.noStatus, owner.group, owner.data).subscribe(new ForwardingSubscriber(owner.result));
            } else if (choice == 1) {
                // Code 1 ignores both configured statuses.
                owner.exec.doneWith(CommandStatus.FAILED, owner.group, owner.data).subscribe(new ForwardingSubscriber(owner.result));
            }
        } else {
            // -1 runs the optional callback before reporting the ok status
            if (owner.okCallback != null) {
                owner.okCallback.run();
            }
            owner.exec.doneWith(owner.okStatus, owner.group, owner.data).subscribe(new ForwardingSubscriber(owner.result));
        }
    }
}
