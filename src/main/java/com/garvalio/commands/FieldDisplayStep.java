package com.garvalio.commands;

import rx.Observable;

/**
 * Ends the group with DONE and the root record, so the form view applies the field command.
 */
final class FieldDisplayStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(group, exec.getRootRecord());
    }
}
