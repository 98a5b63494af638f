package com.garvalio.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.database.FormStore;
import com.garvalio.views.MaterialListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

/**
 * Starts the app as the launcher does (the manifest's MAIN/LAUNCHER entry, fresh data), lets the
 * first run finish (intro, samples from assets/defaults) and prints the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActStartTest {

    @Test
    public void firstRunListsTheInstalledGroups() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        settle();

        // The first run opens the intro for a result; the user taps it away.
        ShadowActivity.IntentForResult intro = shadowOf(main).getNextStartedActivityForResult();
        Activity splash = Robolectric.buildActivity(
                Class.forName(intro.intent.getComponent().getClassName()).asSubclass(Activity.class),
                intro.intent).setup().get();
        splash.finish();
        shadowOf(main).receiveResult(intro.intent, Activity.RESULT_CANCELED, null);
        settle();

        ImageView title = main.findViewById(ViewIds.garvalio_image);
        System.out.println("== Home screen: " + main.getTitle() + " ["
                + main.getResources().getResourceEntryName(shadowOf(title.getDrawable()).getCreatedFromResId()) + "]");
        System.out.println("(intro shown: " + splash.getLocalClassName() + ")");
        List<String> favourites = print(main, "Favourites", ViewIds.formslistview);
        List<String> groups = print(main, "Groups", ViewIds.groupListview);

        TreeSet<String> bundledGroups = new TreeSet<>(), bundledFavourites = new TreeSet<>();
        readBundled(main, bundledGroups, bundledFavourites);
        // Other tests in the same JVM may have left groups in the database, so "contains".
        assertTrue(groups + " lacks " + bundledGroups, !bundledGroups.isEmpty() && groups.containsAll(bundledGroups));
        assertTrue(favourites + " lacks " + bundledFavourites, favourites.containsAll(bundledFavourites));
    }

    private static List<String> print(Activity main, String name, int listId) {
        MaterialListView list = main.findViewById(listId);
        List<String> names = new ArrayList<>();
        System.out.println("-- " + name + (list.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(ViewIds.list_view_text1)).getText().toString());
            System.out.println("   " + names.get(i));
        }
        return names;
    }

    /** The group names (group.dat) and front-page forms (Form flags) of the assets/defaults backups. */
    private static void readBundled(Activity main, Set<String> groups, Set<String> favourites) throws Exception {
        for (String file : main.getAssets().list("defaults")) {
            try (InputStream in = main.getAssets().open("defaults/" + file)) {
                ZipInputStream zip = new ZipInputStream(in);
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.getName().equals("group.dat")) {
                        groups.add(new JSONObject(SailUtils.readStream(zip)).getString("groupName"));
                        continue;
                    }
                    XmlPullParser form = Xml.newPullParser();
                    form.setInput(zip, "UTF-8");
                    while (form.next() != XmlPullParser.START_TAG || !form.getName().equals("Form")) { }
                    if (FormStore.hasFrontPageFlag(Integer.parseInt(form.getAttributeValue(null, "flags")))) {
                        favourites.add(form.getAttributeValue(null, "name"));
                    }
                }
            }
        }
    }

    /** Runs the main looper, the ThreadManager worker and the AsyncTasks until all are idle. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch worker = new CountDownLatch(1);
            ThreadManager.getInstance().execute(worker::countDown);
            worker.await(120, TimeUnit.SECONDS);
            CountDownLatch tasks = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
            tasks.await(120, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
