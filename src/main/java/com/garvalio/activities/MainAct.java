/*
 * Home screen activity that lists favorite forms and form groups from the default database, opens
 * them on tap, and offers per-row and title-bar popup menus. Startup is split between onCreate
 * (database check, version prompts, upgrade state) and onResume (event bus registration,
 * diagnostics, then loading a bundled application asset, the default sample forms, or just the
 * lists). List loading is a chain: LoadFormsTask builds the favorites adapter off the main thread
 * and then starts LoadGroupsTask, which fills the groups list and limits the favorites list
 * height. Touch gestures arrive as ExpandEvent posts on the event bus while the activity is
 * resumed, and pendingTouchEvent together with clearPendingEvent tracks the row whose popup is
 * open. Opening a form or group goes through a password check first, and reordering either list
 * writes the new positions back through the order saver listeners.
 */
package com.garvalio.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.ItemListAdapter;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.common.AppUtils;
import com.garvalio.common.EventBus;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.AlarmStore;
import com.garvalio.data.BackupRestorer;
import com.garvalio.data.CursorManager;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.DatabaseAccessor;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;
import com.garvalio.dialogs.progressRx.ProgressDialog2;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.dialogs2.ErrorListDialog;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.entry.CacheRegistry;
import com.garvalio.entry.FormDataSet;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.upgrade.UpgradeManager;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;
import com.garvalio.views.popup.Tip;
import com.garvalio.views.popup.TipTrigger;

