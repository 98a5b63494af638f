package com.garvalio.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.commands.MenuAction;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;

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
  MainRunAct main;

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
    main = Robolectric.buildActivity(MainRunAct.class, MainRunAct.createIntent(host, ctx.groupAccess, "Home")).setup().get();
    idle();
  }

  @After
  public void tearDown() {
    rx.plugins.RxJavaHooks.reset();
  }

  /** Runs the app's worker thread (typed values are taken there) and the main looper until both are quiet. */
  static void idle() {
    GroupJobsTest.settle();
  }

  /** Taps "+" on the form's row of the group screen and starts the entry screen it asks for. */
  FormRunAct plus() {
    android.view.ViewGroup forms = main.findViewById(ViewIds.materialListview);
    forms.getChildAt(0).findViewById(ViewIds.list_view_button).performClick();
    FormRunAct run = Robolectric.buildActivity(FormRunAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
    idle();
    return run;
  }

  static void type(Activity run, String prompt, String text) {
    ((EditText) FormEntryJobsTest.fieldView(run, prompt)).setText(text);
    idle();
  }

  static String shown(Activity run, String prompt) {
    return ((TextView) FormEntryJobsTest.fieldView(run, prompt)).getText().toString();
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
    FormRunAct run = plus();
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

  @Test
  public void formulaOverADecimalFieldIsShownAndStored() {
    FormRunAct run = plus();
    type(run, "Qty", "4");
    type(run, "Price", "2.50");
    assertEquals("10.00", shown(run, "Total"));
    menu(run, MenuAction.SAVE_CLEAR);
    assertEquals("Paper,null,null,null;null,4,2.5,10;", rows());
  }
}
