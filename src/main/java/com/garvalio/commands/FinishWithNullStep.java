package com.garvalio.commands;

import rx.Observable;

/**
 * Ends with DONE through doneWith, passing null as the extra value.
 */
final class FinishWithNullStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.doneWith(CommandStatus.DONE, group, null);
    }
}
