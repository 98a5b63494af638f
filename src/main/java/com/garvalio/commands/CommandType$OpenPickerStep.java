package com.garvalio.commands;

import f.c_2;
import f.r.a;

/**
 * Posts the dialog to the UI thread and returns without waiting; the picker listener supplies the
 * outcome later.
 */
final class CommandType$OpenPickerStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        a result = a.T();
        exec.getCurrentActivity().runOnUiThread(new CommandType$OpenPickerStep$ShowPickerDialogTask(this, exec, group, result));
        return result.a();
    }
}
