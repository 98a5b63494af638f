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

import com.garvalio.ViewIds;
import com.garvalio.activities.sendReport.SendReportBuilderAct;
import com.garvalio.commands.ActivityHolder;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.export.report.ExportDestination;
import com.garvalio.export.report.ReportFormat;
import com.garvalio.export.report.ReportJobsTest;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.views.ListViewGroup.ExpandEvent;
import com.garvalio.views.listBox.ListBox;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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
  private JSONObject defineReport(ReportFormat format, String fileName) throws Exception {
    SendReportParam param = new SendReportParam(true);
    param.setReportType(format);
    param.setDestination(ExportDestination.FILE_ONLY);
    param.setFileName(fileName);
    Intent intent = new GroupContext(host, group).newIntent(SendReportBuilderAct.class)
        .putExtra("param", param).putExtra("guid", orders.formAccess);
    SendReportBuilderAct act = Robolectric.buildActivity(SendReportBuilderAct.class, intent).setup().get();
    ListBox<?> savedList = act.findViewById(ViewIds.reportSavedList1);
    await(() -> savedList.indexOf("Default") >= 0);
    savedList.selectIndex(savedList.indexOf("Default"));
    act.findViewById(ViewIds.actionOk).performClick();
    assertTrue(act.isFinishing());
    SendReportParam saved = shadowOf(act).getResultIntent().getParcelableExtra("param");
    assertNotNull(saved.getReportGuidValue());
    return saved.toJson();
  }

  /** A favourite whose launch commands are these; tapped on the home screen. */
  private MainAct runFavourite(String... commands) throws Exception {
    FormAccess launcher = loadForm(host, group, GroupJobsTest.uniqueTitle("Launcher"), 0x21, // front page, launch commands
        "{\"EVENT_CMDS\":{\"ON_FAVORITE\":{\"command\":[" + String.join(",", commands) + "]}}}");
    MainAct home = GroupJobsTest.home();
    GroupJobsTest.rowEvent(home, home.formsList, launcher.formAccess, ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);
    return home;
  }

  private String exportReport(JSONObject sendReport) {
    return "{\"cmd\":\"EXPORT_REPORT\",\"values\":[" + formParam("FORM_REPORT", orders) + "," + sendReport + "]}";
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
}
