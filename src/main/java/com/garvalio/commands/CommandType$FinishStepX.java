package com.garvalio.commands;

import f.c_2;

/**
 * Ends the group with DONE and the root record, so the form view applies the field command.
 */
final class CommandType$FinishStepX implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(group, exec.getRootRecord());
    }
}
