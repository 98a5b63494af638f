package com.garvalio.activities;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.views.popup.Tip;
import com.garvalio.views.popup.TipTrigger;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.AsyncSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * <p>This activity contains permission requesting mechanism.  Its also is a popup viewable thing.
 *
 */
public class BasePermissionActivity extends Activity implements PopupViewLayout.Dismissable, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Never assigned in this class, so it keeps Java's default of false and the lifecycle logging
     * below stays off.
     */
    private static boolean DEBUG;

    /**
     * Set by onPause and showPopup and never cleared here, so wasShown stays true once either has
     * run.
     */
    private boolean paused;
    /**
     * Holds the one pending permission request; onRequestPermissionsResult completes it and sets
     * it back to null.
     */
    private AsyncSubject<Boolean> permissionResult;
    private CompositeSubscription subscriptions;

    /**
     * Requests Permission from the system and returns an Observable that will fire when the request
     * is completed.  If permission has been granted the Observable will immediately fire.  If the
     * system asks for a rationale a message dialog will be displayed before the request.
     * The request is subscribed on the main thread.
     * <p>
     * <p>Views can implement {@link ViewAsyncHelper} to help deal with
     * permission requests.</p>
     *
     * @param manifestPermission the permission requested
     * @param messageId          message to be displayed to user.
     * @return Observable fires when permission has been granted or denied.
     */
    public Single<Boolean> requestPermission(String manifestPermission, int messageId) {
        return requestPermissionWithMessage(manifestPermission, getString(messageId));
    }

    /**
     * Requests Permission from the system and returns an Observable that will fire when the request
     * is completed.  If permission has been granted the Observable will immediately fire.  If the
     * system asks for a rationale a message dialog will be displayed before the request.
     * The request is subscribed on the main thread.
     *
     * @param manifestPermission the permission requested
     * @param message            message to be displayed to user.
     * @return Observable fires when permission has been granted or denied.
     */
    public Single<Boolean> requestPermissionWithMessage(
            final String manifestPermission,
            final String message) {
        return Single.defer(() -> {
                // An empty permission name is treated as granted, as is one the app already holds;
                // in both cases no dialog is shown and no system request is made.
                if (TextUtils.isEmpty(manifestPermission) || hasPermission(manifestPermission)) {
                    return Single.just(true);
                }

                // A new call replaces this field, so only one request can wait for its result at a
                // time; an earlier caller is no longer reachable through it.
                permissionResult = AsyncSubject.create();

                // When the system asks for a rationale, the request is held back until the user
                // presses the dialog's only button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        BasePermissionActivity.this,
                        manifestPermission)) {

                    YesNoDialog da = new YesNoDialog(BasePermissionActivity.this);
                    da.setTitleRes(ResourceIds.androidPermission);
                    da.setMessage(message);
                    da.setIcon(DrawableIds.uic_c_icon_cf_lock);
                    da.hideCancelButton();

                    // Both requestPermissions calls use request code 1, which must match the only
                    // case handled in onRequestPermissionsResult.
                    da.setResultListener(which -> ActivityCompat.requestPermissions(BasePermissionActivity.this,
                            new String[]{manifestPermission}, 1));

                    da.show();

                    return permissionResult.toSingle();
                }

                ActivityCompat.requestPermissions(BasePermissionActivity.this,
                        new String[]{manifestPermission}, 1);
                return permissionResult.toSingle();
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    public Single<Boolean> requestWriteStoragePermission(int messageId) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        return requestPermission(permission, messageId);
    }

    @Override
    public boolean wasShown() {
        return paused;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DEBUG) Log.d("SF", "--OnCreate");

        super.onCreate(savedInstanceState);

        if (DEBUG) Log.d("SF", "--OnCreate...Done");
    }

    @Override
    protected void onPause() {
        paused = true;
        // unsubscribe() is called on the container of subscriptions added so far, and the
        // container is dropped; the next addSubscription creates a fresh CompositeSubscription.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any request code other than 1 is ignored. Only grantResults[0] is read because every
        // request here asks for a single permission.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (permissionResult != null) {
                    permissionResult.onNext(grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    permissionResult.onCompleted();
                    permissionResult = null;
                }
                break;
            }
        }
    }

    @Override
    protected void onRestart() {
        if (DEBUG) Log.d("SF", "--onRestart...");

        super.onRestart();
        if (DEBUG) Log.d("SF", "--onRestart...Done");
    }

    @Override
    protected void onStart() {
        if (DEBUG) Log.d("SF", "--onStart...");

        super.onStart();
        if (DEBUG) Log.d("SF", "--onStart...Done");
    }

    @Override
    protected void onStop() {
        if (DEBUG) Log.d("SF", "--onStop...");

        super.onStop();
        if (DEBUG) Log.d("SF", "--onStop...Done");
    }

    public void addSubscription(Subscription subscription) {
        // Created lazily, which also covers the case where onPause has dropped the previous
        // container.
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }

        subscriptions.add(subscription);
    }

    public void showPopup(final TipTrigger trigger) {
        // The tip is marked as seen before the activity is flagged as shown, and wasShown then
        // reports that flag.
        Tip.markSeenFor(this, trigger);

        paused = true;
    }

    protected final void showFatalError(String message) {
        YesNoDialog da = new YesNoDialog(this);
        da.setTitleRes(ResourceIds.fatalError);
        da.setMessage(getString(ResourceIds.fatalErrorMsg, message));
        da.hideCancelButton();

        // Closing the dialog through any path that runs onClose finishes the activity.
        da.setOnClose(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        da.show();
    }

    public Single<Boolean> requestPermissionFromView(View view, String permission, String message) {

        // Activities implementing ViewAsyncHelper validate the view before the request is issued.
        // The Boolean from validateView is not consulted, so the request follows whatever value it
        // delivers.
        if (this instanceof ViewAsyncHelper) {
            final ViewAsyncHelper helper = (ViewAsyncHelper) this;
            return helper.validateView(view).observeOn(AndroidSchedulers.mainThread()).flatMap(
                    aBoolean -> requestPermissionWithMessage(permission, message));
        } else {
            // Without a helper, the view only takes focus and the request goes out directly.
            view.requestFocus();
            return requestPermissionWithMessage(permission, message);
        }
    }

    public boolean hasPermission(String permission) {
        // Only PERMISSION_GRANTED counts; any other result returns false.
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
