/*
 * Wraps one column of one database row as a typed holder that tracks null, stale, modified and
 * committed state. It also builds the quoted names, aliases and WHERE clauses for that column and
 * compares the held value with what a cursor returns. The integer, text, real and blob subclasses
 * read a row through readColumn or readValue, which calls readNull and then the subclass readRow.
 * Edits go through setInt, setText, setDouble or setBlob, and commit records the current value as
 * committed. NativeState copies a holder's fields into a Parcel so that restoreState can rebuild
 * them. Strings derived from the name are cached, so a rename must go through setName.
 */
package com.garvalio.entry;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.CollateHelper;
import com.garvalio.common.SailUtils;
import com.garvalio.database.DbUtils;

import java.util.ArrayList;

/**
 * Base holder whose protected fields the subclasses read and write directly; each subclass
 * supplies reading, committing, comparing and state snapshotting.
 */
public abstract class NativeSQLData
{
   /**
    * tableName stays raw so it can be used in aliases, while quotedTableName wraps it in double
    * quotes for SQL; both are set only in the constructor, unlike name.
    */
   protected String name, tableName, quotedTableName, schema;
   protected String[] selectColumns;
   /**
    * stale true means the in-memory value does not reflect a loaded row value; modified is set by
    * commit or by a setter called with its committing flag.
    */
   protected boolean modified, stale;
   /**
    * A new holder starts both null and stale, so isChanged and flush see nothing until a value is
    * read or set.
    */
   protected boolean isNull = true;
   /**
    * Lazily built strings derived from the name; setName clears every one of them except
    * cachedAlias.
    */
   private String cachedWhereClause, cachedSelection, cachedQuotedName,
      cachedAlias;
   /**
    * Cursor column index set by bindColumns and read by appendTo; it stays -1 until bindColumns
    * runs.
    */
   protected int col_idx = -1;

   NativeSQLData(String in_name, String n, String s)
   {
      stale = true;
      // A null column name is rejected here, before setName builds quoted forms from it.
      if (n == null)
         throw new IllegalArgumentException("NativeSQLData name null");
      setName(n);
      tableName = in_name;
      quotedTableName = '"' + in_name + '"';
      schema = s;
   }

   /**
    * Subclasses derive stale from isNull and, where they keep one, copy value into savedValue, so
    * the current value counts as what the row holds.
    */
   abstract void syncStale();

   private String getWhereClause()
   {
      // Built once per name; the ? placeholder means the value travels in the selection args
      // rather than in the SQL text.
      if (cachedWhereClause == null)
         cachedWhereClause = getQuotedName() + " = ? ";
      return cachedWhereClause;
   }

   /**
    * Checks its cases in a fixed order. Example: a value set after a NULL read has isNull false
    * and stale true, so the isNull != stale test returns true. A value read from a row has both
    * flags false and falls through to hasPendingChange.
    */
   boolean isChanged()
   {
      // Nothing was loaded and nothing was set, so there is nothing to report.
      if (isNull && stale)
         return false;

      // isNull is false here. A stale holder that has committed an edit reports a change only if
      // value has moved since committedValue was recorded.
      if (modified && stale) {
         // detect committed changes
         if (hasCommittedChange()) {
            return true;
         } else {
            return false;
         }
      }

      // The flags differ here: either a value was set on a stale holder, or the holder went null
      // after a non-stale read.
      if (isNull != stale) {
         // notice data becoming non-null or null even if stale
         return true;
      }

      if (stale)
         return false;

      // Both flags are false by this point, so the subclass compares the loaded non-null value
      // with savedValue.
      return hasPendingChange();
   }

   boolean readNull(Cursor c, int index)
   {
      // SQL NULL marks the holder null and stale, so getters that check stale return zero.
      if (c.isNull(index)) {
         isNull = true;
         stale = true;
         return true;
      }

      // A non-null column marks the holder loaded and current; readRow then fills in the value
      // fields.
      isNull = false;
      stale = false;
      return false;
   }

   boolean isNullValue()
   {
      return isNull;
   }

   public abstract void bindColumns(Cursor c);

   /**
    * Asks for the ids of rows other than id whose column equals args[0]. Returns true when the
    * cursor is null or empty and false as soon as one such row exists. args must supply exactly
    * one value for the single placeholder.
    */
   public boolean hasOtherRow(SQLiteDatabase db, long id, String[] args)
   {
      Cursor readCursor = null;
      try {
         readCursor = db.query(quotedTableName, DbUtils.ID_COLUMNS, "_id != "
               + id + " AND " + getWhereClause(), args, null, null, null);
         if (readCursor == null || !readCursor.moveToFirst())
            return true;
      } finally {
         if (readCursor != null)
            readCursor.close();
      }

      return false;
   }

   /**
    * Looks up the id under the alias tableName!_id, which the select list must have produced.
    * Returns -1 if that alias is absent, if the cursor is closed, or if reading throws
    * IllegalStateException, which is logged.
    */
   protected long readId(Cursor c)
   {
      long id_key = -1;
      int id_idx = c.getColumnIndex(NativeSQLData.qualifiedAlias(tableName,
            "_id"));
      if (id_idx > -1) {
         if (!c.isClosed()) {
            try {
               id_key = c.getLong(id_idx);
            } catch (IllegalStateException ise) {
               Log.d("SF", ise.getMessage());
            }
         }
      }

      return id_key;
   }

