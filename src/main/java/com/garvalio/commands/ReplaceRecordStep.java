package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Identical to SaveRecordStep; both forward to CommandType.saveRecordStep.
 */
final class ReplaceRecordStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.saveRecordStep.execute(exec, group);
    }
}
