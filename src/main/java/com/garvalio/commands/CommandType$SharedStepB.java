package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Identical to SharedStep; both forward to CommandType.sharedStep.
 */
final class CommandType$SharedStepB implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.sharedStep.execute(exec, group);
    }
}