   boolean readColumn(Cursor c)
   {
      // Finds the column by its alias, so the cursor must come from a query whose select list used
      // getSelectColumns or the same alias.
      final int index = c.getColumnIndex(getAlias());
      if (index == -1)
         return false;
      // A missing alias returns false before any flag changes.
      return readValue(c, index);
   }

   boolean readValue(Cursor c, int index)
   {
      // After readNull has set the flags, a NULL returns false; otherwise the subclass readRow
      // decides.
      if (readNull(c, index))
         return false;
      return readRow(c, index);
   }

   /**
    * Returns the _id of the first row whose column equals args[0], or -1 when the holder is null
    * or no row matches; unlike hasOtherRow it excludes no id.
    */
   public long queryId(SQLiteDatabase db, String[] args)
   {
      long id = -1;
      if (isNullValue())
         return id;

      Cursor c = null;
      try {
         String whereClause = getWhereClause();
         c = db.query(quotedTableName, DbUtils.ID_COLUMNS, whereClause, args,
               null, null, null);
         if (c != null && c.moveToFirst())
            id = c.getLong(0);
      } finally {
         if (c != null)
            c.close();
      }

      return id;
   }

   public void flush()
   {
      // a null value that is also stale has nothing to commit
      if (isNull && stale)
         return;

      // Each subclass decides what committing means; for BlobData commit does nothing.
      commit();
   }

   abstract void commit();

   /**
    * Clears the caches derived from the name so the next getter rebuilds them; cachedAlias is left
    * as it is.
    */
   void setName(String n)
   {
      name = n;
      cachedQuotedName = null;
      cachedWhereClause = null;
      cachedSelection = null;
      selectColumns = null;
   }

   abstract void putValues(ContentValues cv);

   /**
    * Returns true only when the holder was non-null; stale, modified and the stored value stay
    * unchanged.
    */
   boolean markNull()
   {
      if (!isNull) {
         isNull = true;
         return true;
      }

      return false;
   }

   /**
    * Returns whether a value was present before. Afterwards isChanged and flush see null and stale
    * and report nothing.
    */
   boolean reset()
   {
      boolean marked = !isNull;
      isNull = true;
      stale = true; // will throw away any stored value
      modified = false;
      return marked;
   }

   void clearModified()
   {
      modified = false;
   }

   public void markStale()
   {
      stale = true;
   }

   /**
    * Parcelable snapshot of one holder, tagged with a ValueType so that restoreState can reject
    * the wrong kind. The Parcel constructor reads fields in exactly the order writeToParcel writes
    * them, so the two must change together.
    */
   public static class NativeState implements Parcelable
   {
      private enum ValueType
      {
         TYPE_TEXT, TYPE_INT, TYPE_REAL, TYPE_BLOB
      }

      ValueType type;

      String textSaved, textCommitted, textValue;

      int intSaved, intCommitted, intValue;

      /**
       * isNullValue holds the holder's modified flag, isNullFlag holds its isNull, and isStale
       * holds its stale.
       */
      boolean isNullValue, isNullFlag, isStale;

      /**
       * realCommitted receives the holder's savedValue and realSaved its committedValue;
       * RealData.restoreState reads them back crosswise, so the pair round-trips.
       */
      Double realCommitted, realSaved, realValue;
      // saved file name and saved digest for blobs
      private String fileColumn, dataColumn;

      /**
       * Blob fields: blobBytes refers to the holder's array returned by getBlob, blobText is its
       * text, and hasBlobLength carries blobChanged.
       */
      private byte[] blobBytes;
      private String blobText;
      private boolean hasBlobLength;

      private NativeState(TextData td)
      {
         type = ValueType.TYPE_TEXT;
         textSaved = td.savedValue;
         textCommitted = td.committedValue;
         textValue = td.value;
         isNullValue = td.modified;
         isNullFlag = td.isNull;
         isStale = td.stale;
      }

      private NativeState(IntData id)
      {
         type = ValueType.TYPE_INT;
         intSaved = id.savedValue;
         intCommitted = id.committedValue;
         intValue = id.value;
         isNullValue = id.modified;
         isNullFlag = id.isNull;
         isStale = id.stale;
      }

      private NativeState(RealData rd)
      {
         type = ValueType.TYPE_REAL;
         realCommitted = rd.savedValue;
         realSaved = rd.committedValue;
         realValue = rd.value;
         isNullValue = rd.modified;
         isNullFlag = rd.isNull;
         isStale = rd.stale;
      }

      private NativeState(BlobData bd)
      {
         type = ValueType.TYPE_BLOB;
         blobBytes = bd.getBlob();
         blobText = bd.text;
         hasBlobLength = bd.blobChanged;
         isNullValue = bd.modified;
         isNullFlag = bd.isNull;
         isStale = bd.stale;
         // Here fileColumn and dataColumn carry the holder's savedText and savedDigest, not column
         // names.
         fileColumn = bd.savedText;
         dataColumn = bd.savedDigest;
      }

