package com.garvalio.commands;

import f.c_2;

/**
 * Runs SHOW_REPORT through the shared CommandType.runReport helper.
 */
final class CommandType$ShowReportStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return CommandType.runReport(CommandType.SHOW_REPORT, exec, group);
    }
}
