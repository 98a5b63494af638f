package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Forwards to the single CommandType.exportReportStep, which SendReportStep also uses.
 */
final class ExportReportStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.exportReportStep.execute(exec, group);
    }
}
