package com.garvalio.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garvalio.ViewIds;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FormEntryJobsTest {
  /** The app keeps its database manager (and so its database file) for the whole test run, so every test makes its own group and form. */
  final String formGuid = java.util.UUID.randomUUID().toString();
  /** A day from now on a whole minute (the entry screen shows minutes), in seconds as timestamps are stored. */
  final long due = (System.currentTimeMillis() / 60000 + 1440) * 60;
  GroupContext ctx;

  /** One field of a single-form backup (.xml, as FormXmlReader reads it); type 0 is an entry field. */
  static String field(String name, String format, int y, int flags, String extraColumns) {
    return "<field>" + extraColumns + "<col name=\"title\">" + name + "</col><col name=\"dbname\">" + name + "</col><col name=\"prompt\">" + name
        + "</col><col name=\"type\">0</col><col name=\"format\">" + format + "</col><col name=\"flags\">" + flags + "</col>"
        + "<col name=\"xpos_port\">10</col><col name=\"ypos_port\">" + y + "</col><col name=\"width_port\">200</col>"
        + "<col name=\"xpos_land\">10</col><col name=\"ypos_land\">" + y + "</col><col name=\"width_land\">200</col></field>";
  }

  static String formXml(String guid, String fields, String records) {
    return "<SailForm><Form name=\"Cars\" version=\"14\" sync_id=\"" + guid + "\"><fields>" + fields
        + "</fields><records>" + records + "</records></Form></SailForm>";
  }

  /** Loads a form the way a sample form is loaded (FormXmlReader.load with its records). */
  static void loadForm(GroupContext ctx, String xml) {
    FormXmlReader reader = new FormXmlReader();
    reader.openStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    assertEquals(0, reader.load(ctx, true, false, null));
    reader.close();
  }

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    rx.plugins.RxJavaHooks.setOnIOScheduler(s -> rx.schedulers.Schedulers.immediate());
    rx.plugins.RxJavaHooks.setOnComputationScheduler(s -> rx.schedulers.Schedulers.immediate()); // commands run there
    ctx = new GroupContext(Robolectric.buildActivity(Activity.class).setup().get(), FormManageJobsTest.newGroup("Home"));
    loadForm(ctx, formXml(formGuid, field("Make", "text", 10, 0, "") + field("Price", "int", 60, 0, "")
        + field("Due", "timestamp", 110, 4, "") // 4: alarm flag
        + field("Total", "int", 160, 0, "<col name=\"equation\">[Price]*2+1</col>"),
        "<rec><field name=\"Make\">Ford</field><field name=\"Price\">100</field><field name=\"Due\">" + due + "</field></rec>"));
  }

  @org.junit.After
  public void tearDown() {
    rx.plugins.RxJavaHooks.reset();
  }

  /** The entry view placed right after the prompt label of a field. */
  static android.view.View fieldView(Activity act, String prompt) {
    android.view.ViewGroup page = act.findViewById(ViewIds.FormRunViewEven);
    for (int i = 0; i < page.getChildCount() - 1; i++) {
      android.view.View v = page.getChildAt(i);
      if (v instanceof android.widget.TextView && prompt.equals(((android.widget.TextView) v).getText().toString()))
        return page.getChildAt(i + 1);
    }
    throw new AssertionError("no field " + prompt);
  }

  FormRunAct open(Intent intent) {
    FormRunAct run = Robolectric.buildActivity(FormRunAct.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return run;
  }

  String table() {
    return "\"" + FormStore.lookupDbName(ctx.groupAccess, formGuid) + "\"";
  }

  String query(String sql) {
    return query(ctx, sql);
  }

  /** The rows of an SQL query on the group's "test" database, columns joined by commas, rows ended by ';'. */
  public static String query(GroupContext ctx, String sql) {
    android.database.Cursor c = ctx.groupAccess.getFormAccess("test").getDb().rawQuery(sql, null);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) {
      for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : ",").append(c.getString(i));
      sb.append(';');
    }
    c.close();
    return sb.toString();
  }

  @Test
  public void newRecordIsSavedThenEditedRecordIsReplaced() {
    FormRunAct run = open(FormRunAct.createNoRecordIntent(ctx, formGuid, false, FormRunAct.NO_GUID));
    ((EditText) fieldView(run, "Make")).setText("Opel");
    ((EditText) fieldView(run, "Price")).setText("250");
    EntryScreenJobsTest.idle(); // typed values reach the formulas on the app's background threads
    assertEquals("501", ((android.widget.TextView) fieldView(run, "Total")).getText().toString()); // [Price]*2+1
    run.findViewById(ViewIds.action2).performClick(); // SAVE
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1,Ford,100,null;2,Opel,250,501;", query("select _id, Make, Price, Total from " + table() + " order by _id"));

    FormDb form = FormManager.getInstance().loadSetup(ctx, formGuid);
    run = open(FormRunAct.createRecordIntent(ctx, form, false, 1, false, FormRunAct.NO_GUID));
    EditText make = (EditText) fieldView(run, "Make");
    assertEquals("Ford", make.getText().toString());
    make.setText("Fiat");
    run.findViewById(ViewIds.action2).performClick(); // REPLACE
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("1,Fiat,100;2,Opel,250;", query("select _id, Make, Price from " + table() + " order by _id"));
  }

  @Test
  public void alarmOnATimestampIsScheduledAndNotifies() {
    FormDb form = FormManager.getInstance().loadSetup(ctx, formGuid);
    FormRunAct run = open(FormRunAct.createRecordIntent(ctx, form, false, 1, false, FormRunAct.NO_GUID));
    ((android.view.ViewGroup) fieldView(run, "Due")).getChildAt(4).performClick(); // date, time, calendar, clock, alarm
    org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(run).getNextStartedActivityForResult();
    assertEquals(18, started.requestCode);
    AlarmSettingsAct alarmAct = Robolectric.buildActivity(AlarmSettingsAct.class, started.intent).setup().get();
    ((EditText) alarmAct.findViewById(ViewIds.message)).setText("Service the car");
    alarmAct.onTitlebarActionClick(null);
    assertTrue(alarmAct.isFinishing());

    android.app.AlarmManager am = (android.app.AlarmManager) run.getSystemService(android.content.Context.ALARM_SERVICE);
    org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
    assertEquals(due * 1000, alarm.getTriggerAtMs());
    Intent fire = shadowOf(alarm.operation).getSavedIntent();
    Robolectric.buildService(AlarmService.class, fire).create().startCommand(0, 1);
    android.app.NotificationManager nm = (android.app.NotificationManager) run.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    android.app.Notification shown = shadowOf(nm).getNotification(1);
    assertEquals("Service the car", shown.tickerText);
    Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(FormRunAct.class.getName(), tap.getComponent().getClassName());
    assertEquals(formGuid, tap.getStringExtra("formGuid"));
  }

  /** A counter field with no stored count (no data column, so the count starts at 1) does not stop a new record's save short of its entry count. */
  @Test
  public void newRecordWithACounterIsSaved() {
    String guid = java.util.UUID.randomUUID().toString();
    loadForm(ctx, formXml(guid, field("Make", "text", 10, 0, "") + field("No", "count", 60, 0, ""), ""));
    FormRunAct run = open(FormRunAct.createNoRecordIntent(ctx, guid, false, FormRunAct.NO_GUID));
    ((EditText) fieldView(run, "Make")).setText("Opel");
    run.findViewById(ViewIds.action2).performClick(); // SAVE
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Opel,1;", query("select Make, No from \"" + FormStore.lookupDbName(ctx.groupAccess, guid) + "\""));
    assertEquals("1;", query("select entries from forms where _sync_id = '" + guid + "'")); // the form's entry count
  }

  @Test
  public void printRecordWritesAPdfAndOpensTheSavedReports() throws Exception {
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    FormDb form = FormManager.getInstance().loadSetup(ctx, formGuid);
    FormRunAct run = open(FormRunAct.createRecordIntent(ctx, form, false, 1, false, FormRunAct.NO_GUID));
    run.findViewById(ViewIds.action1).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    FormJobsTest.pickMenu(run, "Menu", com.garvalio.commands.MenuAction.PICK_PRINT_FORM.ordinal());
    shadowOf(Looper.getMainLooper()).idle();
    android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    android.view.ViewGroup list = picker.findViewById(ViewIds.linearLayout);
    list.getChildAt(0).findViewById(ViewIds.textButton).performClick(); // the "Default" PDF layout
    shadowOf(Looper.getMainLooper()).idle();

    Intent reports = shadowOf(run).getNextStartedActivity();
    assertEquals(PickReportFileAct.class.getName(), reports.getComponent().getClassName());
    java.io.File pdf = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
        "garvalio/reports/" + reports.getStringExtra("filename"));
    String text = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(text.startsWith("%PDF-"));
    assertTrue(text.contains("(Ford) Tj") && text.contains("(100) Tj"));
  }

  /** Job 22: a saved signature opened in the signature screen, cleared, then laid out again stays cleared when accepted. */
  @Test
  public void clearedSignatureStaysClearedAfterALayout() {
    String signGuid = java.util.UUID.randomUUID().toString();
    String sig = "{\"ratio\":4,\"shift\":12,\"series\":[[{\"x\":100,\"y\":100},{\"x\":900,\"y\":400}]]}";
    loadForm(ctx, formXml(signGuid, field("Sign", "signature", 10, 0, ""), "<rec><field name=\"Sign\">" + sig + "</field></rec>"));
    FormDb form = FormManager.getInstance().loadSetup(ctx, signGuid);
    FormRunAct run = open(FormRunAct.createRecordIntent(ctx, form, false, 1, false, FormRunAct.NO_GUID));
    fieldView(run, "Sign").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(run).getNextStartedActivityForResult().intent;
    assertEquals(sig, started.getStringExtra("sig"));
    SignatureAct pad = Robolectric.buildActivity(SignatureAct.class, started).setup().get();
    pad.onClear(null);
    pad.findViewById(ViewIds.signature).requestLayout();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    pad.onTitlebarActionClick(null);
    assertTrue(shadowOf(pad).getResultIntent().getStringExtra("sig").contains("\"series\":[]"));
  }
}
