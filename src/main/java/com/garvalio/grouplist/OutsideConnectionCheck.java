/*
 * Access check for the items of one group connection. An item whose id equals the connection's
 * guid passes at once. Any other item may first need the group's password and then, if prompting
 * is on, confirmation of an outside connection in a dialog. A true outcome is cached in confirmed,
 * so later checks on the same instance pass without asking.
 */
package com.garvalio.grouplist;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.data.GroupAccess;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.dialogs2.YesNoDialog;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;

public class OutsideConnectionCheck extends AccessCheck {
    private final GroupAccess connection;
    /**
     * Set when any check emits true; this class never clears it.
     */
    private boolean confirmed;
    private final boolean promptOutside;

    public OutsideConnectionCheck(GroupAccess connection, boolean showIcons, boolean promptOutside)
    {
        super(showIcons);
        this.connection = connection;
        this.promptOutside = promptOutside;
    }

    private Observable<Boolean> confirmOutside(Context context) {
        // AsyncSubject emits only its last value after completion, so a subscriber gets the
        // dialog's answer whenever it subscribes.
        final AsyncSubject result = AsyncSubject.create();
        YesNoDialog dialog = new YesNoDialog(context);
        dialog.setTitleRes(ResourceIds.outsideConnections);
        dialog.setMessageRes(ResourceIds.outsideConnectionsMessage);
        dialog.setOkText("OK");
        dialog.setResultListener(new YesNoDialog.ResultListener() {
            @Override
            public void onResult(int value) {
                // A result of -1 allows; 0 and 1 deny; any other value emits nothing and the
                // observable never completes.
                switch (value) {
                    case 0:
                    case 1:
                        result.onNext(false);
                        result.onCompleted();
                        break;
                    case -1:
                        result.onNext(true);
                        result.onCompleted();
                        break;
                }
            }
        });
        dialog.show();
        return result;
    }

    private Observable<Boolean> verifyConnection(Context context) {
        // Only a non-empty password brings up the password dialog; without one, access passes
        // immediately.
        if (!TextUtils.isEmpty(connection.password)) {
            final AsyncSubject result = AsyncSubject.create();
            EnterPasswordDlg.showIfProtected(context, connection, new EnterPasswordDlg.OnPasswordEnteredListener() {
                @Override
                public void onResult(boolean passed) {
                    result.onNext(passed);
                    result.onCompleted();
                }
            });
            return result;
        }

        return Observable.just(true);
    }

    @Override
    public Observable<Boolean> check(final Context context, String itemId) {
        if (connection.guid.equals(itemId) || confirmed) {
            return Observable.just(true);
        }
        // The password result comes first; if it passed and prompting is on, the
        // outside-connection dialog decides. A false from either stage is emitted as false.
        return verifyConnection(context).flatMap(new Func1<Boolean, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Boolean accessed) {
                if (accessed && promptOutside) {
                    return confirmOutside(context);
                }
                return Observable.just(accessed);
            }
        }).doOnNext(new Action1<Boolean>() {
            @Override
            public void call(Boolean choice) {
                // Only a true choice is cached, so after a refusal the next check prompts again.
                if (choice) {
                    confirmed = true;
                }
            }
        });
    }
}
