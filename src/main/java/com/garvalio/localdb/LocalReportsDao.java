package com.garvalio.localdb;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.garvalio.ResourceIds;
import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.common.SailUtils;
import com.garvalio.data.SysAccess;
import com.garvalio.database.CursorIterable;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs.progressRx.ProgressDialog2;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.report.FileInfo;
import com.garvalio.rx.LoggingSingleSubscriber;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.rx.SimpleSubscriber;

import java.io.File;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;

public class LocalReportsDao extends BaseDao {
	private final static String TABLE = "LocalReports";
	static final String CREATE_TABLE = "CREATE TABLE " + TABLE
			+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "_sync_id TEXT NOT NULL, "
            + "_sync_state TEXT, "
            + "name TEXT NOT NULL, "
            + "formDbName TEXT NOT NULL," +
			"fileName TEXT NOT NULL," +
            "date INTEGER," +
			"flags INTEGER " +
			");";

	/**
	 * Index order matters: code reads 0 as _id and 4 as fileName. _sync_state is not selected.
	 */
	public final static String[] COLUMNS = new String[]{"_id", "_sync_id", "name", "formDbName", "fileName", "date", "flags"};
	private static boolean debugLogging = false;

	public LocalReportsDao(LocalDataStore store) {
		super(store);
	}

	public static LocalReportsDao open() {
		return new LocalReportsDao(LocalDataManager.getInstance().getStore());
	}

	static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	private Cursor queryByFormName(String formDbName) {
		return database.query(TABLE, COLUMNS, "formDbName = ? ", new String[]{formDbName}, null, null, null, null);
	}

	private Cursor queryByFileName(String fileName) {
		return database.query(TABLE, COLUMNS, "fileName = ? ", new String[]{fileName}, null, null, null, null);
	}

	private boolean deleteById(long _id) {
		return database.delete(TABLE, "_id=" + _id, null) > 0;
	}

	public void insertFile(String formDbName, File f) {
		ContentValues values = new ContentValues();

		values.put("formDbName", formDbName);
		values.put("name", f.getName());
		// Stores getPath(), while importFiles stores getAbsolutePath(); deleteByFile matches this
		// string exactly.
		values.put("fileName", f.getPath());
		// lastModified() is in milliseconds, and 0 if the file does not exist.
		values.put("date", f.lastModified());
		values.put("flags", defaultFlags());
		insert(values);
	}

	public long insert(ContentValues values) {
		// _sync_id is NOT NULL, so a random UUID is added when absent; this writes into the
		// caller's values.
		if(!values.containsKey("_sync_id"))
			values.put("_sync_id", UUID.randomUUID().toString());
		return database.insert(TABLE, null, values);
	}

	public static int defaultFlags() {
		return 0;
	}

	public static Single<List<FileInfo>> listReports(String formDbName) {
		// This DAO is not closed here; its close is handed to the chain below.
		final LocalReportsDao dao = LocalReportsDao.open();
		return Observable.fromCallable(() -> dao.formReportsCursor(formDbName)).
				flatMap(Observable::from)
				.map(cursor -> {
					// Column 4 is fileName and column 0 is _id, per COLUMNS. Rows whose file is
					// gone are deleted here and dropped by the null filter.
					File file = new File(cursor.getString(4));
					if (!file.exists()) {
						//cleanup the file info database stale entries
						dao.deleteById(cursor.getLong(0));
						return null;
					}
					return new FileInfo(file, cursor.getLong(0));
				})
				.filter(value -> value != null)
				.toList()
				.doOnTerminate(dao::close)
				.toSingle();
	}

