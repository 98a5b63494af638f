package com.garvalio.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.commands.MenuAction;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.views.ListViewGroup.ExpandEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 22: the entry screen (FormRunAct) as the group screen's "+" opens it. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenJobsTest {
  final String formGuid = java.util.UUID.randomUUID().toString();
  GroupContext ctx;

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    rx.plugins.RxJavaHooks.setOnIOScheduler(s -> rx.schedulers.Schedulers.immediate());
    rx.plugins.RxJavaHooks.setOnComputationScheduler(s -> rx.schedulers.Schedulers.immediate());
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    ctx = new GroupContext(host, FormManageJobsTest.newGroup("Home"));
    FormEntryJobsTest.loadForm(ctx, FormEntryJobsTest.formXml(formGuid, FormEntryJobsTest.field("Item", "text", 10, 0, "")
        + FormEntryJobsTest.field("Qty", "int", 60, 0, "") + FormEntryJobsTest.field("Price", "double_d2", 110, 0, "")
        + FormEntryJobsTest.field("Total", "double_d2", 160, 0, "<col name=\"equation\">[Qty]*[Price]</col>"),
        "<rec><field name=\"Item\">Paper</field></rec>"));
  }

  @After
  public void tearDown() {
    rx.plugins.RxJavaHooks.reset();
  }

  /**
   * Runs the app's background loopers (UpdateDispatcher hands typed values to the formulas there), its worker
   * thread and the main looper until all are quiet.
   */
  static void idle() {
    for (int i = 0; i < 2; i++) {
      for (android.os.Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
      GroupJobsTest.settle();
    }
  }

  /** Opens the group screen and taps "+" on the row of form guid. */
  FormRunAct plus(String guid) {
    MainRunAct main = Robolectric.buildActivity(MainRunAct.class, MainRunAct.createIntent(ctx.getActivity(), ctx.groupAccess, "Home")).setup().get();
    idle();
    android.view.ViewGroup forms = main.findViewById(ViewIds.materialListview);
    for (int i = 0; i < forms.getChildCount(); i++) {
      if (guid.equals(((com.garvalio.adapters.ItemListAdapter.ListItem) forms.getChildAt(i).getTag()).getSubtitle())) {
        forms.getChildAt(i).findViewById(ViewIds.list_view_button).performClick();
      }
    }
    shown = Robolectric.buildActivity(FormRunAct.class, shadowOf(main).getNextStartedActivity()).setup();
    idle();
    return shown.get();
  }

  /** The entry screen plus(guid) opened; it is paused while a lookup runs over it. */
  org.robolectric.android.controller.ActivityController<FormRunAct> shown;

  /** The text view of a field: the first after its prompt label (a connection button may come between). */
  static TextView entry(Activity run, String prompt) {
    android.view.ViewGroup page = run.findViewById(ViewIds.FormRunViewEven);
    boolean found = false;
    for (int i = 0; i < page.getChildCount(); i++) {
      android.view.View v = page.getChildAt(i);
      if (found && v instanceof TextView) return (TextView) v;
      found |= v instanceof TextView && prompt.equals(((TextView) v).getText().toString());
    }
    throw new AssertionError("no field " + prompt);
  }

  static void type(Activity run, String prompt, String text) {
    entry(run, prompt).setText(text);
    idle();
  }

  static String shown(Activity run, String prompt) {
    return entry(run, prompt).getText().toString();
  }

  static void menu(Activity run, MenuAction action) {
    run.findViewById(ViewIds.action1).performClick();
    idle();
    FormJobsTest.pickMenu(run, "Menu", action.ordinal());
    idle();
  }

  /** Opens saved record recId, as a row of the entries list opens it. */
  FormRunAct record(long recId) {
    FormRunAct run = Robolectric.buildActivity(FormRunAct.class, FormRunAct.createRecordIntent(ctx,
        FormManager.getInstance().loadSetup(ctx, formGuid), false, recId, false, FormRunAct.NO_GUID)).setup().get();
    idle();
    return run;
  }

  String rows() {
    android.database.Cursor c = ctx.groupAccess.getFormAccess("test").getDb().rawQuery("select Item, Qty, Price, Total from \""
        + FormStore.lookupDbName(ctx.groupAccess, formGuid) + "\" order by _id", null);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(c.getString(0)).append(',').append(c.getString(1)).append(',')
        .append(c.getString(2)).append(',').append(c.getString(3)).append(';');
    c.close();
    return sb.toString();
  }

  @Test
  public void saveStoresTheRecordAndLeavesAnEmptyNewOne() {
    FormRunAct run = plus(formGuid);
    type(run, "Item", "Tyres");
    type(run, "Qty", "4");
    menu(run, MenuAction.SAVE_CLEAR);
    assertEquals("", shown(run, "Item"));
    assertEquals("", shown(run, "Qty"));
    type(run, "Item", "Bolts");
    menu(run, MenuAction.SAVE_CLEAR);
    assertEquals("Paper,null,null,null;Tyres,4,null,null;Bolts,null,null,null;", rows());
  }

  @Test
  public void clearEmptiesASavedRecordAndTheNextSaveAddsARow() {
    FormRunAct run = record(1);
    assertEquals("Paper", shown(run, "Item"));
    menu(run, MenuAction.CLEAR);
    assertEquals("", shown(run, "Item"));
    type(run, "Item", "Ink");
    menu(run, MenuAction.SAVE_CLEAR);
    assertEquals("Paper,null,null,null;Ink,null,null,null;", rows());
  }

  @Test
  public void backAfterAnEditAsksIgnoreKeepsAndOkSaves() {
    FormRunAct run = record(1);
    type(run, "Item", "Paper A4");
    run.onBackPressed();
    idle();
    assertEquals(run.getString(com.garvalio.ResourceIds.saveChanges),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.title)).getText().toString());
    ShadowDialog.getLatestDialog().findViewById(ViewIds.cancel).performClick(); // Ignore
    idle();
    assertTrue(run.isFinishing());
    assertEquals("Paper,null,null,null;", rows());

    run = record(1);
    type(run, "Item", "Paper A4");
    run.onBackPressed();
    idle();
    ShadowDialog.getLatestDialog().findViewById(ViewIds.ok).performClick();
    idle();
    assertTrue(run.isFinishing());
    assertEquals("Paper A4,null,null,null;", rows());
  }

  /** Issue 47: a record opened by a tap on its row in the entries list; Save as new adds a row, the tapped one stays. */
  @Test
  public void saveAsNewOnARecordFromTheListAddsARow() {
    FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class, FormListChartAct.makeIntent(ctx, formGuid, false)).setup().get();
    idle();
    android.view.ViewGroup rows = ((com.garvalio.forms.views.TableView) list.findViewById(ViewIds.tableView)).getListView();
    float y = rows.getChildAt(0).getBottom() / 2f;
    tap(rows, 20, y);
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); // the single tap is confirmed
    FormRunAct run = Robolectric.buildActivity(FormRunAct.class, GroupJobsTest.next(list, FormRunAct.class)).setup().get();
    idle();
    type(run, "Item", "Card");
    menu(run, MenuAction.SAVE_AS_NEW);
    assertTrue(run.isFinishing());
    assertEquals("Paper,null,null,null;Card,null,null,null;", rows());
  }

  @Test
  public void formulaOverADecimalFieldIsShownAndStored() {
    FormRunAct run = plus(formGuid);
    type(run, "Qty", "4");
    type(run, "Price", "2.50");
    assertEquals("10.00", shown(run, "Total"));
    menu(run, MenuAction.SAVE_CLEAR);
    assertEquals("Paper,null,null,null;null,4,2.5,10;", rows());
  }

  // ---- job 42: remote links at run time ------------------------------------------------------

  /** One connection of a field's link, as ConnectionValuesAct writes it. */
  String link(String type, String formDb) {
    return "<col name=\"link\">{\"isFixedup\":true,\"connection\":[{\"type\":\"" + type + "\",\"formName\":\"Contacts\",\"formDb\":\""
        + formDb + "\",\"fieldName\":\"Name\",\"fieldDisplayName\":\"Name\",\"fieldDbName\":\"Name\"}]}</col>";
  }

  /** A Remote field ("Get value" control) with this link column. */
  static String remoteField(String name, int y, String link) {
    return FormEntryJobsTest.field(name, "remoteField", y, 0, link + "<col name=\"height_port\">60</col><col name=\"height_land\">60</col>").replace(">0</col><col name=\"format\">", ">2</col><col name=\"format\">");
  }

  /** Contacts (Bob Stone) and Orders, whose Customer searches Contacts and whose "Cust name" gets the contact's Name. */
  String orders() {
    return orders("");
  }

  /** Orders with more fields after Customer and "Cust name". */
  String orders(String more) {
    String contacts = java.util.UUID.randomUUID().toString();
    FormEntryJobsTest.loadForm(ctx, FormEntryJobsTest.formXml(contacts, FormEntryJobsTest.field("Name", "text", 10, 0, ""),
        "<rec><field name=\"Name\">Bob Stone</field></rec>"));
    String table = FormStore.lookupDbName(ctx.groupAccess, contacts);
    String orders = java.util.UUID.randomUUID().toString();
    FormEntryJobsTest.loadForm(ctx, FormEntryJobsTest.formXml(orders,
        FormEntryJobsTest.field("Customer", "text", 10, 0, link("SEARCH_LIST", table)) + remoteField("Cust name", 110, link("GET_VALUE", table)) + more, ""));
    return orders;
  }

  String customers(String guid) {
    android.database.Cursor c = ctx.groupAccess.getFormAccess("test").getDb().rawQuery("select Customer from \""
        + FormStore.lookupDbName(ctx.groupAccess, guid) + "\" order by _id", null);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(c.getString(0)).append(';');
    c.close();
    return sb.toString();
  }

  @Test
  public void searchLookupBringsTheSavedContactBack() {
    String guid = orders();
    FormRunAct run = plus(guid);
    FormEntryJobsTest.fieldView(run, "Customer").performClick(); // the connection button
    org.robolectric.shadows.ShadowActivity.IntentForResult lookup = shadowOf(run).getNextStartedActivityForResult();
    shown.pause().stop();
    assertEquals(12, lookup.requestCode);
    FormRunAct contacts = Robolectric.buildActivity(FormRunAct.class, lookup.intent).setup().get();
    idle();
    type(contacts, "Name", "Dan Park");
    contacts.findViewById(ViewIds.action2).performClick(); // Save return
    idle();
    shadowOf(run).receiveResult(lookup.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
    shown.restart().resume();
    idle();
    assertEquals("Dan Park", shown(run, "Customer"));
    run.findViewById(ViewIds.action2).performClick(); // Save return
    idle();
    assertEquals("Dan Park;", customers(guid));
  }

  @Test
  public void getValueRemoteFieldShowsTheLinkedContact() {
    FormRunAct run = plus(orders());
    type(run, "Customer", "Nobody");
    assertEquals(android.view.View.VISIBLE, entry(run, "Cust name").getVisibility());
    assertEquals("", shown(run, "Cust name"));
    type(run, "Customer", "Bob Stone");
    assertEquals("Bob Stone", shown(run, "Cust name"));
  }

  @Test
  public void unlinkedRemoteFieldShowsEmptyAndLinkedOnesStillFill() {
    FormRunAct run = plus(orders(remoteField("Memo", 210, "")));
    assertEquals("", shown(run, "Memo"));
    type(run, "Customer", "Bob Stone");
    assertEquals("Bob Stone", shown(run, "Cust name"));
  }

  /**
   * An order's table of the orders of its Customer; opening a row runs CONTINUE then "save as new",
   * and the table then lists the new order too. (CONTINUE puts the save behind a main-thread step,
   * as the app's background thread does when the test's immediate scheduler does not.)
   */
  @Test
  public void tableRowCommandsShowTheirChangesInTheTable() throws Exception {
    String name = "Orders" + System.nanoTime(); // the form's table takes this name
    String guid = java.util.UUID.randomUUID().toString();
    org.json.JSONObject menu = new org.json.JSONObject().put("menuItem", MenuAction.SHOW_TABLE_ENTRY.name())
        .put("command", new org.json.JSONArray().put(new org.json.JSONObject().put("cmd", "CONTINUE").put("values", new org.json.JSONArray()))
            .put(new org.json.JSONObject().put("cmd", "SAVE_AS_NEW").put("values", new org.json.JSONArray())));
    org.json.JSONObject report = new org.json.JSONObject().put("cmd", "SEL_REPORT").put("values", new org.json.JSONArray()
        .put(new com.garvalio.o.param.FormParam(com.garvalio.commands.CommandParam.FORM_REPORT, false, name, name).toJson())
        .put(new com.garvalio.o.param.ReportParam(com.garvalio.commands.CommandParam.REPORT, false, "default", "Default").toJson())
        .put(new com.garvalio.o.param.MenuParam(com.garvalio.commands.CommandParam.MENU_TABLE_REPORT, false,
            com.garvalio.o.param.MenuParam.MenuType.CUSTOM, new org.json.JSONArray().put(menu)).toJson()));
    org.json.JSONObject customer = new org.json.JSONObject().put("type", "GET_VALUE").put("formDb", name)
        .put("fieldName", "Customer").put("fieldDbName", "Customer");
    org.json.JSONObject link = new org.json.JSONObject().put("remoteConnection", new org.json.JSONObject()
        .put("local", customer).put("remote", customer).put("remoteReport", report).put("listEditable", false));
    FormEntryJobsTest.loadForm(ctx, FormEntryJobsTest.formXml(guid, FormEntryJobsTest.field("Customer", "text", 10, 0, "")
        + FormEntryJobsTest.field("Orders", "formTable", 60, 0, "<col name=\"link\">" + link + "</col><col name=\"height_port\">300</col>")
            .replace(">0</col><col name=\"format\">", ">2</col><col name=\"format\">"),
        "<rec><field name=\"Customer\">Bob Stone</field></rec><rec><field name=\"Customer\">Cara Diaz</field></rec>")
        .replace("name=\"Cars\"", "name=\"" + name + "\""));
    FormRunAct run = Robolectric.buildActivity(FormRunAct.class, FormRunAct.createRecordIntent(ctx,
        FormManager.getInstance().loadSetup(ctx, guid), false, 1, false, FormRunAct.NO_GUID)).setup().get();
    idle();
    com.garvalio.forms.views.TableView table = EditorJobsTest.tables(run.getWindow().getDecorView(), new java.util.ArrayList<>()).get(0);
    BarcodeJobsTest.frames(run, () -> table.getTableViewAdapter() != null && table.getTableViewAdapter().getCount() == 1);
    tap(table.getListView(), 20, 20); // the order's own row
    BarcodeJobsTest.frames(run, () -> "3;".equals(FormEntryJobsTest.query(ctx, "select count(*) from \"" + name + "\"")));
    idle();
    assertEquals(2, table.getTableViewAdapter().getCount());
  }

  // ---- issue 47: moving between records ------------------------------------------------------

  /** A finger tap on view v at (x, y). */
  static void tap(android.view.View v, float x, float y) {
    long now = android.os.SystemClock.uptimeMillis();
    for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
      android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
      v.dispatchTouchEvent(e);
      e.recycle();
    }
  }

  /** Job 2, 31 then 22: Sample Forms, Contacts, Ann Lee; next record prints the record shown and the next move goes on. */
  @Test
  public void nextRecordKeepsTheEntryScreenWorking() throws Exception {
    shadowOf(ctx.getActivity().getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    java.util.Set<String> before = GroupJobsTest.groupGuids();
    MainAct home = GroupJobsTest.start(MainAct.class, new android.content.Intent(ctx.getActivity().getApplication(), MainAct.class));
    GroupJobsTest.next(home, SplashAct.class); // the first run: intro shown, samples restored
    java.util.Set<String> samples = GroupJobsTest.groupGuids();
    samples.removeAll(before);
    GroupJobsTest.rowEvent(home, home.groupsList, samples.iterator().next(), ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);
    MainRunAct group = GroupJobsTest.start(MainRunAct.class, GroupJobsTest.next(home, MainRunAct.class));
    com.garvalio.views.MaterialListView forms = group.findViewById(ViewIds.materialListview);
    for (int i = 0; i < forms.getChildCount(); i++) {
      android.view.View row = forms.getChildAt(i);
      if (row instanceof android.view.ViewGroup && ListJobsTest.findText((android.view.ViewGroup) row, "Contacts") != null) {
        group.onViewEvent(GroupJobsTest.expandEvent(forms, row, ExpandEvent.ExpandAction.SINGLE_TAP_FINISH));
      }
    }
    FormListChartAct list = GroupJobsTest.start(FormListChartAct.class, GroupJobsTest.next(group, FormListChartAct.class));
    ListJobsTest.await(() -> ListJobsTest.adapter(list) != null && ListJobsTest.adapter(list).getCount() == 3);
    tap(list.findViewById(ViewIds.horzlistview), 20, 20); // the first row
    BarcodeJobsTest.frames(list, () -> shadowOf(list).peekNextStartedActivity() != null);
    FormRunAct run = GroupJobsTest.start(FormRunAct.class, GroupJobsTest.next(list, FormRunAct.class));
    assertEquals("Ann Lee", shown(run, "Name"));

    run.findViewById(ViewIds.rightPull).performClick(); // next: Bob Stone, with both pull buttons once the move ends
    BarcodeJobsTest.frames(run, () -> run.findViewById(ViewIds.leftPull).getVisibility() == android.view.View.VISIBLE);
    assertEquals(android.view.View.VISIBLE, run.findViewById(ViewIds.rightPull).getVisibility());
    String pdf = PrintAndShortcutJobsTest.printDefault(run);
    assertTrue(pdf.contains("(Bob Stone) Tj") && !pdf.contains("(Ann Lee) Tj"));

    run.findViewById(ViewIds.rightPull).performClick(); // next again: Cara Diaz, the last
    BarcodeJobsTest.frames(run, () -> run.findViewById(ViewIds.rightPull).getVisibility() == android.view.View.GONE);
    assertEquals("Cara Diaz", shown(run, "Name"));
  }
}
