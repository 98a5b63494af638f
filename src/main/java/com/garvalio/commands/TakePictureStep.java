package com.garvalio.commands;

import rx.Observable;

/**
 * Ends the group with DONE only, like PopFormsStep.
 */
final class TakePictureStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(CommandStatus.DONE, group);
    }
}