      private NativeState(Parcel in)
      {
         // The ordinal written first decides which fields follow, so the order of the ValueType
         // constants must stay fixed for parcels to decode.
         type = ValueType.values()[in.readInt()];
         switch (type) {
         case TYPE_TEXT:
            textSaved = in.readString();
            textCommitted = in.readString();
            textValue = in.readString();
            isNullValue = (in.readInt() == 1) ? true : false;
            isNullFlag = (in.readInt() == 1) ? true : false;
            isStale = (in.readInt() == 1) ? true : false;
            break;
         case TYPE_INT:
            intSaved = in.readInt();
            intCommitted = in.readInt();
            intValue = in.readInt();
            isNullValue = (in.readInt() == 1) ? true : false;
            isNullFlag = (in.readInt() == 1) ? true : false;
            isStale = (in.readInt() == 1) ? true : false;
            break;
         case TYPE_REAL:
            realCommitted = in.readDouble();
            realSaved = in.readDouble();
            realValue = in.readDouble();
            isNullValue = (in.readInt() == 1) ? true : false;
            isNullFlag = (in.readInt() == 1) ? true : false;
            isStale = (in.readInt() == 1) ? true : false;
            break;
         case TYPE_BLOB:
            // Blob layout: a length, the changed flag, then a cache key and the text only when the
            // length is positive, followed by the null flag, the stale flag and the two saved
            // strings.
            int byteLength = in.readInt();
            hasBlobLength = (in.readInt() == 1);
            if (byteLength > 0) {
               int key = in.readInt();
               // The bytes are not in the parcel; the key fetches them from the ByteArrayCache
               // instance where writeToParcel stored them.
               blobBytes = ByteArrayCache.getInstance().get(key);
               blobText = in.readString();
            }

            isNullFlag = (in.readInt() == 1) ? true : false;
            isStale = (in.readInt() == 1) ? true : false;
            fileColumn = in.readString();
            dataColumn = in.readString();
            break;
         }
      }

      public int describeContents()
      {
         return 0;
      }

      public void writeToParcel(Parcel out, int flags)
      {
         out.writeInt(type.ordinal());
         switch (type) {
         case TYPE_TEXT:
            out.writeString(textSaved);
            out.writeString(textCommitted);
            out.writeString(textValue);
            out.writeInt(isNullValue ? 1 : 0);
            out.writeInt(isNullFlag ? 1 : 0);
            out.writeInt(isStale ? 1 : 0);
            break;
         case TYPE_INT:
            out.writeInt(intSaved);
            out.writeInt(intCommitted);
            out.writeInt(intValue);
            out.writeInt(isNullValue ? 1 : 0);
            out.writeInt(isNullFlag ? 1 : 0);
            out.writeInt(isStale ? 1 : 0);
            break;
         case TYPE_REAL:
            out.writeDouble(realCommitted);
            out.writeDouble(realSaved);
            out.writeDouble(realValue);
            out.writeInt(isNullValue ? 1 : 0);
            out.writeInt(isNullFlag ? 1 : 0);
            out.writeInt(isStale ? 1 : 0);
            break;
         case TYPE_BLOB:
            // Absent or empty bytes write length 0, so the reader skips the key and the text and
            // leaves blobBytes and blobText null.
            if (blobBytes == null || blobBytes.length <= 0) {
               out.writeInt(0);
               out.writeInt(hasBlobLength ? 1 : 0);
            } else {
               int byteLength = blobBytes.length;
               out.writeInt(byteLength);
               out.writeInt(hasBlobLength ? 1 : 0);
               // Only the integer key returned by the cache goes into the parcel, which keeps the
               // byte array itself out of it.
               int key = ByteArrayCache.getInstance().put(blobBytes);
               out.writeInt(key);
               out.writeString(blobText);
            }

            out.writeInt(isNullFlag ? 1 : 0);
            out.writeInt(isStale ? 1 : 0);
            out.writeString(fileColumn);
            out.writeString(dataColumn);
            break;
         }
      }

      /**
       * Factory required by Parcelable; createFromParcel delegates to the Parcel constructor
       * above.
       */
      public static final Parcelable.Creator<NativeState> CREATOR = new Parcelable.Creator<NativeState>()
      {
         public NativeState createFromParcel(Parcel in)
         {
            return new NativeState(in);
         }

         public NativeState[] newArray(int size)
         {
            return new NativeState[size];
         }
      };
   }// NativeState

   public abstract NativeState toState();

   /**
    * Compares value with savedValue, the value last read from the row or synced.
    */
   abstract boolean hasPendingChange();

   /**
    * Compares value with committedValue, which commit or a committing setter records.
    */
   abstract boolean hasCommittedChange();

   public abstract void restoreState(NativeState js);

   public abstract void addColumns(ArrayList<String> cols);

   /**
    * Copies this column from cursor c, at the index bindColumns found, into values for the target
    * row.
    */
   public abstract void appendTo(SQLiteDatabase db, String targetTable,
         Cursor c, long targetId, ContentValues values);

   /**
    * Compares the row value at index with savedValue; isDifferentAt calls it only for a non-null
    * row on a non-stale holder.
    */
   abstract boolean isDifferent(SQLiteDatabase db, Cursor c, int index);

   /**
    * Returns false when the alias is missing; otherwise reports whether the row differs from what
    * was loaded.
    */
   public boolean readFrom(SQLiteDatabase db, Cursor c)
   {
      final int index = c.getColumnIndex(getAlias());
      if (index == -1)
         return false;
      return isDifferentAt(db, c, index);
   }

