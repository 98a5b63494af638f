package com.garvalio.activities;

import static com.garvalio.activities.ListJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.data.GroupContext;
import com.garvalio.export.report.ReportExporter;
import com.garvalio.export.report.ReportJobsTest;
import com.garvalio.report.FileInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 38: the saved reports of a form in PickReportFileAct; one is deleted through
 * SendDelReportAct, one is sent under another name through SendFileAct.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportFilesJobsTest {

  private GroupContext context;
  /** The localdata store outlives a test, so each test lists the reports of its own form. */
  private final String formName = "Orders" + System.nanoTime();
  private File week;
  private File month;

  @Before
  public void setUp() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ReportJobsTest.forgetFileProviderRoots();
    context = ListJobsTest.newGroup(Robolectric.buildActivity(Activity.class).setup().get());
    week = report("week.csv", "Name\r\nAnn\r\n");
    month = report("month.csv", "Name\r\nBob\r\n");
  }

  /** A report file as the exporters leave it: in the reports folder, with its localdata row. */
  private File report(String name, String text) throws Exception {
    File dir = new File(Environment.getExternalStorageDirectory(), "garvalio/reports");
    dir.mkdirs();
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    ReportExporter.writeReport(formName, file);
    return file;
  }

  private ActivityController<PickReportFileAct> openReports() {
    ActivityController<PickReportFileAct> reports = Robolectric.buildActivity(PickReportFileAct.class,
        PickReportFileAct.createIntent(context, "week.csv", formName, "Orders")).setup();
    await(() -> rows(reports.get()) != null && rows(reports.get()).getCount() == 2);
    return reports;
  }

  private static ListAdapter rows(PickReportFileAct reports) {
    return ((ListView) reports.findViewById(ViewIds.listview)).getAdapter();
  }

  /** The list row of a report, as the list shows it. */
  private static View row(PickReportFileAct reports, String name) {
    ListView list = reports.findViewById(ViewIds.listview);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (((FileInfo) list.getAdapter().getItem(i)).name.equals(name)) {
        return list.getAdapter().getView(i, null, list);
      }
    }
    throw new AssertionError("no report " + name);
  }

  @Test
  public void job38_aSavedReportIsDeleted() {
    ActivityController<PickReportFileAct> reports = openReports();
    row(reports.get(), "month.csv").performClick();

    ShadowActivity.IntentForResult started = shadowOf(reports.get()).getNextStartedActivityForResult();
    assertEquals(SendDelReportAct.class.getName(), started.intent.getComponent().getClassName());
    SendDelReportAct sendDel = Robolectric.buildActivity(SendDelReportAct.class, started.intent).setup().get();
    ((android.view.ViewGroup) sendDel.findViewById(ViewIds.deleteContainer)).getChildAt(1).performClick();
    ShadowActivity.IntentForResult confirm = shadowOf(sendDel).getNextStartedActivityForResult();
    assertEquals(AlertAct.class.getName(), confirm.intent.getComponent().getClassName());
    assertEquals(sendDel.getString(ResourceIds.delReportTitle), confirm.intent.getStringExtra("title"));
    shadowOf(sendDel).receiveResult(confirm.intent, Activity.RESULT_OK, new Intent());
    assertTrue(sendDel.isFinishing());

    ShadowActivity shadow = shadowOf(sendDel);
    shadowOf(reports.get()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
    assertFalse(month.exists());
    assertTrue(week.exists());
    assertEquals(1, rows(reports.get()).getCount());
    assertEquals(1, ReportJobsTest.savedReports(formName).size());
  }

  @Test
  public void job38_aSavedReportIsSentUnderANewName() throws Exception {
    ActivityController<PickReportFileAct> reports = openReports();
    row(reports.get(), "week.csv").findViewById(ViewIds.list_view_button).performClick();

    Intent started = shadowOf(reports.get()).getNextStartedActivity();
    assertEquals(SendFileAct.class.getName(), started.getComponent().getClassName());
    SendFileAct send = Robolectric.buildActivity(SendFileAct.class, started).setup().get();
    ((EditText) send.findViewById(ViewIds.fileName)).setText("week 50.csv");
    send.findViewById(ViewIds.titlebar_button).performClick();

    Intent chooser = shadowOf(send).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Ledgerly Report: week 50.csv", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
    assertTrue(stream.toString(), stream.getPath().endsWith("/week 50.csv"));
    File copy = new File(Environment.getExternalStorageDirectory(), "garvalio/reports/temp/week 50.csv");
    assertEquals("Name\r\nAnn\r\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    assertTrue(send.isFinishing());
  }
}
