package com.garvalio.activities;

import static com.garvalio.commands.CommandEngineJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;


import com.garvalio.ViewIds;
import com.garvalio.commands.ActivityHolder;
import com.garvalio.commands.CommandEngineJobsTest;
import com.garvalio.commands.MenuAction;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.dialogs2.LayoutPickerDialog;
import com.garvalio.forms.views.TableView;
import com.garvalio.pro.activities.CreateShortcut;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 24: print a saved record to PDF from the entry menu; jobs 39 and 40: shortcuts that carry a
 * password (issue 36).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintAndShortcutJobsTest {

  private GroupContext ctx;
  private final String formGuid = UUID.randomUUID().toString();

  @Before
  public void setUp() {
    ActivityHolder.getInstance().clearActivity();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ctx = new GroupContext(Robolectric.buildActivity(Activity.class).setup().get(), FormManageJobsTest.newGroup("Home"));
    FormEntryJobsTest.loadForm(ctx, FormEntryJobsTest.formXml(formGuid,
        FormEntryJobsTest.field("Make", "text", 10, 0, "") + FormEntryJobsTest.field("Mail", "email", 60, 0, ""),
        "<rec><field name=\"Make\">Ford</field><field name=\"Mail\">zoe@example.com</field></rec>"));
  }

  @Test
  public void printFormShowsThePickerAndWritesTheRecord() throws Exception {
    FormDb form = FormManager.getInstance().loadSetup(ctx, formGuid);
    FormRunAct run = Robolectric.buildActivity(FormRunAct.class,
        FormRunAct.createRecordIntent(ctx, form, false, 1, false, FormRunAct.NO_GUID)).setup().get();
    await(() -> run.findViewById(ViewIds.action1).getVisibility() == android.view.View.VISIBLE);
    run.findViewById(ViewIds.action1).performClick();
    FormJobsTest.pickMenu(run, "Menu", MenuAction.PICK_PRINT_FORM.ordinal());
    // The commands run in the background; the picker comes up on the UI thread.
    await(() -> ShadowDialog.getLatestDialog() instanceof LayoutPickerDialog);
    Dialog picker = ShadowDialog.getLatestDialog();
    ViewGroup list = picker.findViewById(ViewIds.linearLayout);
    list.getChildAt(0).findViewById(ViewIds.textButton).performClick(); // the "Default" PDF layout

    await(() -> shadowOf(run).peekNextStartedActivity() != null);
    Intent reports = shadowOf(run).getNextStartedActivity();
    assertEquals(PickReportFileAct.class.getName(), reports.getComponent().getClassName());
    File pdf = new File(Environment.getExternalStorageDirectory(), "garvalio/reports/" + reports.getStringExtra("filename"));
    String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(text.contains("(Ford) Tj") && text.contains("(zoe@example.com) Tj"));
  }

  /**
   * The shortcut intent the launcher gets from CreateShortcut for this form, set up in
   * FormShortcutDlg with the launch mode the form allows (list when asked) and a password.
   */
  private Intent shortcut(String guid, boolean list, String password) {
    CreateShortcut create = com.garvalio.pro.activities.ShortcutJobsTest.pickForm(guid);
    Dialog settings = ShadowDialog.getLatestDialog();
    if (list) ((RadioButton) settings.findViewById(ViewIds.launchList)).setChecked(true);
    ((EditText) settings.findViewById(ViewIds.password1)).setText(password);
    ((EditText) settings.findViewById(ViewIds.password2)).setText(password);
    settings.findViewById(ViewIds.actionSave).performClick();
    return shadowOf(create).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
  }

  /** Types a password into the password dialog on screen and presses OK. */
  private static Dialog enter(String password) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof EnterPasswordDlg);
    ((EditText) dialog.findViewById(ViewIds.password1)).setText(password);
    dialog.findViewById(ViewIds.actionSave).performClick();
    return dialog;
  }

  @Test
  public void listShortcutWithAPasswordAsksForIt() {
    Intent shortcut = shortcut(formGuid, true, "tulip");
    assertEquals(FormListChartAct.class.getName(), shortcut.getComponent().getClassName());
    FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class, shortcut).setup().get();

    assertTrue(enter("rose").isShowing());
    assertFalse(enter("tulip").isShowing());
    TableView table = list.findViewById(ViewIds.tableView);
    await(() -> table.getTableViewAdapter() != null && table.getTableViewAdapter().getCount() == 1);
    assertFalse(list.isFinishing());
  }

  @Test
  public void commandShortcutWithAPasswordRunsAfterTheRightOne() {
    FormAccess cars = new FormAccess(ctx.groupAccess, formGuid);
    // In a new group, as ShortcutJobsTest picks a form that is alone in its group.
    FormAccess launcher = CommandEngineJobsTest.loadForm(ctx.getActivity(), FormManageJobsTest.newGroup("Launch"), "Launcher", 0,
        "{\"EVENT_CMDS\":{\"ON_SHORTCUT\":{\"command\":[{\"cmd\":\"GOTO_FORM\",\"values\":["
            + CommandEngineJobsTest.formParam("FORM_ALONE1", cars) + "]}]}}}");
    Intent shortcut = shortcut(launcher.formAccess, false, "tulip");
    assertEquals(LaunchCmdsAct.class.getName(), shortcut.getComponent().getClassName());
    LaunchCmdsAct act = Robolectric.buildActivity(LaunchCmdsAct.class, shortcut).setup().get();

    assertTrue(enter("rose").isShowing());
    assertNull(shadowOf(act).getNextStartedActivity());
    enter("tulip");
    await(act::isFinishing);
    Intent started = shadowOf(act).getNextStartedActivity();
    assertEquals(FormRunAct.class.getName(), started.getComponent().getClassName());
    assertEquals(formGuid, started.getStringExtra("formGuid"));
  }
}