   /**
    * A NULL row counts as different only if the holder had a loaded value, and a non-null row
    * against a stale holder always counts. Example: a stale holder and a row value of 5 return
    * true.
    */
   boolean isDifferentAt(SQLiteDatabase db, Cursor c, int index)
   {
      if (c.isNull(index))
         return !stale;

      if (stale)
         return true;

      return isDifferent(db, c, index);
   }

   public String getColumnDefinition()
   {
      // The quoted name followed by whatever collate clause CollateHelper supplies, for use in
      // column definitions.
      return getQuotedName() + CollateHelper.getInstance().getCollateClause();
   }

   abstract boolean readRow(Cursor readCursor, int index);

   public String getName()
   {
      return name;
   }

   String getQualifiedName()
   {
      // Unquoted table.column form, which toString also returns.
      return tableName + "." + getName();
   }

   public String getTableName()
   {
      return tableName;
   }

   /**
    * Like getWhereClause but with the collate clause appended, so the comparison follows that
    * collation; TextData.hasOtherRow uses this form.
    */
   public String getSelectionClause()
   {
      if (cachedSelection == null)
         cachedSelection = getQuotedName() + " = ? "
               + CollateHelper.getInstance().getCollateClause();
      return cachedSelection;
   }

   /**
    * Builds one entry, "table"."column" AS "table!column", on the first call, after clearing the
    * caller's StringBuilder. Later calls return the cached array and leave sb untouched. Example:
    * table t and name a give "t"."a" AS "t!a".
    */
   public String[] getSelectColumns(StringBuilder sb)
   {
      if (selectColumns == null) {
         selectColumns = new String[1];
         sb.setLength(0);
         selectColumns[0] = sb.append(getQualifiedQuotedName()).append(" AS \"")
               .append(getAlias()).append('"').toString();
      }
      return selectColumns;
   }

   /**
    * @return the value of the name field, quoted
    */
   public String getQuotedName()
   {
      // Built once per name; setName clears it so a rename is picked up.
      if (cachedQuotedName == null)
         cachedQuotedName = '"' + getName() + '"';
      return cachedQuotedName;
   }

   @Override
   public String toString()
   {
      return getQualifiedName();
   }

   public String getQualifiedQuotedName()
   {
      return quotedTableName + "." + getQuotedName();
   }

   public String getQuotedAlias()
   {
      return '"' + getAlias() + '"';
   }

   public String getQuotedTableName()
   {
      return quotedTableName;
   }

   /**
    * Returns the column alias built from the table name and the field name,
    * computing it on first use.
    * 
    * @return the qualified column alias
    */
   public String getAlias()
   {
      // Rebuilt when the cache is null or empty. Because setName does not clear it, an alias built
      // before a later setName keeps the earlier name.
      if (TextUtils.isEmpty(cachedAlias))
         cachedAlias = qualifiedAlias(tableName, name);
      return cachedAlias;
   }

   /**
    * Same as getAlias here; BlobData returns its file alias instead.
    */
   public String getDisplayAlias()
   {
      return getAlias();
   }

   /**
    * Removes from names characters that the database will treat specially: .
    * and "
    * 
    * @param s
    *           The string to be sanitized
    * 
    * @return a sanitized string
    */
   public static String sanitizeName(String s)
   {
      // Example: a.b"c becomes a_b_c. A null argument throws NullPointerException at indexOf.
      if (s.indexOf('.') > -1)
         s = s.replace('.', '_');

      if (s.indexOf('"') > -1)
         s = s.replace('"', '_');

      return s;
   }

   /**
    * Only the column part is sanitized. Example: table t and column x.y give t!x_y.
    */
   public static String qualifiedAlias(String tableName, String s)
   {
      return tableName + '!' + sanitizeName(s);
   }

   /**
    * Int column: value is the current edit, savedValue the last value read or synced, and
    * committedValue the last committed.
    */
   static class IntData extends NativeSQLData
   {
      int value, savedValue, committedValue;
      /**
       * Set by setName when the name is non-empty. setName runs from the base constructor, and
       * because this field has no initializer the value set there survives.
       */
      String quotedColumn;

      IntData(String in_name, String n, String s)
      {
         super(in_name, n, s);
      }

      @Override
      void commit()
      {
         // A null holder commits nothing and leaves modified unchanged.
         if (!isNull) {
            committedValue = value;
            modified = true;
         }
      }

      @Override
      void putValues(ContentValues cv)
      {
         // A null holder writes SQL NULL under the quoted column name.
         if (isNull)
            cv.putNull(quotedColumn);
         else
            cv.put(quotedColumn, value);
      }

      @Override
      public NativeState toState()
      {
         return new NativeState(this);
      }

      @Override
      public void bindColumns(Cursor c)
      {
         // Looks up the raw column name, not the alias, and throws if it is absent, so the cursor
         // must select the bare column name.
         col_idx = c.getColumnIndexOrThrow(getName());
      }

      @Override
      void setName(String n)
      {
         super.setName(n);
         if (!TextUtils.isEmpty(n))
            quotedColumn = '"' + n + '"';
      }

