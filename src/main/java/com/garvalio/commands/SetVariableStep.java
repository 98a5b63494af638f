package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.formula.Equation;
import com.garvalio.formula.EquationEditor;
import com.garvalio.formula.ValueKind;
import com.garvalio.formula.token.Token;
import com.garvalio.formula.token.TokenCaller;
import com.garvalio.o.param.EquationParam;
import com.garvalio.o.param.GroupVarParam;

import rx.Observable;

/**
 * SET_VARIABLE and FORCE_VARIABLE: the EQUATION param, evaluated on the record of the form param
 * (1), becomes the value of the group variable named by the GROUP_VAR param.
 */
final class SetVariableStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        GroupVarParam name = group.getGroupVarParam();
        EquationParam equation = (EquationParam) group.findCommand(EquationParam.class);
        FormDataSet dataSet = exec.findDataSet(group, 1, 1);
        FormEntry variable = name != null ? GroupVarsManager.INSTANCE.findVariable(exec.getContext().groupAccess, name.getEquation()) : null;
        if (variable == null || equation == null || dataSet == null) {
            return exec.failed(group);
        }
        EquationEditor editor = new EquationEditor(dataSet, GroupVarsManager.INSTANCE.getGlobals(exec.getContext().groupAccess));
        editor.loadTree(dataSet, BaseField.FormulaPhase.MAIN, new Equation(equation.getEquation(), variable.getEditor()));
        Token root = editor.getRoot();
        if (root == null) {
            return exec.failed(group);
        }
        TokenCaller caller = new TokenCaller(true, true, dataSet, false);
        try {
            variable.applyText(exec.getContext(), variable.getEditor() == ValueKind.NUMBER
                    ? String.valueOf(root.evaluate(exec.getContext(), caller)) : root.evaluateString(exec.getContext(), caller));
        } catch (ArithmeticException e) {
            return exec.failed(group);
        }
        return exec.done(group, null);
    }
}
