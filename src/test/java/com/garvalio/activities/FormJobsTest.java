package com.garvalio.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.garvalio.ViewIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.report.PaperSize;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 17 to 21: create a form, its settings, the screen layout editor with field properties, the PDF layout. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {
  GroupAccess group;
  GroupContext ctx;
  MainRunAct main;

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    rx.plugins.RxJavaHooks.setOnIOScheduler(s -> rx.schedulers.Schedulers.immediate());
    group = FormManageJobsTest.newGroup("Home");
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    ctx = new GroupContext(host, group);
    main = Robolectric.buildActivity(MainRunAct.class, MainRunAct.createIntent(host, group, "Home")).setup().get();
    idle();
  }

  @After
  public void tearDown() {
    ShadowPausedAsyncTask.reset();
    rx.plugins.RxJavaHooks.reset();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Picks an item of a shown MenuPopup the way a tap on its row does (disabled rows do nothing). */
  static void pickMenu(Activity a, String popupId, int id) {
    idle();
    PopupViewLayout layout = a.findViewById(ViewIds.popupviewlayout);
    ViewGroup popup = (ViewGroup) layout.getPopup(popupId);
    ListView list = null;
    for (int i = 0; i < popup.getChildCount(); i++) {
      if (popup.getChildAt(i) instanceof ListView) list = (ListView) popup.getChildAt(i);
    }
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (row.getId() == id) {
        list.performItemClick(row, i, i);
        idle();
        return;
      }
    }
    fail("no menu item " + id);
  }

  /** Group screen menu 1 "newForm": FormNameAct, then the editor opens on the new form. */
  String newForm(String name) {
    main.onTitlebarMenuClick(main.findViewById(ViewIds.titlebar_button));
    pickMenu(main, "Menu", 1);
    ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(1, settings.requestCode);
    FormNameAct act = Robolectric.buildActivity(FormNameAct.class, settings.intent).setup().get();
    ((EditText) act.findViewById(ViewIds.name)).setText(name);
    act.onTitlebarActionClick(null);
    assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, shadowOf(act).getResultIntent());
    Intent editor = shadowOf(main).getNextStartedActivity();
    assertEquals(FormEditorAct.class.getName(), editor.getComponent().getClassName());
    return editor.getStringExtra("formGuid");
  }

  /** Opens the editor as form popup 3 (or 6 for the PDF layout) does; the pro edition first shows the layout picker. */
  FormEditorAct openEditor(String formGuid, boolean pdf) {
    FormEditorAct editor = Robolectric.buildActivity(FormEditorAct.class, FormEditorAct.createIntent(ctx, formGuid, pdf)).setup().get();
    idle();
    return editor;
  }

  /** Taps the row of the layout picker whose title is text (the last one with it). */
  static void pickLayout(String text) {
    FormManageJobsTest.drainWorker(); // the picker's rows load on the worker
    ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(ViewIds.linearLayout);
    View found = null;
    for (int i = 0; i < rows.getChildCount(); i++) {
      android.widget.TextView title = rows.getChildAt(i).findViewById(ViewIds.title);
      if (text.contentEquals(title.getText())) found = rows.getChildAt(i);
    }
    found.findViewById(ViewIds.textButton).performClick();
    idle();
  }

  /** New field (titlebar action) through FieldPropertiesAct. */
  static void addField(FormEditorAct editor, String name) {
    editor.onTitlebarActionClick(editor.findViewById(ViewIds.action));
    ShadowActivity.IntentForResult props = shadowOf(editor).getNextStartedActivityForResult();
    FieldPropertiesAct act = Robolectric.buildActivity(FieldPropertiesAct.class, props.intent).setup().get();
    ((EditText) act.findViewById(ViewIds.displayName)).setText(name);
    act.onTitlebarActionClick(null);
    shadowOf(editor).receiveResult(props.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
    idle();
  }

  /** Touches a field in the editor, which focuses it. */
  static void tapField(FormEditorAct editor, String name) throws ReflectiveOperationException {
    com.garvalio.views.FormEditorView view = editor.findViewById(ViewIds.form_editor);
    java.lang.reflect.Field zoomField = view.getClass().getDeclaredField("zoom");
    zoomField.setAccessible(true);
    float zoom = zoomField.getFloat(view);
    for (com.garvalio.form.items.FormItem item : view.getFields()) {
      if (name.equals(item.getName())) {
        android.graphics.Rect r = item.getScreenRect();
        view.onGesture(com.garvalio.common.GestureController.GestureType.DOWN,
            r.centerX() * zoom - view.getScrollX(), r.centerY() * zoom - view.getScrollY());
      }
    }
    assertEquals(name, view.getFocusedFieldName());
  }

  /** Menu 6 "saveExit", answering OK to "save changes". */
  static void saveAndExit(FormEditorAct editor) {
    editor.onTitlebarMenuClick(editor.findViewById(ViewIds.menu));
    pickMenu(editor, "Menu", 6);
    View ok = ShadowDialog.getLatestDialog().findViewById(ViewIds.ok);
    assertNotNull("no save prompt: the layout was not changed", ok);
    ok.performClick();
    GroupJobsTest.settle(); // the layout is written on the worker
  }

  FormDb loadForm(String formGuid) {
    FormDb form = FormStore.openForm(group, formGuid);
    form.loadFields(ctx, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES);
    return form;
  }

  String layouts(String formGuid) {
    android.database.Cursor c = group.getFormAccess("test").getDb().rawQuery(
        "select name, json from SF1Layouts where formGuid = ?", new String[] {formGuid});
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(c.getString(0)).append('=').append(c.getString(1)).append('\n');
    c.close();
    return sb.toString();
  }

  @Test
  public void newFormIsStoredInTheGroupAndOpensTheEditor() {
    String formGuid = newForm("Cars");
    assertEquals("Cars", FormStore.getTitleBySyncId(group, formGuid));
    assertEquals(group.guid, FormStore.getGroupIdBySyncId(group.sysAccess, formGuid));
  }

  @Test
  public void formSettingsAreSavedAsFlagsWithTheProStamp() {
    String formGuid = newForm("Cars");
    FormNameAct act = Robolectric.buildActivity(FormNameAct.class, FormNameAct.createIntent(ctx, formGuid)).setup().get();
    assertEquals("Cars", ((EditText) act.findViewById(ViewIds.name)).getText().toString());
    ((EditText) act.findViewById(ViewIds.name)).setText("Vans");
    ((CheckBox) act.findViewById(ViewIds.cb_frontPage)).setChecked(true);
    ((RadioButton) act.findViewById(ViewIds.rb_show_form)).setChecked(true);
    ((CheckBox) act.findViewById(ViewIds.cb_shortCutPW)).setChecked(true);
    act.onTitlebarActionClick(null);

    assertEquals("Vans", FormStore.getTitleBySyncId(group, formGuid));
    int flags = FormStore.getFlags(group, formGuid);
    assertTrue(FormStore.hasFrontPageFlag(flags));
    assertTrue(FormStore.hasShowFormFlag(flags));
    assertTrue(FormStore.hasShortcutPwFlag(flags));
    assertFalse(FormStore.hasFavoritePwFlag(flags));
    assertTrue(FormStore.hasProFormFlag(flags)); // saved by the pro edition
  }

  @Test
  public void launchCommandsModeIsRefusedWithoutFavouriteCommands() {
    String formGuid = newForm("Cars");
    FormNameAct act = Robolectric.buildActivity(FormNameAct.class, FormNameAct.createIntent(ctx, formGuid)).setup().get();
    ((RadioButton) act.findViewById(ViewIds.rb_launch_cmds)).setChecked(true);
    ((EditText) act.findViewById(ViewIds.name)).setText("Vans");
    act.onTitlebarActionClick(null);
    assertFalse(act.isFinishing());
    assertEquals("Cars", FormStore.getTitleBySyncId(group, formGuid));
  }

  @Test
  public void favouriteCommandsAreEditedAndStored() throws Exception {
    String formGuid = newForm("Cars");
    FormNameAct act = Robolectric.buildActivity(FormNameAct.class, FormNameAct.createIntent(ctx, formGuid)).setup().get();
    act.findViewById(ViewIds.favoritesCommandsContainer).performClick();
    ShadowActivity.IntentForResult commands = shadowOf(act).getNextStartedActivityForResult();
    assertEquals(ButtonCommandsAct.class.getName(), commands.intent.getComponent().getClassName()); // pro: no upsell
    ButtonCommandsAct editor = Robolectric.buildActivity(ButtonCommandsAct.class, commands.intent).setup().get();
    assertEquals("Cars", ((android.widget.TextView) editor.findViewById(ViewIds.form_name_title)).getText().toString());
    String json = "{\"command\":[{\"cmd\":\"BACK\"}]}";
    shadowOf(act).receiveResult(commands.intent, Activity.RESULT_OK, new Intent().putExtra("garvalio.link", json));
    ((RadioButton) act.findViewById(ViewIds.rb_launch_cmds)).setChecked(true);
    act.onTitlebarActionClick(null);

    FormAccess access = new FormAccess(group, formGuid);
    assertEquals(new JSONObject(json).getJSONArray("command").toString(),
        FormStore.getFavoriteCommand(access).getJSONArray("command").toString());
    assertTrue(FormStore.hasLaunchCmdsFlag(access));
  }

  @Test
  public void editorAddsAFieldAndSavesItsColumnAndLayout() {
    String formGuid = newForm("Cars");
    FormEditorAct editor = openEditor(formGuid, false);
    pickLayout("Default");
    addField(editor, "Make");
    saveAndExit(editor);

    FormDb form = loadForm(formGuid);
    assertNotNull(form.getFieldByKey("Make"));
    android.database.Cursor c = group.getFormAccess("test").getDb().rawQuery(
        "select sql from sqlite_master where name = ?", new String[] {form.getTableName()});
    assertTrue(c.moveToFirst() && c.getString(0).contains("\"Make\" text"));
    c.close();
    assertTrue(layouts(formGuid).contains("\"Make\":{"));
  }

  @Test
  public void editingAFieldReplacesItsPrompt() throws Exception {
    String formGuid = newForm("Cars");
    FormEditorAct editor = openEditor(formGuid, false);
    pickLayout("Default");
    addField(editor, "Make");
    saveAndExit(editor); // the pro edition goes back to the layout picker
    pickLayout("Portrait");
    tapField(editor, "Make");

    editor.onTitlebarMenuClick(editor.findViewById(ViewIds.menu));
    pickMenu(editor, "Menu", 2); // editField: the focused field
    ShadowActivity.IntentForResult props = shadowOf(editor).getNextStartedActivityForResult();
    assertTrue(props.intent.getBooleanExtra("com.sailform.replace", false));
    FieldPropertiesAct act = Robolectric.buildActivity(FieldPropertiesAct.class, props.intent).setup().get();
    assertEquals("Make", ((EditText) act.findViewById(ViewIds.displayName)).getText().toString());
    ((EditText) act.findViewById(ViewIds.entry_prompt)).setText("Brand");
    act.onTitlebarActionClick(null);
    shadowOf(editor).receiveResult(props.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
    idle();
    saveAndExit(editor);

    assertTrue(layouts(formGuid).contains("\"prompt\":\"Brand\""));
  }

  @Test
  public void deletedFieldIsOnlyRemovedWhenTheLayoutIsSaved() throws Exception {
    String formGuid = newForm("Cars");
    FormEditorAct editor = openEditor(formGuid, false);
    pickLayout("Default");
    addField(editor, "Make");
    addField(editor, "Model");
    saveAndExit(editor);
    pickLayout("Portrait");
    tapField(editor, "Model");

    editor.onTitlebarMenuClick(editor.findViewById(ViewIds.menu));
    pickMenu(editor, "Menu", 4); // deleteField: the focused field, after confirmation
    ShadowDialog.getLatestDialog().findViewById(ViewIds.ok).performClick();
    idle();
    assertNotNull(loadForm(formGuid).getFieldByKey("Model"));
    saveAndExit(editor);

    FormDb form = loadForm(formGuid);
    assertNull(form.getFieldByKey("Model"));
    assertNotNull(form.getFieldByKey("Make"));
  }

  @Test
  public void pdfLayoutIsCreatedWithItsPageSize() throws Exception {
    String formGuid = newForm("Cars");
    FormEditorAct editor = openEditor(formGuid, false);
    pickLayout("Default");
    addField(editor, "Make");
    saveAndExit(editor);

    FormEditorAct pdf = openEditor(formGuid, true); // form popup 6 "editPDF"
    Dialog picker = ShadowDialog.getLatestDialog();
    ((EditText) picker.findViewById(ViewIds.filter_value)).setText("Invoice");
    picker.findViewById(ViewIds.add_button).performClick();
    FormManageJobsTest.drainWorker();
    assertTrue(layouts(formGuid).contains("Invoice="));

    pdf.onTitlebarMenuClick(pdf.findViewById(ViewIds.action)); // in PDF mode the action button is the menu
    pickMenu(pdf, "Menu", 10); // pageSizes
    ShadowActivity.IntentForResult sizes = shadowOf(pdf).getNextStartedActivityForResult();
    PDFPageSizeAct sizeAct = Robolectric.buildActivity(PDFPageSizeAct.class, sizes.intent).setup().get();
    ListView list = sizeAct.findViewById(ViewIds.listview);
    View a4 = null;
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (((PaperSize) row.getTag()).name().equals("A4")) a4 = row;
    }
    sizeAct.onLVItemClick(a4);
    ((RadioButton) sizeAct.findViewById(ViewIds.orientationLandscape)).setChecked(true);
    sizeAct.onTitlebarActionClick(null);
    shadowOf(pdf).receiveResult(sizes.intent, shadowOf(sizeAct).getResultCode(), shadowOf(sizeAct).getResultIntent());
    idle();
    tapField(pdf, "Make");
    pdf.onTitlebarMenuClick(pdf.findViewById(ViewIds.action));
    pickMenu(pdf, "Menu", 8); // hideField: a change to save with the page size
    saveAndExit(pdf);

    String invoice = layouts(formGuid).split("Invoice=")[1].split("\n")[0];
    assertTrue(invoice, invoice.contains("\"pageWidth\":" + PaperSize.A4.widthPoints + ",\"pageHeight\":" + PaperSize.A4.heightPoints
        + ",\"landscape\":true"));
    assertTrue(invoice, invoice.contains("\"hidden\":true"));
  }
}
