package com.garvalio.database;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.garvalio.common.SailUtils;
import com.garvalio.data.DbSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tracks the live sessions for one database path by handle id; the helper does the reference
 * counting.
 */
public abstract class DatabaseHolder {
	protected DbOpenHelper openHelper;
	protected SparseArray<DbSession> openHandles = new SparseArray<>();;
	private final String path;

	protected DatabaseHolder(String path) {
		this.path = path;
	}

	/**
	 * @param source file to be copied
	 * @param dest   destination file
	 */
	private static void copyFile(File source, File dest) {
		InputStream is = null;
		FileOutputStream os = null;

		try {
			is = new BufferedInputStream(new FileInputStream(source));
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int length;
			// read() returns -1 at end of stream, which ends the loop.
			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		} catch (FileNotFoundException e) {
			Log.e("SF", "Cannot copy database file", e);
		} catch (IOException e) {
			Log.e("SF", "Cannot copy database file", e);
		} finally {
			try {
				if (os != null) {
					os.flush();
					os.close();
				}
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on the holder, separately from the helper's own lock.
	 */
	public synchronized void registerHandle(DbSession db) {
		openHandles.put(db.id, db);
	}

	public boolean isAvailable() {
		return getOpenHelper().canOpen();
	}

	public void releaseHandle(DbSession db, String tag) {
		getOpenHelper().releaseConnection(db, tag);
	}

	public void exportDatabase(Context context) {

		File origin = new File(getPath());

		if (origin.exists()) {
			File outputFile = SailUtils.uniqueFileIn("exampleapp",
					origin.getName(),
					"db");
			copyFile(origin, outputFile);
			if (outputFile.exists() && outputFile.length() == origin.length()) {
				Toast.makeText(context, "Done", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Cannot export database file.", Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(context, "Cannot find database file.", Toast.LENGTH_SHORT).show();
		}
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns null, not an empty string, when no handle is open.
	 */
	public synchronized String describeOpenHandles() {
		int nbr = openHandles.size();
		if (nbr > 0) {
			StringBuilder strBld = new StringBuilder();
			for (int p = 0; p < nbr; p++) {
				strBld.append("" + openHandles.valueAt(p).id + " " + openHandles.valueAt(p).tag);
				strBld.append("\n");
			}
			return strBld.toString();
		}
		return null;
	}

	public DbSession acquireHandle(String tag) {
		DbOpenHelper helper = getOpenHelper();
		return helper.acquireConnection(this, tag);
	}

	/**
	 * Logs with tag "SF"; the argument is printed as the database name.
	 */
	public void logOpenDatabases(String tag){
		logOpen("SF", tag);
	}

	public synchronized void logOpen(String tag, String dbName) {
		int nbr = openHandles.size();
		if (nbr > 0) {
			Log.d(tag, dbName + " OPEN databases");
			for (int p = 0; p < nbr; p++) {
				Log.d(tag, "    " + openHandles.valueAt(p).id + " " + openHandles.valueAt(p).tag);
			}
		}
	}

	public abstract DbOpenHelper getOpenHelper();

	/**
	 * Returns false for an unknown or already removed id, so the helper does not decrement twice.
	 */
	public synchronized boolean unregisterHandle(int handleId) {
		DbSession db  = openHandles.get(handleId);
		if(db != null) {
			openHandles.remove(handleId);
			return true;
		}
		return false;
	}

	/**
	 * Forgets the helper and session records without closing anything; subclasses close the
	 * helper.
	 */
	public void reset() {
		openHelper = null;
		openHandles.clear();
	}


}
