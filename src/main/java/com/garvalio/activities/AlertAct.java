/*
 * Shows a title, an HTML message and ok and cancel buttons, all configured through intent extras.
 * The static helpers build those extras: the show methods start it without expecting a result,
 * while startAlert and its wrappers start it for a result keyed by the caller's request code and
 * pass string resource IDs as button labels. onCreate decodes the extras: -1 keeps the layout
 * label, -2 hides the button, and, for cancel only, -4 shows an upgrade badge. onOk, onCancel and
 * back then finish with result codes the caller can tell apart.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.AppUtils;
import com.garvalio.common.FormRenderer;
import com.garvalio.upgrade.UpgradeManager;

import java.util.List;

/**
 * Reusable alert activity.
 */
public class AlertAct extends Activity {

    /**
     * Each code is sent as the "cancel" extra and matched by value in onCreate's switch, where any
     * other value is taken as a string resource ID.
     */
    public enum CancelType {
        CANCEL(-1),
        NONE(-2),
        GARVALIO_PRO(-4);

        final int code;

        CancelType(int code) {
            this.code = code;
        }
    }

    /**
     * Decides what onCancel does; onCreate sets it from the "cancel" extra.
     */
    private CancelType cancelType = CancelType.NONE;
    private boolean notifyOnBack;
    /**
     * Result code that a NONE cancel returns, read from the "cancelResult" extra and
     * RESULT_CANCELED by default.
     */
    private int cancelResult;

    public AlertAct() {
        UpgradeManager.UpgradeState status = UpgradeManager.UpgradeState.UNKNOWN;
    }

    /**
     * Leaves the "ok" extra unset, so the ok button keeps its layout label.
     */
    public static Intent createIntent(Context context, String title, String message, CancelType label) {
        Intent intent = new Intent(context, AlertAct.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("cancel", label.code);
        return intent;
    }

    public static void showMessage(Context context, int titleId, int messageId) {
        context.startActivity(createIntent(context,
            context.getString(titleId),
            context.getString(messageId),
            CancelType.NONE));
    }

    public static void showMessageWithCancel(Context context, int titleId, int messageId, CancelType cancelType) {
        context.startActivity(createIntent(context,
            context.getString(titleId),
            context.getString(messageId),
            cancelType));
    }

    public static void showMessageText(Context context, int titleId, String message) {
        context.startActivity(createIntent(context,
            context.getString(titleId),
            message,
            CancelType.NONE));
    }

    public static void showContinueCancel(Activity context, int titleId, int messageId, int resultCode) {
        startAlert(context, titleId, messageId, ResourceIds.Continue, ResourceIds.Cancel, resultCode,false);
    }

    /**
     * Uses the throwable's message, or its toString when the message is null.
     */
    public static void showError(Context context, int titleId, Throwable e) {
        context.startActivity(createIntent(context,
            context.getString(titleId),
            e.getMessage() != null ? e.getMessage() : e.toString(),
            CancelType.NONE));
    }

    /**
     * Joins entries with <br> because the message is rendered as HTML, so ["a","b"] becomes
     * "a<br>b<br>". A null or empty list shows no alert.
     */
    public static void showList(Context context, int titleId, List<String> strings) {
        if (strings != null && strings.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String s : strings) {
                sb.append(s).append("<br>");
            }
            context.startActivity(createIntent(context,
                context.getString(titleId),
                sb.toString(),
                CancelType.NONE));
        }
    }

    /**
     * ok and cancel carry string resource IDs that onCreate sets as button labels; notifyOnBack
     * makes back report RESULT_FIRST_USER instead of a plain cancel.
     */
    public static void startAlert(Activity context, int titleId, int messageId, int okButton, int cancelButton, int resultCode, boolean notifyOnBack) {
        Intent intent = new Intent(context, AlertAct.class);
        intent.putExtra("title", context.getString(titleId));
        intent.putExtra("message", context.getString(messageId));
        intent.putExtra("ok", okButton);
        intent.putExtra("cancel", cancelButton);
        intent.putExtra("notifyOnBack", notifyOnBack);
        context.startActivityForResult(intent, resultCode);
    }

    public static void showSaveIgnore(Activity context, int titleId, int messageId, int resultId, boolean notifyOnBack) {
        startAlert(context, titleId, messageId, ResourceIds.Save, ResourceIds.Ignore, resultId, notifyOnBack);
    }

    @Override
    public void onBackPressed() {
        // RESULT_FIRST_USER lets the caller tell a back press apart from cancel, which returns
        // cancelResult; the default back path finishes with RESULT_CANCELED.
        if (notifyOnBack) {
            setResult(Activity.RESULT_FIRST_USER, getIntent());
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * onCreate only ever sets NONE or GARVALIO_PRO, so CANCEL never reaches this switch.
     */
    public void onCancel(View view) {
        switch (cancelType) {
            case NONE:
                setResult(cancelResult, getIntent());
                finish();
                break;
            case GARVALIO_PRO:
                // In-app upgrade keeps the alert open. Otherwise the upgrade intent is started and
                // the alert closes with RESULT_CANCELED.
                if (AppUtils.getAppType(this).supportsInAppUpgrade()) {
                    UpgradeManager.openProUpgrade(this);
                } else {
                    try {
                        startActivity(AppUtils.getUpgradeIntent(cancelType));
                        setResult(Activity.RESULT_CANCELED, getIntent());
                        finish();
                    } catch (ActivityNotFoundException ignored) {
                        // Upgrade page cannot be opened; stay on the alert
                    }
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.alert);
        Intent intent = getIntent();
        notifyOnBack = intent.getBooleanExtra("notifyOnBack", false);
        FormRenderer renderer = FormRenderer.getInstance();
        ((TextView)findViewById(ViewIds.title)).setText(Html.fromHtml(intent.getStringExtra("title")));
        TextView messageView = (TextView)findViewById(ViewIds.message);
        messageView.setMovementMethod(new ScrollingMovementMethod());
        // The renderer's image getter supplies the drawables for <img> tags in the message.
        messageView.setText(Html.fromHtml(intent.getStringExtra("message"), renderer.getImageGetter(), null));
        // Links are added only when the "linkify" extra is true.
        if (intent.getBooleanExtra("linkify", false)) {
            Linkify.addLinks(messageView, Linkify.ALL);
        }

        int okButton = intent.getIntExtra("ok", -1);
        // -2 hides ok, while -1 or a missing extra keeps the layout label; any other value is used
        // as a string resource ID.
        if (okButton == -2) {
            ((Button)findViewById(ViewIds.ok)).setVisibility(View.GONE);
        } else if (okButton != -1) {
            ((Button)findViewById(ViewIds.ok)).setText(okButton);
        }
        int cancelButton = intent.getIntExtra("cancel", -1);
        Button cancel = (Button)findViewById(ViewIds.cancel);
        // Reset before decoding so that any code but -4 leaves onCancel on its plain finish path.
        cancelType = CancelType.NONE;
        switch (cancelButton) {
            case -1:
                break;
            case -2:
                cancel.setVisibility(View.GONE);
                break;
            case -4:
                cancel.setText(AppUtils.getBadgeResource(this, CancelType.GARVALIO_PRO));
                cancelType = CancelType.GARVALIO_PRO;
                break;
            default:
                cancel.setText(cancelButton);
        }
        // Read last; only onCancel's NONE branch uses it.
        cancelResult = intent.getIntExtra("cancelResult", Activity.RESULT_CANCELED);
    }

    public void onOk(View view) {
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }
}
