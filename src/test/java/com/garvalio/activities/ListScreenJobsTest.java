package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.garvalio.ViewIds;
import com.garvalio.adapters.ItemListAdapter;
import com.garvalio.commands.MenuAction;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupContext;
import com.garvalio.forms.views.TableView;
import com.garvalio.model.table.ReportAdapter;
import com.garvalio.views.DraggingListView;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.MaterialListView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
    ListJobsTest.await(() -> true);
    MaterialListView list = group.findViewById(ViewIds.materialListview);
    DraggingListView.DragListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      if (formGuid.equals(((ItemListAdapter.ListItem) row.getTag()).getSubtitle())) {
        Constructor<ListViewGroup.ExpandEvent> make = ListViewGroup.ExpandEvent.class.getDeclaredConstructor(
            View.class, ListViewGroup.class, ListViewGroup.ExpandEvent.ExpandAction.class, int.class, int.class);
        make.setAccessible(true);
        group.onViewEvent(make.newInstance(list, row, ListViewGroup.ExpandEvent.ExpandAction.SINGLE_TAP_FINISH, -1, -1));
      }
    }
    ActivityController<FormListChartAct> controller = Robolectric.buildActivity(FormListChartAct.class,
        shadowOf(group).getNextStartedActivity()).setup();
    ListJobsTest.await(() -> adapter(controller.get()) != null && adapter(controller.get()).getCount() > 0);
    return controller;
  }

  private static ReportAdapter adapter(FormListChartAct list) {
    return ((TableView) list.findViewById(ViewIds.tableView)).getTableViewAdapter();
  }

  // ---- issue 27: chart -------------------------------------------------------------------------

  @Test
  public void chartDrawsTheNumberColumn() throws Exception {
    FormListChartAct list = openList(loadForm(new String[] {"text", "name", "int", "qty"},
        new String[] {"Ann", "3"}, new String[] {"Bob", "5"})).get();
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
}
