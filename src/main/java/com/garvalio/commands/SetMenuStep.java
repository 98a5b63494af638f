package com.garvalio.commands;

import com.garvalio.o.param.MenuParam;

import rx.Observable;

/**
 * SET_MENU: ends with DONE and the MENU_FORM param, from which the entry screen rebuilds its menu
 * actions.
 */
final class SetMenuStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        MenuParam menu = group.getMenuParam();
        if (menu == null) {
            return exec.failed(group);
        }
        return exec.done(group, menu);
    }
}
