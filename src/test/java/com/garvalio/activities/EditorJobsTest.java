package com.garvalio.activities;

import static com.garvalio.activities.FormJobsTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.views.ColorButton;
import com.garvalio.views.popup.ListPopup;
import com.garvalio.views.tabView.TabButton;
import com.garvalio.views.tabView.TabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The command and link editors (jobs 20, 41, 42): layout editor, field properties, command lists. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
  final FormJobsTest forms = new FormJobsTest();
  FormNameAct settings;
  ShadowActivity.IntentForResult commands;

  @Before
  public void setUp() {
    forms.setUp();
  }

  @After
  public void tearDown() {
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

  static ListPopup lastListPopup(View root, ListPopup found) {
    if (root instanceof ListPopup) found = (ListPopup) root;
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found = lastListPopup(((ViewGroup) root).getChildAt(i), found);
    }
    return found;
  }

  /** Taps a list box and, in the popup it opens, the row that shows label. */
  static void pick(Activity a, View listBox, String label) {
    listBox.performClick();
    idle();
    ListView list = null;
    ListPopup popup = lastListPopup(a.getWindow().getDecorView(), null);
    for (int i = 0; i < popup.getChildCount(); i++) {
      if (popup.getChildAt(i) instanceof ListView) list = (ListView) popup.getChildAt(i);
    }
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (hasText(row, label)) {
        list.performItemClick(row, i, list.getAdapter().getItemId(i));
        idle();
        return;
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
    settings = Robolectric.buildActivity(FormNameAct.class, FormNameAct.createIntent(forms.ctx, formGuid)).setup().get();
    settings.findViewById(ViewIds.favoritesCommandsContainer).performClick();
    commands = shadowOf(settings).getNextStartedActivityForResult();
    return Robolectric.buildActivity(ButtonCommandsAct.class, commands.intent).setup().get();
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
    MenuCommandsAct menus = Robolectric.buildActivity(MenuCommandsAct.class, editor.intent).setup().get();
    menus.onTitlebarActionClick(null);
    shadowOf(list).receiveResult(editor.intent, Activity.RESULT_OK, shadowOf(menus).getResultIntent());
    list.onTitlebarActionClick(null);

    JSONObject menu = new JSONObject(shadowOf(list).getResultIntent().getStringExtra("garvalio.link"))
        .getJSONArray("command").getJSONObject(0).getJSONArray("values").getJSONObject(0);
    assertEquals("CUSTOM", menu.getString("MenuType"));
    assertTrue(menu.getJSONArray("menuCommands").toString(), menu.getJSONArray("menuCommands").toString().contains("SAVE_RECORD"));
  }

  @Test
  public void newLabelGetsTheTypedTextInTheLayout() {
    String formGuid = forms.newForm("Cars");
    FormEditorAct editor = forms.openEditor(formGuid, false);
    FormJobsTest.pickLayout("Default");
    editor.onTitlebarActionClick(editor.findViewById(ViewIds.action)); // new field
    ShadowActivity.IntentForResult props = shadowOf(editor).getNextStartedActivityForResult();
    FieldPropertiesAct act = Robolectric.buildActivity(FieldPropertiesAct.class, props.intent).setup().get();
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
