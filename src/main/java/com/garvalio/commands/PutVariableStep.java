package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.o.param.GroupVarParam;

import rx.Observable;

/**
 * PUT_VARIABLE: the value of the field found with (1, 1) goes to the group variable named by the
 * GROUP_VAR param; no field or variable means failure.
 */
final class PutVariableStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 1, 1);
        GroupVarParam name = group.getGroupVarParam();
        FormEntry variable = name != null ? GroupVarsManager.INSTANCE.findVariable(exec.getContext().groupAccess, name.getEquation()) : null;
        if (field != null && variable != null) {
            variable.applyData(exec.getContext(), field.getField());
            return exec.done(group, null);
        }
        return exec.failed(group);
    }
}
