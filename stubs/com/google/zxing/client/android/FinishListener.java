// Stand-in for FinishListener of ZXing's Barcode Scanner app (on no registry), not a port: finishes
// the activity when its dialog is answered or cancelled.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final Activity activityToFinish;

    public FinishListener(Activity activityToFinish) { this.activityToFinish = activityToFinish; }

    @Override public void onCancel(DialogInterface dialogInterface) { activityToFinish.finish(); }
    @Override public void onClick(DialogInterface dialogInterface, int i) { activityToFinish.finish(); }
}
