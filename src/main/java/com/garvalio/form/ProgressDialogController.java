/*
 * Wraps an Android ProgressDialog and drives it from a stream of progress events. Either
 * constructor supplies the dialog; observeProgress returns a subject whose events are delivered on
 * the main thread and turned into progress, maximum and message updates. Completion or error
 * dismisses the dialog and drops the reference, after which isShowing reports false and
 * setCancelable does nothing. Events change the dialog only while it is showing, so events sent
 * after dismissal are ignored.
 */
package com.garvalio.form;

import android.app.Activity;
import android.app.ProgressDialog;

import com.garvalio.R;
import com.garvalio.common.SailUtils;
import com.garvalio.dialogs.progressRx.ProgressEvent;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class ProgressDialogController {
    /**
     * Set to null by dismissDialog, so a controller cannot show its dialog again afterwards;
     * isShowing and setCancelable check for the null.
     */
    private ProgressDialog dialog;

    /**
     * Builds a spinner that cannot be cancelled, with a fixed title and the localized wait
     * message, and shows it at once, so it is visible before any event arrives.
     */
    public ProgressDialogController( Activity context) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(context.getString(R.string.pleaseWait));
        dialog.setTitle("Loading Form...");
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The given dialog is neither configured nor shown here; until the caller shows it, events
     * from observeProgress are dropped by the isShowing check.
     */
    public ProgressDialogController(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Inside onNext, isShowing has already passed, so this is a second guard before each update.
     */
    private void ensureShowing() {
        if (!dialog.isShowing())
            dialog.show();
    }

    /**
     * Does nothing when the dialog is null or hidden, so a second call after completion or error
     * has no effect.
     */
    public void dismissDialog(){
        if (isShowing()) {
            dialog.dismiss();
            // Dropping the reference makes isShowing false from now on and lets go of the dialog,
            // which holds the Activity context.
            dialog = null;
        }
    }

    /**
     * Each call creates a new subject, subscribes to it at once and returns it for the caller to
     * push events into and to complete; several calls add separate subscriptions on the same
     * dialog.
     */
    public BehaviorSubject<ProgressEvent> observeProgress() {

        final BehaviorSubject<ProgressEvent> events = BehaviorSubject.create();

        // The subject itself does not handle backpressure, so onBackpressureBuffer queues events
        // from a fast producer instead of overflowing the buffer of observeOn, which moves the
        // updates to the main thread where the dialog must be changed.
        events.asObservable()
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ProgressEvent>() {
                    @Override
                    public void onError(Throwable e) {
                        // Logs under the tag "SF", then closes the dialog so a failed task does
                        // not leave it on screen.
                        SailUtils.logError("SF", e);
                        dismissDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissDialog();
                    }

                    @Override
                    public void onNext(ProgressEvent event) {
                        // Types 3-7 update the dialog; type 8 (show completed) is not supported here.
                        if (isShowing()) {
                            // Codes: 3 sets progress to value, 4 adds one, 5 sets the maximum to
                            // value, 6 sets the message to text, 7 loads the message from the
                            // string resource id in value; any other code is ignored.
                            switch (event.type) {
                                case 8: {
                                    throw new IllegalArgumentException("UpdateTaskDlg does not support ProgressType.SHOW_COMPLETED");
                                }

                                case 3: {
                                    ensureShowing();

                                    dialog.setProgress(event.value);
                                    break;
                                }

                                case 4: {
                                    ensureShowing();

                                    dialog.incrementProgressBy(1);
                                    break;
                                }

                                case 6: {
                                    ensureShowing();

                                    dialog.setMessage(event.text);
                                    break;
                                }

                                case 7: {
                                    ensureShowing();

                                    // Resolved through the dialog's own context; an id with no
                                    // string resource makes getString throw.
                                    dialog.setMessage(dialog.getContext().getResources().getString(event.value));
                                    break;
                                }

                                case 5: {
                                    ensureShowing();

                                    dialog.setMax(event.value);
                                    break;
                                }
                            }
                        } else {
                            // Type 8 is rejected even while the dialog is hidden or dismissed;
                            // every other event is dropped silently.
                            if (event.type == 8) {
                                throw new IllegalArgumentException("UpdateTaskDlg does not support ProgressType.SHOW_COMPLETED");
                            }
                        }
                    }
                });

        return events;
    }

    /**
     * False both after dismissDialog and when the dialog exists but is hidden.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setCancelable(boolean value) {
        if (dialog != null)
            dialog.setCancelable(value);
    }
}
