package com.garvalio.commands;

import rx.Observable;

/**
 * Same as FinishStep: ends the group with DONE only.
 */
final class CommandType$FinishStepB implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(CommandStatus.DONE, group);
    }
}
