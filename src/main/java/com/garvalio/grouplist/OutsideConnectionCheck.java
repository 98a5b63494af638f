package com.garvalio.grouplist;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.data.GroupAccess;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.dialogs2.YesNoDialog;

/**
 * One instance is shared by all rows of a group. After a true result, later calls skip every
 * prompt for as long as this instance lives.
 */
public class OutsideConnectionCheck extends AccessCheck {
    private final GroupAccess connection;
    private boolean confirmed;
    /**
     * When false, the yes/no confirmation is skipped after the password step.
     */
    private final boolean promptOutside;

    public OutsideConnectionCheck(GroupAccess connection, boolean showIcons, boolean promptOutside)
    {
        super(showIcons);
        this.connection = connection;
        this.promptOutside = promptOutside;
    }

    private f.c_2<Boolean> confirmOutside(Context context) {
        final f.r.a result = f.r.a.T();
        YesNoDialog dialog = new YesNoDialog(context);
        dialog.setTitleRes(ResourceIds.outsideConnections);
        dialog.setMessageRes(ResourceIds.outsideConnectionsMessage);
        dialog.setOkText("OK");
        dialog.setResultListener(new YesNoDialog.ResultListener() {
            @Override
            public void onResult(int value) {
                // Values 0 and 1 both pass false and only -1 passes true. Any other value passes
                // nothing at all.
                switch (value) {
                    case 0:
                    case 1:
                        result.g(false);
                        result.e();
                        break;
                    case -1:
                        result.g(true);
                        result.e();
                        break;
                }
            }
        });
        dialog.show();
        return result;
    }

    private f.c_2<Boolean> verifyConnection(Context context) {
        // An empty or null password skips the dialog and passes true at once.
        if (!TextUtils.isEmpty(connection.password)) {
            final f.r.a result = f.r.a.T();
            EnterPasswordDlg.showIfProtected(context, connection, new EnterPasswordDlg.OnPasswordEnteredListener() {
                @Override
                public void onResult(boolean passed) {
                    result.g(passed);
                    result.e();
                }
            });
            return result;
        }

        return f.c_2.u(true);
    }

    @Override
    public f.c_2<Boolean> check(final Context context, String itemId) {
        // Items in the connection's own group, or any item after an earlier confirmation, pass
        // without prompts.
        if (connection.guid.equals(itemId) || confirmed) {
            return f.c_2.u(true);
        }
        return verifyConnection(context).o(new f.m.e_2<Boolean, f.c_2<Boolean>>() {
            @Override
            public f.c_2<Boolean> a(Boolean accessed) {
                // The confirmation only follows a passed password step. A failed one passes false
                // straight through.
                if (accessed && promptOutside) {
                    return confirmOutside(context);
                }
                return f.c_2.u(accessed);
            }
        }).j(new f.m.b_2<Boolean>() {
            @Override
            public void a(Boolean choice) {
                // Only a true outcome is remembered. A refusal prompts again on the next check.
                if (choice) {
                    confirmed = true;
                }
            }
        });
    }
}
