package com.garvalio.commands;

import com.garvalio.entry.FormDataSet;

/**
 * Calls deleteRecord with false and 0, exactly as RefreshFormTaskR does.
 */
final class CommandType$RefreshFormTaskS implements Runnable {
    final FormDataSet dataSet;
    final CommandExecuter exec;

    CommandType$RefreshFormTaskS(FormDataSet dataSet, CommandExecuter exec) {
        this.dataSet = dataSet;
        this.exec = exec;
    }

    @Override
    public void run() {
        dataSet.deleteRecord(exec.getContext(), false, 0);
    }
}
