package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.CheckBox;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.activities.filters.FilterTextAct;
import com.garvalio.activities.filters.FilterTimestampAct;
import com.garvalio.adapters.ItemListAdapter;
import com.garvalio.common.IfStatement;
import com.garvalio.commands.MenuAction;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.forms.views.TableView;
import com.garvalio.model.table.ReportAdapter;
import com.garvalio.export.report.ReportFormat;
import com.garvalio.report.PaperSize;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.ListTabView;
import com.garvalio.views.DraggingListView;
import com.garvalio.views.ListRow;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.RowAggregator;
import com.garvalio.views.listBox.ListBox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The entries list (FormListChartAct) reached from the group screen: chart of number columns,
 * export report, saved filters, and sort, group and hide from a column header.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreenJobsTest {

  private Activity host;
  private GroupContext context;

  @Before
  public void setUp() {
    host = Robolectric.buildActivity(Activity.class).setup().get();
    context = ListJobsTest.newGroup(host);
  }

  /** The list's background saves and loads end before the next test starts. */
  @After
  public void tearDown() {
    GroupJobsTest.settle();
  }

  /** A form of the given fields (format, name pairs) and records (values in field order). */
  private String loadForm(String[] fields, String[]... records) {
    StringBuilder xml = new StringBuilder("<SailForm><Form name=\"Stock\" version=\"14\" flags=\"0\"><fields>");
    for (int i = 0; i < fields.length; i += 2) {
      xml.append("<field><col name=\"type\">0</col><col name=\"format\">").append(fields[i])
          .append("</col><col name=\"title\">").append(fields[i + 1]).append("</col><col name=\"dbname\">")
          .append(fields[i + 1]).append("</col><col name=\"prompt\">").append(fields[i + 1])
          .append("</col><col name=\"flags\">0</col></field>");
    }
    xml.append("</fields><records>");
    for (String[] record : records) {
      xml.append("<rec>");
      for (int i = 0; i < record.length; i++) {
        xml.append("<field name=\"").append(fields[i * 2 + 1]).append("\">").append(record[i]).append("</field>");
      }
      xml.append("</rec>");
    }
    xml.append("</records></Form></SailForm>");
    FormXmlReader reader = new FormXmlReader();
    reader.openStream(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
    reader.load(context, true, false, null);
    reader.close();
    return reader.getGuid();
  }

  /** The group screen, a tap on the form's row, and the entries list it starts, loaded. */
  private ActivityController<FormListChartAct> openList(String formGuid) throws Exception {
    MainRunAct group = Robolectric.buildActivity(MainRunAct.class,
        MainRunAct.createIntent(host, context.groupAccess, "Shop")).setup().get();
    GroupJobsTest.settle();
    MaterialListView list = group.findViewById(ViewIds.materialListview);
    DraggingListView.DragListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      if (formGuid.equals(((ItemListAdapter.ListItem) row.getTag()).getSubtitle())) {
        group.onViewEvent(GroupJobsTest.expandEvent(list, row, ListViewGroup.ExpandEvent.ExpandAction.SINGLE_TAP_FINISH));
      }
    }
    ActivityController<FormListChartAct> controller = Robolectric.buildActivity(FormListChartAct.class,
        shadowOf(group).getNextStartedActivity()).setup();
    ListJobsTest.await(() -> adapter(controller.get()) != null && adapter(controller.get()).getCount() > 0);
    return controller;
  }

  private static ReportAdapter adapter(FormListChartAct list) {
    return ListJobsTest.adapter(list);
  }

  // ---- issue 27: chart -------------------------------------------------------------------------

  @Test
  public void chartDrawsTheNumberColumn() throws Exception {
    FormListChartAct list = openList(stockForm()).get();
    ListJobsTest.pickMenu(list, MenuAction.SHOW_CHART);
    View chart = list.findViewById(ViewIds.chart_view);
    ListJobsTest.await(() -> chart.getVisibility() == View.VISIBLE);
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void chartOfATextOnlyFormShowsTheToast() throws Exception {
    FormListChartAct list = openList(loadForm(new String[] {"text", "name"}, new String[] {"Ann"}, new String[] {"Bob"})).get();
    ListJobsTest.pickMenu(list, MenuAction.SHOW_CHART);
    ListJobsTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("No Numbers in this Form to Chart", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, list.findViewById(ViewIds.chart_view).getVisibility());
  }

  // ---- issue 28: export report -----------------------------------------------------------------

  /**
   * Picks "Export report" in the list menu and works the export screen it starts: the format
   * (a label of the format list), the clipboard box and what choose sets; its result goes back to the list.
   */
  private void export(ActivityController<FormListChartAct> list, String format, boolean clipboard, Consumer<ExportReportAct> choose) {
    ListJobsTest.pickMenu(list.get(), MenuAction.EXPORT_REPORT);
    ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
    assertEquals(ExportReportAct.class.getName(), started.intent.getComponent().getClassName());
    ExportReportAct screen = Robolectric.buildActivity(ExportReportAct.class, started.intent).setup().get();
    ListBox<?> layouts = screen.findViewById(ViewIds.pdfLayout); // its layouts load on an rx thread
    ListJobsTest.await(() -> {
      try {
        return layouts.indexOf("Default") >= 0;
      } catch (NullPointerException notLoaded) {
        return false;
      }
    });
    choose.accept(screen);
    EditorJobsTest.pick(screen, screen.findViewById(ViewIds.lbReportType), format);
    ((CheckBox) screen.findViewById(ViewIds.cb_clipboard)).setChecked(clipboard);
    screen.onTitlebarActionClick(null);
    assertTrue(screen.isFinishing());
    shadowOf(list.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
  }

  private String stockForm() {
    return loadForm(new String[] {"text", "name", "int", "qty"}, new String[] {"Ann", "3"}, new String[] {"Bob", "5"});
  }

  @Test
  public void exportWritesTheListedRowsAsCsvAndOpensTheSavedReports() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ActivityController<FormListChartAct> list = openList(stockForm());
    export(list, host.getString(ResourceIds.csvReport), false, screen -> { });

    // The file is named after the form, with the date added; then the saved reports open.
    File reports = new File(Environment.getExternalStorageDirectory(), "garvalio/reports");
    FilenameFilter csv = (dir, name) -> name.startsWith("Stock") && name.endsWith(".csv");
    ListJobsTest.await(() -> reports.list(csv) != null && reports.list(csv).length == 1 && opened(list.get(), PickReportFileAct.class));
    String rows = new String(Files.readAllBytes(reports.listFiles(csv)[0].toPath()), StandardCharsets.UTF_8);
    assertTrue(rows, rows.contains("\"name\",\"qty\"") && rows.contains("\"Ann\",3") && rows.contains("\"Bob\",5"));
  }

  /** Whether the activity has started an activity of the class (taking started intents off). */
  private static boolean opened(Activity activity, Class<?> cls) {
    Intent intent;
    while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
      if (cls.getName().equals(intent.getComponent().getClassName())) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void exportToTheClipboard() throws Exception {
    ActivityController<FormListChartAct> list = openList(stockForm());
    export(list, host.getString(ResourceIds.textReport), true, screen -> { });
    ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
    ListJobsTest.await(clipboard::hasPrimaryClip);
    String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(text, text.contains("Ann") && text.contains("Bob"));
  }

  /**
   * Each format shows just the choices its report reads (encoding, separator, layout, page size,
   * orientation, clipboard: 1 shown, 0 hidden), also on going back from a PDF format to text, and a
   * PDF list comes out as a file, in the page size and orientation picked, though the clipboard box
   * was ticked on text.
   */
  @Test
  public void exportShowsEachFormatsChoicesAndAPdfListTakesThePagePicked() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ActivityController<FormListChartAct> list = openList(stockForm());
    int[] choices = {ViewIds.lb_encoding_type, ViewIds.separator, ViewIds.pdfLayout, ViewIds.pdfPageSize, ViewIds.pdfOrientationContainer, ViewIds.cb_clipboard};
    String[] shown = {"100001", "110001", "000110", "001000"}; // TXT, CSV, PDF list, PDF details
    ReportFormat[] formats = {ReportFormat.TXT, ReportFormat.CSV, ReportFormat.PDF_LIST, ReportFormat.TXT, ReportFormat.PDF_DETAILS};
    File reports = new File(Environment.getExternalStorageDirectory(), "garvalio/reports");
    FilenameFilter pdf = (dir, name) -> name.startsWith("Stock") && name.endsWith(".pdf");
    String pdfList = host.getString(ResourceIds.pdfListReport);
    for (String box : new String[] {"[0 0 417 597]", "[0 0 597 417]"}) {
      export(list, pdfList, true, screen -> {
        screen.findViewById(ViewIds.cb_clipboard).performClick();
        for (int i = 0; i < formats.length; i++) { // TXT is shown first
          ReportFormat format = formats[i];
          if (i > 0) EditorJobsTest.pick(screen, screen.findViewById(ViewIds.lbReportType), host.getString(format.labelRes));
          StringBuilder visible = new StringBuilder();
          for (int id : choices) visible.append(screen.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
          assertEquals(format.name(), shown[format.ordinal()], visible.toString());
        }
        EditorJobsTest.pick(screen, screen.findViewById(ViewIds.lbReportType), pdfList);
        EditorJobsTest.pick(screen, screen.findViewById(ViewIds.pdfPageSize), PaperSize.A5.formatLabel(screen).toString());
        screen.findViewById(box.endsWith("597]") ? ViewIds.orientationPortrait : ViewIds.orientationLandscape).performClick();
      });
      ListJobsTest.await(() -> reports.list(pdf) != null && reports.list(pdf).length == 1 && opened(list.get(), PickReportFileAct.class));
      File file = reports.listFiles(pdf)[0];
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
      assertTrue(text, text.contains("/MediaBox " + box));
      file.delete();
    }
  }

  // ---- issue 35: saved filters, sort, group and hide ---------------------------------------------

  private String fourRecords() {
    return loadForm(new String[] {"text", "name", "int", "qty"},
        new String[] {"Ann", "3"}, new String[] {"Bob", "1"}, new String[] {"Cy", "4"}, new String[] {"Bob", "2"});
  }

  private List<String> listed(FormListChartAct list, String column) {
    return ListJobsTest.listed(context, list, column);
  }

  /** Taps the header tab of a column. */
  private static void tapColumn(FormListChartAct list, String column) {
    TableView table = list.findViewById(ViewIds.tableView);
    for (ReportColumn col : adapter(list).getColumns()) {
      if (column.equals(col.getColumnName())) {
        table.getBtnRowView().getItem(col.getSubtitle()).getLayout().performClick();
        return;
      }
    }
    throw new AssertionError("no column " + column);
  }

  /** Taps the header tab of a column and picks an item of the column menu. */
  private static void columnMenu(FormListChartAct list, String column, int item) {
    tapColumn(list, column);
    GroupJobsTest.pickMenu(list, "Column", item);
  }

  /** Filters the list to name = value through the column's filter editor. */
  private void filterNames(ActivityController<FormListChartAct> list, String value) {
    columnMenu(list.get(), "name", 1);
    ShadowActivity.IntentForResult started = shadowOf(list.get()).getNextStartedActivityForResult();
    list.pause();
    FilterTextAct filter = Robolectric.buildActivity(FilterTextAct.class, started.intent).setup().get();
    ((TextView) filter.findViewById(ViewIds.filter_value)).setText(value);
    FormManageJobsTest.drainWorker(); // the typed value's lookup search ends before OK
    filter.onTitlebarActionClick(null);
    shadowOf(list.get()).receiveResult(started.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    list.resume();
    ListJobsTest.await(() -> listed(list.get(), "name").equals(Arrays.asList(value, value)));
  }

  /** Picks a list menu item and returns the dialog it shows. */
  private static Dialog menuDialog(FormListChartAct list, MenuAction action) {
    Dialog before = ShadowDialog.getLatestDialog();
    ListJobsTest.pickMenu(list, action);
    ListJobsTest.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  private static Dialog savedFilters(FormListChartAct list) {
    return menuDialog(list, MenuAction.LOAD_SAVE_FILTER);
  }

  /** The row of the saved filter of this name in the dialog, once it is listed. */
  private static View savedFilter(Dialog dialog, String name) {
    ViewGroup rows = dialog.findViewById(ViewIds.linearLayout);
    ListJobsTest.await(() -> findRow(rows, name) != null);
    return findRow(rows, name);
  }

  private static View findRow(ViewGroup rows, String name) {
    for (int i = 0; i < rows.getChildCount(); i++) {
      View title = rows.getChildAt(i).findViewById(ViewIds.title);
      if (title instanceof TextView && name.contentEquals(((TextView) title).getText())) {
        return rows.getChildAt(i);
      }
    }
    return null;
  }

  @Test
  public void savedFilterIsSavedClearedLoadedAndDeleted() throws Exception {
    ActivityController<FormListChartAct> list = openList(fourRecords());
    filterNames(list, "Bob");

    Dialog picker = savedFilters(list.get());
    ((EditText) picker.findViewById(ViewIds.filter_value)).setText("Two Bobs");
    picker.findViewById(ViewIds.add_button).performClick();
    savedFilters(list.get()).findViewById(ViewIds.icon1).performClick();
    ListJobsTest.await(() -> listed(list.get(), "name").size() == 4);

    savedFilter(savedFilters(list.get()), "Two Bobs").performClick();
    ListJobsTest.await(() -> listed(list.get(), "name").equals(Arrays.asList("Bob", "Bob")));

    savedFilter(savedFilters(list.get()), "Two Bobs").findViewById(ViewIds.action).performClick();
    ShadowDialog.getLatestDialog().findViewById(ViewIds.ok).performClick();
    Dialog again = savedFilters(list.get());
    GroupJobsTest.settle();
    assertNull(findRow(again.findViewById(ViewIds.linearLayout), "Two Bobs"));
  }

  @Test
  public void sortByANumberColumn() throws Exception {
    FormListChartAct list = openList(fourRecords()).get();
    columnMenu(list, "qty", 2);
    ListJobsTest.await(() -> listed(list, "qty").equals(Arrays.asList("1", "2", "3", "4")));
    columnMenu(list, "qty", 3);
    ListJobsTest.await(() -> listed(list, "qty").equals(Arrays.asList("4", "3", "2", "1")));
  }

  @Test
  public void groupByAColumnShowsGroupBreaks() throws Exception {
    FormListChartAct list = openList(fourRecords()).get();
    columnMenu(list, "name", 10 + ListTabView.SortUnit.COLUMN.ordinal());
    // A break row heads each of the groups Ann, Bob and Cy.
    ListJobsTest.await(() -> breaks(list) == 3);
    assertEquals(Arrays.asList("Ann", "Bob", "Bob", "Cy"), listed(list, "name"));
  }

  /**
   * Grouping under a sort makes the grouped column lead the sort, so its groups form, on screen and
   * in a saved list loaded again; saving without a name asks for one.
   */
  @Test
  public void groupUnderASortFormsGroupsAndIsSavedWithTheList() throws Exception {
    String staff = loadForm(new String[] {"text", "name", "int", "qty", "text", "team"}, new String[] {"Ann", "3", "Red"},
        new String[] {"Bob", "13", "Blue"}, new String[] {"Cy", "7", "Red"}, new String[] {"Dee", "20", "Blue"}, new String[] {"Eve", "5", "Red"});
    ActivityController<FormListChartAct> list = openList(staff);
    columnMenu(list.get(), "qty", 3);
    List<String> grouped = Arrays.asList("Dee", "Bob", "Cy", "Eve", "Ann"); // the Qty order too
    ListJobsTest.await(() -> listed(list.get(), "name").equals(grouped));
    columnMenu(list.get(), "team", 10 + ListTabView.SortUnit.COLUMN.ordinal());
    // Blue (Dee 20, Bob 13), then Red (Cy 7, Eve 5, Ann 3).
    ListJobsTest.await(() -> breaks(list.get()) == 2 && listed(list.get(), "name").equals(grouped));

    ListJobsTest.savedLists(list, lists -> {
      lists.findViewById(ViewIds.icon2).performClick();
      assertEquals("Enter a report name", ShadowToast.getTextOfLatestToast());
      ((EditText) lists.findViewById(ViewIds.linearLayout).findViewById(ViewIds.filter_value)).setText("By team");
      lists.findViewById(ViewIds.icon2).performClick();
    });
    ActivityController<FormListChartAct> again = openList(staff);
    ListJobsTest.savedLists(again, lists -> lists.onLVItemClick(ListJobsTest.findText(lists.findViewById(ViewIds.linearLayout), "By team")));
    ListJobsTest.await(() -> breaks(again.get()) == 2 && listed(again.get(), "name").equals(grouped));
  }

  private int breaks(FormListChartAct list) {
    int breaks = 0;
    for (int i = 0; i < adapter(list).getCount(); i++) {
      if (adapter(list).getRowView(context, i).getMode() == RowAggregator.AggregateMode.MODE_BREAK) {
        breaks++;
      }
    }
    return breaks;
  }

  @Test
  public void hiddenColumnComesBackWithShowHidden() throws Exception {
    FormListChartAct list = openList(fourRecords()).get();
    TableView table = list.findViewById(ViewIds.tableView);
    columnMenu(list, "qty", 5);
    ListJobsTest.await(() -> adapter(list) != null && table.hasHiddenFields());
    ListTabView qty = table.getHiddenFields().get(0);
    assertEquals("qty", qty.getModel().getColumnName());
    assertNull(qty.getLayout().getParent());

    Dialog pick = menuDialog(list, MenuAction.SHOW_HIDDEN);
    ListView fields = pick.findViewById(ViewIds.listView);
    for (int i = 0; i < fields.getAdapter().getCount(); i++) {
      ListRow row = (ListRow) fields.getAdapter().getItem(i);
      if (row.getTag() != null) {
        clickTagged(fields.getAdapter().getView(i, null, fields), row);
      }
    }
    pick.findViewById(ViewIds.titlebar_save).performClick();
    ListJobsTest.await(() -> adapter(list) != null && !table.hasHiddenFields() && table.getBtnRowView().getItem(qty.getColumnId()) != null
        && table.getBtnRowView().getItem(qty.getColumnId()).getLayout().getParent() != null);
  }

  // Issue 51: a preset range shows its own end in the end group, not its start again.
  @Test
  public void timestampFilterPresetShowsTheEndOfTheRange() throws Exception {
    FormListChartAct list = openList(loadForm(new String[] {"text", "name", "timestamp", "seen"},
        new String[] {"Ann", ""})).get();
    columnMenu(list, "seen", 1);
    FilterTimestampAct filter = Robolectric.buildActivity(FilterTimestampAct.class,
        shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
    TextView end = filter.findViewById(ViewIds.endContainer).findViewById(ViewIds.filterTextView);
    assertEquals(EntryFormat.FORMAT_TIMESTAMP.formatTimestamp(IfStatement.toEpochSeconds("%d+0")), end.getText().toString());
  }

  private static boolean clickTagged(View view, Object tag) {
    if (view.getTag() == tag && view.hasOnClickListeners()) {
      return view.performClick();
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (clickTagged(((ViewGroup) view).getChildAt(i), tag)) {
          return true;
        }
      }
    }
    return false;
  }
}
