package com.garvalio.commands;

import com.garvalio.entry.FormDataSet;

/**
 * Calls deleteRecord with true and 0, exactly as DeleteRecordTask does.
 */
final class DeleteFormTask implements Runnable {
    final FormDataSet dataSet;
    final CommandExecuter exec;

    DeleteFormTask(FormDataSet dataSet, CommandExecuter exec) {
        this.dataSet = dataSet;
        this.exec = exec;
    }

    @Override
    public void run() {
        dataSet.deleteRecord(exec.getContext(), true, 0);
    }
}
