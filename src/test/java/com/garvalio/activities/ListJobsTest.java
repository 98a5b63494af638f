package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.activities.filters.FilterTextAct;
import com.garvalio.commands.MenuAction;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SysAccess;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.GroupStore;
import com.garvalio.forms.views.TableView;
import com.garvalio.model.table.ReportAdapter;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.RowAggregator;
import com.garvalio.views.popup.MenuAdapter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Jobs 31 to 34 and 36: a form's entries in FormListChartAct, its list menu, column filters,
 * saved list layouts and list processes.
 */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

  private Activity host;
  private GroupContext context;
  private String formGuid;

  @Before
  public void setUp() {
    host = Robolectric.buildActivity(Activity.class).setup().get();
    context = newGroup(host);
    formGuid = loadForm(context, "Orders", "Ann", "3", "Bob", "1", "Cy", "2");
  }

  /** A new group in the app's database. */
  public static GroupContext newGroup(Activity host) {
    SysAccess sys = DatabaseManager.getInstance().getSource();
    GroupStore store = GroupStore.create(sys);
    ContentValues values = new ContentValues();
    values.put("title", "Shop");
    GroupAccess group = sys.makeGroupAccess(store.insertGroup(values, null));
    store.release();
    return new GroupContext(host, group);
  }

  /**
   * A form with a text field "name", a number field "qty" and "twice", computed as qty * 2; it is
   * loaded as sample forms are.
   */
  public static String loadForm(GroupContext context, String title, String... nameQty) {
    StringBuilder xml = new StringBuilder("<SailForm><Form name=\"" + title + "\" version=\"14\" flags=\"0\"><fields>")
        .append(field("text", "name", "Name")).append(field("int", "qty", "Qty"))
        .append(field("double", "twice", "Twice").replace("</field>", "<col name=\"equation\">[qty]*2</col></field>"))
        .append("</fields><records>");
    for (int i = 0; i < nameQty.length; i += 2) {
      xml.append("<rec><field name=\"name\">").append(nameQty[i]).append("</field><field name=\"qty\">")
          .append(nameQty[i + 1]).append("</field></rec>");
    }
    xml.append("</records></Form></SailForm>");
    FormXmlReader reader = new FormXmlReader();
    reader.openStream(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
    reader.load(context, true, false, null);
    reader.close();
    return reader.getGuid();
  }

  private static String field(String format, String name, String prompt) {
    return "<field><col name=\"type\">0</col><col name=\"format\">" + format + "</col><col name=\"title\">" + name
        + "</col><col name=\"dbname\">" + name + "</col><col name=\"prompt\">" + prompt
        + "</col><col name=\"flags\">0</col></field>";
  }

  /** Runs the main looper until done holds; the list loads on a worker thread. */
  public static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.yield();
    }
  }

  private ActivityController<FormListChartAct> openList() {
    ActivityController<FormListChartAct> controller = Robolectric.buildActivity(FormListChartAct.class,
        FormListChartAct.makeIntent(context, formGuid, false)).setup();
    await(() -> adapter(controller.get()) != null && adapter(controller.get()).getCount() > 0);
    return controller;
  }

  /**
   * Runs the activity the list started for a result: run builds it from the started intent and
   * works it; its result goes back to the list, which is resumed as after the real round trip.
   */
  static <T extends Activity> T roundTrip(ActivityController<FormListChartAct> list, Class<T> expected,
                                          java.util.function.Consumer<T> run) {
    ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
    assertNotNull("nothing started", started);
    assertEquals(expected.getName(), started.intent.getComponent().getClassName());
    list.pause();
    ActivityController<T> other = Robolectric.buildActivity(expected, started.intent).setup();
    run.accept(other.get());
    await(() -> other.get().isFinishing());
    ShadowActivity shadow = shadowOf(other.get());
    shadowOf(list.get()).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
    list.resume();
    return other.get();
  }

  /** Taps the header tab of a column and its menu's Filter; the list opens that column's filter editor. */
  private static void tapColumn(FormListChartAct list, String column) {
    TableView table = list.findViewById(ViewIds.tableView);
    for (ReportColumn col : adapter(list).getColumns()) {
      if (column.equals(col.getColumnName())) {
        table.getBtnRowView().getItem(col.getSubtitle()).getLayout().performClick();
        GroupJobsTest.pickMenu(list, "Column", 1);
        return;
      }
    }
    throw new AssertionError("no column " + column);
  }

  /** Filters the list to name = value through the column's filter editor. */
  static void filterNames(GroupContext context, ActivityController<FormListChartAct> list, String value) {
    tapColumn(list.get(), "name");
    roundTrip(list, FilterTextAct.class, filter -> {
      ((TextView) filter.findViewById(ViewIds.filter_value)).setText(value);
      FormManageJobsTest.drainWorker(); // the typed value's lookup search ends before OK
      filter.onTitlebarActionClick(null);
    });
    await(() -> listed(context, list.get(), "name").equals(Collections.singletonList(value)));
  }

  /** Saves the list as it is shown under a new name through the saved lists screen. */
  static void saveListAs(ActivityController<FormListChartAct> list, String name) {
    savedLists(list, lists -> {
      ((EditText) lists.findViewById(ViewIds.linearLayout).findViewById(ViewIds.filter_value)).setText(name);
      lists.findViewById(ViewIds.icon2).performClick();
    });
  }

  /** Picks the list menu's saved lists and works the screen once it opens; its result goes back. */
  static void savedLists(ActivityController<FormListChartAct> list, java.util.function.Consumer<SaveLoadListsAct> run) {
    pickMenu(list.get(), MenuAction.LOAD_SAVE_REPORT);
    await(() -> shadowOf(list.get()).peekNextStartedActivityForResult() != null && SaveLoadListsAct.class.getName().equals(
        shadowOf(list.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
    roundTrip(list, SaveLoadListsAct.class, run);
  }

  static ReportAdapter adapter(FormListChartAct list) {
    TableView table = list.findViewById(ViewIds.tableView);
    return table.getTableViewAdapter();
  }

  private List<String> listed(FormListChartAct list, String column) {
    return listed(context, list, column);
  }

  /** The listed values of one column, in list order, as the entry rows (not group rows) render them; none before the list is loaded. */
  static List<String> listed(GroupContext context, FormListChartAct list, String column) {
    ReportAdapter adapter = adapter(list);
    List<String> values = new ArrayList<>();
    if (adapter == null) return values;
    for (int i = 0; i < adapter.getCount(); i++) {
      if (adapter.getRowView(context, i).getMode() == RowAggregator.AggregateMode.MODE_NORMAL) {
        adapter.renderRow(context, i);
        for (ReportColumn col : adapter.getColumns()) {
          if (column.equals(col.getColumnName())) {
            values.add(col.getValueText());
          }
        }
      }
    }
    return values;
  }

  /** Taps the title bar menu button, then the item of the given action. */
  public static void pickMenu(FormListChartAct list, MenuAction action) {
    list.findViewById(ViewIds.action1).performClick();
    PopupViewLayout layout = list.findViewById(ViewIds.popupviewlayout);
    ListView menu = findListView((View) layout.getPopup("Menu"));
    MenuAdapter items = (MenuAdapter) menu.getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      View row = items.getView(i, null, menu);
      if (row.getId() == action.ordinal()) {
        menu.performItemClick(row, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    throw new AssertionError("no menu item " + action);
  }

  private static ListView findListView(View view) {
    if (view instanceof ListView) {
      return (ListView) view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        ListView found = findListView(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void job31_listShowsTheEntriesAndSwitchesToAChart() {
    FormListChartAct list = openList().get();
    assertEquals(3, adapter(list).getCount());
    List<String> names = listed(list, "name");
    assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("Ann", "Bob", "Cy")));

    pickMenu(list, MenuAction.SHOW_CHART);
    View chart = list.findViewById(ViewIds.chart_view);
    await(() -> chart.getVisibility() == View.VISIBLE);
    assertEquals(View.VISIBLE, chart.getVisibility());
    pickMenu(list, MenuAction.SHOW_LIST);
    await(() -> chart.getVisibility() == View.GONE);
  }

  @Test
  public void job32_columnFilterNarrowsTheList() {
    ActivityController<FormListChartAct> list = openList();
    filterNames(context, list, "Bob");
    assertEquals(Collections.singletonList("1"), listed(list.get(), "qty"));
  }

  @Test
  public void job33_savedListLayoutIsStoredAndLoadedAgain() {
    ActivityController<FormListChartAct> list = openList();
    filterNames(context, list, "Cy");
    saveListAs(list, "Only Cy");

    // A fresh list shows all entries until the saved layout is picked.
    ActivityController<FormListChartAct> again = openList();
    assertEquals(3, adapter(again.get()).getCount());
    pickMenu(again.get(), MenuAction.LOAD_SAVE_REPORT);
    await(() -> shadowOf(again.get()).peekNextStartedActivityForResult() != null);
    roundTrip(again, SaveLoadListsAct.class, lists -> {
      lists.onLVItemClick(findText(lists.findViewById(ViewIds.linearLayout), "Only Cy"));
    });
    await(() -> listed(again.get(), "name").equals(Collections.singletonList("Cy")));
  }

  /** The row of a saved list or process showing the given name, or null. */
  private static View findRow(android.view.ViewGroup rows, String name) {
    View view = findText(rows, name);
    while (view != null && view.getParent() != rows) {
      view = (View) view.getParent();
    }
    return view;
  }

  static TextView findText(android.view.ViewGroup group, String name) {
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i);
      if (child instanceof TextView && !(child instanceof EditText) && name.contentEquals(((TextView) child).getText())) {
        return (TextView) child;
      }
      if (child instanceof android.view.ViewGroup) {
        TextView found = findText((android.view.ViewGroup) child, name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void job34_listProcessRunsOverTheListedEntries() throws Exception {
    ActivityController<FormListChartAct> list = openList();
    filterNames(context, list, "Bob");

    // A new process is created, then its commands are edited: it deletes each entry it is run on.
    pickMenu(list.get(), MenuAction.LOAD_SAVE_PROCESS);
    await(() -> shadowOf(list.get()).peekNextStartedActivityForResult() != null);
    roundTrip(list, SaveLoadProcessAct.class, processes -> {
      ((EditText) processes.findViewById(ViewIds.filter_value)).setText("Drop");
      processes.findViewById(ViewIds.add_button).performClick();
    });
    ShadowActivity.IntentForResult editor = shadowOf(list.get()).getNextStartedActivityForResult();
    assertEquals(ButtonCommandsAct.class.getName(), editor.intent.getComponent().getClassName());
    assertEquals("LIST_PROCESS", editor.intent.getStringExtra("menuGroup"));
    // What ButtonCommandsAct hands back once a delete command (without asking) is added.
    shadowOf(list.get()).receiveResult(editor.intent, Activity.RESULT_OK, new Intent(editor.intent).putExtra("garvalio.link",
        "{\"command\":[{\"cmd\":\"DELETE_RECORD\",\"values\":[{\"type\":\"ASK_DELETE\",\"askType\":\"DONT_ASK\"}]}]}"));

    // Tapping the process runs it over the listed entries only.
    pickMenu(list.get(), MenuAction.LOAD_SAVE_PROCESS);
    await(() -> shadowOf(list.get()).peekNextStartedActivityForResult() != null);
    roundTrip(list, SaveLoadProcessAct.class, processes -> {
      await(() -> findRow(processes.findViewById(ViewIds.linearLayout), "Drop") != null);
      findRow(processes.findViewById(ViewIds.linearLayout), "Drop").performClick();
    });
    await(() -> adapter(list.get()).getCount() == 0);
    FormListChartAct fresh = openList().get();
    assertEquals(Arrays.asList("Ann", "Cy"), listed(fresh, "name"));
  }

  /** A saved list with no filter of its own, opened with a selection (as a link field's search does), lists only the rows it selects. */
  @Test
  public void job33_savedListWithoutFilterKeepsTheSelectionItIsOpenedWith() {
    com.garvalio.data.SavedQuery saved = new com.garvalio.data.SavedQuery(formGuid);
    saved.setTitle("All");
    saved.save(context.groupAccess);
    FormManageJobsTest.drainWorker();
    com.garvalio.data.SavedQuery opened = com.garvalio.data.SavedQuery.open(context, formGuid, saved.getSyncId(),
        "\"" + com.garvalio.database.FormStore.lookupDbName(context.groupAccess, formGuid) + "!name\" = 'Bob'", null, com.garvalio.entry.FormDataSet.LoadMode.LOAD_ALL_FIELDS);
    android.database.Cursor rows = opened.runQuery(context.groupAccess, "test").queryData();
    assertEquals(1, rows.getCount());
    rows.close();
  }

  /** BACKUP_FORM only tells the user that a single form is not backed up here. */
  @Test
  public void job36_backupFormOnlyShowsAnAlert() {
    FormListChartAct list = openList().get();
    pickMenu(list, MenuAction.BACKUP_FORM);
    await(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
    Intent alert = shadowOf(list).getNextStartedActivityForResult().intent;
    assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
    assertEquals(list.getString(com.garvalio.ResourceIds.backupFormTitle), alert.getStringExtra("title"));
    assertFalse(list.isFinishing());
  }

}