      @Override
      public void restoreState(NativeState js)
      {
         if (js.type != NativeState.ValueType.TYPE_INT)
            throw new IllegalArgumentException("NativeState not INT " + js.type);
         savedValue = js.intSaved;
         committedValue = js.intCommitted;
         value = js.intValue;
         modified = js.isNullValue;
         isNull = js.isNullFlag;
         stale = js.isStale;
      }

      @Override
      void syncStale()
      {
         // After a save, a null holder becomes stale and savedValue takes value, so
         // hasPendingChange returns false.
         stale = isNull;
         savedValue = value;
      }

      public double readDouble(Cursor c, int index)
      {
         // The int read is widened to double.
         return c.getInt(index);
      }

      int getIntValue()
      {
         return value;
      }

      Integer getBoxedValue()
      {
         return isNull ? null : value;
      }

      long getLongValue()
      {
         return value;
      }

      double getDoubleValue()
      {
         // Returns savedValue rather than value, and 0 while stale.
         return stale ? 0 : savedValue;
      }

      /**
       * Returns zero if the value is stale, otherwise the saved value.
       */
      int getSavedInt()
      {
         return stale ? 0 : savedValue;
      }

      /**
       * Returns whether anything visible changed. A null argument only sets isNull and keeps the
       * old value; b true also records committedValue and sets modified. Example: on a null holder
       * setInt(7, false) returns true, and repeating it returns false.
       */
      boolean setInt(Integer i, boolean b)
      {
         boolean changed;
         if (i == null) {
            changed = !isNull;
            isNull = true;
         } else {
            changed = (isNull || value != i);
            isNull = false;
            value = i.intValue();
            if (b) {
               committedValue = value;
               modified = true;
            }
         }

         return changed;
      }

      @Override
      public void addColumns(ArrayList<String> cols)
      {
         cols.add(quotedColumn);
      }

      @Override
      boolean hasPendingChange()
      {
         return (savedValue != value);
      }

      @Override
      boolean hasCommittedChange()
      {
         return (committedValue != value);
      }

      @Override
      public void appendTo(SQLiteDatabase db, String targetTable, Cursor c,
            long targetId, ContentValues values)
      {
         // Relies on col_idx from bindColumns on this same cursor.
         DbUtils.copyInt(c, col_idx, values, quotedColumn);
      }

      @Override
      boolean isDifferent(SQLiteDatabase db, Cursor c, int index)
      {
         return (c.getInt(index) != savedValue);
      }

      @Override
      boolean readRow(Cursor readCursor, int col)
      {
         // value and savedValue are both set, so hasPendingChange returns false right after a
         // read.
         value = readCursor.getInt(col);
         savedValue = value;
         return true;
      }
   }

   /**
    * Text column with the same three value slots as IntData; empty text is handled like NULL.
    */
   static class TextData extends NativeSQLData
   {
      String value, savedValue, committedValue;
      String quotedColumn;

      TextData(String in_name, String n, String s)
      {
         super(in_name, n, s);
      }

      /**
       * Uses the collated selection clause; like the base version, it returns true when nothing
       * matches and false when another row matches.
       */
      @Override
      public boolean hasOtherRow(SQLiteDatabase db, long id, String[] args)
      {
         Cursor readCursor = null;
         try {
            readCursor = db.query(quotedTableName, DbUtils.ID_COLUMNS, "_id != "
                  + id + " AND " + getSelectionClause(), args, null, null, null);
            if (readCursor == null || !readCursor.moveToFirst())
               return true;
         } finally {
            if (readCursor != null)
               readCursor.close();
         }

         return false;
      }

      @Override
      void commit()
      {
         if (!isNull) {
            committedValue = value;
            modified = true;
         }
      }

      @Override
      void putValues(ContentValues cv)
      {
         if (isNull)
            cv.putNull(quotedColumn);
         else
            cv.put(quotedColumn, value);
      }

      @Override
      public NativeState toState()
      {
         return new NativeState(this);
      }

      @Override
      public void bindColumns(Cursor c)
      {
         col_idx = c.getColumnIndexOrThrow(getName());
      }

      @Override
      public void restoreState(NativeState js)
      {
         if (js.type != NativeState.ValueType.TYPE_TEXT)
            throw new IllegalArgumentException("NativeState not TEXT_ONLY "
                  + js.type);
         savedValue = js.textSaved;
         committedValue = js.textCommitted;
         value = js.textValue;
         modified = js.isNullValue;
         isNull = js.isNullFlag;
         stale = js.isStale;
      }

      @Override
      void syncStale()
      {
         stale = isNull;
         savedValue = value;
      }

      String getTextValue()
      {
         return isNull ? null : value;
      }

      /**
       * Empty text is treated like null: the holder goes null and the old value is kept. Example:
       * with value a, setText("", false) returns true.
       */
      boolean setText(String value, boolean modify)
      {
         boolean changed;
         if (TextUtils.isEmpty(value)) {
            changed = !isNull;
            isNull = true;
         } else {
            changed = (isNull || !value.equals(this.value));
            isNull = false;
            this.value = value;
            if (modify) {
               committedValue = value;
               modified = true;
            }
         }
         return changed;
      }

      @Override
      void setName(String n)
      {
         super.setName(n);
         if (!TextUtils.isEmpty(n))
            quotedColumn = '"' + n + '"';
      }

