/*
 * Runs a host-supplied job on an AsyncTask background thread and passes itself to that job as
 * DialogActions. Calls the job makes, such as progress, messages and cancellable state, are
 * encoded as string codes with publishProgress. onProgressUpdate decodes them on the main thread
 * into ProgressEvents on the subject from dialog.observeEvents(), or into direct dialog calls. The
 * dialog's cancel button reaches this object as its ProgressControl and flips the volatile paused
 * and cancelled flags. The worker polls those flags through dismiss2 (blocks while paused) and
 * hide (throws when cancelled). When the job ends, onPostExecute routes its result code either to
 * the dialog's finish screen or straight to the host.
 */
package com.garvalio.dialogs.progressRx;

import android.os.AsyncTask;
import android.os.Looper;

import com.garvalio.dialogs2.ErrorCodeException;
import com.garvalio.form.DialogActions;

import rx.subjects.BehaviorSubject;

public class ProcessingTask extends AsyncTask<Void, String, Integer> implements DialogActions, ProgressDialog2.ProgressControl {
    /**
     * Written on the main thread by cancel() and read by the worker in hide(), hence volatile;
     * isShowing2 and setDismissable also report it.
     */
    private volatile boolean cancelled;
    /**
     * Running count used by show(); setMax2 and setProgressRange reset it to 0.
     */
    private int progressCount;
    private volatile boolean paused;
    private boolean force;
    private Object argument;
    private ProcessingTaskHost callback;
    private ProgressDialog2 dialog;
    /**
     * When true, setProgress2, show and setMax2 publish nothing, while message and cancellable
     * codes still go out; set through setCancelable.
     */
    private boolean detached;
    /**
     * Subject whose subscriber applies events to the dialog's bottom progress view on the main
     * thread; null only when no dialog was given.
     */
    private final BehaviorSubject<ProgressEvent> events;

    public ProcessingTask(ProgressDialog2 dialog, Object argument, boolean force, ProcessingTaskHost callback) {

        this.dialog = dialog;
        this.argument = argument;
        this.force = force;
        this.callback = callback;
        if (dialog != null) {
            // Tags the dialog's main progress view with this task, so the cancel and Continue
            // buttons pause, resume and cancel this object.
            dialog.setTask(this);
            events = dialog.observeEvents();
        } else {
            events = null;
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void dismiss2() {
        // Must run on the worker because it sleeps: it polls every 200 ms until resume() or
        // cancel() clears paused, and returns early on interrupt.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException("ProcessingTask Trying to Pause the foreground thread.");
        } else {
            while (paused) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    @Override
    public boolean isShowing2() {
        return cancelled;
    }

    @Override
    public void setProgress2(int value) {
        if (!detached) {
            progressCount = value;
            publishProgress("Pp", String.valueOf(value));
        }
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean setDismissable(boolean dismissable) {
        if (dismissable) {
            publishProgress("CY");
        } else {
            publishProgress("NC");
        }
        // Returns whether cancellation was requested, so the job can stop.
        return cancelled;
    }

    @Override
    public void show() {
        if (!detached) {
            // For example, after setMax2(10), three show() calls publish progress 1, 2 and 3.
            progressCount++;
            publishProgress("Pp", String.valueOf(progressCount));
        }
    }

    @Override
    public void setCancelable(boolean detached) {
        this.detached = detached;
    }

    @Override
    public void setMessage3(String msg) {
        publishProgress("M", msg);
    }

    @Override
    public void hide() {
        if (cancelled) {
            // Cancellation reaches the job as ErrorCodeException(-1), thrown unchecked through the
            // DialogActions call; doInBackground turns it into the result -1.
            throw sneakyThrow(new ErrorCodeException(-1));
        }
    }

    @Override
    public void setMax2(int total) {
        if (!detached) {
            progressCount = 0;
            // "Xp" makes onProgressUpdate emit the new max followed by progress 0.
            publishProgress("Xp", String.valueOf(total));
        }
    }

    @Override
    public void setProgressRange(int msg, int total) {
        // The message is published even when detached.
        setMessageResource(msg);
        if (!detached) {
            progressCount = 0;
            setMax2(total);
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        // Clearing paused releases a worker blocked in dismiss2, so it can reach the cancellation
        // check in hide().
        paused = false;
    }

    @Override
    public void reset() {
        // Order matters: check cancellation, count one step, then block while paused.
        hide();
        show();
        dismiss2();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // Any ErrorCodeException from the host or from hide() becomes the task's result code
            // instead of failing the task.
            return callback.runTask(this, argument, force);
        } catch (ErrorCodeException ex) {
            return ex.getCode();
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Without a visible dialog the host gets the code at once; -2 dismisses first; any other
        // code leaves the dialog open on its OK screen via finishTask.
        if (dialog == null || !dialog.isShowing()) {
            callback.onFinished(this, result);
        } else {
            if (result.intValue() == -2) {
                dialog.dismiss();
                callback.onFinished(this, result);
            } else {
                dialog.finishTask(this, result, callback);
            }
        }
    }

    @Override
    protected void onProgressUpdate(String ... values) {
        if (dialog != null) {
            // values[0] is the code chosen by the publishing method; events is non-null here
            // because it is set whenever dialog is.
            switch (values[0]) {
                case "Xp":
                    events.onNext(new ProgressEvent(ProgressEvent.PROGRESS_MAX_SET, Integer.parseInt(values[1])));
                    events.onNext(new ProgressEvent(ProgressEvent.PROGRESS_SET, 0));
                    break;
                case "Pp":
                    events.onNext(new ProgressEvent(ProgressEvent.PROGRESS_SET, Integer.parseInt(values[1])));
                    break;
                case "M":
                    events.onNext(new ProgressEvent(ProgressEvent.MESSAGE_SET, values[1]));
                    break;
                case "CY":
                    dialog.setCancellable(true);
                    break;
                case "NC":
                    dialog.setCancellable(false);
                    break;
                case "S":
                    events.onNext(ProgressEvent.SHOW);
                    break;
                default:
                    break;
            }
        }
    }

    public void setMessageResource(int msg) {
        if (dialog != null) {
            // The string resource is resolved through the dialog's context; nothing is published
            // without a dialog.
            publishProgress("M", dialog.getContext().getString(msg));
        }
    }

    /**
     * runTask runs on the background thread and returns the result code; onFinished receives that
     * code on the main thread.
     */
    public interface ProcessingTaskHost {
        public int runTask(DialogActions dialog, Object argument, boolean force) throws ErrorCodeException;
        public void onFinished(DialogActions dialog, Integer msg);
    }

    public void markSucceeded() {
        // Emits SHOW on the event subject.
        publishProgress("S");
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
