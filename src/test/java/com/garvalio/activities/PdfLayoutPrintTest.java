package com.garvalio.activities;

import static com.garvalio.commands.CommandEngineJobsTest.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.commands.ActivityHolder;
import com.garvalio.commands.MenuAction;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.LayoutPickerDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 24 with a PDF layout from the form file: the field rect and text sizes the print uses (issue 36). */
@RunWith(RobolectricTestRunner.class)
public class PdfLayoutPrintTest {

  @Test
  public void promptScaleSizesThePromptAndTheValueKeepsItsSize() throws Exception {
    ActivityHolder.getInstance().clearActivity();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    GroupContext ctx = new GroupContext(Robolectric.buildActivity(Activity.class).setup().get(), FormManageJobsTest.newGroup("Home"));
    String formGuid = UUID.randomUUID().toString();
    // A PDF layout "Big" whose Mail field, 126pt wide as the Default layout makes a field 200 wide, has a prompt twice the size.
    String layout = "{\"defaultSize\":{\"pageWidth\":612,\"pageHeight\":792,\"landscape\":false,\"layoutsPortrait\":{\"Mail\":"
        + "{\"x\":20,\"y\":80,\"w\":126,\"h\":40,\"promptScale\":2,\"prompt\":\"Mail\",\"pageNum\":0,\"outline\":true}}}}";
    FormEntryJobsTest.loadForm(ctx, "<SailForm><Form name=\"Cars\" version=\"14\" sync_id=\"" + formGuid + "\"><fields>"
        + FormEntryJobsTest.field("Mail", "email", 60, 0, "") + "</fields><layouts><layout guid=\"" + UUID.randomUUID()
        + "\" flags=\"0\" title=\"Big\">" + layout + "</layout></layouts>"
        + "<records><rec><field name=\"Mail\">zoe@example.com</field></rec></records></Form></SailForm>");

    FormRunAct run = Robolectric.buildActivity(FormRunAct.class, FormRunAct.createRecordIntent(ctx,
        FormManager.getInstance().loadSetup(ctx, formGuid), false, 1, false, FormRunAct.NO_GUID)).setup().get();
    await(() -> run.findViewById(ViewIds.action1).getVisibility() == View.VISIBLE);
    run.findViewById(ViewIds.action1).performClick();
    FormJobsTest.pickMenu(run, "Menu", MenuAction.PICK_PRINT_FORM.ordinal());
    await(() -> ShadowDialog.getLatestDialog() instanceof LayoutPickerDialog);
    FormManageJobsTest.drainWorker(); // the picker's rows load on the worker
    ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(ViewIds.linearLayout);
    for (int i = 0; i < rows.getChildCount(); i++) {
      if ("Big".contentEquals(((TextView) rows.getChildAt(i).findViewById(ViewIds.title)).getText())) {
        rows.getChildAt(i).findViewById(ViewIds.textButton).performClick();
      }
    }

    await(() -> shadowOf(run).peekNextStartedActivity() != null);
    Intent reports = shadowOf(run).getNextStartedActivity();
    File pdf = new File(Environment.getExternalStorageDirectory(), "garvalio/reports/" + reports.getStringExtra("filename"));
    String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(text, Pattern.compile("/F1 20 Tf\n[^\n]* Tm\n\\(Mail\\) Tj").matcher(text).find());
    assertTrue(text, Pattern.compile("/F1 10 Tf\n[^\n]* Tm\n\\(zoe@example\\.com\\) Tj").matcher(text).find());
  }
}