import com.squareup.otto.Subscribe;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener,
        PopupViewLayout.Dismissable {

    /**
     * Tag passed to the Log and SailUtils logging calls in this class.
     */
    private static String logTag = "SF";
    /**
     * Gates the optional debug log lines in onActivityResult, onResume and runForm; it is static,
     * so one value covers every instance.
     */
    private static boolean debugEnabled;

    /**
     * Set whenever handleVersionPrompts starts a splash or alert screen; while true, onLaidOut
     * shows no tips and the once-only web and guide alerts are not offered.
     */
    private boolean introShown;
    /**
     * True when onCreate started a version prompt, which makes onResume skip sample and list
     * loading; onActivityResult clears it, so the resume after the prompt returns does the
     * loading.
     */
    private boolean firstRunHandled;
    /**
     * Last upgrade state seen; refreshProStatus compares it with the current state so the launcher
     * icon is switched only when the state changes.
     */
    private UpgradeManager.UpgradeState licenseState;
    /**
     * The list event whose row popup is currently open; clearPendingEvent fades that row and drops
     * the reference.
     */
    private ListViewGroup.ExpandEvent pendingTouchEvent;


    /**
     * Both lists stay null until LoadGroupsTask and LoadFormsTask assign them, which is why every
     * use below checks for null first.
     */
    MaterialListView groupsList;
    MaterialListView formsList;

    /**
     * When true, the title-bar menu also offers the clear-pro entry handled as id 8.
     */
    public static boolean showProTools = false;
    /**
     * Written by the ProgressDialog2 controls and read by the worker loop of menu item 11; pause
     * makes the loop poll, and cancel also clears pause so a paused loop can reach the cancel
     * check.
     */
    boolean progressPaused;
    boolean progressCancelled;

    /**
     * Passed as the removal callback of row popups and also run at the start of each list event,
     * so the previous row is faded before a new event is handled; the null check makes a second
     * run do nothing.
     */
    private Runnable clearPendingEvent = new Runnable() {
        @Override
        public void run() {
            if (pendingTouchEvent != null) {

                pendingTouchEvent.getGroup().fadeIfActive();
                pendingTouchEvent = null;
            }

        }
    };

    /**
     * Called once the popup layout has been laid out; tips are only considered when no intro
     * screen was started in this session, and the favorites height limit is applied at the end.
     */
    @Override
    public void onLaidOut(PopupViewLayout pwl) {

        if (!introShown) {
            // PICK_GROUP is the first tip; GROUP_MOVE is only considered on layouts where showOnce
            // does not report true for PICK_GROUP.
            boolean showTip = Tip.PICK_GROUP.showOnce(this);
            if (showTip) {


                // With a bundled application asset present, every tip is marked seen and the
                // method returns here, skipping the height limit below.
                if (!TextUtils.isEmpty(findBundledApp())) {
                    Tip.markAllSeen(this);
                    return;
                }

                // The tip points at the layout centre, e.g. a 1080 by 1920 layout anchors it at
                // 540, 960.
                pwl.showTip(Tip.PICK_GROUP, pwl.getWidth() / 2, pwl.getHeight() / 2, BasePopup.ArrowPosition.BOTTOM, this);

            } else if (!Tip.GROUP_MOVE.isSeen(this)) {
                // Each layout raises the stored count; counts 1 to 4 do nothing, and count 5 marks
                // the tip seen and shows it, so isSeen keeps it from being counted or shown again.
                int dropCount = Tip.GROUP_MOVE.incrementShowCount(this);
                if (dropCount > 4) {
                    Tip.GROUP_MOVE.setSeen(this, true);
                    pwl.showTip(Tip.GROUP_MOVE, pwl.getWidth() / 2, pwl.getHeight() / 2, BasePopup.ArrowPosition.BOTTOM, this);
                }

            }
        }
        // Re-applied on each layout so the favorites list follows the current layout height.
        limitListHeight();
    }

    /**
     * Request 100 only logs and returns early, leaving firstRunHandled unchanged. Request 102 is
     * the plus-source form picker started from menu item 15; its result carries a GroupAccess that
     * shareGroup copies into the default database after confirmation. Any other request code, such
     * as the 101 used by the version prompts, falls through to clear firstRunHandled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 100:

                if (debugEnabled) {
                    Log.d(logTag, "onActivityResult PURCHASE_PRO_UPGRADE");
                }
                return;
            case 102:
                if (resultCode == RESULT_OK) {
                    // The password check uses the password of the returned GroupAccess. When it is
                    // empty, a plain yes/no confirmation is shown instead.
                    final GroupAccess access = data.getParcelableExtra("groupAccess");
                    DatabaseAccessor gstore = GroupStore.create(access.sysAccess);
                    try {
                        String password = access.password;
                        // A non-empty password on the returned access requires it to be entered
                        // before the copy starts; an empty one gets a plain yes/no confirmation
                        // with the group name.
                        if (!TextUtils.isEmpty(password)) {
                            EnterPasswordDlg dlg = new EnterPasswordDlg(MainAct.this, password,
                                    (b) -> shareGroup(access));
                            dlg.show();
                        } else {
                            YesNoDialog confirmDlg = new YesNoDialog(MainAct.this);
                            confirmDlg.setTitleRes(ResourceIds.copyGroupTitle);
                            confirmDlg.setMessage(getString(ResourceIds.copyThisGroup, access.name));
                            confirmDlg.setOkCallback(() -> shareGroup(access));
                            confirmDlg.show();
                        }
                    } finally {
                        gstore.release();
                    }

                }
                break;


        }

        if (debugEnabled) {
            Log.d(logTag, "MainAct onActivityResult");
        }
        // Cleared so the next onResume runs the sample or list loading, e.g. after the first-run
        // splash closes.
        firstRunHandled = false;
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * isPopupShowing dismisses any open popups and reports whether there were any, so a back press
     * with a popup open only closes it; otherwise both lists reset their scroll state before the
     * default back handling.
     */
    @Override
    public void onBackPressed() {

        if (isPopupShowing()) {
            return;
        }

        if (formsList != null) {
            formsList.resetScrollState();
        }

        if (groupsList != null) {
            groupsList.resetScrollState();
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        PopupViewLayout pwl = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        pwl.clearLayoutDispatched();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up formats, alarms and storage, checks the default database, wires the back control,
     * runs version prompts and checks the upgrade state; the list loading itself happens in
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.main_act);


        // These run before the database check, so they take effect even when the activity finishes
        // below.
        EntryFormat.initDateFormats(MainAct.this);
        AlarmStore.scheduleNext(MainAct.this);

        SailUtils.externalDir("garvalio");

        // Without a default database nothing below can work, so an error message is shown and the
        // activity finishes before any view wiring.
        if (!DatabaseManager.getInstance().hasDefaultDatabase()) {

            AlertAct.showMessage(MainAct.this, ResourceIds.databaseError, ResourceIds.invalidVersion);
            finish();
            return;
        }

        // A FormStore is created only to reopen the default holder; finally releases it even when
        // reopen throws.
        DatabaseAccessor fstore = null;
        try {
            fstore = new FormStore(DatabaseManager.getInstance().getSource());
            fstore.reopen(DatabaseManager.getInstance().defaultHolder());
        } finally {
            if (fstore != null) {
                fstore.release();
            }
        }

        // The back control closes open popups first and only finishes the activity when none were
        // open.
        View back = findViewById(ViewIds.actionBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPopupShowing()) {
                    return;
                }

                closeLists();

            }
        });

        // The same preference file holds the "Version", "Samples", "ShownWeb" and "ShownProGuide"
        // keys used across this activity.
        final SharedPreferences prefs = getSharedPreferences("sailform_prefs", MODE_PRIVATE);

        PackageManager packageManager = getPackageManager();
        // The installed version code and name drive handleVersionPrompts; if the package lookup
        // fails, the prompts are skipped and firstRunHandled stays false.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            if (handleVersionPrompts(prefs, packageInfo.versionCode, packageInfo.versionName)) {
                firstRunHandled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        // Snapshot taken before any upgrade check so refreshProStatus can detect a later change.
        licenseState = UpgradeManager.getUpgradeState();

        // Only editions that require an upgrade run the check; its callback refreshes the icon and
        // title image once the check completes.
        if (AppUtils.getAppType(this).requiresUpgrade()) {

            UpgradeManager.checkAndSetUpgrade(this, new Runnable() {
                @Override
                public void run() {

                    refreshProStatus();
                }
            });
        }


    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so onViewEvent only receives events while the
        // activity is resumed.
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        if (debugEnabled) {
            Log.d(logTag, "onResume");
        }
        super.onResume();
        EventBus.getInstance().register(this);

        // Cached forms are dropped on every resume, so later loads read them from the database
        // again.
        FormManager.getInstance().clearCache();

        DatabaseManager.getInstance().logOpenDatabases("MAINACT onResume");
        CacheRegistry.getInstance().logLost(logTag);

        // In diagnostics mode outside test mode, a dialog lists open databases and lost cache
        // entries. With lost entries, the open-database report (when not null) comes first and
        // each entry follows on its own line; with none, only that report is shown, and no dialog
        // appears when it is null too.
        if (((ScannerView) this.getApplication()).isDiagnosticsEnabled()) {
            if (!((ScannerView) this.getApplication()).isTestMode()) {
                ArrayList<String> dump = new ArrayList<String>();
                CacheRegistry.getInstance().listLost(dump);
                String openRpt = DatabaseManager.getInstance().describeAllOpen();
                String reported;

                if (!dump.isEmpty()) {
                    StringBuilder built = new StringBuilder();
                    if (openRpt != null) {
                        built.append(openRpt);
                    }
                    for (String line : dump) {
                        built.append(line);
                        built.append('\n');
                    }
                    reported = built.toString();
                } else {
                    reported = openRpt;
                }

                if (reported != null) {
                    new AlertDialog.Builder(MainAct.this)
                            .setTitle("OPEN DBS/LOCKED CACHES")
                            .setMessage(reported)
                            .show();
                }
            }
        }
        CursorManager.getInstance().logStatus();
        refreshProStatus();

        // The title image depends on edition and upgrade state, so it is set again on every
        // resume.
        ImageView img =  (ImageView) findViewById(ViewIds.garvalio_image);
        img.setImageResource(AppUtils.getTitleBarImage(this));

        // Test mode reloads the lists on each resume. Otherwise loading runs only when onCreate
        // did not start a version prompt, and a bundled application asset takes precedence over
        // the default sample forms.
        if (((ScannerView) this.getApplication()).isTestMode()) {
            new LoadFormsTask().execute();
        } else if (!firstRunHandled) {

            final SharedPreferences prefs = getSharedPreferences("sailform_prefs", MODE_PRIVATE);
            String appFile = findBundledApp();
            if (!TextUtils.isEmpty(appFile)) {


                loadSampleApp(prefs, appFile);
            } else {
                loadSampleForms(prefs);
            }
        }

    }

    /**
     * Builds the main menu for the title bar; the ids given to addMenuItem below select the cases
     * of the switch, and which items are added depends on test mode, the edition and showProTools.
     */
    public void onTitlebarMenuClick(View v) {

        showPopup(TipTrigger.MAIN_MENU);
        final PopupViewLayout pwl = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        MenuPopup popup = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP,
                new BasePopup.PopupCallback() {
                    @Override
                    public void onSelected(Popup p, int id, boolean shiftTap) {
                        switch (id) {
                            case 1:

                                // New group: opens the group screen for the default source with no
                                // group guid.
                                Intent intent = FormGroupAct.createIntent(MainAct.this, DatabaseManager.getInstance().getSource(), null);

                                startActivity(intent);


                                pwl.dismissPopup(p.getPopupId());
                                break;

                            case 2:
                                intent = PickFileAct.createGroupBackupIntent(MainAct.this, DatabaseManager.getInstance().getSource());
                                startActivity(intent);
                                pwl.dismissPopup(p.getPopupId());
                                break;
                            case 3:
                                intent = PickSampleAct.createSystemsIntent(MainAct.this, DatabaseManager.getInstance().getSource());
                                startActivity(intent);
                                pwl.dismissPopup(p.getPopupId());
                                break;
                            case 4:
                                // Resetting tips lets onLaidOut show them again on later layouts.
                                Tip.resetAll(MainAct.this);
                                pwl.dismissPopup(p.getPopupId());
                                break;

                            case 5:
                                // About screen: the header resource depends on whether the edition
                                // is upgraded plus, and the version name is attached when the
                                // package lookup succeeds.
                                intent = new Intent(MainAct.this, SplashAct.class);
                                if (AppUtils.getAppType(MainAct.this).isUpgradedPlus()) {
                                    intent.putExtra("header", new int[]{ResourceIds.splashProUpgrade});
                                } else {
                                    intent.putExtra("header", new int[]{ResourceIds.splash});
                                }

                                PackageManager packageManager = getPackageManager();
                                try {
                                    PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                    intent.putExtra("com.garvalio.version", packageInfo.versionName);
                                } catch (PackageManager.NameNotFoundException e) {

                                }

                                startActivity(intent);
                                pwl.dismissPopup(p.getPopupId());
                                break;

                            case 6:
                                // Exit finishes the activity through closeLists, so this case does
                                // not dismiss the popup separately.
                                closeLists();

                                break;
                            case 7:
                                pwl.dismissPopup(p.getPopupId());
                                UpgradeManager.openProUpgrade(MainAct.this);
                                break;

                            case 8:
                                // After verification the upgrade state is set to disabled and
                                // "ShownProGuide" is removed, so markShownOnce will offer the pro
                                // guide alert again; refreshProStatus then switches the icon if
                                // the state changed.
                                UpgradeManager.verifyUpgrade(MainAct.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        UpgradeManager.setUpgradeState(MainAct.this, UpgradeManager.UpgradeState.DISABLED);
                                        SharedPreferences prefs = getSharedPreferences("sailform_prefs", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.remove("ShownProGuide");
                                        editor.commit();
                                        refreshProStatus();
                                    }
                                });

                                pwl.dismissPopup(p.getPopupId());
                                break;

                            case 11:

                               // Progress demo: the dialog's pause, resume and cancel controls
                               // only flip the shared flags, and a worker thread feeds events to
                               // the outer and inner progress subjects.
                               ProgressDialog2 dlg=  new ProgressDialog2(MainAct.this, true, new ProgressDialog2.ProgressControl() {
                                    @Override
                                    public void pause() {

                                        progressPaused=true;

                                    }

                                    @Override
                                    public void resume() {
                                        progressPaused=false;

                                    }

                                    @Override
                                    public void cancel() {
                                        progressCancelled=true;
                                        progressPaused=false;

                                    }
                                });
                               dlg.setMessage("Processing:<br><b>PROCESSING</b><p>Please Wait...");
                               dlg.setTitleText("Processing List");

                               BehaviorSubject eventObs = dlg.observeEvents();
                            // Both flags are reset before the worker starts, so a cancel from an
                            // earlier run does not stop this one.
                            progressCancelled=false;
                                progressPaused=false;


                                BehaviorSubject innerObs = dlg.observeProgress("Test",null);

                                ThreadManager.getInstance().execute(() -> {

                                    eventObs.onNext(ProgressEvent.SHOW);
                                    eventObs.onNext(new ProgressEvent(5, 100));
                                    ProgressEvent increment = new ProgressEvent(4);
                                    eventObs.onNext(increment);
                                    try {

                                        // 100 outer steps of about 100 ms each; while paused the
                                        // loop polls every 100 ms, and a cancel leaves the loop
                                        // early. On i equal to 0, 10, up to 90 (ten times) the
                                        // inner progress runs 100 sub-steps of 10 ms, each
                                        // labelled like "20 Count 7".
                                        for (int i = 0; i < 100; i++) {
                                            while (progressPaused) {
                                                Thread.sleep(100);
                                            }

                                            if (progressCancelled) {
                                                break;
                                            }

                                            eventObs.onNext(increment);
                                            Thread.sleep(100);
                                            if (i%10==0){
                                                innerObs.onNext(ProgressEvent.SHOW);
                                                innerObs.onNext(new ProgressEvent(5, 100));
                                                for (int j = 0; j < 100; j++) {
                                                    innerObs.onNext(increment);
                                                    Thread.sleep(10);
                                                    innerObs.onNext(new ProgressEvent(6,String.valueOf(i)+" Count "+j));

                                                }
                                                innerObs.onNext(new ProgressEvent(2));
                                            }

                                        }


                                        // Sent after the loop whether it ran to the end or stopped
                                        // on cancel.
                                        eventObs.onNext(new ProgressEvent(0, (Runnable) null, (List) null));
                                    } catch (InterruptedException iex) {
                                        iex.printStackTrace();
                                    }

                                });

                                break;

                            case 13:
                                intent = new Intent();
                                intent.setClassName("com.garvalio.plus", "com.garvalio.plus.activities.SFDBLoad");
                                startActivity(intent);
                                break;

                            case 14:
                                pwl.dismissPopup(p.getPopupId());
                                DatabaseManager.getInstance().defaultHolder().exportDatabase(MainAct.this);
                                break;

                            case 15:
                                pwl.dismissPopup(p.getPopupId());
                                // The form picker reads the plus source; its result returns to
                                // onActivityResult with request 102.
                                intent = PickFormAct.createIntent(MainAct.this, DatabaseManager.createPlusSource());
                                intent.putExtra("pickFromPlus", true);
                                startActivityForResult(intent, 102);
                                break;

                            case 16:
                                pwl.dismissPopup(p.getPopupId());
                                intent = PickSampleAct.createTestGroupsIntent(MainAct.this, DatabaseManager.getInstance().getSource());
                                startActivity(intent);
                                break;

                        }
                    }
                });

        // Items appear in the order added: test groups only in test mode, the pro upgrade only for
        // editions that allow planning, and clear-pro only when showProTools is set.
        popup.addMenuItem(this, 1, DrawableIds.add_sm, ResourceIds.newGroup, true);
        popup.addMenuItem(this, 3, -1, ResourceIds.proSamples, true);
        if (((ScannerView) this.getApplication()).isTestMode()) {
            popup.addMenuItem(this, 16, -1, ResourceIds.testGroups, true);
        }

        popup.addMenuItem(this, 4, -1, ResourceIds.resetTips, true);
        popup.addMenuItem(this, 2, DrawableIds.ic_restore_sm, ResourceIds.loadBackupSys, true);
        if (AppUtils.getAppType(this).allowsPlanning) {
            popup.addMenuItem(this, 7, -1, ResourceIds.enablePro, true);
        }

        popup.addMenuItem(this, 5, -1, ResourceIds.about, true);
        popup.addMenuItem(this, 6, DrawableIds.back_sm, ResourceIds.exit, true);
        if (showProTools) {
            popup.addMenuItem(this, 8, -1, ResourceIds.clearPro, true);
        }

        // The menu is anchored at the horizontal centre and bottom edge of the tapped view, in
        // screen coordinates.
        Rect vrect = SailUtils.getScreenRect(v);
        pwl.showPopupAt(popup, vrect.centerX(), vrect.bottom, true);

    }

    /**
     * Receives list gestures from the event bus: long press and finished double tap open a row
     * popup, a finished single tap opens the form or group, and dragging closes popups.
     */
    @Subscribe
    public void onViewEvent(ListViewGroup.ExpandEvent event) {

        // Fades the row of the previous event before this one is handled.
        clearPendingEvent.run();

        switch (event.getAction()) {
            case LONG_PRESS:


                // A long press starts a drag on the list that raised it and then, with no break,
                // shows the same row popup as a finished double tap.
                MaterialListView list = (MaterialListView) event.getView();
                list.startDrag(event);

                // falls through to show the item popup
            case DOUBLE_TAP_FINISH:


                // Kept so clearPendingEvent, passed as the popup removal callback, can fade this
                // row when the popup goes away.
                pendingTouchEvent = event;

                if (event.getView() == formsList) {
                    showPopup(TipTrigger.MAIN_LONGPRESS);
                    showFormPopup(event.getGroup(), event.getX(), event.getY(), false, clearPendingEvent);
                }
                if (event.getView() == groupsList) {
                    showPopup(TipTrigger.MAIN_LONGPRESS);
                    showGroupPopup(event.getGroup(), event.getX(), event.getY(), clearPendingEvent);
                }
                break;

            case SINGLE_TAP_FINISH:


                // Taps on views whose tag is not a list item open nothing.
                Object tag = event.getGroup().getTag();
                if (!(tag instanceof ItemListAdapter.ListItem)) {
                    break;
                }

                showPopup(TipTrigger.MAIN_PICK);

                // The row can consume the tap itself, in which case nothing is opened.
                if (event.getGroup().handleTap(event)) {
                    break;
                }

                ItemListAdapter.ListItem item = (ItemListAdapter.ListItem) tag;
                if (event.getView() == formsList) {

                    // The subtitle holds the form guid; createFormsAdapter fills it from cursor
                    // column 1.
                    openFormById(item.getSubtitle());
                }

                if (event.getView() == groupsList) {

                    // A tapped group is run in MainRunAct after any password check, while
                    // formClickListener and the popup's edit item open FormGroupAct instead.
                    String groupGuid = item.getSubtitle();
                    GroupAccess access = DatabaseManager.getInstance().getSource().makeGroupAccess(groupGuid);
                    if (access != null) {
                        EnterPasswordDlg.showIfProtected(this, access, new EnterPasswordDlg.OnPasswordEnteredListener() {
                            @Override
                            public void onResult(boolean rc) {
                                if (rc) {
                                    openGroupRun(access);

                                }

                            }
                        });
                    }

                }

                break;

            case DRAGGING:


                // Called only for its side effect of dismissing any open popup once dragging
                // begins.
                isPopupShowing();
                break;

            default:
                break;
        }

    }

    /**
     * Locks the record set under the label "FormRunAct" and wraps it in a CommandExecuter with
     * no-op context and progress hooks; runForm then executes the returned executor.
     */
    public CommandExecuter buildRunForm(GroupContext context, FormDataSet fds, List<CommandGroup> groups, boolean inputOpen) {


        fds.tryLock(context, "FormRunAct");

        CommandExecuter exec = new CommandExecuter(context, fds.getForm(),
                CommandExecuter.NO_OP_CONTEXT, groups, -1, inputOpen, true, false,
                CommandExecuter.NO_OP_PROGRESS, null);

        return exec;


    }

    /**
     * Results are delivered on the main thread and logged when debugging is on. Errors are only
     * logged; on completion the executor's messages are shown in an ErrorListDialog, and nothing
     * is shown when they are null or empty.
     */
    public void runForm(CommandExecuter exec, boolean isInitial) {


        exec.execute(false, isInitial)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<CommandResult>() {
                    @Override
                    public void call(CommandResult rslt) {
                        if (debugEnabled) {
                            SailUtils.logThread(logTag, "  FormRunAct " + rslt);
                        }
                    }
                })
                .subscribe(new Subscriber<CommandResult>() {


                    @Override
                    public void onNext(CommandResult rslt) {


                    }


                    @Override
                    public void onError(Throwable e) {
                        SailUtils.logError(logTag, e);
                    }

                    @Override
                    public void onCompleted() {
                        List<String> errs = exec.getMessages();
                        if ((errs == null) || (errs.size() < 1)) {
                            return;
                        }

                        ErrorListDialog dlog = new ErrorListDialog(MainAct.this, ResourceIds.commandErrors, -1, -1, ResourceIds.cmdErrorsOccured,
                                errs);
                        dlog.show();


                    }
                });

    }

    /**
     * Null commands, or commands that parse to no groups, launch nothing. Otherwise the form is
     * loaded asynchronously, and on the main thread its record is opened fully with a fresh error
     * list and the command groups run as a non-initial pass.
     */
    private void launchForm(GroupContext context, FormAccess formAccess, JSONObject cmds) {
        if (cmds == null) {
            return;
        }

        List<CommandGroup> groups = CommandFactory.parseCommandObject(context, cmds);
        if (groups != null) {
            FormManager.getInstance().loadAsyncWithCallback(context, formAccess.formAccess, FormManager.ShowMode.SHOW)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LoggingSubscriber<FormDb>() {
                        @Override
                        public void onNext(FormDb formDb) {
                            FormDataSet fds = formDb.openRecord(context, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS,
                                    new ArrayList<>(), "MainAct.doLaunch");
                            runForm(buildRunForm(context, fds, groups, false), false);
                        }
                    });
        }
    }

    /**
     * Copies a group from another source into the default database through a private temporary zip
     * named "tempGroup": the backup helper writes it, then importTempGroup reads it back and
     * deletes it. The progress dialog stays up across both steps and is dismissed by whichever
     * step ends the flow.
     */
    private void shareGroup(GroupAccess access) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(ResourceIds.transferringGroup),
                getString(ResourceIds.pleaseWait), true);

        ZipOutputStream stream;
        try {
            stream = new ZipOutputStream(new BufferedOutputStream(openFileOutput("tempGroup", MODE_PRIVATE)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        // An empty error string means the backup succeeded; a non-empty one dismisses the dialog
        // and shows the message on the UI thread.
        GroupBackupHelper.backupGroupWithDialog(new GroupContext(this, access), stream, "tempGroup").subscribe(new Action1<String>() {
            @Override
            public void call(String error) {
                if (TextUtils.isEmpty(error)) {
                    importTempGroup("tempGroup", progressDialog);
                } else {
                    MainAct.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            ((ScannerView) getApplication()).showMessage(error, 1);
                        }
                    });
                }
            }
        }, e -> {
            // An error from the backup stream dismisses the dialog and reports it as a backup
            // error.
            progressDialog.dismiss();
            AlertAct.showError(MainAct.this, ResourceIds.backupGroupError, e);
        }, () -> {
        });
    }

    /**
     * The name is handed to the restorer as the group name, while the file read is the fixed
     * "tempGroup". Both completion and error close the stream and delete the file; onNext shows
     * the restore errors as a list, or a success message when there are none.
     */
    private void importTempGroup(String name, final ProgressDialog progressDialog) {
        try {
            final InputStream in = openFileInput("tempGroup");
            new BackupRestorer(this, DatabaseManager.getInstance().getSource(), in, progressDialog, true, name, null)
                    .createGroup()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<ArrayList<String>>() {
                        @Override
                        public void onError(Throwable e) {
                            progressDialog.dismiss();
                            AlertAct.showError(MainAct.this, ResourceIds.loadErrors, e);
                            try {
                                in.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            deleteFile("tempGroup");
                        }

                        @Override
                        public void onCompleted() {
                            progressDialog.dismiss();
                            try {
                                in.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            deleteFile("tempGroup");
                        }

                        @Override
                        public void onNext(ArrayList<String> errors) {
                            if (errors.size() > 0) {
                                AlertAct.showList(MainAct.this, ResourceIds.loadErrors, errors);
                            } else {
                                AlertAct.showMessage(MainAct.this, ResourceIds.importCompletedTitle,
                                        ResourceIds.importCompletedMessage);
                            }
                        }
                    });
        } catch (FileNotFoundException e) {
            // A missing temporary file cancels the dialog and reports the load as failed.
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            AlertAct.showMessageText(this, ResourceIds.importFailedTitle, getString(ResourceIds.failedLoadingGroup));
        }
    }

    /**
     * Restores the bundled application asset once in the background and then tries to open its
     * first front-page form; the "Samples" flag also guards loadSampleForms, so the two loaders
     * share it.
     */
    private void loadSampleApp(SharedPreferences prefs, final String appFile) {

        // The flag is committed before the load starts, so the bundled application is restored at
        // most once. It is cleared again if the asset cannot be read, so a later resume retries.
        if (!prefs.getBoolean("Samples", false)) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("Samples", true);
            ed.commit();

            final ProgressDialog progressDialog = ProgressDialog.show(this,
                    "Loading " + appFile,
                    getString(ResourceIds.pleaseWait), true);

            // The restore runs on a worker thread; dismissing the dialog and opening the form go
            // back to the main thread because they touch the UI.
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        InputStream in = getAssets().open("application/" + appFile);
                        BackupRestorer.restore(MainAct.this, DatabaseManager.getInstance().getSource(), in, appFile);
                        MainAct.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                tryOpenFirstGroup();


                            }
                        });

                    } catch (IOException ignored) {
                        prefs.edit().putBoolean("Samples", false).commit();
                        MainAct.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                    }

                }
            });


        }
        // Runs on every call, also right after the background restore has only been started; when
        // a front-page form already exists, it is opened and this activity finishes.
        tryOpenFirstGroup();

    }

    /**
     * Opens the first row of the front-page query as a form and finishes this activity, returning
     * true; an empty result returns false with nothing opened. A database error shows a message
     * and finishes the activity, and the cursor and store are released in every case.
     */
    private boolean tryOpenFirstGroup() {


        FormStore fstore = null;
        Cursor fcursor = null;
        try {
            fstore = new FormStore(DatabaseManager.getInstance().getSource());

            fcursor = fstore.queryFrontPage();
            if (fcursor != null && fcursor.moveToFirst()) {
                // Column 1 holds the form guid, the same value createFormsAdapter stores as the
                // row subtitle.
                openFormById(fcursor.getString(1));

                finish();
                return true;
            }

            return false;
        } catch (SQLiteException ex) {

            AlertAct.showMessageText(MainAct.this, ResourceIds.databaseError, getString(ResourceIds.databaseErrorMessage, ex.getMessage()));
            finish();
        } finally {
            if (fcursor != null) {
                fcursor.close();
            }
            if (fstore != null) {
                fstore.release();
            }

        }
        return false;
    }

    /**
     * On the first call this marks "Samples" and four related sample keys true together, loads the
     * default forms on a worker thread and then reloads the lists; later calls only reload the
     * lists.
     */
    private void loadSampleForms(final SharedPreferences prefs) {

        if (!prefs.getBoolean("Samples", false)) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("Samples", true);
            ed.putBoolean("MathSamples", true);
            ed.putBoolean("PictureSamples", true);
            ed.putBoolean("MathInitSamples", true);
            ed.putBoolean("ProSamples1", true);
            ed.commit();


            // The dialog stays up while every default asset is restored.
            final ProgressDialog progressDialog = ProgressDialog.show(MainAct.this, "Loading Sample Forms", "Please Wait about a minute...", true);
            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadDefaultForms();

                    MainAct.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Runs on the main thread after loading, so the new forms appear in
                            // the lists.
                            new LoadFormsTask().execute();

                        }
                    });

                }
            });

        } else {
            new LoadFormsTask().execute();
        }


    }



    /**
     * In test mode nothing is restored. Otherwise each entry listed under the assets folder
     * "defaults" is restored with its own file name as the sample name, e.g. entry x is read from
     * "defaults/x"; a failure to list the folder loads nothing.
     */
    private void loadDefaultForms() {
        AssetManager assetManager = getAssets();
        try {

            if (!((ScannerView) this.getApplication()).isTestMode()) {
                String[] names = assetManager.list("defaults");

                for (String name : names) {
                    loadAssetFile("defaults/" + name, name);
                }
            }


        } catch (IOException ignore) {

        }
    }

    /**
     * A failure on one file is only logged, so the remaining default files still load.
     */
    private void loadAssetFile(String name, String sampleName) {

        try {

            InputStream stream = getAssets().open(name);

            BackupRestorer.restore(MainAct.this, DatabaseManager.getInstance().getSource(), stream, sampleName);

        } catch (IOException e) {
            Log.d(logTag, "loadDefaultSystem " + e.getMessage());
        }
    }

    /**
     * Builds the favorites adapter on a background thread, then on the main thread shows or hides
     * the favorites list and starts LoadGroupsTask.
     */
    private class LoadFormsTask extends AsyncTask<Void, Void, ItemListAdapter> {


        @Override
        protected ItemListAdapter doInBackground(Void... voids) {
            DatabaseManager.getInstance().defaultHolder().logOpenDatabases("MAINACT LoadForms LoadFavoritesAdapter");


            return createFormsAdapter();
        }

        @Override
        protected void onPostExecute(ItemListAdapter adapter) {
            DatabaseManager.getInstance().defaultHolder().logOpenDatabases("MAINACT LoadForms onPostExecute");

            // A null adapter means no front-page rows or a failed query; the favorites list and
            // both headers are then hidden.
            if (adapter != null) {

                formsList = (MaterialListView) findViewById(ViewIds.formslistview);
                formsList.setVisibility(View.VISIBLE);
                formsList.setItemsCanFocus(true);

                formsList.setAdapter(adapter);


                findViewById(ViewIds.favoritesName).setVisibility(View.VISIBLE);
                findViewById(ViewIds.groupsName).setVisibility(View.VISIBLE);
            } else {

                findViewById(ViewIds.formslistview).setVisibility(View.GONE);
                findViewById(ViewIds.favoritesName).setVisibility(View.GONE);
                findViewById(ViewIds.groupsName).setVisibility(View.GONE);
            }

            // The groups are reloaded after every forms load, so both lists refresh together, e.g.
            // after a group delete or a favorite removal.
            new LoadGroupsTask().execute();


        }
    }


    /**
     * Builds one row per front-page form: title from column 3, guid as subtitle from column 1, id
     * from column 0. Returns null for a null or empty cursor and for a database error; row clicks
     * go to formPopupClick and reordering to formOrderSaver.
     */
    private ItemListAdapter createFormsAdapter() {

        FormStore fstore = null;
        Cursor fcursor = null;
        try {
            fstore = new FormStore(DatabaseManager.getInstance().getSource());

            fcursor = fstore.queryFrontPage();


            if (fcursor != null && fcursor.getCount() > 0) {
                // The array is sized from the row count, and the fresh cursor sits before the
                // first row, so moveToNext visits each row once.
                ItemListAdapter.ListItem[] items = new ItemListAdapter.ListItem[fcursor.getCount()];
                int i = 0;
                while (fcursor.moveToNext()) {


                    ItemListAdapter.ListItem item = new ItemListAdapter.ListItem(fcursor.getString(3), -1, fcursor.getString(1),
                            fcursor.getLong(0), FormStore.getIconResFromCursor(fcursor), true);

                    items[i++] = item;
                }
                return new ItemListAdapter(this, items, -1, formPopupClick, ItemListAdapter.defaultClickListener, formOrderSaver);


            }

            return null;
        } catch (SQLiteException ex) {
            //ignore
        } finally {
            if (fcursor != null) {
                fcursor.close();
            }
            if (fstore != null) {
                fstore.release();
            }
        }

        return null;

    }



    /**
     * Builds the groups adapter on a background thread, then on the main thread installs it,
     * limits the favorites height and clears the form cache.
     */
    private class LoadGroupsTask extends AsyncTask<Void, Void, ItemListAdapter> {


        @Override
        protected ItemListAdapter doInBackground(Void... voids) {
            DatabaseManager.getInstance().logOpenDatabases("MAINACT LoadGroups loadGroupsAdapter");


            return createGroupsAdapter();
        }

        @Override
        protected void onPostExecute(ItemListAdapter adapter) {
            // A null adapter only comes from a database error; the activity finishes, but the rest
            // of this method still runs.
            if (adapter == null) {
                AlertAct.showMessageText(MainAct.this, ResourceIds.databaseError, getString(ResourceIds.databaseErrorMessage, "No Groups Adapter"));
                finish();
            }

            if (adapter != null) {

                groupsList = (MaterialListView) findViewById(ViewIds.groupListview);
                groupsList.setItemsCanFocus(true);
                groupsList.setAdapter(adapter);


            }
            limitListHeight();
            DatabaseManager.getInstance().logOpenDatabases("MAINACT LoadGroups onPostExecute");

            FormManager.getInstance().clearCache();
            CursorManager.getInstance().logStatus();


        }
    }

    /**
     * Builds one row per group: title from column 2, guid as subtitle from column 1, id from
     * column 0. A null cursor yields an empty adapter, so null is returned only after a database
     * error.
     */
    private ItemListAdapter createGroupsAdapter() {

        GroupStore gstore = null;
        Cursor gcursor = null;
        try {
            gstore = GroupStore.create(DatabaseManager.getInstance().getSource());

            gcursor = gstore.queryAll();


            if (gcursor != null) {
                ItemListAdapter.ListItem[] gitems = new ItemListAdapter.ListItem[gcursor.getCount()];

                int i = 0;
                while (gcursor.moveToNext()) {


                    ItemListAdapter.ListItem group = new ItemListAdapter.ListItem(
                            gcursor.getString(2), -1, gcursor.getString(1),
                            gcursor.getLong(0), GroupStore.getIconResFromCursor(gcursor), false);

                    gitems[i++] = group;
                }
                return new ItemListAdapter(this, gitems, -1, formClickListener, ItemListAdapter.defaultClickListener, groupOrderSaver);


            } else {
                return new ItemListAdapter(this, new ItemListAdapter.ListItem[]{}, -1, formClickListener, ItemListAdapter.defaultClickListener, groupOrderSaver);
            }


        } catch (SQLiteException ex) {
            //ignore
        } finally {
            if (gcursor != null) {
                gcursor.close();
            }
            if (gstore != null) {
                gstore.release();
            }
        }

        return null;

    }

    /**
     * Caps the favorites list at 40 percent of the layout height, e.g. 1920 pixels gives 768; it
     * does nothing until LoadFormsTask has set the list.
     */
    private void limitListHeight() {
        if (formsList != null) {
            PopupViewLayout pwl = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
            int height = pwl.getHeight();
            formsList.setMaxHeight((int) (height * 0.40f));
        }
    }

    /**
     * Click on a favorite row: forms with launch commands open directly, others get a popup
     * anchored at the row's right edge with no removal callback.
     */
    private View.OnClickListener formPopupClick = (v) -> showFormPopup(v, v.getRight(), v.getTop(), true, null);



    /**
     * Shows the options popup for a favorite form, or opens the form when openDefault is set and
     * it launches commands; a guid with no matching form does nothing.
     */
    private void showFormPopup(View v, int offX, int offY, boolean openDefault, Runnable onRemove) {

        ItemListAdapter.ListItem item = (ItemListAdapter.ListItem) v.getTag();
        String formGuid = item.getSubtitle();

        FormAccess form = DatabaseManager.getInstance().getSource().openAccess(formGuid);
        if (form != null) {

            // True when the form launches stored commands instead of a form or list screen.
            final boolean isPick = FormStore.hasLaunchCmdsFlag(form);
            if (openDefault && isPick) {
                openFormById(formGuid);
            } else {

                final PopupViewLayout pwl = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);

                Rect vrect = SailUtils.getScreenRect(v);
                MenuPopup popup = new MenuPopup(this, "Other", BasePopup.ArrowPosition.TOP,
                        new BasePopup.PopupCallback() {
                            @Override
                            public void onSelected(Popup p, int id, boolean shiftTap) {

                                switch (id) {

                                    case 1:
                                        // Removing the favorite reloads both lists so the row
                                        // disappears.
                                        FormStore.updateFavoritePw(form, false, null);

                                        new LoadFormsTask().execute();
                                        pwl.dismissPopup(p.getPopupId());
                                        break;

                                    case 5:
                                        FormStore.setLaunchModeAsync(form, FormStore.LaunchMode.LAUNCH_FORM);
                                        pwl.dismissPopup(p.getPopupId());
                                        break;
                                    case 6:
                                        FormStore.setLaunchModeAsync(form, FormStore.LaunchMode.LAUNCH_LIST);
                                        pwl.dismissPopup(p.getPopupId());
                                        break;
                                }
                            }
                        });

                popup.addMenuItem(this, 1, DrawableIds.ic_favorite_off, ResourceIds.removeFavorite, true);

                // The show-form item gets true only when the form neither launches commands nor
                // has this flag, and the entries-list item only when it has the flag, so each item
                // offered switches to the launch mode not in use.
                boolean entries = FormStore.hasShowFormFlag(form);
                popup.addMenuItem(this, 5, DrawableIds.ic_form_sm, ResourceIds.showForm, (!isPick && !entries));
                popup.addMenuItem(this, 6, DrawableIds.ic_list_sm, ResourceIds.showEntriesList, (!isPick && entries));


                // The popup is anchored at offX, pointerOffset pixels above the bottom of the row.
                pwl.showPopupAt(popup, offX, vrect.bottom - getResources().getDimensionPixelSize(DimenIds.pointerOffset), true);
                // For long presses this is clearPendingEvent, so removing the popup fades the row.
                popup.setNotifyRemoved(onRemove);


            }

        }
    }

    /**
     * Opens FormGroupAct for the group's own source and guid.
     */
    final void openGroup(GroupAccess access) {
        Intent intent = FormGroupAct.createIntent(this, access.sysAccess, access.guid);
        startActivity(intent);
    }

    /**
     * Runs the group in MainRunAct under its stored title.
     */
    private void openGroupRun(GroupAccess access) {

        Intent intent = MainRunAct.createIntent(this, access, GroupStore.getTitle(access));
        startActivity(intent);
    }





    /**
     * Forms with launch commands run them through launchForm; otherwise the show-form flag picks
     * FormRunAct without a record, and its absence picks FormListChartAct.
     */
    private void openForm(FormAccess formAccess) {
        GroupContext gc = new GroupContext(this, formAccess);
        if (FormStore.hasLaunchCmdsFlag(formAccess)) {

            JSONObject cmds = FormStore.getFavoriteCommand(formAccess);

            this.launchForm(gc, formAccess, cmds);
        } else {
            boolean entries = FormStore.hasShowFormFlag(formAccess);
            if (entries) {
                Intent intent = FormRunAct.createNoRecordIntent(gc, formAccess.formAccess, false, FormRunAct.NO_GUID);
                startActivity(intent);
            } else {
                Intent intent = FormListChartAct.makeIntent(gc, formAccess.formAccess, false);
                startActivity(intent);
            }
        }
    }


    /**
     * Resets both lists' scroll state and finishes the activity; used by the back control and the
     * exit menu item.
     */
    private void closeLists() {
        if (formsList != null) {
            formsList.resetScrollState();
        }
        if (groupsList != null) {
            groupsList.resetScrollState();
        }
        finish();
    }

    /**
     * Switches the launcher icon only when the upgrade state differs from the last one seen and is
     * known, e.g. a change to ENABLED selects the enabled icon. The title image is refreshed on
     * every call.
     */
    private void refreshProStatus() {

        if (licenseState != UpgradeManager.getUpgradeState()) {
            licenseState = UpgradeManager.getUpgradeState();

            if (licenseState != UpgradeManager.UpgradeState.UNKNOWN) {
                UpgradeManager.switchLauncherIcon(MainAct.this, licenseState == UpgradeManager.UpgradeState.ENABLED);
            }
        }

        ImageView img =  (ImageView) findViewById(ViewIds.garvalio_image);
        img.setImageResource(AppUtils.getTitleBarImage(MainAct.this));

    }

    /**
     * Returns true when it starts a splash or alert screen, which makes onCreate set
     * firstRunHandled. A bundled application asset skips all prompts, and test mode only loads the
     * sample forms.
     */
    private boolean handleVersionPrompts(SharedPreferences prefs, int version, String name) {

        if (!TextUtils.isEmpty(findBundledApp())) {
            return false;
        }

        if (((ScannerView) this.getApplication()).isTestMode()) {
            loadSampleForms(prefs);

            return false;
        }

        // -1 means no version was stored yet, i.e. the first run.
        int lastRan = prefs.getInt("Version", -1);

        if (lastRan == -1) {
            // The first run stores the version, shows the intro splash and loads the sample forms
            // here, because onResume will skip loading once this returns true.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("Version", version);
            ed.commit();

            Intent intent = new Intent(this, SplashAct.class);
            intent.putExtra("header", new int[]{ResourceIds.splash});
            intent.putExtra("com.garvalio.version", name);
            intent.putExtra("linkify", true);
            startActivityForResult(intent, 101);
            introShown = true;

            loadSampleForms(prefs);
            return true;

        } else if (lastRan < 200) {
            // A stored version below 200, e.g. 150, gets the V2 splash and a background pass that
            // reassigns group and form icons from the asset XML maps.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("Version", version);
            ed.commit();

            Intent intent = new Intent(this, SplashAct.class);
            intent.putExtra("header", new int[]{ResourceIds.V2Splash});
            intent.putExtra("com.garvalio.version", name);
            intent.putExtra("linkify", true);
            startActivityForResult(intent, 101);
            introShown = true;

            ThreadManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {

                    GroupStore.applyIconsByTitle(parseIconMap("groupIcon.xml"));
                    Map<String, String> iconMap = parseIconMap("formIcon.xml");
                    FormStore.applyIconsByName(DatabaseManager.getInstance().getSource(), iconMap);

                }
            });
            return true;
        } else if (lastRan != version) {
            // Any other change, e.g. 210 to 250, shows the update screen with bullets chosen from
            // the previously run version.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("Version", version);
            ed.commit();

            Intent intent = new Intent(this, SplashAct.class);
            int[] lines = SailUtils.getVersionResourceIds(this, lastRan);
            intent.putExtra("header", SailUtils.getTitleIds(false));
            intent.putExtra("bullets", lines);
            intent.putExtra("footer", SailUtils.getUpgradeFooter(lines));
            intent.putExtra("com.garvalio.update", true);
            intent.putExtra("com.garvalio.version", name);
            intent.putExtra("linkify", true);
            startActivityForResult(intent, 101);
            introShown = true;
            return true;
        } else if (!introShown && AppUtils.getAppType(this) == AppUtils.GarvalioEdition.Garvalio
                && markShownOnce(prefs, "ShownWeb")) {


            // With the version unchanged, the base edition gets the web alert once, as
            // markShownOnce sets "ShownWeb" on first use.
            Intent intent = new Intent(this, AlertAct.class);
            intent.putExtra("title", "Visit formbase.example");
            intent.putExtra("message", "Visit <b>www.formbase.example</b> tutorials to help you jump start using Formbase.<br>Send your feature requests to info@formbase.example");
            intent.putExtra("cancel", -2);
            intent.putExtra("linkify", true);

            startActivityForResult(intent, 101);
            introShown = true;
            return true;

        } else if (!introShown && AppUtils.getAppType(this).isProOrUpgraded() && markShownOnce(prefs, "ShownProGuide")) {


            // Pro or upgraded editions get the guide alert once; menu item 8 removes
            // "ShownProGuide", which allows it again.
            Intent intent = new Intent(this, AlertAct.class);
            intent.putExtra("title", "FormbasePro Guide");
            intent.putExtra("message", "Visit <b>www.formbase.example</b> and download the <b>FormbasePro Application Development Guide PDF.</b>");
            intent.putExtra("cancel", -2);
            intent.putExtra("linkify", true);


            startActivityForResult(intent, 101);
            introShown = true;
            return true;

        }
        return false;


    }

    /**
     * Returns true only when the key was unset or false, and sets it in the same call; e.g. the
     * first call returns true and every later call false.
     */
    private static boolean markShownOnce(SharedPreferences prefs, String key) {
        boolean after = false;
        if (!prefs.getBoolean(key, false)) {
            SharedPreferences.Editor ed = prefs.edit();
            after = true;
            ed.putBoolean(key, true);
            ed.commit();

        }

        return after;
    }

    /**
     * Reads an asset of the form icons element holding icon elements, each with a guid attribute
     * and the icon name as text, into a guid to name map. On an IO or parse error the entries read
     * so far are returned.
     */
    private Map<String, String> parseIconMap(String assetFile) {
        Map<String, String> imap = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        AssetManager amgr = getAssets();

        InputStream stream = null;
        try {
            stream = amgr.open(assetFile);
            parser.setInput(stream, "UTF-8");


            // Skips events until the opening icons element.
            while (true) {
                if (isStartTagNamed(parser, "icons")) {
                    break;
                }
                parser.next();
            }

            // Collects icon entries until the closing icons element or the end of the document.
            while (true) {
                if (isStartTagNamed(parser, "icon")) {
                    String guid = parser.getAttributeValue("", "guid");
                    // nextText leaves the parser on the icon's end tag, so the following next call
                    // moves past it.
                    String iconName = parser.nextText();
                    imap.put(guid, iconName);
                }

                if (isEndTagNamed(parser, "icons")) {
                    break;
                }
                parser.next();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (XmlPullParserException pex) {
            pex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imap;
    }

    /**
     * The && binds tighter than the ||, so END_DOCUMENT matches for any tag name; this is what
     * ends the collection loop on input without a closing icons tag.
     */
    private boolean isEndTagNamed(XmlPullParser parser, String tag) throws XmlPullParserException {
        return ((parser.getEventType() == XmlPullParser.END_DOCUMENT) || (parser.getEventType() == XmlPullParser.END_TAG) &&
                (tag.equals(parser.getName())));
    }

    private boolean isStartTagNamed(XmlPullParser parser, String tag) throws XmlPullParserException {
        return (parser.getEventType() == XmlPullParser.START_TAG) && (tag.equals(parser.getName()));
    }

    /**
     * Returns the first name listed under the assets folder "application", or null when the folder
     * lists nothing or the listing fails.
     */
    private String findBundledApp() {
        AssetManager assets = getAssets();
        try {
            String[] names = assets.list("application");
            if (names != null && names.length >= 1) {
                return names[0];
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Click on a group row: the subtitle is the group guid, and after any password check the group
     * opens in FormGroupAct; a guid without access does nothing.
     */
    private View.OnClickListener formClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ItemListAdapter.ListItem item = (ItemListAdapter.ListItem) v.getTag();
            String groupGuid = item.getSubtitle();
            final GroupAccess access = DatabaseManager.getInstance().getSource().makeGroupAccess(groupGuid);
            if (access != null) {
                EnterPasswordDlg.showIfProtected(MainAct.this, access, new EnterPasswordDlg.OnPasswordEnteredListener() {
                    @Override
                    public void onResult(boolean rc) {
                        if (rc) {
                            openGroup(access);

                        }

                    }
                });

            }
        }
    };

    /**
     * Dismisses every open popup and returns whether there were any.
     */
    private boolean isPopupShowing() {
        PopupViewLayout pwl = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        return pwl.dismissAll();
    }

    /**
     * A form with the password flag but no stored hash first has a password created; with a hash,
     * it must be entered. The form opens only when that step reports success, and an unknown guid
     * does nothing.
     */
    private void openFormById(String formGuid) {

        final FormAccess form = DatabaseManager.getInstance().getSource().openAccess(formGuid);
        if (form != null) {

            boolean pw = FormStore.hasFavoritePwFlag(form);
            if (pw) {
                String current = FormStore.getFavoritePwHash(form);

                if (TextUtils.isEmpty(current)) {
                    FormStore.createPassword(MainAct.this, form, (ok) -> {
                        if (ok) {
                            openForm(form);
                        }
                    });
                } else {
                    EnterPasswordDlg dlg = new EnterPasswordDlg(MainAct.this, current, (ok) -> {
                        if (ok) {
                            openForm(form);
                        }
                    });
                    dlg.show();


                }


            } else {
                openForm(form);
            }
        }

    }

    /**
     * Writes each group's position in the new order to sort_order starting at 1, e.g. three rows
     * get 1, 2 and 3, matched by guid.
     */
    ItemListAdapter.ItemsListener groupOrderSaver = new ItemListAdapter.ItemsListener() {
        @Override
        public void onItemsChanged(ItemListAdapter.ListItem[] items) {


            GroupStore gstore = GroupStore.create(DatabaseManager.getInstance().getSource());

            ContentValues values = new ContentValues();
            int order = 1;
            for (ItemListAdapter.ListItem item : items) {
                values.clear();
                values.put("sort_order", order);
                gstore.updateBySyncId(item.getSubtitle(), values);
                order++;
            }

            gstore.release();

        }
    };

    /**
     * Same scheme as groupOrderSaver, written to front_order of the favorite forms.
     */
    ItemListAdapter.ItemsListener formOrderSaver = new ItemListAdapter.ItemsListener() {
        @Override
        public void onItemsChanged(ItemListAdapter.ListItem[] items) {


            FormStore gstore = new FormStore(DatabaseManager.getInstance().getSource());

            ContentValues values = new ContentValues();
            int order = 1;
            for (ItemListAdapter.ListItem item : items) {
                values.clear();
                values.put("front_order", order);
                gstore.updateBySyncId(item.getSubtitle(), values);
                order++;
            }

            gstore.release();

        }
    };


    /**
     * Shows edit, backup and delete for a group; each action first passes the group's password
     * check. The arrow side comes from where the row sits on screen.
     */
    private void showGroupPopup(View v, int offX, int offY, Runnable onRemove) {
        final String groupGuid = ((ItemListAdapter.ListItem) v.getTag()).getSubtitle();

        final GroupAccess group = DatabaseManager.getInstance().getSource().makeGroupAccess(groupGuid);
        if (group != null) {

            final PopupViewLayout pwl = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);

            Rect vrect = SailUtils.getScreenRect(v);
            final BasePopup.ArrowPosition pos = pwl.computeDirection(vrect);

            MenuPopup popup = new MenuPopup(this, "Other", pos,
                    new BasePopup.PopupCallback() {
                        @Override
                        public void onSelected(Popup p, int id, boolean shiftTap) {

                            // The popup is closed before the chosen action runs.
                            pwl.dismissPopup(p.getPopupId());

                            switch (id) {


                                case 2:
                                    pwl.dismissPopup(p.getPopupId());

                                    EnterPasswordDlg.showIfProtected(MainAct.this, group, (ok) -> {
                                        if (ok) {
                                            openGroup(group);
                                        }
                                    });
                                    break;
                                case 3:
                                    pwl.dismissPopup(p.getPopupId());

                                    EnterPasswordDlg.showIfProtected(MainAct.this, group, (ok) -> {
                                        if (ok) {
                                            backupGroup(group);
                                        }
                                    });

                                    break;

                                case 4:

                                    pwl.dismissPopup(p.getPopupId());


                                    EnterPasswordDlg.showIfProtected(MainAct.this, group, new EnterPasswordDlg.OnPasswordEnteredListener() {
                                        @Override
                                        public void onResult(boolean rc) {
                                            if (rc) {
                                                confirmDeleteGroup(group);
                                            }

                                        }
                                    });

                                    break;
                            }
                        }
                    });

            popup.addMenuItem(this, 2, DrawableIds.ic_edit_sm, ResourceIds.editGroup, true);
            popup.addMenuItem(this, 3, DrawableIds.ic_backup_sm, ResourceIds.backupGroup, true);
            popup.addMenuItem(this, 4, DrawableIds.delete_sm, ResourceIds.deleteGroup, true);

            // With the arrow at the bottom the popup is anchored near the row's top edge,
            // otherwise near its bottom edge, each shifted by pointerOffset toward the row.
            if (pos == BasePopup.ArrowPosition.BOTTOM) {
                pwl.showPopupAt(popup, offX, vrect.top + getResources().getDimensionPixelSize(DimenIds.pointerOffset), true);
            } else {
                pwl.showPopupAt(popup, offX, vrect.bottom - getResources().getDimensionPixelSize(DimenIds.pointerOffset), true);
            }
            popup.setNotifyRemoved(onRemove);

        }

    }


    /**
     * Opens GroupBackupAct for the group.
     */
    final void backupGroup(GroupAccess access) {

        GroupContext context = new GroupContext(this, access);
        Intent intent = GroupBackupAct.createIntent(context);

        startActivity(intent);

    }

    /**
     * Asks before deleting, showing the group's title; the OK callback runs the deletion.
     */
    final void confirmDeleteGroup(final GroupAccess group) {

        String groupName = GroupStore.getTitle(group);

        YesNoDialog confirmDlg = new YesNoDialog(MainAct.this);
        confirmDlg.setTitleRes(ResourceIds.deleteGroup);
        confirmDlg.setMessage(getString(ResourceIds.deleteGroupMsg, groupName));
        confirmDlg.setIcon(DrawableIds.uic_c_icon_ar_errorb);
        confirmDlg.show();
        confirmDlg.setOkCallback(new Runnable() {
            @Override
            public void run() {

                // The group's forms are deleted before its row, on a computation thread; the store
                // is released even when a delete throws, and a successful delete reloads both
                // lists on the main thread.
                Observable.fromCallable(new Callable<Void>() {
                    @Override
                    public Void call() {
                        GroupStore gstore2 = GroupStore.create(group.sysAccess);
                        try {
                            FormStore.deleteGroupForms(group);
                            gstore2.deleteBySyncId(group.guid);
                        } finally {
                            gstore2.release();
                        }

                        return null;
                    }
                }).subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new LoggingSubscriber<Void>(){
                            @Override
                            public void onNext(Void obj){
                                new LoadFormsTask().execute();
                            }
                        });
            }
        });
    }



}