	public static Single<Boolean> requestPermission(BasePermissionActivity activity) {
		final AsyncSubject<Boolean> result = AsyncSubject.create();
		activity.requestWriteStoragePermission(ResourceIds.needsReportsPermission)
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new LoggingSingleSubscriber<Boolean>() {
					@Override
					public void onSuccess(Boolean hasPermission) {
						// Granted: the sync runs and reports through result. Denied: a dialog with
						// only OK emits FALSE and completes result.
						if (hasPermission) {
							LocalReportsDao.syncWithProgress(activity, result);
						} else {
							YesNoDialog dialog = new YesNoDialog(activity);
							dialog.setTitleRes(ResourceIds.needsReportsTitle);
							dialog.setMessageRes(ResourceIds.needsReports);
							dialog.hideCancelButton();
							dialog.setOkCallback(new Runnable() {
								@Override
								public void run() {
									result.onNext(Boolean.FALSE);
									result.onCompleted();
								}
							});
							dialog.show();
						}
					}
				});
		return result.toSingle();
	}

	private static void syncWithProgress(Activity activity, AsyncSubject<Boolean> subject) {
		ProgressDialog2.showAsync(activity, ResourceIds.initializeReports, activity.getString(ResourceIds.reportDbUpdate),
				false, null).
				subscribe(new LoggingSubscriber<ProgressDialog2>() {
					@Override
					public void onNext(ProgressDialog2 dialog) {
						DatabaseManager dm = DatabaseManager.getInstance();
						syncReports(dm.getSource(), dialog, subject);
					}
				});
	}

	public static void syncReports(SysAccess source, ProgressDialog2 dialog, AsyncSubject<Boolean> result) {
		BehaviorSubject<ProgressEvent> events = dialog.observeEvents();
		ProgressEvent progress = new ProgressEvent(4);
		// Closed only in the final callback, after all forms are processed.
		final LocalReportsDao dao = LocalReportsDao.open();
		FormStore.loadFormsAsync(source, events).doOnNext(cursor -> {
			// Send progress to the UI for each form we are processing.
			events.onNext(progress);
			String gid = cursor.getString(5);
			String path = cursor.getString(3);

			// Items will be imported only if they match the same prefix.
			String formPrefix = path;
			String slashPath = SailUtils.toFileName(path, new StringBuilder());
			dao.importFiles(gid, formPrefix, slashPath);

		}).subscribeOn(Schedulers.computation()).last()
				.doOnTerminate(() -> {
					// Revert progress display to un-initialized state
					events.onNext(new ProgressEvent(0, result, null));
					dao.close();
				}).subscribe(new SimpleSubscriber<>());
	}

	private void importFiles(String gid, String formPrefix, String slashPath) {
		File dir = new File(Environment.getExternalStorageDirectory(), "/garvalio/reports/");
		if(dir.exists()) {
			File[] files = dir.listFiles();
			// Matches names that start with either the raw path or its file-name form, followed by
			// "_20".
			String form = formPrefix + "_20";
			String slashForm = slashPath + "_20";
			ContentValues values = new ContentValues();
			// listFiles() returns null on an I/O error or when dir is not a directory.
			if(files != null)
				for(File f : files) {
					String name = f.getName();
					if(name.startsWith(form) || name.startsWith(slashForm)) {
						// Clearing is required: insert() added a _sync_id to these values, which
						// would otherwise repeat for every later file.
						values.clear();
						values.put("name", name);
						values.put("formDbName", gid);
						values.put("fileName", f.getAbsolutePath());
						values.put("date", f.lastModified());
						values.put("flags", defaultFlags());
						insert(values);
					}
				}
		}
	}
	private CursorIterable formReportsCursor(String formDbName) {
		return new CursorIterable(queryByFormName(formDbName));
	}

	public static void insertReport(String formDbName, File reportFile) {
		final LocalReportsDao dao = LocalReportsDao.open();
		try {
			dao.insertFile(formDbName, reportFile);
		} finally {
			dao.close();
		}
	}

	/**
	 * Matches fileName by exact string, so a relative and an absolute path to the same file do not
	 * match.
	 */
	public void deleteByFile(File file) {
		Cursor cursor = null;
		try {
			cursor = queryByFileName(file.getPath());
			if (cursor != null) {
				while (cursor.moveToNext()) {
					if (deleteById(cursor.getLong(0))) {
						if (debugLogging) {
							Log.d("SF", "Delete report entry " + cursor.getString(4));
						}
					}
					else {
						if (debugLogging) {
							Log.d("SF", "Failed to Delete report entry " + cursor.getString(4));
						}
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Opens and closes its own DAO; logging runs only when debugLogging is set.
	 */
	public static void deleteReport(long _id) {
		final LocalReportsDao dao = LocalReportsDao.open();
		try {
			if (dao.deleteById(_id)) {
				if (debugLogging) {
					Log.d("SF", "Delete report entry #" + _id);
				}
			}
			else {
				if (debugLogging) {
					Log.d("SF", "Failed to Delete report entry #" + _id);
				}
			}
			dao.deleteById(_id);
		} finally {
			dao.close();
		}
	}
}
