package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Forwards to the single CommandType.finishStep, which DiscardRecordStep also uses.
 */
final class BackStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.finishStep.execute(exec, group);
    }
}
