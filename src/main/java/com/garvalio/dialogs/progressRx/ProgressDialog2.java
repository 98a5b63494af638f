/*
 * Displays a non-floating dialog with a stack of ProgressRxView rows. The bottom row comes from
 * the layout, and observeProgress adds further rows. Each row's tag holds the ProgressControl that
 * the cancel and Continue buttons act on. observeEvents returns a subject that drives the bottom
 * row and ends the dialog on a MESSAGE_LIST event. Each observeProgress subject drives its own row
 * until PROGRESS_HIDE removes it. Both deliver on the main thread. Once finished through
 * finishTask or finishWith, the cancel button becomes OK. Pressing it, or the back key, reports
 * the outcome and dismisses.
 */
package com.garvalio.dialogs.progressRx;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.ColorIds;
import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.activities.AlertAct;
import com.garvalio.common.SailUtils;
import com.garvalio.rx.LoggingSubscriber;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ProgressDialog2 extends Dialog {
    /**
     * Its click listener changes with state: first-stage cancel, then confirm-cancel after a
     * pause, then back again on Continue, and OK after finishing.
     */
    private Button cancelButton;
    /**
     * Error lines gathered from MESSAGE_LIST events of all subjects; stays null until the first
     * non-empty list.
     */
    private List<String> errors;
    private int darkBlue;
    private Activity activity;
    /**
     * requestCancel does nothing while false; setCancellable updates it together with the button's
     * enabled state.
     */
    private boolean cancellable;
    /**
     * host and task are kept by finishTask so that a back press after finishing can still notify
     * the host.
     */
    private ProcessingTask.ProcessingTaskHost host;
    private ProcessingTask task;
    private boolean finished;
    /**
     * Kept by finishWith so that a back press after finishing completes the event.
     */
    private ProgressEvent finishEvent;
    /**
     * The bottom entry is the layout's main view, which get(0) calls address; the top is the most
     * recently added row, which the pause, continue and finish paths act on.
     */
    private Stack<ProgressRxView> progressStack;

    public ProgressDialog2(Activity context, boolean isCancellable, ProgressControl control) {
        super(context, StyleIds.CustomDlgNoFloat);
        progressStack = new Stack<>();
        setContentView(ViewIds2.dlg_progress_rx);
        activity = context;
        cancellable = isCancellable;
        ProgressRxView mainProgress = (ProgressRxView)findViewById(ViewIds.mainProgress);
        // The tag lets requestCancel and onContinue find the control; setTask later replaces it
        // with the task.
        mainProgress.setTag(control);
        progressStack.push(mainProgress);
        cancelButton = (Button) findViewById(ViewIds.cancel);
        setCanceledOnTouchOutside(false);
        Button b = (Button) findViewById(ViewIds.Continue);
        // Continue stays hidden until a pause.
        b.setVisibility(View.GONE);
        b.setOnClickListener(view -> onContinue());

        if (isCancellable) {
            super.setCancelable(true);
            cancelButton.setOnClickListener(view -> requestCancel());
        } else {
            super.setCancelable(false);
            cancelButton.setVisibility(View.GONE);
        }
        darkBlue = context.getResources().getColor(ColorIds.darkblue);
    }

    /**
     * First stage pauses the top control and shows Continue, then rewires the cancel button so a
     * second click confirms. Confirming cancels the top control, pops the stack, cancels every
     * remaining control from top to bottom and dismisses.
     */
    private void requestCancel() {
        if (cancellable) {
            ProgressRxView progressView = progressStack.peek();
            ProgressControl task = (ProgressControl) progressView.getTag();
            if (task != null) {
                task.pause();
            }
            progressView.showPaused();
            findViewById(ViewIds.Continue).setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(view -> {
                if (task != null) {
                    task.cancel();
                }
                // The top entry is popped without a second cancel because its control was already
                // cancelled just above.
                progressStack.pop();
                while (!progressStack.isEmpty()) {
                    ProgressControl control = (ProgressControl) progressStack.pop().getTag();
                    if (control != null) {
                        control.cancel();
                    }
                }
                dismissSafely();
            });
        }
    }

    private ProgressRxView addProgress(ProgressControl control) {
        ProgressRxView progressView = new ProgressRxView(getContext());
        LinearLayout progresses = (LinearLayout)findViewById(ViewIds.progresses);
        progresses.addView(progressView);
        progressView.setTag(control);
        progressStack.push(progressView);
        return progressView;
    }

    private void addErrors(List<String> messages) {
        // Null or empty lists are ignored; the first list is copied instead of being kept.
        if (messages != null && messages.size() > 0) {
            if (errors == null) {
                errors = new ArrayList<>(messages);
            } else {
                errors.addAll(messages);
            }
        }
    }

    private void dismissSafely() {
        // Checks isShowing first so repeated calls do nothing, and ignores any exception dismiss
        // throws.
        try {
            if (ProgressDialog2.this.isShowing()) {
                ProgressDialog2.this.dismiss();
            }
        } catch (Exception ex) {
            // ignore.
        }
    }

    /**
     * Nothing is built until subscription; the dialog is then constructed and shown on the main
     * thread and emitted to the subscriber.
     */
    public static Observable<ProgressDialog2> showAsync(Activity activity, int titleId, String message, boolean isCancellable, ProgressControl control) {
        return Observable.fromCallable(() -> {
            ProgressDialog2 dlg = new ProgressDialog2(activity, isCancellable, control);
            dlg.setMessage(message);
            dlg.setTitleText(activity.getString(titleId));
            dlg.show();
            return dlg;
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<BehaviorSubject<ProgressEvent>> addProgressAsync(ProgressDialog2 dialog, String message, ProgressControl control) {
        // Adds the row on the main thread when subscribed and emits the subject that drives it.
        return Observable.fromCallable(() -> dialog.observeProgress(message, control)).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reverses the pause: resumes the top control, hides Continue and the paused label, and
     * restores the first-stage cancel listener.
     */
    private void onContinue() {
        ProgressRxView progressView = progressStack.peek();
        ProgressControl task = (ProgressControl) progressView.getTag();
        if (task != null) {
            task.resume();
        }
        findViewById(ViewIds.Continue).setVisibility(View.GONE);
        progressView.hidePaused();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCancel();
            }
        });
        cancelButton.setEnabled(cancellable);
    }

    /**
     * A positive msg is treated as a string resource id for an error message; zero or any negative
     * code shows the finished label in dark blue. OK tells the host and dismisses.
     */
    public void finishTask(ProcessingTask task, int msg, ProcessingTask.ProcessingTaskHost host) {
        finished = true;
        cancelButton.setText(ResourceIds.Ok);
        cancelButton.setEnabled(true);
        ProgressRxView progressView = progressStack.peek();
        if (msg > 0) {
            progressView.setMessage(getContext().getString(msg));
            progressView.setPausedText(ResourceIds.error);
        } else {
            progressView.setPausedText(ResourceIds.finished);
            progressView.setPausedTextColor(darkBlue);
        }

        progressView.showPaused();
        this.host = host;
        this.task = task;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onFinished(task, msg);
                dismissSafely();
            }
        });
    }

    /**
     * Like finishTask, but driven by a MESSAGE_LIST event. OK completes the event with true when
     * its value is zero or below. The cancel button is shown and enabled even in a non-cancellable
     * dialog.
     */
    public void finishWith(ProgressEvent event) {
        finished = true;
        finishEvent = event;
        findViewById(ViewIds.Continue).setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setText(ResourceIds.Ok);
        cancelButton.setEnabled(true);
        ProgressRxView progressView = progressStack.peek();
        int msg = event.value;
        if (msg > 0) {
            progressView.setMessage(getContext().getString(msg));
            progressView.setPausedText(ResourceIds.error);
        } else {
            progressView.setPausedText(ResourceIds.finished);
            progressView.setPausedTextColor(darkBlue);
        }
        progressView.showPaused();
        cancelButton.setOnClickListener(view -> {
            event.complete(msg <= 0);
            dismissSafely();
        });
    }

    /**
     * Adds a hidden row for a nested step and returns its subject; the caller pushes events into
     * it. The row appears on PROGRESS_SHOW, and every event is buffered and handled on the main
     * thread.
     */
    public BehaviorSubject<ProgressEvent> observeProgress(String message, ProgressControl control) {
        final BehaviorSubject<ProgressEvent> subject = BehaviorSubject.create();
        final ProgressRxView progress = addProgress(control);
        progress.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(message)) {
            progress.setMessage(message);
        }
        subject.asObservable().onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<ProgressEvent>() {
            @Override
            public void onNext(ProgressEvent ev) {
                switch (ev.type) {
                    case ProgressEvent.PROGRESS_HIDE:
                        // Stops listening first, so events sent after PROGRESS_HIDE no longer
                        // touch the removed row.
                        unsubscribe();
                        LinearLayout progresses = (LinearLayout)findViewById(ViewIds.progresses);
                        progresses.removeView(progress);
                        if (!progressStack.isEmpty()) {
                            progressStack.pop();
                        }
                        break;
                    case ProgressEvent.PROGRESS_SHOW:
                        progress.setVisibility(View.VISIBLE);
                        break;
                    case ProgressEvent.MESSAGE_LIST:
                        addErrors(ev.messages);
                        break;
                    case ProgressEvent.MESSAGE_SET_RESID:
                        progress.setMessage(ev.value);
                        break;
                    case ProgressEvent.MESSAGE_SET:
                        progress.setMessage(ev.text);
                        break;
                    case ProgressEvent.PROGRESS_SET:
                        progress.setProgress(ev.value);
                        break;
                    case ProgressEvent.PROGRESS_INCREMENT:
                        progress.incrementProgress();
                        break;
                    case ProgressEvent.PROGRESS_MAX_SET:
                        progress.setMax(ev.value);
                        break;
                    default:
                        break;
                }
            }
        });
        return subject;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        cancelButton.setEnabled(cancellable);
    }

    /**
     * Drives the bottom row. Completion or error dismisses the dialog. While the dialog is not
     * showing, only MESSAGE_LIST is acted on: it completes with true so a waiting caller
     * continues.
     */
    public BehaviorSubject<ProgressEvent> observeEvents() {
        final BehaviorSubject<ProgressEvent> subject = BehaviorSubject.create();
        subject.asObservable().onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ProgressEvent>() {
            @Override
            public void onError(Throwable error) {
                SailUtils.logError("SF", error);
                dismissSafely();
            }

            @Override
            public void onCompleted() {
                dismissSafely();
            }

            @Override
            public void onNext(ProgressEvent ev) {
                if (ProgressDialog2.this.isShowing()) {
                    switch (ev.type) {
                        case ProgressEvent.PROGRESS_SHOW:
                            if (!ProgressDialog2.this.isShowing()) {
                                ProgressDialog2.this.show();
                            }
                            break;
                        case ProgressEvent.MESSAGE_LIST:
                            // MESSAGE_LIST ends the feed: stop listening, switch to the finished
                            // state, then list every gathered error through AlertAct if there are
                            // any.
                            unsubscribe();
                            ProgressDialog2.this.finishWith(ev);
                            addErrors(ev.messages);
                            if (errors != null) {
                                AlertAct.showList(activity, ResourceIds.processErrors, errors);
                            }
                            break;
                        case ProgressEvent.STATUS_SET:
                            progressStack.get(0).setStatus(ev.text);
                            break;
                        case ProgressEvent.STATUS_SET_RESID:
                            progressStack.get(0).setStatus(ev.value);
                            break;
                        case ProgressEvent.MESSAGE_SET_RESID:
                            progressStack.get(0).setMessage(ev.value);
                            break;
                        case ProgressEvent.MESSAGE_SET:
                            progressStack.get(0).setMessage(ev.text);
                            break;
                        case ProgressEvent.PROGRESS_SET:
                            progressStack.get(0).setProgress(ev.value);
                            break;
                        case ProgressEvent.PROGRESS_INCREMENT:
                            progressStack.get(0).incrementProgress();
                            break;
                        case ProgressEvent.PROGRESS_MAX_SET:
                            progressStack.get(0).setMax(ev.value);
                            break;
                        case ProgressEvent.PROGRESS_HIDE:
                        default:
                            break;
                    }
                } else if (ev.type == ProgressEvent.MESSAGE_LIST) {
                    unsubscribe();
                    ev.complete(true);
                }
            }
        });
        return subject;
    }

    @Override
    public void onBackPressed() {
        // After finishing, back acts like OK, except that the host always receives 0 here whatever
        // finishTask was given. Before finishing, back acts as the first cancel click.
        if (finished) {
            if (host != null) {
                host.onFinished(task, 0);
            }
            if (finishEvent != null) {
                finishEvent.complete(finishEvent.value <= 0);
            }
            dismissSafely();
        } else {
            requestCancel();
        }
    }

    @Override
    public void setTitle(int title) {
        final TextView titlebar = (TextView)findViewById(ViewIds.title);
        titlebar.setText(getContext().getResources().getString(title));
    }

    public void setMessageResource(int message) {
        progressStack.get(0).setMessage(message);
    }

    public void setMessage(String message) {
        progressStack.get(0).setMessage(message);
    }

    public void setTask(ProcessingTask task) {
        // Points the cancel and Continue buttons at this task for the main row.
        progressStack.get(0).setTag(task);
    }

    public void setMax(int maxProg) {
        progressStack.get(0).setMax(maxProg);
    }

    public void setTitleText(String str) {
        final TextView titlebar = (TextView)findViewById(ViewIds.title);
        titlebar.setText(str);
    }

    /**
     * pause is called on the first cancel click, resume on Continue, and cancel on the confirming
     * click.
     */
    public interface ProgressControl {
        public void pause();
        public void resume();
        public void cancel();
    }
}