      @Override
      public void addColumns(ArrayList<String> cols)
      {
         cols.add(quotedColumn);
      }

      @Override
      boolean hasPendingChange()
      {
         // Calls equals on savedValue, so savedValue must be non-null when this runs.
         return (!savedValue.equals(this.value));
      }

      @Override
      boolean hasCommittedChange()
      {
         return (!committedValue.equals(this.value));
      }

      @Override
      public void appendTo(SQLiteDatabase db, String targetTable, Cursor c,
            long targetId, ContentValues values)
      {
         DbUtils.copyString(c, col_idx, values, quotedColumn);
      }

      @Override
      boolean isDifferent(SQLiteDatabase db, Cursor c, int index)
      {
         String s = c.getString(index);
         return !(savedValue.equals(s));
      }

      @Override
      boolean readRow(Cursor readCursor, int col)
      {
         // Empty text is treated like NULL: the holder is marked null and stale and the method
         // returns false, overriding what readNull set, though value and savedValue still take the
         // empty string.
         String s = readCursor.getString(col);
         value = s;
         savedValue = s;
         if (TextUtils.isEmpty(s)) {
            isNull = true;
            stale = true;
            return false;
         } // can set stale == true
         isNull = false;
         stale = false;
         return true;
      }
   }

   /**
    * Real column with the same three value slots, held as primitive doubles.
    */
   static class RealData extends NativeSQLData
   {
      double value, savedValue, committedValue;
      String quotedColumn;

      RealData(String in_name, String n, String s)
      {
         super(in_name, n, s);
      }

      @Override
      void commit()
      {
         if (!isNull) {
            committedValue = value;
            modified = true;
         }
      }

      @Override
      void putValues(ContentValues cv)
      {
         if (isNull)
            cv.putNull(quotedColumn);
         else
            cv.put(quotedColumn, value);
      }

      @Override
      public NativeState toState()
      {
         return new NativeState(this);
      }

      @Override
      public void bindColumns(Cursor c)
      {
         col_idx = c.getColumnIndexOrThrow(getName());
      }

      @Override
      public void restoreState(NativeState js)
      {
         if (js.type != NativeState.ValueType.TYPE_REAL)
            throw new IllegalArgumentException("NativeState not REAL "
                  + js.type);
         // Reads realCommitted into savedValue and realSaved into committedValue, reversing the
         // crosswise copy made by the NativeState constructor.
         savedValue = js.realCommitted;
         committedValue = js.realSaved;
         value = js.realValue;
         modified = js.isNullValue;
         isNull = js.isNullFlag;
         stale = js.isStale;
      }

      @Override
      void syncStale()
      {
         stale = isNull;
         savedValue = value;
      }

      public double readDouble(Cursor c, int index)
      {
         return c.getDouble(index);
      }

      Double getBoxedValue()
      {
         return isNull ? null : value;
      }

      double getDoubleValue()
      {
         // Returns savedValue, and 0.0 while stale.
         return stale ? 0.0 : savedValue;
      }

      int getIntValue()
      {
         // Math.round rounds halves upward: a saved 2.5 gives 3 and -2.5 gives -2.
         return stale ? 0 : (int) Math.round(savedValue);
      }

      boolean setDouble(Double d, boolean modify)
      {
         boolean changed;
         if (d == null) {
            changed = !isNull;
            isNull = true;
         } else {
            // Unboxes d and compares exactly, so a NaN argument always counts as a change.
            changed = (isNull || value != d);
            isNull = false;
            value = d.doubleValue();
            if (modify) {
               committedValue = value;
               modified = true;
            }
         }

         return changed;
      }

      @Override
      void setName(String n)
      {
         super.setName(n);
         if (!TextUtils.isEmpty(n))
            quotedColumn = '"' + n + '"';
      }

      @Override
      public void addColumns(ArrayList<String> cols)
      {
         cols.add(quotedColumn);
      }

      @Override
      boolean hasPendingChange()
      {
         return (savedValue != this.value);
      }

      @Override
      boolean hasCommittedChange()
      {
         return (committedValue != this.value);
      }

      @Override
      public void appendTo(SQLiteDatabase db, String targetTable, Cursor c,
            long targetId, ContentValues values)
      {
         DbUtils.copyDouble(c, col_idx, values, quotedColumn);
      }

      @Override
      boolean isDifferent(SQLiteDatabase db, Cursor c, int index)
      {
         return (c.getDouble(index) != savedValue);
      }

      @Override
      boolean readRow(Cursor readCursor, int index)
      {
         double d = readCursor.getDouble(index);
         value = d;
         savedValue = d;
         return true;
      }
   }

   /**
    * Blob stored as two columns, name_file for the text and name_data for the bytes. Queries
    * select the file text and LENGTH of the data; the bytes themselves are fetched separately
    * through DbUtils.
    */
   static class BlobData extends NativeSQLData
   {
      private byte[] blobData;
      private String digest;
      private String text;

      /**
       * Text and md5 digest of what loadFrom last loaded; isDifferent compares the row against
       * these.
       */
      private String savedText;
      private String savedDigest;
      private boolean blobChanged;
      String fileColumn, dataColumn, quotedFileColumn, quotedDataColumn,
            cachedDataAlias, cachedFileAlias;
      /**
       * Set by bindColumns and read by loadBlob, which expects the LENGTH alias column there.
       */
      private int lengthIndex; // column index for the blob length

