package com.garvalio.export.report;

import static com.garvalio.activities.ListJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.garvalio.activities.FormListChartAct;
import com.garvalio.activities.ListJobsTest;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.MenuAction;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.localdb.LocalReportsDao;
import com.garvalio.o.param.ReportParam;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.report.EncodingType;
import com.garvalio.report.FileInfo;
import com.garvalio.report.ReportSeparator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Jobs 35 and 37: a list menu runs EXPORT_REPORT or SEND_REPORT with the send-report settings
 * that SendReportBuilderAct makes; the report goes to the reports folder and, for e-mail, to the
 * share chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

  private GroupContext context;
  private String formGuid;
  private FormDb form;

  @Before
  public void setUp() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    forgetFileProviderRoots();
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    context = ListJobsTest.newGroup(host);
    formGuid = ListJobsTest.loadForm(context, "Orders", "Ann", "3", "Bob", "1");
    form = FormManager.getInstance().loadSetup(context, formGuid);
  }

  /**
   * FileProvider keeps the folders it resolved in a static cache, and every test has its own
   * external storage folder, so the cache is emptied before a test shares files.
   */
  public static void forgetFileProviderRoots() throws Exception {
    java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((java.util.Map<?, ?>) cache.get(null)).clear();
  }

  private static File reportsDir() {
    return new File(Environment.getExternalStorageDirectory(), "garvalio/reports");
  }

  /** The settings SendReportBuilderAct stores with the command. */
  private static SendReportParam settings(ReportFormat format) {
    SendReportParam param = new SendReportParam(true);
    param.setReportType(format);
    param.setDestination(ExportDestination.EMAIL);
    param.setFileName("orders");
    param.setReportGuid(new ReportParam(CommandParam.REPORT, false, "default", "Default"));
    return param;
  }

  /** Export only: its "launch e-mail" box (JSON launchEmail) unticked. */
  private static JSONObject fileOnly(SendReportParam param) throws Exception {
    return param.toJson().put("launchEmail", false);
  }

  /** A list whose menu item runs the command with the form and the send-report settings. */
  private FormListChartAct listRunning(MenuAction item, String command, JSONObject param) throws Exception {
    JSONObject formParam = CommandParam.FORM_REPORT.createCommand(false, context.groupAccess,
        MenuAction.toMap(form.getTableName(), null, null, null, null, null), false).toJson();
    JSONObject cmd = new JSONObject().put("cmd", command)
        .put("values", new JSONArray().put(formParam).put(param));
    JSONArray menu = new JSONArray().put(new JSONObject().put("menuItem", item.name())
        .put("command", new JSONArray().put(cmd)));
    Intent intent = FormListChartAct.makeIntent(context, formGuid, true).putExtra("menuCommands", menu.toString());
    FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class, intent).setup().get();
    await(() -> list.findViewById(com.garvalio.ViewIds.action1).getVisibility() == android.view.View.VISIBLE
        && ((com.garvalio.forms.views.TableView) list.findViewById(com.garvalio.ViewIds.tableView)).getTableViewAdapter() != null);
    ListJobsTest.pickMenu(list, item);
    return list;
  }

  private static String read(File file, String charset) {
    try {
      return new String(Files.readAllBytes(file.toPath()), charset);
    } catch (java.io.IOException e) {
      throw new AssertionError(e);
    }
  }

  private File exported(String name) {
    File file = new File(reportsDir(), name);
    await(file::exists);
    // The saved-reports screen (job 38) finds the file through its localdata row.
    await(() -> savedReports(form.getTableName()).stream().anyMatch(info -> info.path.equals(file.getPath())));
    return file;
  }

  /** The reports of a form listed in localdata, as PickReportFileAct reads them. */
  public static List<FileInfo> savedReports(String formName) {
    List<List<FileInfo>> rows = new ArrayList<>();
    LocalReportsDao.listReports(formName).subscribe(rows::add, error -> { });
    await(() -> !rows.isEmpty());
    return rows.get(0);
  }

  @Test
  public void job35_exportWritesTheReportInEachFormat() throws Exception {
    listRunning(MenuAction.EXPORT_REPORT, "EXPORT_REPORT", fileOnly(settings(ReportFormat.TXT)));
    String text = read(exported("orders.txt"), "UTF-8");
    assertTrue(text, text.startsWith("\uFEFF") && text.contains("Ann") && text.contains("Bob"));

    SendReportParam csv = settings(ReportFormat.CSV);
    csv.setSeparator(ReportSeparator.SemiColon);
    csv.setEncoding(EncodingType.UTF16_LE);
    listRunning(MenuAction.EXPORT_REPORT, "EXPORT_REPORT", fileOnly(csv));
    byte[] bytes = Files.readAllBytes(exported("orders.csv").toPath());
    assertEquals((byte) 0xFF, bytes[0]);
    assertEquals((byte) 0xFE, bytes[1]);
    String rows = new String(bytes, 2, bytes.length - 2, "UTF-16LE");
    assertTrue(rows, rows.startsWith("\"Name\";\"Qty\";") && rows.contains("\"Ann\";3;") && rows.contains("\"Bob\";1;"));

    listRunning(MenuAction.EXPORT_REPORT, "EXPORT_REPORT", fileOnly(settings(ReportFormat.PDF_LIST)));
    String list = read(exported("orders.pdf"), "ISO-8859-1");
    assertTrue(list.startsWith("%PDF-1.4") && list.endsWith("%%EOF\n"));
    assertTrue(list.contains("(Ann) Tj") && list.contains("(Bob) Tj"));

  }

  @Test
  public void job37_sendReportOpensTheEmailChooserWithACopy() throws Exception {
    SendReportParam mail = settings(ReportFormat.CSV);
    mail.setSendTo("ann@example.com");
    mail.setSubjectLine("Orders");
    mail.setMessage("This week");
    FormListChartAct list = listRunning(MenuAction.EXPORT_REPORT, "SEND_REPORT", mail.toJson());

    await(() -> shadowOf(list).peekNextStartedActivity() != null);
    Intent chooser = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(list.getString(com.garvalio.ResourceIds.sendReportChooser), chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("ann@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("Orders", send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("This week", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    // The attachment is a copy in the temp folder, handed out through the FileProvider.
    android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", stream.getScheme());
    assertTrue(stream.toString(), stream.getPath().endsWith("/orders.csv"));
    File copy = new File(reportsDir(), "temp/orders.csv");
    assertTrue(copy.exists());
    assertEquals(read(new File(reportsDir(), "orders.csv"), "UTF-8"), read(copy, "UTF-8"));
  }
}
