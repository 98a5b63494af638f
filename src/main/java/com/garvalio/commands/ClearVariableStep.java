package com.garvalio.commands;

import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.o.param.GroupVarParam;

import rx.Observable;

/**
 * CLEAR_VARIABLE: the group variable named by the GROUP_VAR param is emptied.
 */
final class ClearVariableStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        GroupVarParam name = group.getGroupVarParam();
        FormEntry variable = name != null ? GroupVarsManager.INSTANCE.findVariable(exec.getContext().groupAccess, name.getEquation()) : null;
        if (variable == null) {
            return exec.failed(group);
        }
        variable.applyText(exec.getContext(), null);
        return exec.done(group, null);
    }
}
