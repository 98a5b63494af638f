package com.garvalio.commands;

import f.c_2;

/**
 * Ends with DONE through doneWith, passing null as the extra value.
 */
final class CommandType$FinishWithNullStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.doneWith(CommandStatus.DONE, group, null);
    }
}
