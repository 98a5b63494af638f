package com.garvalio.activities;

import static com.garvalio.commands.CommandEngineJobsTest.await;
import static com.garvalio.commands.CommandEngineJobsTest.fieldParams;
import static com.garvalio.commands.CommandEngineJobsTest.formParam;
import static com.garvalio.commands.CommandEngineJobsTest.loadForm;
import static com.garvalio.commands.CommandEngineJobsTest.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.commands.ActivityHolder;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.EnterPasswordDlg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 40: a command shortcut (LaunchCmdsAct) runs the form's launch commands with no screen of its
 * own and then closes.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchCmdsJobsTest {

    private Activity host;
    private GroupAccess group;
    private FormAccess orders;

    @Before
    public void setUp() {
        ActivityHolder.getInstance().clearActivity();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        group = newGroup();
        orders = loadForm(host, group, "Orders", 0, null, "Ann");
    }

    /** A form with these flags whose ON_SHORTCUT event holds the given command. */
    private FormAccess launcher(int flags, String command) {
        return loadForm(host, group, "Launcher", flags, "{\"EVENT_CMDS\":{\"ON_SHORTCUT\":{\"command\":[" + command + "]}}}");
    }

    /** Starts LaunchCmdsAct with the intent FormShortcutDlg puts in a "launch commands" shortcut. */
    private LaunchCmdsAct launch(FormAccess access) {
        Intent in = new Intent("android.intent.action.LAUNCH_CMDS");
        in.setClassName(host, LaunchCmdsAct.class.getName());
        in.putExtra("formAccessJson", access.toJsonString());
        in.putExtra("formGuid", access.formAccess);
        return Robolectric.buildActivity(LaunchCmdsAct.class, in).setup().get();
    }

    @Test
    public void shortcutRunsTheLaunchCommandsAndCloses() {
        LaunchCmdsAct act = launch(launcher(0, "{\"cmd\":\"GOTO_FORM\",\"values\":[" + formParam("FORM_ALONE1", orders) + "]}"));
        await(act::isFinishing);

        Intent started = shadowOf(act).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(FormRunAct.class.getName(), started.getComponent().getClassName());
        assertEquals(orders.formAccess, started.getStringExtra("formGuid"));
    }

    @Test
    public void protectedFormRunsOnlyAfterTheRightPassword() {
        // The favourite password flag as form settings save it, and the hash CreatePasswordDlg stores.
        FormAccess launcher = launcher(FormStore.withFavoritePw(true, 0), "{\"cmd\":\"GOTO_FORM\",\"values\":[" + formParam("FORM_ALONE1", orders) + "]}");
        FormStore.updateFavoritePw(launcher, true, SailUtils.md5String("harbour"));
        LaunchCmdsAct act = launch(launcher);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EnterPasswordDlg);
        ((EditText) dialog.findViewById(ViewIds.password1)).setText("wrong");
        dialog.findViewById(ViewIds.actionSave).performClick();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(act).getNextStartedActivity());

        ((EditText) dialog.findViewById(ViewIds.password1)).setText("harbour");
        dialog.findViewById(ViewIds.actionSave).performClick();
        await(act::isFinishing);
        assertEquals(FormRunAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledPasswordClosesTheLauncher() {
        FormAccess launcher = launcher(FormStore.withFavoritePw(true, 0), "{\"cmd\":\"GOTO_FORM\",\"values\":[" + formParam("FORM_ALONE1", orders) + "]}");
        FormStore.updateFavoritePw(launcher, true, SailUtils.md5String("harbour"));
        LaunchCmdsAct act = launch(launcher);

        ShadowDialog.getLatestDialog().findViewById(ViewIds.actionBack).performClick();
        assertTrue(act.isFinishing());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void failingCommandShowsTheCommandErrors() {
        // Orders is not open while the launcher runs, so its field cannot be copied.
        LaunchCmdsAct act = launch(launcher(0, "{\"cmd\":\"SAVE_TO_CLIPBOARD\",\"values\":[" + fieldParams(orders) + "]}"));
        await(act::isFinishing);

        Intent alert = shadowOf(act).getNextStartedActivity();
        assertEquals(AlertAct.class.getName(), alert.getComponent().getClassName());
        assertEquals(act.getString(ResourceIds.commandErrors), alert.getStringExtra("title"));
        assertTrue(alert.getStringExtra("message").startsWith(act.getString(ResourceIds.SAVE_TO_CLIPBOARD_cmd)));
    }

    @Test
    public void formWithoutLaunchCommandsJustCloses() {
        LaunchCmdsAct act = launch(orders);
        assertTrue(act.isFinishing());
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
