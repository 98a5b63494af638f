package com.garvalio.commands;

import rx.Observable;

/**
 * Ends the group with DONE only, like FinishStep.
 */
final class CommandType$FinishStepZ implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(CommandStatus.DONE, group);
    }
}
