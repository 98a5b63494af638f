package com.garvalio.commands;

import rx.Observable;

/**
 * Same as PopFormsStep: ends the group with DONE only.
 */
final class DoneStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(CommandStatus.DONE, group);
    }
}
