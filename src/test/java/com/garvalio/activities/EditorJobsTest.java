package com.garvalio.activities;

import static com.garvalio.activities.FormJobsTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.common.EventBus;
import com.garvalio.commands.CommandEngineJobsTest;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.FormXmlReader;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.forms.views.TableView;
import com.garvalio.views.ColorButton;
import com.garvalio.views.popup.BubblePopupView;
import com.garvalio.views.popup.ListPopup;
import com.garvalio.views.popup.ListPopupView;
import com.garvalio.views.tabView.TabButton;
import com.garvalio.views.tabView.TabView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The command and link editors (jobs 20, 41, 42): layout editor, field properties, command lists. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
  final FormJobsTest forms = new FormJobsTest();
  FormNameAct settings;
  ShadowActivity.IntentForResult commands;
  ShadowActivity.IntentForResult props;
  ShadowActivity.IntentForResult links;
  FormEditorAct editor;
  FieldPropertiesAct fieldProps;

  final List<ActivityController<? extends Activity>> started = new ArrayList<>();

  <T extends Activity> T start(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    started.add(controller);
    idle();
    return controller.get();
  }

  @Before
  public void setUp() {
    forms.setUp();
  }

  @After
  public void tearDown() {
    // The screens of a test are closed, so none of them is left to take part in the next test.
    for (int i = started.size() - 1; i >= 0; i--) started.get(i).pause().stop().destroy();
    EventBus.getInstance().unregister(forms.main); // the group screen's events, as its onPause does
    FormManageJobsTest.drainWorker();
    forms.tearDown();
  }

  /** Taps the tab button titled title; returns the page it shows. */
  static View tapTab(TabView tabView, String title) {
    ViewGroup bar = (ViewGroup) tabView.getChildAt(tabView.getChildCount() - 1);
    for (int i = 0; i < bar.getChildCount(); i++) {
      TabButton button = (TabButton) bar.getChildAt(i).getTag();
      if (title.equals(button.getTitle())) {
        bar.getChildAt(i).performClick();
        idle();
        return button.getPage();
      }
    }
    throw new AssertionError("no tab " + title);
  }

  static boolean hasText(View root, String text) {
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return true;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        if (hasText(((ViewGroup) root).getChildAt(i), text)) return true;
      }
    }
    return false;
  }

  static BubblePopupView lastPopup(View root, BubblePopupView found) {
    if (root instanceof ListPopup || root instanceof ListPopupView) found = (BubblePopupView) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found = lastPopup(((ViewGroup) root).getChildAt(i), found);
    }
    return found;
  }

  /** Taps a list box (once its items have loaded) and, in the popup it opens, the row that shows label. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  static void pick(Activity a, View listBox, String label) {
    FormManageJobsTest.drainWorker();
    listBox.performClick();
    idle();
    View list = lastPopup(a.getWindow().getDecorView(), null).getChildAt(0);
    if (list instanceof ListView) {
      ListAdapter adapter = ((ListView) list).getAdapter();
      for (int i = 0; i < adapter.getCount(); i++) {
        View row = adapter.getView(i, null, (ListView) list);
        if (hasText(row, label)) {
          ((ListView) list).performItemClick(row, i, adapter.getItemId(i));
          idle();
          return;
        }
      }
    } else {
      RecyclerView.Adapter adapter = ((RecyclerView) list).getAdapter();
      for (int i = 0; i < adapter.getItemCount(); i++) {
        RecyclerView.ViewHolder row = adapter.createViewHolder((RecyclerView) list, adapter.getItemViewType(i));
        adapter.bindViewHolder(row, i);
        if (hasText(row.itemView, label)) {
          row.itemView.performClick();
          idle();
          return;
        }
      }
    }
    throw new AssertionError("no row " + label);
  }

  /** The rows of a command list; the last one is the row that adds a command. */
  static List<View> commandRows(ButtonCommandsAct act) {
    ViewGroup list = act.findViewById(ViewIds.listview);
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
    return rows;
  }

  /** Form settings of a new form, favourite commands: the command list editor. */
  ButtonCommandsAct favouriteCommands(String formGuid) {
    settings = start(FormNameAct.class, FormNameAct.createIntent(forms.ctx, formGuid));
    return openFavourites();
  }

  ButtonCommandsAct openFavourites() {
    settings.findViewById(ViewIds.favoritesCommandsContainer).performClick();
    commands = shadowOf(settings).getNextStartedActivityForResult();
    return start(ButtonCommandsAct.class, commands.intent);
  }

  /** Picks a command in the last (blank) row. */
  static View addCommand(ButtonCommandsAct act, String label) {
    List<View> rows = commandRows(act);
    pick(act, rows.get(rows.size() - 1).findViewById(ViewIds.lbSelectOnly), label);
    rows = commandRows(act);
    return rows.get(rows.size() - 1);
  }

  @Test
  public void customMenuIsEditedAndKeptInTheSetMenuCommand() throws Exception {
    ButtonCommandsAct list = favouriteCommands(forms.newForm("Cars"));
    View row = addCommand(list, "Set menu");
    pick(list, row.findViewById(ViewIds.lbMenu), "Custom menu");
    ShadowActivity.IntentForResult editor = shadowOf(list).getNextStartedActivityForResult();
    assertEquals(MenuCommandsAct.class.getName(), editor.intent.getComponent().getClassName());
    MenuCommandsAct menus = start(MenuCommandsAct.class, editor.intent);
    menus.onTitlebarActionClick(null);
    shadowOf(list).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(menus).getResultIntent());
    list.onTitlebarActionClick(null);

    JSONObject menu = new JSONObject(shadowOf(list).getResultIntent().getStringExtra("garvalio.link"))
        .getJSONArray("command").getJSONObject(0).getJSONArray("values").getJSONObject(0);
    assertEquals("CUSTOM", menu.getString("MenuType"));
    assertTrue(menu.getJSONArray("menuCommands").toString(), menu.getJSONArray("menuCommands").toString().contains("SAVE_RECORD"));
  }

  @Test
  public void backupGroupGetsItsFileNameAndOverwriteChoice() throws Exception {
    ButtonCommandsAct list = favouriteCommands(forms.newForm("Cars"));
    View row = addCommand(list, "Backup group");
    row.findViewById(ViewIds.textView1).performClick(); // "Enter filename"
    Dialog name = ShadowDialog.getLatestDialog();
    ((EditText) name.findViewById(ViewIds.varEditText)).setText("CarsBackup");
    name.findViewById(ViewIds.ok).performClick();
    idle();
    row = commandRows(list).get(0);
    pick(list, row.findViewById(ViewIds.lbMenu), "Dont overwrite");
    list.onTitlebarActionClick(null);
    shadowOf(settings).receiveResult(commands.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

    row = commandRows(openFavourites()).get(0); // reopened
    assertTrue(hasText(row, "CarsBackup"));
    assertTrue(hasText(row, "Dont overwrite"));
  }

  @Test
  public void unfinishedEquationIsRefusedByTheEquationEditor() {
    ButtonCommandsAct list = favouriteCommands(forms.newForm("Cars"));
    View row = addCommand(list, "If value");
    pick(list, row.findViewById(ViewIds.lbForm1), "Cars");
    row = commandRows(list).get(0);
    row.findViewById(ViewIds.textView1).performClick();
    ShadowActivity.IntentForResult math = shadowOf(list).getNextStartedActivityForResult();
    MathAct editor = start(MathAct.class, math.intent);
    key(editor.findViewById(ViewIds.mathview), '2');
    key(editor.findViewById(ViewIds.mathview), '+');
    editor.onTitlebarActionClick(null);

    assertFalse(editor.isFinishing());
    assertEquals("The equation is not valid.", ShadowToast.getTextOfLatestToast());
  }

  /** Taps the key of the equation editor that types c. */
  static void key(View root, char c) {
    if (root instanceof android.widget.Button && Character.valueOf(c).equals(root.getTag())) {
      root.performClick();
      idle();
    } else if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) key(((ViewGroup) root).getChildAt(i), c);
    }
  }

  /** Orders (a "name" per record) and Visits (name and amount per record), loaded as a backup loads them. */
  FormAccess visitsAndOrders() {
    StringBuilder xml = new StringBuilder("<SailForm><Form name=\"Visits\" version=\"14\" flags=\"0\"><fields>"
        + "<field><col name=\"type\">0</col><col name=\"format\">text</col><col name=\"title\">name</col><col name=\"dbname\">name</col>"
        + "<col name=\"prompt\">Name</col><col name=\"flags\">0</col></field>"
        + "<field><col name=\"type\">0</col><col name=\"format\">int</col><col name=\"title\">amount</col><col name=\"dbname\">amount</col>"
        + "<col name=\"prompt\">Amount</col><col name=\"flags\">0</col></field></fields><records>");
    for (String rec : new String[] {"Ann:5", "Ann:7", "Zoe:3"}) {
      xml.append("<rec><field name=\"name\">").append(rec.split(":")[0]).append("</field><field name=\"amount\">")
          .append(rec.split(":")[1]).append("</field></rec>");
    }
    FormXmlReader reader = new FormXmlReader();
    reader.openStream(new java.io.ByteArrayInputStream(xml.append("</records></Form></SailForm>").toString().getBytes()));
    reader.load(forms.ctx, true, false, null);
    reader.close();
    return CommandEngineJobsTest.loadForm(forms.ctx.getActivity(), forms.group, "Orders", 0, null, "Ann");
  }

  /** Layout editor of orders: a new control of this type, whose connections editor is opened from field properties. */
  Activity connectionsOf(FormAccess orders, String controlType, Class<? extends Activity> editorClass) {
    editor = start(FormEditorAct.class, FormEditorAct.createIntent(forms.ctx, orders.formAccess, false));
    FormJobsTest.pickLayout("Default");
    editor.onTitlebarActionClick(editor.findViewById(ViewIds.action)); // new field
    props = shadowOf(editor).getNextStartedActivityForResult();
    fieldProps = start(FieldPropertiesAct.class, props.intent);
    FieldPropertiesAct act = fieldProps;
    View page = tapTab(act.findViewById(ViewIds.tabview), "Control");
    ((EditText) page.findViewById(ViewIds.displayName)).setText("Visits");
    pick(act, page.findViewById(ViewIds.sp_format), controlType);
    page.findViewById(ViewIds.noConnections).performClick();
    links = shadowOf(act).getNextStartedActivityForResult();
    return start(editorClass, links.intent);
  }

  /** Local field Name matched with Visits' Name. */
  static void matchNames(Activity links) {
    pick(links, links.findViewById(ViewIds.commandView_local).findViewById(ViewIds.lbField1), "Name");
    pick(links, links.findViewById(ViewIds.commandView_remote).findViewById(ViewIds.lbForm1), "Visits");
    pick(links, links.findViewById(ViewIds.commandView_remote).findViewById(ViewIds.lbField1), "Name");
  }

  /** The connections editor's result back in field properties, saved there and in the layout editor. */
  void saveControl(Activity connections) {
    shadowOf(fieldProps).receiveResult(links.intent, shadowOf(connections).getResultCode(), shadowOf(connections).getResultIntent());
    fieldProps.onTitlebarActionClick(null);
    shadowOf(editor).receiveResult(props.intent, shadowOf(fieldProps).getResultCode(), shadowOf(fieldProps).getResultIntent());
    idle();
    FormJobsTest.saveAndExit(editor);
  }

  /** The entry screen of orders' first record (Ann). */
  View entryScreen(FormAccess orders) {
    FormDb form = FormManager.getInstance().loadSetup(forms.ctx, orders.formAccess);
    FormRunAct run = start(FormRunAct.class, FormRunAct.createRecordIntent(forms.ctx, form, false, 1, false, FormRunAct.NO_GUID));
    FormManageJobsTest.drainWorker();
    return run.getWindow().getDecorView();
  }

  static List<TableView> tables(View root, List<TableView> found) {
    if (root instanceof TableView) found.add((TableView) root);
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) tables(((ViewGroup) root).getChildAt(i), found);
    }
    return found;
  }



  @Test
  public void remoteTableLinkIsSavedAndShowsTheOtherFormsRows() throws Exception {
    FormAccess orders = visitsAndOrders();
    Activity table = connectionsOf(orders, "Remote table", RemoteTableConnectionsAct.class);
    matchNames(table);
    assertTrue(hasText(table.findViewById(ViewIds.commandView_remote), "Remote field")); // the step's title
    View report = table.findViewById(ViewIds.commandView_report);
    CommandEngineJobsTest.await(() -> hasText(report, "Default") && hasText(report, "Standard menu"));
    ((RemoteTableConnectionsAct) table).onTitlebarActionClick(null);
    saveControl(table);

    String link = forms.loadForm(orders.formAccess).getFieldByKey("Visits").getLink();
    assertTrue(link, link.contains("\"remoteReport\""));
    View screen = entryScreen(orders);
    // The table's query runs on an rx thread; its adapter is set when the rows are in.
    CommandEngineJobsTest.await(() -> tables(screen, new ArrayList<>()).stream().anyMatch(t -> t.getListView().getAdapter() != null));
    int rows = -1;
    for (TableView t : tables(screen, new ArrayList<>())) {
      if (t.getListView().getAdapter() != null) rows = t.getListView().getAdapter().getCount();
    }
    assertEquals(2, rows); // Ann's two visits, not Zoe's
  }

  @Test
  public void remoteTotalLinkIsSavedAndShowsTheRecordsTotal() throws Exception {
    FormAccess orders = visitsAndOrders();
    Activity total = connectionsOf(orders, "Remote total", RemoteTotalConnectionsAct.class);
    matchNames(total);
    pick(total, total.findViewById(ViewIds.commandView_total_field).findViewById(ViewIds.lbField1), "Amount");
    ((RemoteTotalConnectionsAct) total).onTitlebarActionClick(null);
    saveControl(total);

    String link = forms.loadForm(orders.formAccess).getFieldByKey("Visits").getLink();
    assertTrue(link, link.contains("\"fieldName\":\"amount\""));
    assertTrue(hasText(entryScreen(orders), "12")); // Ann's visits: 5 + 7
  }

  @Test
  public void incompleteRemoteTotalIsNotSavedFromTheSaveDialog() {
    FormAccess orders = visitsAndOrders();
    RemoteTotalConnectionsAct total = (RemoteTotalConnectionsAct) connectionsOf(orders, "Remote total", RemoteTotalConnectionsAct.class);
    pick(total, total.findViewById(ViewIds.commandView_local).findViewById(ViewIds.lbField1), "Name");
    total.onTitlebarOnBack(null);
    ShadowActivity.IntentForResult save = shadowOf(total).getNextStartedActivityForResult();
    assertEquals(AlertAct.class.getName(), save.intent.getComponent().getClassName());
    shadowOf(total).receiveResult(save.intent, Activity.RESULT_OK, new Intent());
    // The remote form is still missing, so no empty link goes back; the editor stays open.
    assertFalse(total.isFinishing());
  }

  @Test
  public void newLabelGetsTheTypedTextInTheLayout() {
    String formGuid = forms.newForm("Cars");
    FormEditorAct editor = start(FormEditorAct.class, FormEditorAct.createIntent(forms.ctx, formGuid, false));
    FormJobsTest.pickLayout("Default");
    editor.onTitlebarActionClick(editor.findViewById(ViewIds.action)); // new field
    ShadowActivity.IntentForResult props = shadowOf(editor).getNextStartedActivityForResult();
    FieldPropertiesAct act = start(FieldPropertiesAct.class, props.intent);
    View page = tapTab(act.findViewById(ViewIds.tabview), "Label");
    assertEquals("", ((EditText) page.findViewById(ViewIds.label_prompt)).getText().toString());
    assertEquals(LayoutItem.DEFAULT_OUTLINE_COLOR, (int) ((ColorButton) page.findViewById(ViewIds.colorButton)).getColorValue());
    ((EditText) page.findViewById(ViewIds.displayName)).setText("Heading");
    ((EditText) page.findViewById(ViewIds.label_prompt)).setText("Car details");
    act.onTitlebarActionClick(null);
    shadowOf(editor).receiveResult(props.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
    idle();
    FormJobsTest.saveAndExit(editor);

    String layouts = forms.layouts(formGuid);
    assertTrue(layouts, layouts.contains("\"prompt\":\"Car details\""));
  }
}
