package com.garvalio.commands;

import rx.Observable;

/**
 * Ends the group with DONE and does no other work.
 */
final class PopFormsStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(CommandStatus.DONE, group);
    }
}
