package com.garvalio.commands;

import com.garvalio.entry.FormDataSet;

/**
 * Calls deleteRecord with true and 0, exactly as RefreshFormTaskQ does.
 */
final class CommandType$RefreshFormTaskP implements Runnable {
    final FormDataSet dataSet;
    final CommandExecuter exec;

    CommandType$RefreshFormTaskP(FormDataSet dataSet, CommandExecuter exec) {
        this.dataSet = dataSet;
        this.exec = exec;
    }

    @Override
    public void run() {
        dataSet.deleteRecord(exec.getContext(), true, 0);
    }
}
