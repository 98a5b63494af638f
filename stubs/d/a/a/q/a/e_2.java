// Stand-in for com.google.zxing.client.android.FinishListener of ZXing's Barcode Scanner app (on no
// registry; obfuscated name d.a.a.q.a.e_2): finishes the activity when its dialog is answered or
// cancelled.
package d.a.a.q.a;

import android.app.Activity;
import android.content.DialogInterface;

public final class e_2 implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private final Activity activityToFinish;

    public e_2(Activity activityToFinish) { this.activityToFinish = activityToFinish; }

    @Override public void onCancel(DialogInterface dialogInterface) { activityToFinish.finish(); }
    @Override public void onClick(DialogInterface dialogInterface, int i) { activityToFinish.finish(); }
}
