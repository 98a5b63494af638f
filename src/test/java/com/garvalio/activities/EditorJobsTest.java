package com.garvalio.activities;

import static com.garvalio.activities.FormJobsTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garvalio.ViewIds;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.views.ColorButton;
import com.garvalio.views.tabView.TabButton;
import com.garvalio.views.tabView.TabView;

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
