/*
 * Holds one step's dialog, command group, callback and result subject. run is posted by
 * SingleStepDialog.execute; it shows the command name, enables and relabels the button, and
 * installs a StepClickListener that reads these same fields.
 */
package com.garvalio.dialogs.singleStep;

import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;

import rx.subjects.BehaviorSubject;

class StepReadyRunnable implements Runnable {
  final SingleStepDialog dialog;
  final CommandGroup command;
  final CommandExecuter.ExecuteCallback callback;
  final BehaviorSubject<CommandResult> subject;
  StepReadyRunnable(SingleStepDialog dialog, CommandGroup commandGroup,
                    CommandExecuter.ExecuteCallback callback,
                    BehaviorSubject<CommandResult> subject) {
    this.dialog=dialog;
    this.command=commandGroup;
    this.callback=callback;
    this.subject=subject;
  }

  @Override
  public void run() {
    dialog.rxView.setCommand(command);
    dialog.stepButton.setEnabled(true);
    dialog.stepButton.setText("STEP");
    // A view keeps one click listener, so this replaces any earlier step's listener.
    dialog.stepButton.setOnClickListener(new StepClickListener(this));
  }
}
