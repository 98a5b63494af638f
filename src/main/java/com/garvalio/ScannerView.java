/*
 * Interface the code uses to reach the host app's scanner screen and settings. It shows toasts,
 * messages and errors, with toasts and messages taking text or a resource id plus a duration. It
 * also carries form-change notices, store source and upgrade-manager lookup, and boolean feature
 * queries. StatusListener.onStatusChanged carries no data, so listeners must query state again.
 */
package com.garvalio;

import android.app.Activity;

import com.garvalio.common.AppUtils;
import com.garvalio.upgrade.UpgradeManager;

public interface ScannerView
{

    interface StatusListener
    {
        void onStatusChanged();
    }

    public String getAppId();

    public void showToast(CharSequence text, int duration);

    public void showToast(int resId, int duration);

    public void showMessage(CharSequence text, int duration);

    public void showMessage(int resId, int duration);

    public void showError(CharSequence text, int duration);

    public void notifyFormsChanged();

    public AppUtils.StoreSource getStoreSource();

    public UpgradeManager getUpgradeManager(Activity activity);

    public void setStatusListener(StatusListener statusListener);

    public boolean hasBanner();

    public boolean hasInterstitial();

    public boolean isDiagnosticsEnabled();

    public boolean isTestMode();

    public boolean isLocalized();

}
