package com.garvalio.commands;

import f.c_2;

/**
 * Same as FinishWithNullStep: DONE through doneWith with a null value.
 */
final class CommandType$FinishStepD implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.doneWith(CommandStatus.DONE, group, null);
    }
}
