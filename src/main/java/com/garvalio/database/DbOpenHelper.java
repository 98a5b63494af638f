package com.garvalio.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garvalio.data.DbSession;

/**
 * One connection per helper, opened on the first acquire and closed on the last release.
 */
public abstract class DbOpenHelper extends SQLiteOpenHelper {
	private int refCount = 0;
	private SQLiteDatabase db;
	private int nextHandleId;

	public DbOpenHelper(Context context, String fileName, int version) {
		super(context, fileName, null, version);
	}

	synchronized boolean canOpen() {
		try {
			// With sessions open the database is already usable; otherwise it is opened and closed
			// once as a test.
			if(refCount != 0)
				return true;
			SQLiteDatabase sql = getWritableDatabase();
			if(sql != null) {
				sql.close();
				return true;
			}
		} catch (SQLException ex) {
			return false;
		}
		return false;
	}

	synchronized void releaseConnection(DbSession db, String tag) {
		// Only a handle that is still registered decrements, so closing one twice cannot drop the
		// count early.
		if (db.owner.unregisterHandle(db.id)) {
			refCount--;
			if (refCount == 0) {
				this.db.close();
				this.db = null;
			}
		}
	}

	synchronized DbSession acquireConnection(final DatabaseHolder owner, String tag) {
		if(refCount == 0) {
			db = getWritableDatabase();
			if (db == null) {
				throw new IllegalStateException("DbHelper getWritableDatabase() returned null");
			}
		} else if(db == null) {
			// References are counted but no connection is held.
			Log.d("SF", "DbHelper getWritableDatabase() null with RefCount " + refCount + " by " + tag);
			// Reached only when refCount is nonzero; a negative count is reopened and reset to 0.
			if(refCount > 0) {
				throw new IllegalStateException("DbHelper getWritableDatabase() null with RefCount " + refCount + " by " + tag);
			}
			db = getWritableDatabase();
			refCount = 0;
		}

		// Add this new reference
		refCount++;

		// Create a database handle
		DbSession handle = new DbSession(owner, db, nextHandleId++, tag);
		owner.registerHandle(handle);
		return handle;
	}
}
