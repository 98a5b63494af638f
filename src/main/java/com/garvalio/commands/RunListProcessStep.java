package com.garvalio.commands;

import com.garvalio.common.SailUtils;
import com.garvalio.data.QueryBuilder;
import com.garvalio.data.SavedQuery;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.FormDataSet;
import com.garvalio.records.ProcessingRecord;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.AsyncSubject;

/**
 * Runs the form source of the data set found with (0, 4) over its loaded rows; a missing data set
 * or form source makes the step fail.
 */
final class RunListProcessStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(final CommandExecuter exec, final CommandGroup group) throws ValueMessageException {
        FormDataSet dataSet = exec.findDataSet(group, 0, 4);
        if (dataSet != null) {
            ProcessingRecord process = group.getFormSource(dataSet.getFormDetails(), dataSet.getFormName());
            if (process != null) {
                SavedQuery query = group.getQueryBinding(exec.getContext(), dataSet.getFormName(), FormDataSet.LoadMode.LOAD_ALL_FIELDS);
                // With no query bound to this form name, a query built from the data set itself is
                // used.
                if (query == null) {
                    query = SavedQuery.fromFormInstance(exec.getAppContext(), dataSet, FormDataSet.LoadMode.LOAD_ALL_FIELDS);
                }
                final AsyncSubject subject = AsyncSubject.create();
                // Per-item CommandResults are ignored; only completion yields DONE, and an error
                // is logged under "SF" and handed to subject.onError.
                process.processAsync(exec, exec.getContext(), dataSet.getForm(),
                        query.load(exec.getContext(), dataSet.getForm().getName(), QueryBuilder.DEFAULT_SELECTION, QueryBuilder.DEFAULT_ORDER, FormDataSet.LoadMode.LOAD_ALL_FIELDS)
                        , false, false, null).subscribe(new Subscriber<CommandResult>() {
                    @Override
                    public void onCompleted() {
                        subject.onNext(exec.withStatus(CommandStatus.DONE, group, null));
                        subject.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        SailUtils.logError("SF", e);
                        subject.onError(e);
                    }

                    @Override
                    public void onNext(CommandResult commandResult) {

                    }
                });
                // Returns before processing finishes; the caller gets the outcome only through
                // subject.
                return subject.asObservable();
            }
        }
        return exec.failed(group);
    }
}