      BlobData(String in_name, String n, String s)
      {
         super(in_name, n, s);
      }

      /**
       * Reads the blob data of the given row when the file name is set and
       * the cursor reports a positive data length.
       * 
       * @return the stored bytes, or null if there are none
       */
      private byte[] loadBlob(SQLiteDatabase db, String targetTable, Cursor c,
            long rowId, String targetColumn)
      {
         // Reads the length at lengthIndex, so bindColumns must already have run on this cursor;
         // empty file text or a non-positive length yields null.
         byte[] answer = null;
         int dataLength = c.getInt(lengthIndex);
         if (!(TextUtils.isEmpty(targetColumn) || dataLength <= 0)) {
            answer = DbUtils.readBlob(db, targetTable, quotedDataColumn, rowId,
                  dataLength);
         }
         return answer;
      }

      private void setBytes(byte[] b)
      {
         blobData = b;
         // The digest is recomputed on every set, and isNull follows whether the bytes are null.
         digest = SailUtils.md5Hex(blobData);
         isNull = (blobData == null);
      }

      /**
       * Reports whether the blob has been changed since it was last synced.
       */
      @Override
      boolean isChanged()
      {
         // Ignores isNull and stale and reports only blobChanged.
         return blobChanged;
      }

      @Override
      void putValues(ContentValues cv)
      {
         // Null bytes clear both columns; when bytes are present, empty text still writes NULL to
         // the file column.
         if (blobData == null) {
            cv.putNull(quotedFileColumn);
            cv.putNull(quotedDataColumn);
         } else {
            if (TextUtils.isEmpty(text))
               cv.putNull(quotedFileColumn);
            else
               cv.put(quotedFileColumn, text);
            cv.put(quotedDataColumn, blobData);
         }
      }

      /**
       * Does nothing; blob edits are tracked through blobChanged rather than a committed value.
       */
      @Override
      void commit()
      {
      }

      @Override
      public NativeState toState()
      {
         return new NativeState(this);
      }

      @Override
      public void bindColumns(Cursor c)
      {
         // Uses the raw file column name and the LENGTH alias, and throws if either is missing.
         col_idx = c.getColumnIndexOrThrow(fileColumn);
         lengthIndex = c.getColumnIndexOrThrow(getLengthAlias());
      }

      @Override
      void setName(String n)
      {
         super.setName(n);
         if (!TextUtils.isEmpty(n)) {
            // Example: name photo gives photo_file and photo_data.
            fileColumn = n + "_file";
            dataColumn = n + "_data";
            quotedFileColumn = '"' + fileColumn + '"';
            quotedDataColumn = '"' + dataColumn + '"';
         }
         // Runs even when n is empty, so the aliases are always rebuilt from the current column
         // names.
         cachedDataAlias = cachedFileAlias = null;
      }

      @Override
      public void restoreState(NativeState js)
      {
         if (js.type != NativeState.ValueType.TYPE_BLOB)
            throw new IllegalArgumentException("NativeState not BLOB "
                  + js.type);

         // setBlob sets isNull from the bytes, and the next line then replaces it with the
         // snapshot's flag.
         setBlob(js.blobBytes, js.blobText, js.hasBlobLength);
         isNull = js.isNullFlag;
         stale = js.isStale;
         savedText = js.fileColumn;
         savedDigest = js.dataColumn;
      }

      @Override
      void syncStale()
      {
         // Only flags change; the saved text and digest are left as they are.
         stale = isNull;
         blobChanged = false;
      }

      byte[] getBlob()
      {
         return blobData;
      }

      String getDigest()
      {
         return digest;
      }

      String getText()
      {
         return text;
      }

      /**
       * Alias built from the data column and used for the LENGTH select. Example: table t and name
       * p give t!p_data.
       */
      String getLengthAlias()
      {
         if (cachedDataAlias == null)
            cachedDataAlias = qualifiedAlias(tableName, dataColumn);
         return cachedDataAlias;
      }

      String getFileAlias()
      {
         if (cachedFileAlias == null)
            cachedFileAlias = qualifiedAlias(tableName, fileColumn);
         return cachedFileAlias;
      }

      @Override
      public void addColumns(ArrayList<String> cols)
      {
         cols.add(quotedFileColumn);
         // The file column is added unqualified, and the data column only as its LENGTH under the
         // length alias.
         cols.add("LENGTH(" + quotedDataColumn + ") AS \"" + getLengthAlias()
               + "\"");
      }

      @Override
      boolean hasPendingChange()
      {
         return blobChanged;
      }

