package com.garvalio.commands;

import rx.Observable;

/**
 * Same as FinishWithNullStep: DONE through doneWith with a null value.
 */
final class ConnectionStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.doneWith(CommandStatus.DONE, group, null);
    }
}
