/*
 * Lists the file names in one of three asset folders and imports the one the user confirms. The
 * "testGroups" and "showSystems" extras pick the folder, "test", "proSamples" or otherwise
 * "samples", and the same flags pick the title bar text and the confirmation title. A tap opens an
 * AlertAct with request code 1. On RESULT_OK the two system folders stream the asset into a
 * BackupRestorer, and plain samples go to FormXmlReader.loadSampleAsync with the file name as the
 * guid. The screen finishes once the import completes or fails.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.data.BackupRestorer;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SysAccess;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PickSampleAct extends BasePermissionActivity {
  private ListView listView;
  /**
   * Set only from the intent in onCreate; testGroups is tested first everywhere, so it wins when
   * both flags are true.
   */
  private boolean showSystems = false;
  private boolean testGroups = false;

  /**
   * Null for both systems intents; sysAccess is then read from the intent instead.
   */
  private GroupAccess groupAccess;
  private SysAccess sysAccess;

  /**
   * Shows the import outcome on the main thread: each error list from onNext becomes a list alert
   * when it has entries, or the completion message when it is empty, and the activity finishes on
   * completion or error.
   */
  private void subscribeImport(Observable<ArrayList<String>> group) {
    group.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<String>>() {
      @Override
      public void onError(Throwable ex) {
        AlertAct.showError(PickSampleAct.this, ResourceIds.loadErrors, ex);
        finish();
      }

      @Override
      public void onCompleted() {
        finish();
      }

      @Override
      public void onNext(ArrayList<String> errors) {
        if (errors.size() > 0)
          AlertAct.showList(PickSampleAct.this, ResourceIds.loadErrors, errors);
        else
          AlertAct.showMessage(PickSampleAct.this, ResourceIds.importSystemCompletedTitle, ResourceIds.importCompletedMessage);
      }
    });
  }

  /**
   * Carries only the group; onCreate takes sysAccess from that group.
   */
  public static Intent createGroupIntent(Activity act, GroupAccess groupAccess) {
    Intent intent = new Intent(act, PickSampleAct.class);
    intent.putExtra("groupAccess", groupAccess);
    return intent;
  }

  public static Intent createSystemsIntent(Activity act, SysAccess sysAccess) {
    Intent intent = new Intent(act, PickSampleAct.class);
    intent.putExtra("sysAccess", sysAccess);
    intent.putExtra("showSystems", true);
    return intent;
  }

  public static Intent createTestGroupsIntent(Activity act, SysAccess sysAccess) {
    Intent intent = new Intent(act, PickSampleAct.class);
    intent.putExtra("sysAccess", sysAccess);
    intent.putExtra("testGroups", true);
    return intent;
  }

  @Override
  protected void onActivityResult(int requestCode, final int result, final Intent intent) {
    // Only a confirmed answer to the request-1 alert imports anything, and super is called
    // afterwards in every case.
    if ((result == Activity.RESULT_OK) && (requestCode == 1)) {
      if (testGroups) {
        // The file name is read back from the alert's result intent, not kept in a field.
        String systemFileName = intent.getStringExtra("filename");

        // The progress dialog is handed to BackupRestorer, which takes over from here.
        final ProgressDialog dialog = ProgressDialog.show(
          this, "Loading Sample System", getString(ResourceIds.pleaseWait), true);

        try {
          // Opens the name under "test/", the same folder onCreate listed in this mode.
          InputStream is = getAssets().open("test/" + systemFileName);

          BackupRestorer rx = new BackupRestorer(PickSampleAct.this, sysAccess,
            is, dialog, true,
            systemFileName, null);
          subscribeImport(rx.createGroup());
        } catch (IOException e) {
          // Failing to open the asset shows a failure message and ends the screen without starting
          // an import.
          AlertAct.showMessage(this, ResourceIds.importFailedTitle, ResourceIds.importFailedMessage);
          finish();
        }
      } else if (showSystems) {
        String systemFileName = intent.getStringExtra("filename");

        final ProgressDialog dialog = ProgressDialog.show(
          this, "Loading Sample System", getString(ResourceIds.pleaseWait), true);

        try {
          // Same steps as the test branch, but the asset comes from "proSamples/".
          InputStream is = getAssets().open("proSamples/" + systemFileName);

          BackupRestorer rx = new BackupRestorer(PickSampleAct.this, sysAccess,
            is, dialog, true,
            systemFileName, null);
          subscribeImport(rx.createGroup());
        } catch (IOException e) {
          AlertAct.showMessage(this, ResourceIds.importFailedTitle, ResourceIds.importFailedMessage);
          finish();
        }
      } else {
        final ProgressDialog dialog2 = ProgressDialog.show(
          PickSampleAct.this, "Loading Sample", getString(ResourceIds.pleaseWait), true);

        // For plain samples the listed file name serves as the guid passed to the loader.
        String guid = intent.getStringExtra("filename");

        // The callback dismisses the progress dialog and finishes once the sample has loaded.
        FormXmlReader.loadSampleAsync(new GroupContext(this, groupAccess), guid, false, new Runnable() {
          @Override
          public void run() {
            dialog2.dismiss();

            finish();
          }
        });
      }
    }
    super.onActivityResult(requestCode, result, intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ViewIds2.list_view);

    Intent intent = getIntent();
    groupAccess = intent.getParcelableExtra("groupAccess");
    // A group intent supplies its own sysAccess; the systems intents send sysAccess directly.
    if (groupAccess == null) {
      sysAccess = intent.getParcelableExtra("sysAccess");
    } else {
      sysAccess = groupAccess.sysAccess;
    }

    showSystems = intent.getBooleanExtra("showSystems", false);
    testGroups = intent.getBooleanExtra("testGroups", false);

    ((ImageView) findViewById(ViewIds.titlebar_image)).setImageResource(DrawableIds.ic_forms);
    findViewById(ViewIds.titlebar_button).setVisibility(View.GONE);
    findViewById(ViewIds.titlebar_text).setVisibility(View.VISIBLE);

    if (testGroups) {
      ((TextView) findViewById(ViewIds.titlebar_text)).setText(ResourceIds.testGroups);
    } else if (showSystems) {
      ((TextView) findViewById(ViewIds.titlebar_text)).setText(ResourceIds.proSamples);
    } else {
      ((TextView) findViewById(ViewIds.titlebar_text)).setText(ResourceIds.sampleForms);
    }

    listView = (ListView) findViewById(ViewIds.listview);
    ArrayList<String> formList = new ArrayList<String>();

    // If listing the folder throws, the exception is ignored and the list is shown empty.
    try {
      AssetManager am = getAssets();
      if (testGroups) {
        for (String filename : am.list("test")) {
          formList.add(filename);
        }
      } else if (showSystems) {
        for (String filename : am.list("proSamples")) {
          formList.add(filename);
        }
      } else {
        for (String filename : am.list("samples")) {
          formList.add(filename);
        }
      }
    } catch (IOException ignore) {}

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
      ViewIds2.list_view_sample_item, ViewIds.list_view_text1, formList);
    listView.setAdapter(adapter);
  }

  public void onLVItemAdd(View view) {

  }

  /**
   * The file name is taken from the row's text view, so it is exactly the asset name listed in
   * onCreate.
   */
  public void onLVItemClick(View view) {
    TextView tv = (TextView) view.findViewById(ViewIds.list_view_text1);
    String fileName = tv.getText().toString();

    Intent intent = new Intent(this, AlertAct.class);

    if (testGroups) {
      intent.putExtra("title", getString(ResourceIds.loadTestGroupsTitle));
    } else if (showSystems) {
      intent.putExtra("title", getString(ResourceIds.loadProSampleFormTitle));
    } else {
      intent.putExtra("title", getString(ResourceIds.loadSampleFormTitle));
    }

    // The "filename" extra is what onActivityResult reads back from the result intent.
    intent.putExtra("message", getString(ResourceIds.loadSampleFormMessage, fileName));
    intent.putExtra("filename", fileName);

    startActivityForResult(intent, 1);
  }
}
