package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Forwards to the single CommandType.commonStep, which CommonStepB also uses.
 */
final class CommandType$CommonStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.commonStep.execute(exec, group);
    }
}
