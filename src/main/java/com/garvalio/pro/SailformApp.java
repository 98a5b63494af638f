/*
 * Supplies the application-wide services behind the ScannerView interface: a fixed app id and
 * store source, toast-based messages, a single form-change listener, and feature flags that all
 * return false. Every message method cancels the previously shown toast before creating a new one,
 * so at most one of this app's toasts is tracked at a time. onCreate registers the instance with
 * ApplicationHolder and then prepares the landscape and portrait FormRenderer instances.
 */
package com.garvalio.pro;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.garvalio.ApplicationHolder;
import com.garvalio.ScannerView;
import com.garvalio.common.AppUtils;
import com.garvalio.common.FormRenderer;
import com.garvalio.upgrade.UpgradeManager;

public class SailformApp extends Application implements ScannerView {

    /**
     * The last toast shown, kept so the next message can cancel it instead of queueing behind it.
     */
    private Toast toast;
    /**
     * Only one listener is held: setting a new one replaces the previous one, and null turns
     * notification off.
     */
    private ScannerView.StatusListener listener;
    @Override
    public String getAppId() {
        return "com.garvalio.pro";
    }
    @Override
    public AppUtils.StoreSource getStoreSource() {
        return AppUtils.StoreSource.GOOGLE;
    }
    @Override
    public void showMessage(CharSequence text, int duration) {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(getBaseContext(), text, duration);
        // The toastTop dimension sets the distance down from the top edge.
        this.toast.setGravity(Gravity.TOP, 0, getBaseContext().getResources().getDimensionPixelSize(R.dimen.toastTop));
        this.toast.show();
    }

    @Override
    public void showToast(int id, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        this.toast = Toast.makeText(getBaseContext(), id, duration);
        this.toast.show();
    }

    @Override
    public void showMessage(int id, int duration) {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(getBaseContext(), id, duration);
        this.toast.setGravity(Gravity.TOP, 0, getBaseContext().getResources().getDimensionPixelSize(R.dimen.toastTop));
        this.toast.show();
    }

    @Override
    public void notifyFormsChanged() {
        if (this.listener != null) {
            this.listener.onStatusChanged();
        }
    }

    @Override
    public void setStatusListener(ScannerView.StatusListener statusListener) {
        this.listener = statusListener;
    }

    @Override
    public void showToast(CharSequence text, int duration) {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(getBaseContext(), text, duration);
        this.toast.show();
    }

    @Override
    public void showError(CharSequence text, int duration) {
        // The text is written to the error log under tag SF before the toast is shown, so the
        // error stays in logcat after the toast disappears.
        Log.e("SF", String.valueOf(text));
        showToast(text, duration);
    }

    @Override
    public boolean isDiagnosticsEnabled() {
        return false;
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public boolean isLocalized() {
        return false;
    }

    @Override
    public boolean hasBanner() {
        return false;
    }
    @Override
    public boolean hasInterstitial() {
       return false;
    }
    @Override
    public UpgradeManager getUpgradeManager(Activity parentActivity) {
       return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationHolder.setApplication(this);

        FormRenderer.getLandscapeInstance().initResources(false);
        FormRenderer.getPortraitInstance().initResources(true);
    }
}
