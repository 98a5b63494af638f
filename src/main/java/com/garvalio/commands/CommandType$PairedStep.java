package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Forwards to the single CommandType.pairedStep, which PairedStepB also uses.
 */
final class CommandType$PairedStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.pairedStep.execute(exec, group);
    }
}
