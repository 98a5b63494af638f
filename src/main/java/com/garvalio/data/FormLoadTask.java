/*
 * Loads a FormDb off the main thread through FormManager.loadOnBackground and hands it to a
 * LoadCallback, optionally behind a spinner dialog. The constructor builds the dialog for
 * ShowMode.SHOW. doInBackground loads the form and calls onLoading on the worker thread.
 * onPostExecute dismisses the dialog and calls onLoaded with the form and onLoading's result.
 * Progress calls from loading code become ProgressEvents on the subject that
 * ProgressDialogController observes; with DONT_SHOW that subject stays null and those calls do
 * nothing.
 */
package com.garvalio.data;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.garvalio.ResourceIds;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.form.DialogActions;
import com.garvalio.form.ProgressDialogController;

import java.util.ArrayList;

import rx.subjects.BehaviorSubject;

public class FormLoadTask extends AsyncTask<Object, Void, FormDb> implements DialogInterface.OnCancelListener, DialogActions {
    private GroupContext context;
    private FormDb.GuidMode loadMode;
    private FormManager.LoadCallback callback;
    /**
     * Set on the worker thread by onLoading and read in onPostExecute; stays null when the load
     * returns null.
     */
    private Object loadResult;
    private ProgressDialogController dialogHelper;
    /**
     * When true, setProgress2, show and setMax2 drop their events, but setMessage3 and publishStep
     * still send.
     */
    private boolean suppressProgress;
    private BehaviorSubject<ProgressEvent> progressCallback;
    FormLoadTask(GroupContext context, FormManager.ShowMode show, FormDb.GuidMode loadMode,
                 FormManager.LoadCallback callback) {
        this.context = context;
        this.callback = callback;
        this.loadMode = loadMode;
        if(show == FormManager.ShowMode.SHOW) {
            ProgressDialog progress = new ProgressDialog(this.context.context);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(context.getResourceString(ResourceIds.pleaseWait));
            progress.setTitle("Loading Form...");
            progress.setCancelable(false);
            progress.show();
            // The dialog starts non-cancelable; only a later setDismissable(true) lets the user
            // cancel it, which reaches onCancel.
            progress.setOnCancelListener(this);

            dialogHelper = new ProgressDialogController(progress);
            progressCallback = dialogHelper.observeProgress();
        }
    }

    @Override
    protected FormDb doInBackground(Object... args) {
        // args must be, in order, the id String, an ErrorMode and an ArrayList of warnings, as
        // startLoadTask passes them; other types fail these casts.
        FormDb rslt = FormManager.getInstance().loadOnBackground(context, (String)args[0], progressCallback, loadMode, (FormDb.ErrorMode) args[1], (ArrayList<String>)args[2]);
        if(rslt != null) {
            loadResult = callback.onLoading(rslt);
        }
        return rslt;
    }

    // Progress events are sent with numeric event types: 3 progress, 5 max, 6 message, 7 step.
    @Override
    public void setProgress2(int index) {
        if(!suppressProgress) {
            if(progressCallback != null) progressCallback.onNext(new ProgressEvent(3, index));
        }
    }

    @Override
    protected void onPostExecute(FormDb formDb) {
        if(dialogHelper != null && dialogHelper.isShowing()) {
            // If dismissing throws IllegalArgumentException, onLoaded is skipped entirely, even
            // for a loaded form.
            try {
                dialogHelper.dismissDialog();
            }catch(IllegalArgumentException ex) {
                return;
            }
        }
        if(formDb != null) {
            callback.onLoaded(formDb, loadResult);
        }
    }

    @Override
    public boolean setDismissable(boolean dismissable) {
        if(progressCallback != null) {
            dialogHelper.setCancelable(dismissable);
        }
        return isCancelled();
    }

    @Override
    public void show() {
        if(!suppressProgress) {
            if (progressCallback != null) progressCallback.onNext(ProgressEvent.INCREMENT);
        }
    }

    @Override
    public void setCancelable(boolean show) {
        suppressProgress = show;
    }

    @Override
    public void setMessage3(String message) {
        if(progressCallback != null) progressCallback.onNext(new ProgressEvent(6, message));
    }

    @Override
    public void setMax2(int max) {
        if(!suppressProgress) {
            if(progressCallback != null) progressCallback.onNext(new ProgressEvent(5, max));
        }
    }

    @Override
    public void dismiss2() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void hide() {

    }

    @Override
    public boolean isShowing2() {
        return false;
    }

    @Override
    public void setProgressRange(int step, int max) {
        if(progressCallback != null) {
            // Sends the step event before the max; the max is still dropped while suppressProgress
            // is set.
            publishStep(step);
            setMax2(max);
        }
    }
    public void publishStep(int step) {
        if(progressCallback != null) progressCallback.onNext(new ProgressEvent(7, step));
    }
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Passing false lets doInBackground run to its end; per AsyncTask, a cancelled task gets
        // onCancelled instead of onPostExecute, so onLoaded is not called.
        cancel(false);
    }
}
