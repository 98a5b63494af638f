package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Forwards to the single CommandType.sharedStep, which SharedStepB also uses.
 */
final class CommandType$SharedStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.sharedStep.execute(exec, group);
    }
}
