/*
 * Shows a non-cancelable dialog that runs a command group one button press at a time. create
 * builds and shows the dialog inside an Observable subscribed on the main thread. execute posts a
 * StepReadyRunnable onto the step button and returns the observable of a BehaviorSubject, through
 * which the click path delivers command results. The step button stays disabled until that
 * runnable runs and is disabled again after each click, so each execute call allows one step.
 */
package com.garvalio.dialogs.singleStep;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Button;
import android.widget.TextView;

import com.garvalio.ColorIds;
import com.garvalio.ViewIds2;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import java.util.concurrent.Callable;

public class SingleStepDialog extends Dialog {

  /**
   * Package-private so StepReadyRunnable and StepClickListener can enable it, disable it and
   * attach the click listener.
   */
  Button stepButton;
  SingleStepRxView rxView;

  public SingleStepDialog (Activity activity) {
    super(activity, StyleIds.CustomDlgNoFloat);
    setContentView(ViewIds2.dlg_single_step_rx);
    // The cast requires the layout's mainView to be a SingleStepRxView; StepReadyRunnable writes
    // the command name through it.
    rxView = (SingleStepRxView)findViewById(ViewIds.mainView);
    setCanceledOnTouchOutside(false);
    stepButton    = (Button)findViewById(ViewIds.Continue);
    // Stays disabled until execute's posted runnable runs, so nothing can be stepped before a
    // command is supplied.
    stepButton.setEnabled(false);
    super.setCancelable(false);
    Resources resources = activity.getResources();
    resources.getColor(ColorIds.darkblue);
   }

  public static Observable<SingleStepDialog> create(final Activity activity) {
    // fromCallable defers construction to subscription time, and subscribing on the main thread
    // keeps dialog creation and show on the UI thread; each subscription creates and shows a new
    // dialog.
    return Observable.fromCallable(new Callable<SingleStepDialog>() {
      @Override
      public SingleStepDialog call() throws Exception {
        final SingleStepDialog dialog = new SingleStepDialog(activity);
        dialog.show();
        return dialog;
      }
    }).subscribeOn(AndroidSchedulers.mainThread());
  }

  public Observable<CommandResult> execute(CommandExecuter executer,
                                    CommandGroup commandGroup,
                                    CommandExecuter.ExecuteCallback callback) {
    // A BehaviorSubject replays its latest item, so a subscriber that attaches after the result
    // arrives still receives it.
    BehaviorSubject<CommandResult> subject = BehaviorSubject.create();
    // post queues the UI update on the button's message queue, so execute itself does not touch
    // the views directly.
    stepButton.post(new StepReadyRunnable(this, commandGroup, callback, subject));
    return subject.asObservable();
  }

  @Override
  public void setTitle(int resId) {
    // Writes the string for resId into the layout's own title view.
    TextView titleTv = (TextView)findViewById(ViewIds.title);
    Context context = getContext();
    Resources resources = context.getResources();
    String name = resources.getString(resId);
    titleTv.setText(name);
  }
}
