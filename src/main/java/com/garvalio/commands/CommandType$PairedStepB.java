package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Identical to PairedStep; both forward to CommandType.pairedStep.
 */
final class CommandType$PairedStepB implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.pairedStep.execute(exec, group);
    }
}
