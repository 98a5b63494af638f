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
import com.garvalio.common.FormRenderer;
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
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    String text = printDefault(Robolectric.buildActivity(FormRunAct.class,
        FormRunAct.createRecordIntent(ctx, form, false, 1, false, FormRunAct.NO_GUID)).setup().get());
    assertTrue(text.contains("(Ford) Tj") && text.contains("(zoe@example.com) Tj"));
  }

  /** "Print form" from the entry menu with the "Default" PDF layout; the text of the PDF written. */
  static String printDefault(FormRunAct run) throws Exception {
    await(() -> run.findViewById(ViewIds.action1).getVisibility() == android.view.View.VISIBLE);
    run.findViewById(ViewIds.action1).performClick();
    FormJobsTest.pickMenu(run, "Menu", MenuAction.PICK_PRINT_FORM.ordinal());
    // The commands run in the background; the picker comes up on the UI thread.
    await(() -> ShadowDialog.getLatestDialog() instanceof LayoutPickerDialog);
    Dialog picker = ShadowDialog.getLatestDialog();
    ViewGroup list = picker.findViewById(ViewIds.linearLayout);
    await(() -> list.getChildCount() > 0); // the layouts load on a background thread
    list.getChildAt(0).findViewById(ViewIds.textButton).performClick(); // the "Default" PDF layout

    await(() -> shadowOf(run).peekNextStartedActivity() != null);
    Intent reports = shadowOf(run).getNextStartedActivity();
    assertEquals(PickReportFileAct.class.getName(), reports.getComponent().getClassName());
    File pdf = new File(Environment.getExternalStorageDirectory(), "garvalio/reports/" + reports.getStringExtra("filename"));
    return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
  }

  /** Job 2 then 24 (issue 44): the bundled sample Contacts, printed with its Default layout, shows Ann Lee's mail whole. */
  @Test
  public void sampleContactsPrintsAnnLeesMailWhole() throws Exception {
    Set<String> before = GroupJobsTest.groupGuids();
    MainAct main = GroupJobsTest.start(MainAct.class, new Intent(RuntimeEnvironment.getApplication(), MainAct.class));
    GroupJobsTest.next(main, SplashAct.class); // the first run: intro shown, samples restored
    Set<String> added = GroupJobsTest.groupGuids();
    added.removeAll(before);
    GroupContext samples = new GroupContext(ctx.getActivity(), GroupJobsTest.source().makeGroupAccess(added.iterator().next()));
    FormDb contacts = FormManager.getInstance().loadSetup(samples, "aa5bb08c-a4e1-4eb0-8213-25822ee4d5dd");
    String text = printDefault(Robolectric.buildActivity(FormRunAct.class,
        FormRunAct.createRecordIntent(samples, contacts, false, 1, false, FormRunAct.NO_GUID)).setup().get()); // Ann Lee
    Matcher mail = Pattern.compile("(\\d+) -\\d+ re\nW\nn\n[^)]*\\(ann@example\\.com\\) Tj").matcher(text);
    assertTrue(text, mail.find());
    // The designer's width for a text field on a device (20 digits of 13.97, Roboto at 16 px), as the print scales it.
    assertEquals((int) (279 * FormRenderer.getInstance().getLabelScale()), Integer.parseInt(mail.group(1)));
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
