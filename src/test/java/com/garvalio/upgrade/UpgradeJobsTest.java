package com.garvalio.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.MainAct;
import com.garvalio.common.PopupViewLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 44: upgrade to Pro. No upgrade key is ever stored here, so the user is not upgraded and
 * every upgrade path must lead to the store or the upgrade screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {

    @Test
    public void upsellButtonOpensTheProStorePage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(UpgradeManager.isUpgraded(host));
        Intent upsell = AlertAct.createIntent(host, "Remote Links", "Only in Pro", AlertAct.CancelType.GARVALIO_PRO);
        AlertAct alert = Robolectric.buildActivity(AlertAct.class, upsell).setup().get();

        alert.findViewById(ViewIds.cancel).performClick();

        Intent market = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.garvalio.pro", market.getDataString());
        assertTrue(alert.isFinishing());
        assertFalse(UpgradeManager.isUpgraded(host));
    }

    @Test
    public void enableProMenuOpensTheUpgradeScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("sailform_prefs", 0).edit()
                .putInt("Version", 200).putBoolean("Samples", true).putBoolean("ShownProGuide", true).commit();
        MainAct home = Robolectric.buildActivity(MainAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clearNextStartedActivities();

        home.onTitlebarMenuClick(home.findViewById(ViewIds.actionBack));
        PopupViewLayout popups = home.findViewById(ViewIds.popupviewlayout);
        ListView menu = (ListView) ((ViewGroup) popups.getPopup("Menu")).getChildAt(0);
        boolean picked = false;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (row.getId() == 7) {
                picked = menu.performItemClick(row, i, i);
            }
        }
        assertTrue("enablePro is offered", picked);

        Intent upgrade = shadowOf(home).getNextStartedActivity();
        assertEquals("com.garvalio.plus", upgrade.getComponent().getPackageName());
        assertEquals("com.garvalio.plus.activities.ProUpgrade", upgrade.getComponent().getClassName());
        assertEquals(home.getString(ResourceIds.proUpgrade), upgrade.getStringExtra("title"));
        assertFalse(UpgradeManager.isUpgraded(home));
    }
}
