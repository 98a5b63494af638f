/*
 * Shows the saved reports for one form in a list and lets the user sort them, delete one or all,
 * open one or send one. Loading first gets access, through LocalReportsDao when there is no local
 * database and through the write-storage request otherwise, then builds a ReportListAdapter that
 * becomes the list view's adapter. The sort, delete and result handlers later read that adapter
 * back from the list view, so they expect a load to have finished. A delete removes both the file
 * on disk and its database row.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.localdb.LocalDataManager;
import com.garvalio.localdb.LocalReportsDao;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.report.FileInfo;
import com.garvalio.report.ReportListAdapter;
import com.garvalio.rx.LoggingSingleSubscriber;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;

import java.io.File;

public class PickReportFileAct extends BasePermissionActivity {
  /**
   * Static and false, so the "SF" debug log lines only run if this is changed in code.
   */
  private static boolean debugLogging = false;

  private ListView listView;
  private GroupContext intentHelper;
  private String fileName;
  private String title;

  private void confirmDeleteAll() {
    // The reports are deleted only when the dialog reports -1; any other result, or an error,
    // leaves them in place.
    YesNoDialog.Companion.show(this, DrawableIds.uic_c_icon_ar_errorb,
      getString(ResourceIds.deleteAllReports), getString(ResourceIds.delAllReportsMsg)).subscribe(new SingleSubscriber<Integer>() {
      @Override public void onError(Throwable e) {
      }

      @Override public void onSuccess(Integer result) {
        if (result == -1) {
          deleteAllReports();
        }
      }
    });
  }

  /**
   * Deletes each entry's file and row by index, then empties the adapter once at the end.
   */
  private void deleteAllReports() {
    ReportListAdapter adapter = (ReportListAdapter) listView.getAdapter();
    // The count is read once before the loop, which works because deleteReport never changes the
    // adapter; the adapter is cleared only after the loop.
    for (int ix = 0, cnt = adapter.getCount(); ix < cnt; ix++) {
      FileInfo fileEntry = adapter.getItem(ix);

      deleteReport(fileEntry);
    }
    adapter.clear();
  }

  /**
   * Deletes one report's file and its database row; the list is not touched, so callers update the
   * adapter themselves.
   */
  private void deleteReport(FileInfo fileEntry) {
    if (debugLogging) Log.d("SF", "Delete File " + fileEntry.path);
    File file = new File(fileEntry.path);
    // A missing file is skipped, and the return value of delete is ignored, so the database row
    // below is removed either way.
    if (file.exists()) {
      if (debugLogging) Log.d("SF", "Delete File FILE EXISTS");
      file.delete();
    }
    if (debugLogging) Log.d("SF", "Delete DB Entry " + fileEntry.size);
    // The database row is keyed by the entry's size field.
    LocalReportsDao.deleteReport(fileEntry.size);
  }

  /**
   * The three extras are read back by onCreate: "filename" goes to the adapter, "formname" selects
   * the reports and "title" is passed on to the report screens.
   */
  public static Intent createIntent(GroupContext ctx, String fileName, String formName, String title) {
    Intent intent = ctx.newIntent(PickReportFileAct.class);
    intent.putExtra("filename", fileName);
    intent.putExtra("formname", formName);
    intent.putExtra("title", title);
    return intent;
  }

  public void checkPermissionAndLoad(final String formName) {
    // The permission result is moved to the main thread because loadReports and showFatalError
    // touch the UI.
    requestWriteStoragePermission(ResourceIds.needsReportsPermission).observeOn(AndroidSchedulers.mainThread())
      .subscribe(new SingleSubscriber<Boolean>() {
        @Override public void onError(Throwable e) {
          showFatalError(e.getMessage());
        }

        @Override public void onSuccess(Boolean isGranted) {
          if (isGranted)
            loadReports(formName);
          else
            showFatalError(getString(ResourceIds.fileAccessNotGranted));
        }
      });
  }

  public void loadReports(String formName) {
    // The adapter is built inside map, before the switch to the main thread, so only setAdapter
    // runs on the UI thread; errors go to the logging subscriber and leave the list empty.
    LocalReportsDao.listReports(formName).map((fileList) ->
        new ReportListAdapter(fileList, fileName)).observeOn(AndroidSchedulers.mainThread())
      .subscribe(new LoggingSingleSubscriber<ReportListAdapter>() {
        @Override public void onSuccess(ReportListAdapter adapter) {
          adapter.sortByDateDesc();
          listView.setAdapter(adapter);
        }
      });
  }

  @Override
  protected void onActivityResult(int requestCode, int result, Intent data) {
    // Result code 4 carries the entry in "fileEntry". It is dropped from the list by name before
    // its file and database row are deleted. Any other code goes to the base class.
    if (result == 4) {
      FileInfo fileEntry = data.getParcelableExtra("fileEntry");
      ReportListAdapter adapter = (ReportListAdapter) listView.getAdapter();
      adapter.removeByName(fileEntry.name);
      deleteReport(fileEntry);
    } else {
      super.onActivityResult(requestCode, result, data);
    }
  }

  public void onBackClick(View btn) {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(ViewIds2.list_view_menu);

    listView = (ListView) findViewById(ViewIds.listview);

    final Intent intent = getIntent();
    intentHelper = new GroupContext(this, intent);
    fileName = intent.getStringExtra("filename");
    title = intent.getStringExtra("title");

    ((ImageView) findViewById(ViewIds.titlebar_image)).setImageResource(DrawableIds.ic_forms);
    findViewById(ViewIds.titlebar_text).setVisibility(View.VISIBLE);
    ((TextView) findViewById(ViewIds.titlebar_text)).setText("Saved Reports");

    if (!LocalDataManager.getInstance().hasDatabase()) {
      LocalReportsDao.requestPermission(this).subscribe(new SingleSubscriber<Boolean>() {
        @Override public void onError(Throwable e) {
          showFatalError(e.getMessage());
        }

        @Override public void onSuccess(Boolean result) {
          if (result) {
            // Here the permission result is not moved to the main thread, unlike
            // checkPermissionAndLoad; loadReports still sets its adapter on the main thread.
            loadReports(intent.getStringExtra("formname"));
          } else {
            showFatalError(getString(ResourceIds.loadingExternalReports));
          }
        }
      });
    } else {
      // With a database present, write-storage permission is requested instead before the same
      // load.
      checkPermissionAndLoad(intent.getStringExtra("formname"));
    }
  }

  /**
   * The row's tag must be a FileInfo; its path and name go to SendFileAct, and the local fileName
   * hides the field of the same name.
   */
  public void onLVItemAdd(View view) {
    final String filePath = ((FileInfo) view.getTag()).path;
    final String fileName = ((FileInfo) view.getTag()).name;

    SendFileAct.Companion.launch(this, filePath, fileName, title);
  }

  public void onLVItemClick(View view) {
    FileInfo fileEntry = (FileInfo) view.getTag();
    // Request code 1; the screen answers with result code 4 and a "fileEntry" extra to have that
    // report deleted here.
    startActivityForResult(
      SendDelReportAct.createIntent(intentHelper, fileEntry, title), 1);
    // After the first open, any later loadReports builds its adapter with null instead of the
    // "filename" extra.
    fileName = null;
  }

  public void onTitlebarMenuClick(View view) {
    final PopupViewLayout popupLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);

    final MenuPopup menu = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback() {
      @Override
      public void onSelected(Popup popup, int id, boolean state) {
        // The cases match the ids given to addMenuItem below: 1 sorts by date, newest first, 2
        // sorts by name, 3 asks before deleting everything and 4 closes the screen.
        switch (id) {
          case 1 :
            ((ReportListAdapter) listView.getAdapter()).sortByDateDesc();
            popupLayout.dismissPopup(popup.getPopupId());
            break;

          case 2 :
            ((ReportListAdapter) listView.getAdapter()).sortByName();
            popupLayout.dismissPopup(popup.getPopupId());
            break;

          case 3 :
            // The menu is dismissed before the confirmation dialog is shown.
            popupLayout.dismissPopup(popup.getPopupId());
            confirmDeleteAll();
            break;

          case 4 :
            finish();
            break;
        }
      }
    });
    menu.addMenuItem(this, 1, -1, ResourceIds.sortDate, true);
    menu.addMenuItem(this, 2, -1, ResourceIds.sortName, true);
    menu.addMenuItem(this, 3, -1, ResourceIds.deleteAllReports, true);
    menu.addMenuItem(this, 4, DrawableIds.back_sm, ResourceIds.back, true);

    // The popup is placed at the horizontal centre and bottom edge of the tapped view, in screen
    // coordinates.
    final Rect anchorOnScreen = SailUtils.getScreenRect(view);
    popupLayout.showPopupAt(menu, anchorOnScreen.centerX(), anchorOnScreen.bottom, true);
  }
}