      /**
       * Starts from reset, then loads bytes only when db is given, the row id is found, the file
       * text is non-empty and the stored length is positive. On success the saved text and digest
       * mirror the current state and stale is cleared. An OutOfMemoryError leaves the holder empty
       * and stale, and blobChanged always ends false.
       */
      void loadFrom(SQLiteDatabase db, Cursor behind)
      {
         reset();
         if (db == null)
            return;

         // Needs the tableName!_id alias in the cursor; without it the holder stays reset.
         long key = readId(behind);
         if (key == -1)
            return;

         String val = behind.getString(behind
               .getColumnIndexOrThrow(getFileAlias()));
         if (TextUtils.isEmpty(val))
            return;

         // The length comes from a separate database query, not from the cursor's LENGTH column.
         int blobLength = DbUtils.getValueLength(db, getQuotedTableName(),
               quotedDataColumn, key);
         if (blobLength > 0) {
            try {
               byte[] blobBytes = DbUtils.readBlob(db, getQuotedTableName(),
                     quotedDataColumn, key, blobLength);
               setBytes(blobBytes);
               savedDigest = digest;
               text = val;
               savedText = val;
               stale = false;
            } catch (OutOfMemoryError oome) {
               setBytes(null);
               text = null;
               savedText = null;
               savedDigest = null;
               stale = true;
            }
         } else {
            setBytes(null);
            text = null;
            stale = true;
            savedText = null;
            savedDigest = null;
         }

         blobChanged = false;
      }

      @Override
      boolean hasCommittedChange()
      {
         return blobChanged;
      }

      @Override
      boolean reset()
      {
         // Clears the blob fields first, then the base reset sets null and stale and reports
         // whether a value was present.
         setBytes(null);
         text = null;
         blobChanged = false;
         digest = null;
         return super.reset();
      }

      /**
       * The third argument becomes blobChanged directly, and the digest is recomputed from the
       * bytes.
       */
      void setBlob(byte[] bytes, String s, boolean increment)
      {
         setBytes(bytes);
         text = s;
         blobChanged = increment;
      }

      @Override
      public void appendTo(SQLiteDatabase db, String targetTable, Cursor c,
            long targetId, ContentValues values)
      {
         // Takes the file text from cursor c at col_idx, while loadBlob reads the bytes of row
         // targetId from targetTable; both columns become NULL when there are no bytes.
         String val = c.getString(col_idx);
         byte[] b = loadBlob(db, targetTable, c, targetId, val);
         if (b == null) {
            values.putNull(quotedDataColumn);
            values.putNull(quotedFileColumn);
         } else {
            values.put(quotedDataColumn, b);
            values.put(quotedFileColumn, val);
         }
      }

      /**
       * Ignores index. Returns false if the id or file alias is missing. NULL or empty text, or a
       * non-positive length, counts only on a non-stale holder. Changed text counts, and a stale
       * holder with bytes counts. Otherwise the stored md5 is compared with savedDigest.
       */
      @Override
      boolean isDifferent(SQLiteDatabase db, Cursor c, int index)
      {
         long key = readId(c);
         if (key == -1)
            return false;
         int idx = c.getColumnIndex(getFileAlias());
         if (idx == -1)
            return false;

         if (c.isNull(idx))
            return !stale;

         String val = c.getString(idx);
         if (TextUtils.isEmpty(val))
            return !stale;

         if (!val.equals(savedText))
            return true;

         int blobLength = DbUtils.getValueLength(db, getQuotedTableName(),
               quotedDataColumn, key);
         if (blobLength <= 0)
            return !stale;

         if (stale)
            return true;

         String oldDigest;
         try {
            oldDigest = DbUtils.computeMd5(db, getQuotedTableName(),
                  quotedDataColumn, key, blobLength);
            // Side effect: digest now holds the stored row's digest rather than the in-memory
            // bytes' digest.
            digest = oldDigest;
            if (savedDigest.equals(oldDigest))
               return false;
         } catch (OutOfMemoryError oome) {
         }

         // Reached on a digest mismatch or when computing the digest ran out of memory; both count
         // as different.
         return true;
      }

      @Override
      boolean readRow(Cursor readCursor, int col)
      {
         // Reads nothing; blob contents are loaded by loadFrom instead.
         return true;
      }

      @Override
      public boolean readFrom(SQLiteDatabase db, Cursor c)
      {
         // Skips the alias lookup of the base readFrom, since getAlias throws for blobs.
         return isDifferent(db, c, -1);
      }

      @Override
      public String getName()
      {
         // Returning the file column makes getQuotedName, the WHERE clauses and the qualified name
         // all refer to name_file.
         return fileColumn;
      }

      @Override
      public String[] getSelectColumns(StringBuilder sb)
      {
         // Two entries: the qualified file column under the file alias, and the LENGTH of the
         // qualified data column under the length alias.
         if (selectColumns == null) {
            selectColumns = new String[2];
            sb.setLength(0);
            selectColumns[0] = sb.append(quotedTableName).append('.')
                  .append(quotedFileColumn).append(" AS \"")
                  .append(getFileAlias()).append('"').toString();

            sb.setLength(0);
            selectColumns[1] = sb.append("LENGTH(").append(quotedTableName)
                  .append('.').append(quotedDataColumn).append(") AS \"")
                  .append(getLengthAlias()).append('"').toString();
         }
         return selectColumns;
      }

      @Override
      public String getAlias()
      {
         // Always throws, so readColumn, getQuotedAlias and the base readFrom and getSelectColumns
         // must not reach it for blobs; use getFileAlias or getLengthAlias.
         throw new RuntimeException("getSQLAlias cannot be called on DbDataBlob");
      }

      @Override
      public String getDisplayAlias()
      {
         // Shows the file alias, the column that the select list exposes.
         return getFileAlias();
      }
   }
}
