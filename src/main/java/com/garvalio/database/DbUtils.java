package com.garvalio.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.garvalio.common.SailUtils;
import com.garvalio.entry.NativeSQLData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;

public class DbUtils {

	/**
	 * Utility copy methods between cursors and content values
	 */
	public static void copyDouble(Cursor cursor, int col, ContentValues values, String key) {
		// A NULL column leaves the key absent, so an update keeps the existing value rather than
		// writing NULL.
		if(!cursor.isNull(col)) {
			values.put(key, cursor.getDouble(col));
		}
	}

	public static void copyInt(Cursor cursor, int col, ContentValues values, String key) {
		if(!cursor.isNull(col)) {
			values.put(key, cursor.getInt(col));
		}
	}

	public static void copyString(Cursor cursor, int col, ContentValues values, String key) {
		if(!cursor.isNull(col)) {
			values.put(key, cursor.getString(col));
		}
	}

	public static String toJsonArray(List<String> strings) {
		// Null or empty input returns null, not "[]".
		if(strings != null) {
			JSONArray jarray = null;
			for (String str : strings) {
				if(jarray == null)
					jarray = new JSONArray();
				jarray.put(str);
			}
			if(jarray != null) return jarray.toString();
		}
		return null;
	}

	/**
	 * Example: qualifyId("Forms") gives "Forms._id".
	 */
	public static String qualifyId(String tableName) {
		return tableName + "." + "_id";
	}

	public static String quotedId(String tableName) {
		return "\"" + NativeSQLData.qualifiedAlias(tableName, "_id") + "\"";
	}

		public static String escapeId(String tableName) {
		return NativeSQLData.qualifiedAlias(tableName, "_id");
	}

	/**
	 * @param db Database
	 * @param tableName Name of table
	 * @param column Name of blob column
	 * @param recId Row ID
	 * @return Length of the value, or 0 if an error or not found.
	 */
	public static int getValueLength(SQLiteDatabase db, String tableName, String column, long recId) {
		Cursor cursor = null;
		try {
			// LENGTH counts bytes for a blob; a NULL value or a missing row returns 0.
			String idQuery = "SELECT LENGTH("+column+") AS len FROM " + tableName + " WHERE _id = " + recId;
			cursor = db.rawQuery(idQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				int col = cursor.getColumnIndexOrThrow("len");
				if (!cursor.isNull(col)) {
					return cursor.getInt(col);
				}
			}
			return 0;

		} finally {
			if(cursor != null) cursor.close();
		}
	}

	private static byte[] readSubstring(SQLiteDatabase db, String tableName, String column, long recId,
	                             int nextIndex, int blockSize) {
		Cursor cursor = null;
		try {
			// SUBSTR on a blob is one-based and counts bytes; null means no row was found.
			String idQuery = "SELECT SUBSTR("+column+","+nextIndex+","+blockSize+") AS partial FROM " + tableName + " WHERE _id = " + recId;
			cursor = db.rawQuery(idQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				int col = cursor.getColumnIndexOrThrow("partial");
				return cursor.getBlob(col);
			}
			return null;

		} finally {
			if(cursor != null) cursor.close();
		}
	}

	/**
	 * Read an entire BLOB into memory, reading in 100K chunks.
	 */
	public static byte[] readBlob(SQLiteDatabase db, String tableName, String column, long recId, int length) {
		if(length <= 0) return null;
		try {
			byte[] data = new byte[length];
			int nextIndex = 1; // blob indices are one-based
			int length2 = length;

			// Example: a length of 250000 reads 100000 bytes at index 1, 100000 at 100001, then
			// 50000 at 200001.
			int blockSize = Math.min(length2, 100000);
			while (blockSize > 0) {
				byte[] partial = readSubstring(db, tableName, column, recId, nextIndex, blockSize);
				if (partial != null) {
					int plen = partial.length;
					// An empty chunk ends the read early, leaving the rest of data zero-filled.
					if (plen == 0)
						return data;
					System.arraycopy(partial, 0, data, nextIndex - 1, plen);
					length2 -= plen;
					nextIndex += plen;
					blockSize = Math.min(length2, 100000);
					continue;
				}
				return null;
			}
			return data;
		}
		catch (SQLiteException |OutOfMemoryError ex) {
			// SQL errors and allocation failures both yield null.
			return null;
		}
	}

	/**
	 * Read a BLOB from a table and computes its MD5 hash
	 * @param db Database
	 * @param tableName Table name
	 * @param column Blob column name
	 * @param recId Row ID
	 * @param length Length of the blob's database value
	 * @return The MD5 as a printable string, or null if an error occurs.
	 */
	public static String computeMd5(SQLiteDatabase db, String tableName, String column, long recId, int length) {
		if(length <= 0) return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int nextIndex = 1; // blob indices are one-based
			int length2 = length;

			// Same chunking as readBlob but in 50000-byte blocks, so only one block is held at a
			// time.
			int blockSize = Math.min(length2, 50000);
			while (blockSize > 0) {
				byte[] partial = readSubstring(db, tableName, column, recId, nextIndex, blockSize);
				if (partial != null) {
					int plen = partial.length;
					if (plen == 0)
						return SailUtils.toHex(digest.digest());
					digest.update(partial);
					length2 -= plen;
					nextIndex += plen;
					blockSize = Math.min(length2, 50000);
					continue;
				}
				return null;
			}
			return SailUtils.toHex(digest.digest());
		}
		catch (SQLiteException | NoSuchAlgorithmException | OutOfMemoryError ex) {
			return null;
		}
	}

	public static String[] ID_COLUMNS = {"_id"};
	public static String[] SYNC_ID_COLUMNS = {"_sync_id"};

	/**
	 * Set a null-able string column
	 */
	public static void putStringOrNull(ContentValues values, String name, String data) {
		// Writes an explicit NULL so an update clears the column.
		if(data != null)
			values.put(name, data);
		else
			values.putNull(name);
	}

	/**
	 * Set a null-able blob column
	 */
	public static void putBlobOrNull(ContentValues values, String columnName, byte[] data) {
		if(data != null)
			values.put(columnName, data);
		else
			values.putNull(columnName);
	}

}
