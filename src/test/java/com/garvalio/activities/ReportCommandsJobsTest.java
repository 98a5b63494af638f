package com.garvalio.activities;

import static com.garvalio.commands.CommandEngineJobsTest.await;
import static com.garvalio.commands.CommandEngineJobsTest.formParam;
import static com.garvalio.commands.CommandEngineJobsTest.loadForm;
import static com.garvalio.commands.CommandEngineJobsTest.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.garvalio.ViewIds;
import com.garvalio.activities.sendReport.SendReportBuilderAct;
import com.garvalio.adapters.ItemListAdapter;
import com.garvalio.commands.ActivityHolder;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.MenuAction;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.commands.MenuType;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.forms.views.TableView;
import com.garvalio.report.FileInfo;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.export.report.ExportDestination;
import com.garvalio.export.report.ReportFormat;
import com.garvalio.export.report.ReportJobsTest;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.views.ListViewGroup.ExpandEvent;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.listBox.ListBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Jobs 35 and 37: report commands defined in the command editor's send-report screen and run from
 * a launch-commands favourite on the home screen (issue 34).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportCommandsJobsTest {

  private Activity host;
  private GroupAccess group;
  private FormAccess orders;
  private String ordersDb;

  @After
  public void tearDown() {
    RxJavaHooks.reset();
  }

  @Before
  public void setUp() throws Exception {
    ActivityHolder.getInstance().clearActivity();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ReportJobsTest.forgetFileProviderRoots();
    host = Robolectric.buildActivity(Activity.class).setup().get();
    group = newGroup();
    orders = loadForm(host, group, "Orders", 0, null, "Ann", "Bob");
    ordersDb = FormStore.lookupDbName(group, orders.formAccess);
  }

  private static File report(String name) {
    return new File(Environment.getExternalStorageDirectory(), "garvalio/reports/" + name);
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  }

  /**
   * The send-report screen as the command editor opens it for the form: the user names the file,
   * leaves the report type, picks the Default saved list in the box shown and saves.
   */
  private SendReportParam defineReport(ReportFormat format, String fileName) throws Exception {
    SendReportParam param = new SendReportParam(true);
    param.setReportType(format);
    param.setDestination(ExportDestination.FILE_ONLY);
    param.setFileName(fileName);
    Intent intent = new GroupContext(host, group).newIntent(SendReportBuilderAct.class)
        .putExtra("param", param).putExtra("guid", orders.formAccess);
    SendReportBuilderAct act = Robolectric.buildActivity(SendReportBuilderAct.class, intent).setup().get();
    ListBox<?> savedList = act.findViewById(ViewIds.reportSavedList1);
    // The box has no items until its reports are loaded.
    await(() -> {
      try {
        return savedList.indexOf("Default") >= 0;
      } catch (NullPointerException notLoaded) {
        return false;
      }
    });
    savedList.selectIndex(savedList.indexOf("Default"));
    act.findViewById(ViewIds.actionOk).performClick();
    assertTrue(act.isFinishing());
    SendReportParam saved = shadowOf(act).getResultIntent().getParcelableExtra("param");
    assertNotNull(saved.getReportGuidValue());
    return saved;
  }

  /** A favourite whose launch commands are these; tapped on the home screen. */
  private MainAct runFavourite(String... commands) throws Exception {
    FormAccess launcher = loadForm(host, group, GroupJobsTest.uniqueTitle("Launcher"), 0x21, // front page, launch commands
        "{\"EVENT_CMDS\":{\"ON_FAVORITE\":{\"command\":[" + String.join(",", commands) + "]}}}");
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the editors started so far
    MainAct home = GroupJobsTest.home();
    GroupJobsTest.rowEvent(home, home.formsList, launcher.formAccess, ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);
    return home;
  }

  private String exportReport(SendReportParam sendReport) throws Exception {
    return "{\"cmd\":\"EXPORT_REPORT\",\"values\":[" + formParam("FORM_REPORT", orders) + "," + sendReport.toJson() + "]}";
  }

  @Test
  public void fileOnlyReportsWithTheDefaultListAreWrittenAndTheChainGoesOn() throws Exception {
    String txt = exportReport(defineReport(ReportFormat.TXT, "orders-t"));
    String csv = exportReport(defineReport(ReportFormat.CSV, "orders-c"));
    String pdf = exportReport(defineReport(ReportFormat.PDF_LIST, "orders-p"));
    String gotoOrders = "{\"cmd\":\"GOTO_FORM\",\"values\":[" + formParam("FORM_ALONE1", orders) + "]}";
    MainAct home = runFavourite(txt, csv, pdf, gotoOrders);

    await(() -> shadowOf(home).peekNextStartedActivity() != null);
    assertEquals(FormRunAct.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

    String text = read(report("orders-t.txt"));
    assertTrue(text, text.contains("Ann") && text.contains("Bob"));
    String rows = read(report("orders-c.csv"));
    assertTrue(rows, rows.contains("\"Ann\"") && rows.contains("\"Bob\""));
    String list = read(report("orders-p.pdf"));
    assertTrue(list, list.contains("/MediaBox [0 0 612 792]"));
    assertTrue(list.contains("(Ann) Tj") && list.contains("(Bob) Tj"));
    for (String name : new String[] {"orders-t.txt", "orders-c.csv", "orders-p.pdf"}) {
      assertTrue(name, ReportJobsTest.savedReports(ordersDb).stream().anyMatch(info -> info.path.equals(report(name).getPath())));
    }
  }

  /** An export whose form was deleted after the command was made fails with "form not found" instead of waiting forever. */
  @Test
  public void exportOfADeletedFormFailsWithFormNotFound() throws Exception {
    String title = GroupJobsTest.uniqueTitle("Gone");
    FormAccess gone = loadForm(host, group, title, 0, null, "Cy");
    String export = "{\"cmd\":\"EXPORT_REPORT\",\"values\":[" + formParam("FORM_REPORT", gone) + ","
        + defineReport(ReportFormat.TXT, "gone").toJson() + "]}";
    FormStore.deleteForm(group, gone.formAccess);
    String notFound = runFavourite(export).getString(com.garvalio.ResourceIds.formNotFound, title);
    await(() -> org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(notFound)));
  }

  private FormNameAct settings;
  private ShadowActivity.IntentForResult editing;

  /**
   * Home, the group screen and the icon of the Orders row: its settings, where the favourite's
   * launch commands open in the command editor.
   */
  private ButtonCommandsAct launchCommands() throws Exception {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the screens' lists and the steps load in AsyncTasks
    MainAct home = GroupJobsTest.home();
    GroupJobsTest.rowEvent(home, home.groupsList, group.guid, ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);
    MainRunAct groupScreen = GroupJobsTest.start(MainRunAct.class, GroupJobsTest.next(home, MainRunAct.class));
    MaterialListView forms = groupScreen.findViewById(ViewIds.materialListview);
    for (int i = 0; i < forms.getAdapter().getCount(); i++) {
      View row = forms.getAdapter().getView(i, null, forms);
      if (orders.formAccess.equals(((ItemListAdapter.ListItem) row.getTag()).getSubtitle())) {
        row.findViewById(ViewIds.list_view_image).performClick();
      }
    }
    settings = GroupJobsTest.start(FormNameAct.class, shadowOf(groupScreen).getNextStartedActivityForResult().intent);
    settings.findViewById(ViewIds.favoritesCommandsContainer).performClick();
    editing = shadowOf(settings).getNextStartedActivityForResult();
    return GroupJobsTest.start(ButtonCommandsAct.class, editing.intent);
  }

  /** The edited commands saved as the launch commands of Orders, a favourite tapped on the home screen. */
  private MainAct runFavourite(ButtonCommandsAct list) throws Exception {
    list.onTitlebarActionClick(null);
    shadowOf(settings).receiveResult(editing.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
    ((CheckBox) settings.findViewById(ViewIds.cb_frontPage)).setChecked(true);
    ((RadioButton) settings.findViewById(ViewIds.rb_launch_cmds)).setChecked(true);
    settings.onTitlebarActionClick(null);
    MainAct home = GroupJobsTest.home();
    GroupJobsTest.rowEvent(home, home.formsList, orders.formAccess, ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);
    return home;
  }

  private static View lastRow(ButtonCommandsAct list) {
    List<View> rows = EditorJobsTest.commandRows(list);
    return rows.get(rows.size() - 1);
  }

  /**
   * EditorJobsTest.pick where finding the box (adding a command) or the pick makes a report step load
   * its reports, on the computation scheduler: run at once.
   */
  private static void pickLoadingReports(Activity a, java.util.function.Supplier<View> listBox, String label) {
    RxJavaHooks.setOnComputationScheduler(s -> Schedulers.immediate());
    EditorJobsTest.pick(a, listBox.get(), label);
    RxJavaHooks.setOnComputationScheduler(null);
  }

  /** An export command in the last row: the Orders form, its filter and Default report, then the encoding. */
  private static void addExport(ButtonCommandsAct list, String command, String encoding) {
    pickLoadingReports(list, () -> EditorJobsTest.addCommand(list, command).findViewById(ViewIds.lbFormReport), "Orders");
    EditorJobsTest.pick(list, lastRow(list).findViewById(ViewIds.lbMenu), encoding); // "Select format..."
  }

  private static final String DEFAULT_REPORT = "{\"type\":\"REPORT\",\"reportGuid\":\"default\",\"reportName\":\"Default\"}";

  private File saved(String extension) {
    for (FileInfo info : ReportJobsTest.savedReports(ordersDb)) {
      if (info.path.endsWith(extension)) return new File(info.path);
    }
    return null;
  }

  @Test
  public void exportCommandsBuiltInTheEditorWriteTheReportInTheirEncoding() throws Exception {
    ButtonCommandsAct list = launchCommands();
    addExport(list, "Export text report", "UTF-8");
    lastRow(list).findViewById(ViewIds.list_view_button).performClick(); // the complete row adds a row
    addExport(list, "Export CSV report", "UTF-16 LE");
    runFavourite(list);
    await(() -> saved(".txt") != null && saved(".csv") != null);

    assertTrue(saved(".csv").getName(), saved(".csv").getName().startsWith("Orders_"));
    String text = new String(Files.readAllBytes(saved(".txt").toPath()), StandardCharsets.UTF_8);
    assertTrue(text, text.startsWith("\uFEFF") && text.contains("Ann") && text.contains("Bob"));
    byte[] csv = Files.readAllBytes(saved(".csv").toPath());
    assertEquals((byte) 0xFF, csv[0]);
    String rows = new String(csv, 2, csv.length - 2, StandardCharsets.UTF_16LE);
    assertTrue(rows, rows.contains("\"Ann\"") && rows.contains("\"Bob\""));
  }

  @Test
  public void printCommandsFromAGoToFormLayoutMenuWriteTheShownRecord() throws Exception {
    EditorJobsTest editors = new EditorJobsTest();
    editors.setUp();
    // Cars, with a screen layout "Wide" and a PDF layout "Sheet".
    String cars = java.util.UUID.randomUUID().toString();
    String layouts = "<layouts><layout guid=\"" + java.util.UUID.randomUUID() + "\" flags=\"1\" title=\"Wide\">{\"320x470x1d\":"
        + "{\"screenSize\":\"320x470x1d\",\"pageWidth\":320,\"pageHeight\":470,\"layoutsPortrait\":{\"Make\":{\"x\":10,\"y\":10,\"w\":200,\"h\":40,\"prompt\":\"Brand\"}}}}"
        + "</layout><layout guid=\"" + java.util.UUID.randomUUID() + "\" flags=\"0\" title=\"Sheet\">{\"defaultSize\":{\"pageWidth\":612,"
        + "\"pageHeight\":792,\"layoutsPortrait\":{\"Make\":{\"x\":20,\"y\":80,\"w\":200,\"h\":40,\"prompt\":\"Make\",\"pageNum\":0}}}}</layout></layouts>";
    FormEntryJobsTest.loadForm(editors.forms.ctx, FormEntryJobsTest.formXml(cars, FormEntryJobsTest.field("Make", "text", 10, 0, ""),
        "<rec><field name=\"Make\">Ford</field></rec><rec><field name=\"Make\">Opel</field></rec>").replace("<records>", layouts + "<records>"));

    // Its favourite commands: "Go to form layout" Cars, Wide, with a custom menu whose "Print form"
    // item prints the text form (Default report), then the PDF form (Sheet).
    ButtonCommandsAct list = editors.favouriteCommands(cars);
    View row = EditorJobsTest.addCommand(list, "Go to form layout");
    EditorJobsTest.pick(list, row.findViewById(ViewIds.lbLayout), "Wide");
    EditorJobsTest.pick(list, EditorJobsTest.commandRows(list).get(0).findViewById(ViewIds.lbMenu), "Custom menu");
    ShadowActivity.IntentForResult editor = shadowOf(list).getNextStartedActivityForResult();
    MenuCommandsAct menus = editors.start(MenuCommandsAct.class, editor.intent);
    View decor = menus.getWindow().getDecorView();
    View print = MenuCommandsJobsTest.commandViews(decor, CommandType.PICK_PDF_FORM, new ArrayList<>()).get(0);
    pickLoadingReports(menus, () -> print.findViewById(ViewIds.lbSelect), "Print text form");
    View text = MenuCommandsJobsTest.commandViews(decor, CommandType.PRINT_TXT_FORM, new ArrayList<>()).get(0);
    EditorJobsTest.pick(menus, text.findViewById(ViewIds.lbReport), "Default");
    ViewGroup panel = (ViewGroup) text.getParent();
    EditorJobsTest.pick(menus, panel.getChildAt(panel.indexOfChild(text) + 1).findViewById(ViewIds.lbSelectOnly), "Print PDF form");
    View pdf = MenuCommandsJobsTest.commandViews(decor, CommandType.PRINT_PDF_FORM, new ArrayList<>()).get(0);
    EditorJobsTest.pick(menus, pdf.findViewById(ViewIds.lbReport), "Sheet");
    menus.onTitlebarActionClick(null);
    shadowOf(list).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(menus).getResultIntent());
    list.onTitlebarActionClick(null);
    shadowOf(editors.settings).receiveResult(editors.commands.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
    ((RadioButton) editors.settings.findViewById(ViewIds.rb_launch_cmds)).setChecked(true);
    ((CheckBox) editors.settings.findViewById(ViewIds.cb_frontPage)).setChecked(true);
    editors.settings.onTitlebarActionClick(null);

    // The favourite opens Cars in Wide with the search open; the user finds Opel and prints it.
    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the editors started so far
    MainAct home = GroupJobsTest.home();
    GroupJobsTest.rowEvent(home, home.formsList, cars, ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);
    await(() -> shadowOf(home).peekNextStartedActivity() != null);
    FormRunAct run = editors.start(FormRunAct.class, GroupJobsTest.next(home, FormRunAct.class));
    FormManageJobsTest.drainWorker();
    assertFalse(run.isFinishing());
    assertTrue(EditorJobsTest.hasText(run.getWindow().getDecorView(), "Brand"));
    ((EditText) run.findViewById(ViewIds.searchText)).setText("Opel");
    GroupJobsTest.settle();
    ListView found = (ListView) ((ViewGroup) ((PopupViewLayout) run.findViewById(ViewIds.popupviewlayout)).getPopup("List")).getChildAt(0);
    found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
    GroupJobsTest.settle();
    RxJavaHooks.setOnComputationScheduler(s -> Schedulers.immediate()); // the commands run there
    run.findViewById(ViewIds.action1).performClick();
    FormJobsTest.pickMenu(run, "Menu", MenuAction.PICK_PRINT_FORM.ordinal());

    List<String> shown = new ArrayList<>();
    await(() -> {
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (next != null) {
        assertEquals(PickReportFileAct.class.getName(), next.getComponent().getClassName());
        shown.add(next.getStringExtra("filename"));
      }
      return shown.size() == 2;
    });
    // The text is written in the background, so either file may be shown first.
    shown.sort(null);
    String pdfText = read(report(shown.get(0)));
    String textForm = read(report(shown.get(1)));
    assertTrue(textForm, textForm.contains("Opel") && !textForm.contains("Ford"));
    assertTrue(pdfText.startsWith("%PDF-") && pdfText.contains("(Opel) Tj") && !pdfText.contains("(Ford) Tj"));
    editors.tearDown();
  }

  @Test
  public void selectReportInTheShownListsMenuSwitchesTheList() throws Exception {
    GroupContext ctx = new GroupContext(host, group);
    ActivityController<FormListChartAct> lists = Robolectric.buildActivity(FormListChartAct.class,
        FormListChartAct.makeIntent(ctx, orders.formAccess, false)).setup();
    await(() -> ListJobsTest.adapter(lists.get()) != null);
    ListJobsTest.filterNames(ctx, lists, "Bob");
    ListJobsTest.saveListAs(lists, "Only Bob");

    // A Show report launch command whose list gets a custom menu: Process list selects Only Bob.
    ButtonCommandsAct list = launchCommands();
    pickLoadingReports(list, () -> EditorJobsTest.addCommand(list, "Show report").findViewById(ViewIds.lbFormReport), "Orders");
    EditorJobsTest.pick(list, lastRow(list).findViewById(ViewIds.lbReport), "Default");
    EditorJobsTest.pick(list, lastRow(list).findViewById(ViewIds.lbMenu), "Custom menu");
    ShadowActivity.IntentForResult editor = shadowOf(list).getNextStartedActivityForResult();
    assertEquals("LIST_RUNTIME", editor.intent.getStringExtra("menuGroup"));
    MenuCommandsAct menus = GroupJobsTest.start(MenuCommandsAct.class, editor.intent);
    View process = MenuCommandsJobsTest.commandViews(menus.getWindow().getDecorView(), CommandType.PICK_PROCESS_LIST, new ArrayList<>()).get(0);
    ViewGroup panel = (ViewGroup) process.getParent();
    menus.onLVItemButton(process); // removed, the panel keeps its blank row
    FormJobsTest.idle();
    pickLoadingReports(menus, () -> panel.getChildAt(0).findViewById(ViewIds.lbSelectOnly), "Select report");
    pickLoadingReports(menus, () -> panel.getChildAt(0).findViewById(ViewIds.lbFormReport), "Orders");
    EditorJobsTest.pick(menus, panel.getChildAt(0).findViewById(ViewIds.lbReport), "Only Bob");
    menus.onTitlebarActionClick(null);
    shadowOf(list).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(menus).getResultIntent());
    MainAct home = runFavourite(list);

    // The menu editor's start is still on record: wait for the list's own.
    await(() -> shadowOf(home).peekNextStartedActivity() != null && FormListChartAct.class.getName().equals(
        shadowOf(home).peekNextStartedActivity().getComponent().getClassName()));
    FormListChartAct shown = GroupJobsTest.start(FormListChartAct.class, GroupJobsTest.next(home, FormListChartAct.class));
    await(() -> ListJobsTest.listed(ctx, shown, "name").equals(List.of("Ann", "Bob")));
    ListJobsTest.pickMenu(shown, MenuAction.PROCESS_LIST);
    await(() -> ListJobsTest.listed(ctx, shown, "name").equals(List.of("Bob")));
  }
}
