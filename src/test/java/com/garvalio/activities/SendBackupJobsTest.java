package com.garvalio.activities;

import static com.garvalio.activities.GroupJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.garvalio.R;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.views.ListViewGroup.ExpandEvent;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** Job 10: the backup just written is sent from the completion alert (issue 29). */
@RunWith(RobolectricTestRunner.class)
public class SendBackupJobsTest {

  @Before
  public void setUp() throws Exception {
    com.garvalio.export.report.ReportJobsTest.forgetFileProviderRoots();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    RxJavaHooks.setOnComputationScheduler(s -> Schedulers.immediate());
    RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @After
  public void tearDown() {
    RxJavaHooks.reset();
  }

  @Test
  public void sendOnTheBackupAlertSharesTheBackupFile() throws Exception {
    GroupAccess group = newGroup(uniqueTitle("Send"));
    MainAct home = home();
    addBirds(home, group);
    rowEvent(home, home.groupsList, group.guid, ExpandEvent.ExpandAction.DOUBLE_TAP_FINISH);
    pickMenu(home, "Other", 3);
    GroupBackupAct backup = start(GroupBackupAct.class, next(home, GroupBackupAct.class));
    backup.onTitlebarActionBack(backup.findViewById(R.id.back));
    confirm(backup);
    Intent done = next(backup, AlertAct.class);
    AlertAct alert = start(AlertAct.class, done);
    alert.onCancel(null);
    shadowOf(backup).receiveResult(done, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
    File file = new File(SailUtils.externalDir("garvalio"), done.getStringExtra("backupFile"));

    SendDelReportAct send = start(SendDelReportAct.class, next(backup, SendDelReportAct.class));
    send.onSend(null);
    Intent chooser = shadowOf(send).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(send.getString(R.string.sendBackupChooser), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(group.name, share.getStringExtra(Intent.EXTRA_SUBJECT));
    // The provider's external-path "garvalio" maps the URI path onto external storage.
    Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", stream.getScheme());
    File shared = new File(Environment.getExternalStorageDirectory(), stream.getPath());
    assertEquals(file, shared);
    try (ZipFile zip = new ZipFile(shared)) {
      assertTrue(SailUtils.readStream(zip.getInputStream(zip.getEntry("group.dat"))).contains(group.guid));
    }
  }
}
