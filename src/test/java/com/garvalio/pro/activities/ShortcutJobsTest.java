package com.garvalio.pro.activities;

import static com.garvalio.activities.ListJobsTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.activities.FormListChartAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.ListJobsTest;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.grouplist.GroupListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 39: the launcher asks CreateShortcut for a shortcut; the user picks a form and sets the
 * shortcut up in FormShortcutDlg; the result intent opens the form.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutJobsTest {

  private GroupContext context;
  private String formGuid;

  @Before
  public void setUp() {
    context = ListJobsTest.newGroup(Robolectric.buildActivity(Activity.class).setup().get());
    formGuid = ListJobsTest.loadForm(context, "Orders", "Ann", "3", "Bob", "1");
  }

  /** Starts CreateShortcut as the launcher does and picks the form in the form picker. */
  public static CreateShortcut pickForm(String formGuid) {
    ActivityController<CreateShortcut> controller = Robolectric.buildActivity(CreateShortcut.class,
        new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    RecyclerView list = ShadowDialog.getLatestDialog().findViewById(ViewIds.recylerview);
    GroupListAdapter items = (GroupListAdapter) list.getAdapter();
    for (int i = 0; i < items.getItemCount(); i++) {
      if (items.getItem(i).getSource() != null && formGuid.equals(items.getItem(i).getSource().formAccess)) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter) items;
        RecyclerView.ViewHolder row = rows.createViewHolder(new FrameLayout(list.getContext()), rows.getItemViewType(i));
        rows.bindViewHolder(row, i);
        row.itemView.performClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.shortcutTitle) != null);
        return controller.get();
      }
    }
    throw new AssertionError("no form to pick");
  }

  @Test
  public void job39_shortcutToTheListOpensTheEntries() {
    CreateShortcut create = pickForm(formGuid);
    Dialog settings = ShadowDialog.getLatestDialog();
    ((RadioButton) settings.findViewById(ViewIds.launchList)).setChecked(true);
    ((EditText) settings.findViewById(ViewIds.shortcutTitle)).setText("My orders");
    settings.findViewById(ViewIds.actionSave).performClick();

    assertTrue(create.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
    Intent result = shadowOf(create).getResultIntent();
    assertEquals("My orders", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
    assertEquals(create.getPackageName(), icon.packageName);
    Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
    assertEquals(FormListChartAct.class.getName(), shortcut.getComponent().getClassName());
    assertEquals(formGuid, shortcut.getStringExtra("formGuid"));

    // The launcher later starts the shortcut: the list shows the form's entries.
    FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class, shortcut).setup().get();
    com.garvalio.forms.views.TableView table = list.findViewById(ViewIds.tableView);
    await(() -> table.getTableViewAdapter() != null && table.getTableViewAdapter().getCount() == 2);
    assertFalse(list.isFinishing());
  }

  /** A shortcut password must be typed twice alike; it is stored as its MD5. */
  @Test
  public void shortcutPasswordMustBeConfirmed() {
    CreateShortcut create = pickForm(formGuid);
    Dialog settings = ShadowDialog.getLatestDialog();
    ((EditText) settings.findViewById(ViewIds.password1)).setText("secret");
    ((EditText) settings.findViewById(ViewIds.password2)).setText("secreT");
    settings.findViewById(ViewIds.actionSave).performClick();
    assertEquals(create.getString(ResourceIds.passwordsNotMatch), ShadowToast.getTextOfLatestToast());
    assertFalse(create.isFinishing());

    ((EditText) settings.findViewById(ViewIds.password2)).setText("secret");
    settings.findViewById(ViewIds.actionSave).performClick();
    Intent shortcut = shadowOf(create).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
    // The entry screen is the default target.
    assertEquals(FormRunAct.class.getName(), shortcut.getComponent().getClassName());
    assertEquals(Intent.ACTION_EDIT, shortcut.getAction());
    assertEquals(SailUtils.md5String("secret"), shortcut.getStringExtra("password"));
  }
}
