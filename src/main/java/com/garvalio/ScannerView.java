package com.garvalio;

import android.app.Activity;

import com.garvalio.common.AppUtils;
import com.garvalio.upgrade.UpgradeManager;

public interface ScannerView
{

    /**
     * The callback carries no data, so listeners read the current state back from the view.
     */
    interface StatusListener
    {
        void onStatusChanged();
    }

    public void showMessage(CharSequence text, int duration);

    public void showError(CharSequence text, int duration);

    public String getFormName();

    public AppUtils.StoreSource getStoreSource();

    public void refresh();

    public void setScroll(int scrollX, int scrollY);

    public void setPosition(int left, int top);

    public UpgradeManager getUpgradeManager(Activity activity);

    public void setStatusListener(StatusListener statusListener);

    public boolean isReady();

    public boolean isSaving();

}
