package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.o.param.EquationParam;

import rx.Observable;

/**
 * MATH_VALUE: the EQUATION param, evaluated on the record of the form param, becomes the value of
 * the field found with (0, 1).
 */
final class MathValueStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 0, 1);
        EquationParam equation = (EquationParam) group.findCommand(EquationParam.class);
        if (field == null || equation == null) {
            return exec.failed(group);
        }
        field.applyEquation(exec.getContext(), field, GroupVarsManager.INSTANCE.getGlobals(exec.getContext().groupAccess),
                equation.getEquation());
        return exec.done(group, null);
    }
}
