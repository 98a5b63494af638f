package com.garvalio.entry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.garvalio.ResourceIds;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QuerySource;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.entry.format.FieldSummary;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The constructor is private, so the nested formats below are the only subclasses. Each supplies
 * getStorage() plus the assign, to and format methods, while the base keeps the shared
 * set-then-notify flow and the methods that pass straight through to storage.
 */
public abstract class DbFormat {
    /**
     * A single reused slot: every getBindArgs overwrites element 0 and returns this same array, so
     * a caller must use the arguments before it asks any field of this object for them again.
     */
    protected String[] bindArgs = new String[1];
    /**
     * Set once by the subclass constructor. copyTo, addValue and subtractFrom switch on the other
     * field's type to choose a conversion, so each new constant needs a case in those switches.
     */
    protected DataType type;
    /**
     * Supplies the display pattern and the number, date, time and timestamp formatting used for
     * parsing and output; copy() hands the same object to the new instance.
     */
    protected EntryFormat format;
    /**
     * The owning field, told about changes by notifyListener; when it is null, changes are stored
     * but reported to no one.
     */
    protected BaseField listener;

    /**
     * The storage kinds a field can have. Each constant knows its SQLite column type, the DbFormat
     * subclass that handles it, and which changes of type need a new column.
     */
    public static enum DataType {
        TEXT(ResourceIds.dataText),
        INT(ResourceIds.dataInt),
        REAL(ResourceIds.dataReal),
        DATE(ResourceIds.dataDate),
        TIME(ResourceIds.dataTime),
        TIMESTAMP(ResourceIds.dataTimestamp),
        BOOLEAN(ResourceIds.dataCheckbox),
        BLOB(ResourceIds.dataBlob);

        DataType(int r) {
        }

        /**
         * Appends the quoted column name followed by its SQLite type. BOOLEAN, TEXT, TIME and DATE
         * share text columns, INT and TIMESTAMP share integer columns, and REAL uses real, so the
         * column name price with REAL gives "price" real. These pairings are what
         * requiresNewColumn relies on.
         */
        public void appendColumnDefinition(StringBuilder sb, String columnName) {
            switch (this) {
                case BOOLEAN:
                case TEXT:
                case TIME:
                case DATE:
                    sb.append('"').append(columnName).append('"').append(" text");
                    break;

                case TIMESTAMP:
                case INT:
                    sb.append('"').append(columnName).append('"').append(" integer");
                    break;

                // A BLOB column whose name ends in _file holds a text reference instead of the
                // bytes, so photo_file becomes "photo_file" text while photo becomes "photo" blob.
                case BLOB:
                    sb.append('"').append(columnName).append('"');
                    if (columnName.endsWith("_file")) {
                        sb.append(" text");
                    } else {
                        sb.append(" blob");
                    }
                    break;

                case REAL:
                    sb.append('"').append(columnName).append('"').append(" real");
                    break;

                default:
                    throw new RuntimeException("NativeData.appendSQLColumnDef");
            }

        }

        /**
         * Maps a type to its DbFormat subclass, passing on the listener, table, column and key
         * column names. Only INT and REAL receive the FieldSummary, which they use to parse,
         * format and decide CSV quoting; the other types get no summary and their getFieldSummary
         * returns null.
         */
        public DbFormat createFormat(BaseField listener, FieldSummary fieldSummary, String tablename,
                                     EntryFormat format, String dbColumnName, String keyColumnName) {
            switch (this) {
                case TEXT:
                    return new TextFormat(listener, tablename, format, dbColumnName, keyColumnName);

                case INT:
                    return new IntFormat(listener, fieldSummary, tablename, format, dbColumnName, keyColumnName);

                case TIME:
                    return new TimeFormat(listener, tablename, format, dbColumnName, keyColumnName);

                case DATE:
                    return new DateFormat2(listener, tablename, format, dbColumnName, keyColumnName);

                case TIMESTAMP:
                    return new TimestampFormat(listener, tablename, format, dbColumnName, keyColumnName);

                case BOOLEAN:
                    return new BooleanFormat(listener, tablename, format, dbColumnName, keyColumnName);

                case REAL:
                    return new RealFormat(listener, fieldSummary, tablename, format, dbColumnName, keyColumnName);

                case BLOB:
                    return new DbFormat.BlobFormat(listener, tablename, format, dbColumnName, keyColumnName);

                default:
                    throw new IllegalArgumentException("DataFormat: makeDbFormat missing type.");
            }
        }

        // Returns true if the data type cannot be changed to the new type.
        public boolean requiresNewColumn(DataType newType) {
            // Mirrors appendColumnDefinition: a field may keep its column only when the old and
            // new types share an SQLite column type. DATE to TIME and BOOLEAN to TEXT return false
            // because all four are text, and INT to TIMESTAMP returns false because both are
            // integer. DATE to INT, REAL to INT and TEXT to BLOB return true.
            switch (this) {
                case TEXT:
                case TIME:
                case DATE:
                case BOOLEAN:
                    return newType == INT || newType == REAL
                            || newType == TIMESTAMP || newType == BLOB;

                case INT:
                case TIMESTAMP:
                    return newType != INT && newType != TIMESTAMP;

                case REAL:
                    return newType != REAL;

                case BLOB:
                    return newType != BLOB;
            }
            throw new IllegalArgumentException("DataFormat: requiresNewDBColumn missing type.");
        }
    }

    private DbFormat(BaseField listener, DataType type, EntryFormat format) {
        this.listener = listener;
        this.type = type;
        this.format = format;
    }

    public String getName() {
        return getStorage().getColumnDefinition();
    }

    /**
     * Reads the stored date form, the same yyyyMMdd layout that formatDate writes. A null result
     * argument gets a new calendar, and null comes back when the text does not yield a valid year,
     * month and day.
     */
    static public GregorianCalendar parseDate(String str, GregorianCalendar result) {
        return parseDateWithPattern(str, "yyyyMMdd", result);
    }

    /**
     * Converts the calendar's year, month and day to a Julian day number using integer arithmetic
     * only, so the time of day plays no part and the result is always whole. Because Java division
     * truncates toward zero, (month − 14) / 12 is −1 for January and February and 0 for the other
     * months, which counts those two months in the previous year.
     */
    public static double toJulianDay(GregorianCalendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1; // Java month starts with 0.
        int day = calendar.get(Calendar.DATE);
        // Traced for month 1: (1 − 14) / 12 = −1, so the month term is 367 * (1 − 2 + 12) / 12 =
        // 4037 / 12 = 336 and the year terms use year − 1. Each division truncates at its own
        // step, so the grouping of the brackets matters.
        int jdn = (1461 * (year + 4800 + (month - 14) / 12)) / 4 +
                (367 * (month - 2 - 12 * ((month - 14) / 12))) / 12
                - (3 * ((year + 4900 + (month - 14) / 12) / 100)) / 4 +
                day - 32075;
        return jdn;
    }

    /**
     * Allocates a new calendar on every call; setFromJulianDay does the arithmetic.
     */
    public static GregorianCalendar fromJulianDay(double julianDay) {
        return setFromJulianDay(null, julianDay);
    }

    /**
     * Inverse of toJulianDay. The int cast drops any fraction of julianDay, the integer steps
     * below recover year, month and day, and the calendar is set to that date with hour, minute
     * and second 0. A null calendar is replaced by a new one; otherwise the given calendar is
     * changed and returned.
     */
    public static GregorianCalendar setFromJulianDay(GregorianCalendar calendar, double julianDay) {
        if (null == calendar) {
            calendar = new GregorianCalendar();
        }
        int jdn = (int) julianDay;
        int j = jdn + 68569;
        int k = 4 * j / 146097;
        j = j - ((146097 * k + 3) / 4);
        int i = 4000 * (j + 1) / 1461001;
        j = j - (1461 * i / 4) + 31;
        // mm counts months from March as 1 to February as 12, and dd is the day within that month.
        int mm = 80 * j / 2447;
        int dd = j - (2447 * mm / 80);
        // j becomes 1 for January and February (mm 11 or 12) and 0 for the other months; it moves
        // those two months into the next year and back to the start of the year.
        j = mm / 11;
        // The trailing − 1 makes the month zero-based for Calendar: mm 1 gives 1 + 2 − 0 − 1 = 2,
        // March, and mm 11 gives 11 + 2 − 12 − 1 = 0, January.
        mm = mm + 2 - 12 * j - 1;
        int yy = 100 * (k - 49) + i + j;

        calendar.set(yy, mm, dd, 0, 0, 0);
        return calendar;
    }

    // Assumes hour is 24 hour (hou:min = 23:50)
    public static GregorianCalendar setCalendarTimeOfDay(GregorianCalendar cl, int hour, int minute) {
        // Returns null without touching cl for an hour outside 0..23 or a minute outside 0..59. A
        // valid call sets only HOUR_OF_DAY and MINUTE and keeps the calendar's date, second and
        // millisecond.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return null;
        }

        if (cl == null) {
            cl = new GregorianCalendar();
        }

        cl.set(Calendar.HOUR_OF_DAY, hour);
        cl.set(Calendar.MINUTE, minute);
        return cl;
    }


    public static GregorianCalendar setCalendarDate(GregorianCalendar calendar, int year, int month, int day) {
        // Takes a 1-based month and returns null for a month outside 1..12, a day outside 1..31 or
        // a year of zero or less. The day is not checked against the length of its month.
        if (month < 1 || month > 12 || day < 1 || day > 31 || year <= 0) {
            return null;
        }
        // A null calendar gets a new one built from these fields. A given calendar has only its
        // year, month and day replaced and keeps its time of day. month − 1 converts to Calendar's
        // zero-based month.
        if (calendar == null) {
            calendar = new GregorianCalendar(year, month - 1, day);
        } else {
            calendar.set(year, month - 1, day);
        }

        return calendar;
    }

    // Assumes hour is 24 hour (hou:min = 23:50)
    public static Time setTimeOfDay(Time time, int hour, int minute) {
        // Same range rule as setCalendarTimeOfDay.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            return null;
        }

        if (time == null) {
            time = new Time();
        }

        // Zeroes the second and all the date fields (monthDay, month and year), so only hour and
        // minute carry meaning.
        time.set(0, minute, hour, 0, 0, 0);
        return time;
    }

    // Assumes 24 hour form
    public static String formatHourMinute(Time time) {
        // Writes the compact HHmm form used for stored times and bind arguments: 7:05 gives 0705
        // and 19:30 gives 1930.
        return String.format("%02d%02d", time.hour, time.minute);
    }

    public static double toEpochSeconds(double julianDay) {
        // Treats the Julian day as local midnight of that date. The long division drops the
        // milliseconds before the result is widened to double.
        return fromJulianDay(julianDay).getTimeInMillis() / 1000;
    }

    public static String toEpochSecondsString(GregorianCalendar calendar) {
        // Null gives null; otherwise the whole seconds since the epoch as decimal text.
        if (calendar != null) {
            return String.valueOf(calendar.getTimeInMillis() / 1000);
        }
        return null;
    }

    public static String longToString(Long value) {
        // Null stays null instead of turning into the text "null".
        if (value != null) {
            return String.valueOf(value.longValue());
        }
        return null;
    }

    public static double epochSecondsToJulianDay(double epochSeconds) {
        GregorianCalendar cal = new GregorianCalendar();
        // The cast to long applies before the multiply, so any fraction of a second is dropped.
        // toJulianDay then keeps only the local date of that moment.
        cal.setTimeInMillis((long) epochSeconds * 1000);
        return toJulianDay(cal);
    }

    public static String longObjectToString(Long value) {
        if (value != null) {
            return String.valueOf(value);
        }
        return null;
    }

    public static Time epochSecondsToTime(double epochSeconds) {
        Time time = new Time();
        // Same truncation of fractional seconds as above. normalize(true) fills in the derived
        // fields with ignoreDst set.
        time.set((long) epochSeconds * 1000);
        time.normalize(true);
        return time;
    }

    public static GregorianCalendar epochSecondsToCalendar(GregorianCalendar calendar, double epochSeconds) {
        // Reuses the given calendar when there is one; fractional seconds are dropped by the cast.
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        calendar.setTimeInMillis((long) epochSeconds * 1000);
        return calendar;
    }

    public static GregorianCalendar setCalendarFromSecondsOfDay(GregorianCalendar calendar, double secondsOfDay) {
        if (calendar == null) {
            calendar = new GregorianCalendar();
        }
        // Reading the clock replaces any moment the caller's calendar held, so year, month and day
        // always come from today; the seconds are then set to 0.
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        int secondOfDay = (int) secondsOfDay % 3600;
        calendar.set(year, month, dayOfMonth, secondOfDay / 60, secondOfDay % 60, 0);
        return calendar;
    }

    public static Time secondsOfDayToTime(double secondsOfDay) {
        int secondOfDay = (int) secondsOfDay % 3600;
        // Returns a new Time whose second and date fields are all zero; only the hour and minute
        // slots are filled.
        Time time = new Time();
        time.set(0, secondOfDay % 60, secondOfDay / 60, 0, 0, 0);
        return time;
    }

    public static double timeToMinutes(Time time) {
        // Minutes since midnight, as a double: 7:05 gives 425 and 19:30 gives 1170.
        return (time.hour * 60) + time.minute;
    }

    public static String booleanToYesNo(Boolean value) {
        // Null counts as false, so the result is always Y or N.
        return value != null && value.booleanValue() ? "Y" : "N";
    }

    public static String integerToYesNo(Integer value) {
        // Any non-zero value, negative ones included, gives Y; null and 0 give N.
        if (value != null && value.intValue() != 0) {
            return "Y";
        }
        return "N";
    }

    public static String integerToString(Integer value) {
        // Null stays null.
        if (value != null) {
            return String.valueOf(value);
        }
        return null;
    }

    public static String formatDate(GregorianCalendar calendar) {
        // Produces the stored date text (four-digit year, then two-digit month and day), which
        // parseDate reads back.
        return DateFormat.format("yyyyMMdd", calendar).toString();
    }

    // Numbers greater than zero are true, otherwise only "Y" is true.
    public static boolean parseBoolean(String str) {
        // Examples: "3" is true and "0" and "-1" are false; of the non-numbers only an exact "Y"
        // is true, so "y", "yes" and "N" are false. Null and empty text are false.
        if (!TextUtils.isEmpty(str)) {
            try {
                return Integer.parseInt(str) > 0;
            } catch (NumberFormatException e) {
                return str.equals("Y");
            }
        }
        return false;
    }

    public static Time parseTime(String str, Time result) {
        // Same null and range rules as parseTimeOfDay.
        return parseTimeOfDay(str, result);
    }

    public static GregorianCalendar parseDateWithPattern(CharSequence text, String pattern, GregorianCalendar result) {
        // SailUtils.parseFields splits the text by the pattern. Indices 0, 1 and 2 are read as
        // day, month and year, and null from parseFields means the text did not fit the pattern.
        StringBuilder[] fields = SailUtils.parseFields(text, pattern);
        if (fields == null) {
            return null;
        }
        // A field that does not parse becomes −1; setCalendarDate rejects −1 as a month, a day or
        // a year, so the whole parse returns null.
        int year = SailUtils.parseIntOrDefault(fields[2], -1);
        // Two and three digit years are taken as years after 2000.
        return setCalendarDate(result, year != -1 && year < 1000 ? year + 2000 : year,
                SailUtils.parseIntOrDefault(fields[1], -1), SailUtils.parseIntOrDefault(fields[0], -1));
    }

    public static Long parseLong(String str) {
        // Null comes back both for empty text and for text Long.parseLong rejects, such as "12.5"
        // or " 12" with its leading space, so a caller cannot tell the two cases apart.
        if (!TextUtils.isEmpty(str)) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    // Accepts 24 hour values and 12 hour values marked with "a" or "p".
    public static Time parseTimeOfDay(String str, Time result) {
        // Indices 3 and 4 of the parsed fields are read as hour and minute.
        StringBuilder[] fields = SailUtils.parseFields(str, "hh:mm");
        Time time = null;
        if (fields == null) {
            return null;
        }
        int hour = SailUtils.parseIntOrDefault(fields[3], -1);
        int minute = SailUtils.parseIntOrDefault(fields[4], -1);
        // Any a or p anywhere in the text, in either case, counts as the marker, not just a
        // trailing am or pm.
        boolean isPm = str.toLowerCase().contains("p");
        boolean isAm = str.toLowerCase().contains("a");
        // The range check runs on the hour as written, before the pm shift. "7:30 pm" gives 19:30,
        // "12:15 am" gives 0:15, "12:15 pm" stays 12:15, and "19:30 p" stays 19:30 because only
        // hours up to 11 are shifted. Out-of-range input returns null and leaves result unchanged.
        if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
            if (isPm && hour <= 11) {
                hour += 12;
            }
            int hourOfDay = isAm && hour == 12 ? 0 : hour;
            if (result == null) {
                result = new Time();
            }
            // Zeroes the seconds and the date fields, so the returned Time carries only hour and
            // minute.
            result.set(0, minute, hourOfDay, 0, 0, 0);
            time = result;
        }
        return time;
    }

    // Returns seconds since the epoch.
    public static Long parseTimestamp(String str, String pattern) {
        // Same field layout as parseDateWithPattern plus hour and minute at indices 3 and 4, and
        // the same am and pm handling as parseTimeOfDay. Unlike parseDateWithPattern, this method
        // does not shift short years.
        StringBuilder[] fields = SailUtils.parseFields(str, pattern);
        if (fields == null) {
            return null;
        }
        int year = SailUtils.parseIntOrDefault(fields[2], -1);
        int month = SailUtils.parseIntOrDefault(fields[1], -1);
        int day = SailUtils.parseIntOrDefault(fields[0], -1);
        int hour = SailUtils.parseIntOrDefault(fields[3], -1);
        int minute = SailUtils.parseIntOrDefault(fields[4], -1);
        boolean isPm = str.toLowerCase().contains("p");
        boolean isAm = str.toLowerCase().contains("a");
        // Year, month and day are only checked to be positive here. normalize(false) brings
        // out-of-range values, such as day 32, back into range, and the month becomes zero-based
        // for Time.
        if (year > 0 && month > 0 && day > 0 && hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
            if (isPm && hour <= 11) {
                hour += 12;
            }
            int hourOfDay = isAm && hour == 12 ? 0 : hour;
            Time time = new Time();
            time.set(0, minute, hourOfDay, day, month - 1, year);
            time.normalize(false);
            // The local moment becomes whole seconds since the epoch; the long division drops the
            // milliseconds.
            return time.toMillis(false) / 1000;
        }
        return null;
    }

    public NativeSQLData.NativeState getFilter() {
        // A snapshot of the storage state, which setFilter puts back. The TIME, DATE and TIMESTAMP
        // versions of setFilter also rebuild their cached value after the restore.
        return getStorage().toState();
    }

    /**
     * Each subclass returns its own storage object, and every method here that passes through to
     * storage goes through it.
     */
    abstract NativeSQLData getStorage();

    public int getColumnIndex(android.database.Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no column
        // named by the storage alias.
        return cursor.getColumnIndexOrThrow(getStorage().getAlias());
    }

    /**
     * TEXT, BOOLEAN, TIME and DATE return 0.0, the numeric and timestamp types read the column
     * from storage, and BLOB throws.
     */
    public abstract double getColumnFraction(android.database.Cursor cursor, int columnIndex);

    public long countRows(SQLiteDatabase db) {
        // The storage query gets this field's current bind arguments, so the value must be set
        // first; BLOB throws from getBindArgs.
        NativeSQLData data = getStorage();
        return data.queryId(db, getBindArgs());
    }

    public void reset() {
        getStorage().flush();
    }

    /**
     * INT, REAL and TIMESTAMP store 0 with forceChange false; all the other types leave their
     * value as it is.
     */
    public abstract void resetValue();

    // Only for blob types.
    public void setBlob(GroupContext group, byte[] data, String fileString, boolean valid, BaseField.UpdateMode updateMode) {
        // Every type except BLOB inherits this throwing version.
        throw new RuntimeException("NativeData calling sSetBlob on non blob");
    }

    public String getTitle() {
        return getStorage().getName();
    }

    public String getQuotedName() {
        // Wraps the storage alias, not the table-qualified name, in double quotes.
        return "\"" + getColumnName() + "\"";
    }

    public String getColumnDefinition() {
        return getStorage().getQuotedTableName();
    }

    /**
     * Appends one term per usable constraint, with ? placeholders, and adds the values to args:
     * the numeric, time, date and timestamp versions join terms with OR, TEXT with AND. Returns
     * the where text, or null when it stays empty; BOOLEAN and BLOB always return null.
     */
    public abstract String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args);

    /**
     * The single-constraint form, with the value written into the SQL as a literal instead of
     * bound. TIMESTAMP, BOOLEAN and BLOB always return null.
     */
    public abstract String buildCondition(StringBuilder where, String constraint);

    public String getColumnName() {
        return getStorage().getAlias();
    }

    public String getColumnAlias() {
        return getStorage().getDisplayAlias();
    }

    public boolean setBoolean(GroupContext context, boolean value, BaseField.UpdateMode updateMode) {
        // Every set method follows this shape: the subclass's assign method reports whether the
        // stored value changed, and only then is the listener told, with the caller's update mode.
        boolean changed = assignBoolean(value, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public String getDisplayValue(Context context) {
        // BLOB overrides this to turn its stored URI into a file path; every other type returns
        // getFormattedValue and does not use context.
        return getFormattedValue();
    }

    public abstract String getFormattedValue();

    public void clearValue() {
        getStorage().syncStale();
    }

    public void readFromCursor(Cursor cursor) {
        getStorage().bindColumns(cursor);
    }

    public void putValues(ContentValues values) {
        getStorage().putValues(values);
    }

    /**
     * A numeric merge between two fields; see the REAL, INT and TIMESTAMP versions for the
     * formula. All the other types throw.
     */
    public abstract void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode);

    public boolean setCalendar(GroupContext context, GregorianCalendar calendar, BaseField.UpdateMode updateMode) {
        boolean changed = assignCalendar(calendar, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public void addKeysTo(ArrayList<String> qualifiedKeys) {
        getStorage().addColumns(qualifiedKeys);
    }

    public boolean setDate(GroupContext context, int iYear, int iMonth, int iDay, BaseField.UpdateMode updateMode) {
        // The month is 1-based. An invalid date makes setCalendarDate return null;
        // assignCalendar(null) clears the value for TEXT, INT, REAL, DATE and TIMESTAMP, while
        // BOOLEAN and TIME throw.
        GregorianCalendar cl = setCalendarDate(null, iYear, iMonth, iDay);
        boolean changed = assignCalendar(cl, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setTime(GroupContext context, Time time, BaseField.UpdateMode updateMode) {
        boolean changed = assignTime(time, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setTimeHourMinute(GroupContext context, int iHour, int iMinute, BaseField.UpdateMode updateMode) {
        // An hour outside 0..23 or a minute outside 0..59 gives a null Time. TEXT, INT, REAL, TIME
        // and TIMESTAMP then clear their value, while BOOLEAN and DATE throw.
        Time time = setTimeOfDay(null, iHour, iMinute);
        boolean changed = assignTime(time, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setTimestamp(GroupContext context, Long value, BaseField.UpdateMode updateMode) {
        // The value is epoch seconds and goes through assignLong, so a BOOLEAN field throws here.
        boolean changed = assignLong(value, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setRealSilently(GroupContext context, Double value, BaseField.UpdateMode updateMode) {
        // Despite the name, this notifies the listener exactly as setReal does whenever the value
        // changes; the two differ only in passing forceChange false instead of true.
        boolean changed = assignDouble(value, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setIntegerSilently(GroupContext context, Integer value, BaseField.UpdateMode updateMode) {
        // Same as setInteger except for forceChange false; it still notifies on a change.
        boolean changed = assignInteger(value, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setStringSilently(GroupContext context, String value, BaseField.UpdateMode updateMode) {
        // Same as setString except for forceChange false; it still notifies on a change.
        boolean changed = assignString(value, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setStringWithFormatter(GroupContext context, String value, FieldSummary.NumberFormat numberFormat, BaseField.UpdateMode updateMode) {
        // numberFormat goes to assignStringWith: INT, REAL and TIMESTAMP normalize the text with
        // it before parsing, and the other types do not use it.
        boolean changed = assignStringWith(value, numberFormat, false);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setInteger(GroupContext context, Integer value, BaseField.UpdateMode updateMode) {
        // forceChange true reaches storage only on paths that set a value. Null or empty input
        // goes to markNull, which never sees the flag.
        boolean changed = assignInteger(value, true);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setString(GroupContext context, String string, BaseField.UpdateMode updateMode) {
        boolean changed = assignString(string, true);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setReal(GroupContext context, Double value, BaseField.UpdateMode updateMode) {
        boolean changed = assignDouble(value, true);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean setBooleanAndNotify(GroupContext context, boolean value, BaseField.UpdateMode updateMode) {
        // The forceChange true counterpart of setBoolean.
        boolean changed = assignBoolean(value, true);
        if (changed) {
            notifyListener(context, updateMode);
        }
        return changed;
    }

    public boolean hasValue() {
        return getStorage().isChanged();
    }

    public void initialize() {
        getStorage().reset();
    }

    public boolean isNullAt(Cursor cursor, int columnIndex) {
        return !cursor.isNull(columnIndex);
    }

    public byte[] getBlobData() {
        throw new RuntimeException("NativeData calling getBlobData on non blob");
    }

    public String getBlobString() {
        throw new RuntimeException("NativeData calling getBlobString on non blob");
    }

    public String getBlobHash() {
        throw new RuntimeException("NativeData calling getBlobHash on non blob");
    }

    public abstract Long toLong();

    public abstract Integer toInteger(FieldSummary fieldSummary);

    public abstract Double toDouble(FieldSummary fieldSummary);

    public abstract Time toTime();

    public abstract GregorianCalendar toCalendar();

    public EntryFormat getFormat() {
        return format;
    }

    /**
     * Each assign method returns whether the stored value changed, and the set methods use that
     * result to decide on notifying. Null or empty input mostly clears the value through markNull,
     * whose result is returned as it is.
     */
    abstract protected boolean assignString(String string, boolean forceChange);

    abstract protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange);

    abstract protected boolean assignBoolean(boolean value, boolean forceChange);

    abstract protected boolean assignTime(Time value, boolean forceChange);

    abstract protected boolean assignCalendar(GregorianCalendar value, boolean forceChange);

    abstract protected boolean assignInteger(Integer value, boolean forceChange);

    abstract protected boolean assignDouble(Double value, boolean forceChange);

    abstract protected boolean assignLong(Long value, boolean forceChange);

    public abstract void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode);

    public abstract String formatFor(EntryType functionType);

    public abstract boolean toBoolean();

    public void markDirty() {
        getStorage().clearModified();
    }

    public void markClean() {
        getStorage().markStale();
    }

    public abstract String toText();

    public boolean isNull() {
        return getStorage().isNullValue();
    }

    public boolean existsIn(SQLiteDatabase db, long id) {
        // Uses the current bind arguments, so a BLOB field throws here as well.
        return getStorage().hasOtherRow(db, id, getBindArgs());
    }

    public boolean applyToRow(GroupContext group, BaseField.UpdateMode updateMode) {
        // The base version reports whatever storage.reset() returns; BOOLEAN overrides this to put
        // back its checkbox default.
        boolean changed = getStorage().reset();
        if (changed) {
            notifyListener(group, updateMode);
        }
        return changed;
    }

    /**
     * Returns a new instance on the same table, column and key column, with the same listener and
     * format. The current value is not passed to it.
     */
    public abstract DbFormat copy();

    /**
     * Writes this field's value into dst, converted to dst's type, and returns whether dst
     * changed; each subclass chooses the conversion by dst.type.
     */
    public abstract boolean copyTo(GroupContext context, DbFormat dst, BaseField.UpdateMode updateMode);

    public String getRawValue() {
        return getStorage().getTableName();
    }

    public abstract void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex);

    public void loadFromCursor(SQLiteDatabase db, Cursor cursor) {
        // storage.readFrom decides whether the row is read at all; only when it returns true does
        // the subclass's loadValue take the value from the cursor.
        if (getStorage().readFrom(db, cursor)) {
            loadValue(db, cursor);
        }
    }

    public void writeRow(SQLiteDatabase database, String tableName,
                         android.database.Cursor cursor, long append, ContentValues values) {
        getStorage().appendTo(database, tableName, cursor, append, values);
    }

    public abstract void loadValue(SQLiteDatabase db, android.database.Cursor cursor);

    public Double getReal() {
        // Uses this field's own FieldSummary, which is null for every type except INT and REAL.
        return toDouble(getFieldSummary());
    }

    public Integer getInteger() {
        return toInteger(getFieldSummary());
    }

    /**
     * TEXT always returns true and BOOLEAN never. TIME returns true for ':', DATE for '/', and
     * TIMESTAMP for either, while INT and REAL leave the decision to their FieldSummary.
     */
    public abstract boolean needsCsvQuote(char foo);

    public abstract String[] getBindArgs();

    public FieldSummary getFieldSummary() {
        return null;
    }

    public void notifyListener(GroupContext context, BaseField.UpdateMode updateMode) {
        if (listener != null) {
            listener.notifyChanged(context, updateMode);
        }
    }

    @Override
    public String toString() {
        return getTitle() + "  " + getSubtitle();
    }

    public String getSubtitle() {
        return getStorage().getQualifiedQuotedName();
    }

    public String getSortKey() {
        return getStorage().getQualifiedQuotedName();
    }

    public String[] buildArgs(StringBuilder order) {
        return getStorage().getSelectColumns(order);
    }

    public void setFilter(NativeSQLData.NativeState filter) {
        getStorage().restoreState(filter);
    }

    public QuerySource createSqlBuilder(StringBuilder order) {
        return new QuerySource(this, order);
    }

    /**
     * A binary column kept in BlobData together with a text string and a digest. Only setBlob,
     * loading, display and copy() are supported; the plain assign methods store nothing, and most
     * conversions throw.
     */
    private static class BlobFormat extends com.garvalio.entry.DbFormat {
        NativeSQLData.BlobData storage;

        BlobFormat(BaseField listener, String tablename, EntryFormat format, String columnName, String keyColumnName) {
            super(listener, DataType.BLOB, format);
            storage = new NativeSQLData.BlobData(tablename, columnName, keyColumnName);
        }

        public byte[] getBlobData() {
            return storage.getBlob();
        }

        public String getBlobString() {
            return storage.getText();
        }

        public String getBlobHash() {
            return storage.getDigest();
        }

        @Override
        public void setBlob(GroupContext group, byte[] data, String fileString, boolean valid, BaseField.UpdateMode updateMode) {
            // Storage takes the data and string whatever valid is, but the listener hears only
            // about valid blobs.
            storage.setBlob(data, fileString, valid);
            if (valid) {
                notifyListener(group, updateMode);
            }
        }

        public double getColumnFraction(android.database.Cursor cursor, int columnIndex) {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public String toText() {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public String getFormattedValue() {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public String[] getBindArgs() {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public boolean toBoolean() {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public void resetValue() {
            // Intentionally ignore value.
        }

        public String getDisplayValue(Context context) {
            // The stored string is parsed as a URI and turned into a file path through the content
            // resolver; an empty or null string gives null.
            String fileString = getBlobString();
            if (!TextUtils.isEmpty(fileString)) {
                return ImageUtils.getFilePath(context.getContentResolver(), Uri.parse(fileString));
            }
            return null;
        }

        public void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex) {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public void loadValue(SQLiteDatabase db, android.database.Cursor cursor) {
            // Rows are read through storage.loadFrom; the single-column loadColumn path throws for
            // blobs.
            storage.loadFrom(db, cursor);
        }

        public GregorianCalendar toCalendar() {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public Double toDouble(FieldSummary fieldSummary) {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public Integer toInteger(FieldSummary fieldSummary) {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public Time toTime() {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        public Long toLong() {
            throw new RuntimeException("NativeData BLOB not supported");
        }

        @Override
        protected boolean assignBoolean(boolean value, boolean forceChange) {
            // Every plain assign method returns true without storing anything, so a set call on a
            // blob field always notifies the listener and never changes the blob.
            return true;
        }

        @Override
        protected boolean assignString(String string, boolean forceChange) {
            return true;
        }

        @Override
        protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange) {
            return assignString(string, forceChange);
        }

        protected boolean assignInteger(Integer value, boolean forceChange) {
            return true;
        }

        protected boolean assignDouble(Double value, boolean forceChange) {
            return true;
        }

        protected boolean assignLong(Long value, boolean forceChange) {
            return true;
        }

        protected boolean assignTime(Time value, boolean forceChange) {
            return true;
        }

        protected boolean assignCalendar(GregorianCalendar value, boolean forceChange) {
            return true;
        }

        public String formatFor(EntryType functionType) {
            throw new RuntimeException("getForIfStatement NativeData BLOB not supported");
        }

        @Override
        public BlobFormat copy() {
            // Same storage coordinates; the blob data is not carried over.
            return new BlobFormat(listener, storage.tableName, format, storage.name, storage.schema);
        }

        public boolean copyTo(GroupContext context, DbFormat dstFormat, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData BLOB copyTo not supported");
        }

        public boolean needsCsvQuote(char csvSeparator) {
            throw new IllegalStateException("calling NativeData.DbFormatBlob.needsCSVQuote");
        }

        NativeSQLData getStorage() {
            return storage;
        }

        public void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot addTo on blob");
        }

        public void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot subtractFrom on blob");
        }

        public String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args) {
            // A blob adds no filter: both builders return null and leave where untouched.
            return null;
        }

        public String buildCondition(StringBuilder where, String constraint) {
            return null;
        }
    }

    /**
     * A floating-point column. Incoming numbers are rounded through the EntryFormat's decimal
     * formatting before they reach RealData, and the FieldSummary (formatter) drives parsing,
     * output and CSV quoting.
     */
    private static class RealFormat extends com.garvalio.entry.DbFormat {
        NativeSQLData.RealData storage;
        /**
         * May be null; needsCsvQuote then quotes only for '.'.
         */
        FieldSummary formatter;

        RealFormat(BaseField listener, FieldSummary fieldSummary, String tablename, EntryFormat format,
                   String columnName, String keyColumnName) {
            super(listener, DataType.REAL, format);
            formatter = fieldSummary;
            storage = new NativeSQLData.RealData(tablename, columnName, keyColumnName);
        }

        protected boolean assignBoolean(boolean value, boolean forceChange) {
            // true is stored as 1.0 and false as 0.0, through the same rounding as other numbers.
            return assignRawDouble(value ? 1.0 : 0.0, forceChange);
        }

        protected boolean assignString(String string, boolean forceChange) {
            // The text is trimmed first. Empty text and text parseDoubleValue rejects both clear
            // the value rather than keep the old one, and forceChange plays no part on that path.
            if (string != null) {
                string = string.trim();
            }
            if (TextUtils.isEmpty(string)) {
                return storage.markNull();
            }
            try {
                return assignRawDouble(FieldSummary.parseDoubleValue(formatter, string), forceChange);
            } catch (NumberFormatException error) {
                return storage.markNull();
            }
        }

        protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange) {
            // As for INT: the text is in the import's number layout, so it is normalized first.
            string = numberFormat.normalize(string);
            return assignString(string, forceChange);
        }

        private void assignFloat(float value, boolean forceChange) {
            // Used only when the format has a parent: the cursor's float is rendered by
            // formatFloat, parsed back and stored, and whether that changed anything is not
            // reported.
            String formatValue = format.formatFloat(value);
            storage.setDouble(Double.parseDouble(formatValue), forceChange);
        }

        private boolean assignRawDouble(double doubleValue, boolean forceChange) {
            // Every double input passes through formatDecimal and back, so the stored number has
            // exactly the precision that formatting shows; if it shows two decimals, 3.14159 is
            // stored as 3.14. The formatter must return text Double.parseDouble accepts, such as
            // 3.14 rather than 3,14, or NumberFormatException follows.
            String formatValue = format.formatDecimal(doubleValue);
            return storage.setDouble(Double.parseDouble(formatValue), forceChange);
        }

        protected boolean assignInteger(Integer value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return assignRawDouble(value.doubleValue(), forceChange);
        }

        protected boolean assignDouble(Double value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return assignRawDouble(value, forceChange);
        }

        protected boolean assignLong(Long value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return assignRawDouble(value.doubleValue(), forceChange);
        }

        protected boolean assignTime(Time value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // A time becomes minutes since midnight, so 19:30 is stored as 1170.0.
            return assignRawDouble(timeToMinutes(value), forceChange);
        }

        protected boolean assignCalendar(GregorianCalendar value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // A date becomes its Julian day number, a whole number kept as a double.
            return assignRawDouble(com.garvalio.entry.DbFormat.toJulianDay(value), forceChange);
        }

        public double getColumnFraction(android.database.Cursor cursor, int columnIndex) {
            return storage.readDouble(cursor, columnIndex);
        }

        public String toText() {
            return getFormattedValue();
        }

        public String[] getBindArgs() {
            // Binds the formatted text rather than the raw double, so the argument follows
            // formatDouble's rules.
            bindArgs[0] = getFormattedValue();
            return bindArgs;
        }

        public boolean toBoolean() {
            // Null is false, and any non-zero value, negative included, is true.
            if (storage.isNullValue()) {
                return false;
            }
            return (storage.getBoxedValue() != 0.0);
        }

        public void resetValue() {
            storage.setDouble(0.0, false);
        }

        public void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex) {
            // With a parent format the cursor value is read as a float and re-rounded through
            // assignFloat, and a null column is skipped. Without a parent, storage reads the
            // column as it is.
            if (format.getParent() != null) {
                if (!storage.readNull(cursor, columnIndex)) {
                    assignFloat(cursor.getFloat(columnIndex), false);
                }
            } else {
                storage.readValue(cursor, columnIndex);
            }
        }

        public void loadValue(SQLiteDatabase db, android.database.Cursor cursor) {
            // Same split as loadColumn, with the column located by getColumnName.
            if (format.getParent() != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(getColumnName());
                if (!storage.readNull(cursor, columnIndex)) {
                    assignFloat(cursor.getFloat(columnIndex), false);
                }
            } else {
                storage.readColumn(cursor);
            }
        }

        public Double toDouble(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            return storage.getBoxedValue();
        }

        public Integer toInteger(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            // Math.round rounds to nearest, with halves going up, so 2.5 gives 3 and −2.5 gives
            // −2; fieldSummary is not consulted.
            return (int) Math.round(storage.getBoxedValue());
        }

        public Time toTime() {
            if (storage.isNullValue()) {
                return null;
            }
            return DbFormat.secondsOfDayToTime(storage.getBoxedValue().floatValue());
        }

        public Long toLong() {
            if (storage.isNullValue()) {
                return null;
            }
            // longValue truncates toward zero: 2.9 gives 2 and −2.9 gives −2.
            return storage.getBoxedValue().longValue();
        }

        public GregorianCalendar toCalendar() {
            if (storage.isNullValue()) {
                return null;
            }
            return com.garvalio.entry.DbFormat.fromJulianDay(storage.getBoxedValue().floatValue());
        }

        public FieldSummary getFieldSummary() {
            return formatter;
        }

        public String formatFor(EntryType functionType) {
            // Every listed target except CHECKBOX gets the formatted number text. CHECKBOX gets Y
            // when the rounded value is non-zero and N for zero or null, and other EntryType
            // values give null.
            switch (functionType) {
                case TEXT:
                case INTEGER:
                case NUMBER:
                case DATE:
                case TIME:
                case TIMESTAMP:
                    return toText();

                case CHECKBOX:
                    return DbFormat.integerToYesNo(getInteger());

                default:
                    return null;
            }
        }

        @Override
        public DbFormat copy() {
            return new RealFormat(listener, formatter, storage.tableName, format, storage.name, storage.schema);
        }

        public boolean copyTo(GroupContext context, DbFormat dst, BaseField.UpdateMode updateMode) {
            // TEXT gets the formatted text, INT the rounded value and TIMESTAMP the truncated
            // long. REAL, DATE, TIME and BOOLEAN get the double, and each reads it in its own
            // assignDouble; for DATE that means a Julian day, with 0.0 taken as no date. A BLOB
            // target throws.
            switch (dst.type) {
                case TEXT:
                    return dst.setStringSilently(context, getFormattedValue(), updateMode);

                case REAL:
                    return dst.setRealSilently(context, toDouble(dst.getFieldSummary()), updateMode);

                case INT:
                    return dst.setIntegerSilently(context, toInteger(dst.getFieldSummary()), updateMode);

                case DATE:
                case TIME:
                case BOOLEAN:
                    return dst.setRealSilently(context, toDouble(dst.getFieldSummary()), updateMode);

                case TIMESTAMP:
                    return dst.setTimestamp(context, toLong(), updateMode);

                case BLOB:
                    throw new RuntimeException("NativeData BLOB not supported");
            }
            return false;
        }

        public boolean needsCsvQuote(char csvSeparator) {
            // Without a FieldSummary only '.' needs quoting; otherwise the FieldSummary's
            // acceptsChar decides.
            if (formatter == null) {
                return csvSeparator == '.';
            }
            return formatter.acceptsChar(csvSeparator);
        }

        NativeSQLData getStorage() {
            return storage;
        }

        /**
         * The result is written into src, not into this field: src becomes src + this −
         * storage.getDoubleValue(), with a null on either side counted as 0. For example, src 10,
         * this 7 and getDoubleValue 4 leave src at 13. src.assignDouble is called directly, so
         * src's listener is not notified.
         */
        public void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            double srcValue = 0;
            double dstValue = 0;
            switch (src.type) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN:
                case BLOB:
                    throw new RuntimeException("NativeData add to supported");

                case REAL: {
                    Double srcDouble = src.getReal();
                    if (srcDouble != null) {
                        srcValue = srcDouble.doubleValue();
                    }
                    Double dstDouble = getReal();
                    if (dstDouble != null) {
                        dstValue = dstDouble.doubleValue();
                    }

                    double v = srcValue;
                    v += dstValue;
                    // storage here is this field's storage, not src's.
                    v -= storage.getDoubleValue();
                    src.assignDouble(v, false);
                    break;
                }

                // An INT src uses integer arithmetic: getInteger rounds this value, this storage's
                // getIntValue() is subtracted, and src.assignInteger stores the result.
                case INT: {
                    Integer srcInteger = src.getInteger();
                    if (srcInteger != null) {
                        srcValue = srcInteger.intValue();
                    }
                    Integer dstInteger = getInteger();
                    if (dstInteger != null) {
                        dstValue = dstInteger.intValue();
                    }

                    int v = (int) srcValue;
                    v += (int) dstValue;
                    v -= storage.getIntValue();
                    src.assignInteger(v, false);
                    break;
                }
            }
        }

        /**
         * The mirror of addValue: src becomes src − this + storage.getDoubleValue(), so src 10,
         * this 7 and getDoubleValue 4 leave src at 7. Nulls count as 0, and src is not notified.
         */
        public void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            double srcValue = 0;
            double dstValue = 0;
            switch (src.type) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN:
                case BLOB:
                    throw new RuntimeException("NativeData subtract from supported");

                case REAL: {
                    Double srcDouble = src.getReal();
                    if (srcDouble != null) {
                        srcValue = srcDouble.doubleValue();
                    }
                    Double dstDouble = getReal();
                    if (dstDouble != null) {
                        dstValue = dstDouble.doubleValue();
                    }

                    double v = srcValue;
                    v -= dstValue;
                    v += storage.getDoubleValue();
                    src.assignDouble(v, false);
                    break;
                }

                case INT: {
                    Integer srcInteger = src.getInteger();
                    if (srcInteger != null) {
                        srcValue = srcInteger.intValue();
                    }
                    Integer dstInteger = getInteger();
                    if (dstInteger != null) {
                        dstValue = dstInteger.intValue();
                    }

                    int v = (int) srcValue;
                    v -= (int) dstValue;
                    v += storage.getIntValue();
                    src.assignInteger(v, false);
                    break;
                }
            }
        }

        /**
         * Each constraint is reduced by SailUtils.doubleOrNull and parsed into this field's own
         * storage, so afterwards the field holds the last constraint, or null. Each one that
         * parses adds qualified name = ? with the formatted value bound, joined by OR; constraints
         * 3, x and 4.5 give two terms and two arguments if x does not parse.
         */
        public String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args) {
            for (String constraint : constraints) {
                String str = SailUtils.doubleOrNull(constraint);
                assignString(str, false);
                if (!storage.isNullValue()) {
                    if (where.length() > 0) {
                        where.append(" OR ");
                    }

                    args.add(getFormattedValue());
                    where.append(storage.getQualifiedQuotedName());
                    where.append(" = ? ");
                }
            }
            // If where already held text on entry, that text comes back even when no constraint
            // parsed.
            if (where.length() > 0) {
                return where.toString();
            }
            return null;
        }

        public String getFormattedValue() {
            if (storage.isNullValue()) {
                return null;
            }
            return format.formatDouble(storage.getBoxedValue(), formatter);
        }

        /**
         * Single-constraint form: the doubleOrNull text itself, not the formatted value, goes into
         * the SQL as a literal after the alias. The parse overwrites the field's value as in
         * buildWhereClause.
         */
        public String buildCondition(StringBuilder where, String constraint) {
            String num = SailUtils.doubleOrNull(constraint);
            assignString(num, false);
            if (!storage.isNullValue()) {
                if (where.length() > 0) {
                    where.append(" OR ");
                }
                where.append(storage.getQuotedAlias());
                where.append(" = ");
                where.append(num);
                where.append(' ');
                return where.toString();
            }
            return null;
        }

    }

    /**
     * An integer column in IntData. Conversions from wider types truncate, and the optional
     * FieldSummary controls parsing, formatting and CSV quoting.
     */
    private static class IntFormat extends com.garvalio.entry.DbFormat {
        NativeSQLData.IntData storage;
        FieldSummary formatter;

        IntFormat(BaseField listener, FieldSummary formatter, String tablename, EntryFormat format,
                  String columnName, String keyColumnName) {
            super(listener, DataType.INT, format);
            storage = new NativeSQLData.IntData(tablename, columnName, keyColumnName);
            this.formatter = formatter;
        }

        /**
         * Same scheme as the REAL version, with SailUtils.intOrNull instead of doubleOrNull: each
         * constraint that parses overwrites this field's value and adds an OR-joined = ? term
         * bound to the formatted integer.
         */
        public String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args) {
            for (String constraint : constraints) {
                String num = SailUtils.intOrNull(constraint);
                assignString(num, false);
                if (!storage.isNullValue()) {
                    if (where.length() > 0) {
                        where.append(" OR ");
                    }
                    args.add(getFormattedValue());
                    where.append(storage.getQualifiedQuotedName());
                    where.append(" = ? ");
                }
            }
            if (where.length() > 0) {
                return where.toString();
            }
            return null;
        }

        public DbFormat copy() {
            return new IntFormat(listener, formatter, storage.tableName, format,
                    storage.name, storage.schema);
        }

        protected boolean assignBoolean(boolean value, boolean forceChange) {
            // true is stored as 1, false as 0.
            return storage.setInt(value ? 1 : 0, forceChange);
        }

        protected boolean assignString(String string, boolean forceChange) {
            // Without a FieldSummary the text is first reduced by SailUtils.extractNumber. Empty
            // or unparseable text clears the value.
            if (formatter == null) {
                string = SailUtils.extractNumber(string);
            }
            if (TextUtils.isEmpty(string)) {
                return storage.markNull();
            }
            try {
                return storage.setInt(FieldSummary.parseIntValue(formatter, string), forceChange);
            } catch (NumberFormatException error) {
                return storage.markNull();
            }
        }

        protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange) {
            string = numberFormat.normalize(string);
            return assignString(string, forceChange);
        }

        protected boolean assignLong(Long value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Long.intValue keeps only the low 32 bits, so a value above 2147483647 wraps to a
            // negative number.
            return storage.setInt(value.intValue(), forceChange);
        }

        protected boolean assignDouble(Double value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Double.intValue truncates toward zero, so 3.9 gives 3 and −3.9 gives −3, and it caps
            // values at the int limits.
            return storage.setInt(value.intValue(), forceChange);
        }

        protected boolean assignInteger(Integer value, boolean forceChange) {
            return storage.setInt(value, forceChange);
        }

        protected boolean assignCalendar(GregorianCalendar value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Dates are stored as Julian day numbers, the same encoding that toCalendar reads
            // back.
            return storage.setInt((int) com.garvalio.entry.DbFormat.toJulianDay(value), forceChange);
        }

        protected boolean assignTime(Time value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Times are stored as minutes since midnight, so 7:05 becomes 425.
            return storage.setInt((int) timeToMinutes(value), forceChange);
        }

        public double getColumnFraction(android.database.Cursor cursor, int columnIndex) {
            return storage.readDouble(cursor, columnIndex);
        }

        public String getFormattedValue() {
            if (storage.isNullValue()) {
                return null;
            }
            return format.formatInt(storage.getIntValue(), formatter);
        }

        public String[] getBindArgs() {
            bindArgs[0] = getFormattedValue();
            return bindArgs;
        }

        public boolean toBoolean() {
            // Null is false, and any non-zero value is true.
            if (storage.isNullValue()) {
                return false;
            }
            return (storage.getIntValue() != 0);
        }

        public void resetValue() {
            storage.setInt(0, false);
        }

        public void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex) {
            storage.readValue(cursor, columnIndex);
        }

        public void loadValue(SQLiteDatabase db, android.database.Cursor cursor) {
            storage.readColumn(cursor);
        }

        public Time toTime() {
            return storage.isNullValue() ? null : DbFormat.secondsOfDayToTime(storage.getIntValue());
        }

        public GregorianCalendar toCalendar() {
            return storage.isNullValue() ? null : com.garvalio.entry.DbFormat.fromJulianDay(storage.getIntValue());
        }

        public Integer toInteger(FieldSummary fieldSummary) {
            // Returns the boxed storage value directly; fieldSummary is not consulted.
            return storage.getBoxedValue();
        }

        public Double toDouble(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            return (double) storage.getIntValue();
        }

        public Long toLong() {
            if (storage.isNullValue()) {
                return null;
            }
            return storage.getLongValue();
        }

        public FieldSummary getFieldSummary() {
            return formatter;
        }

        public String toText() {
            return getFormattedValue();
        }

        public String formatFor(EntryType functionType) {
            switch (functionType) {
                case TEXT:
                case INTEGER:
                case NUMBER:
                case DATE:
                case TIME:
                case TIMESTAMP:
                    return toText();

                case CHECKBOX:
                    return DbFormat.integerToYesNo(getInteger());

                default:
                    return null;
            }
        }

        public boolean copyTo(GroupContext context, DbFormat dst, BaseField.UpdateMode updateMode) {
            // TEXT gets the formatted text; DATE, TIME and REAL get the value as a double; INT and
            // BOOLEAN get the integer, which BOOLEAN stores as Y when it is non-zero; TIMESTAMP
            // reads it as epoch seconds. A BLOB target throws.
            switch (dst.type) {
                case TEXT:
                    return dst.setStringSilently(context, getFormattedValue(), updateMode);

                case DATE:
                case TIME:
                case REAL:
                    return dst.setRealSilently(context, toDouble(dst.getFieldSummary()), updateMode);

                case INT:
                case BOOLEAN:
                    return dst.setIntegerSilently(context, toInteger(dst.getFieldSummary()), updateMode);
                case TIMESTAMP:
                    return dst.setTimestamp(context, toLong(), updateMode);

                case BLOB:
                    throw new RuntimeException("NativeData BLOB not supported");
            }
            return false;
        }

        public boolean needsCsvQuote(char csvSeparator) {
            // Without a FieldSummary nothing needs quoting.
            return formatter != null && formatter.acceptsChar(csvSeparator);
        }

        NativeSQLData getStorage() {
            return storage;
        }

        /**
         * Same formula as the REAL version and likewise written into src: src + this − the storage
         * value. For an INT src that value is storage.getSavedInt(), so src 10, this 7 and saved 4
         * give 13; for a REAL src it is storage.getDoubleValue(). Nulls count as 0 and src is not
         * notified.
         */
        public void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            int srcValue = 0;
            int dstValue = 0;
            switch (src.type) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN:
                case BLOB:
                    throw new RuntimeException("NativeData add to supported");

                case REAL: {
                    double srcReal = 0;
                    double dstReal = 0;
                    Double srcDouble = src.getReal();
                    if (srcDouble != null) {
                        srcReal = srcDouble.doubleValue();
                    }
                    Double dstDouble = getReal();
                    if (dstDouble != null) {
                        dstReal = dstDouble.doubleValue();
                    }

                    double v = srcReal;
                    v += dstReal;
                    v -= storage.getDoubleValue();

                    src.assignDouble(v, false);
                    break;
                }

                case INT: {
                    Integer srcInteger = src.getInteger();
                    if (srcInteger != null) {
                        srcValue = srcInteger.intValue();
                    }

                    Integer dstInteger = getInteger();
                    if (dstInteger != null) {
                        dstValue = dstInteger.intValue();
                    }

                    int v = srcValue;
                    v += dstValue;
                    v -= storage.getSavedInt();
                    src.assignInteger(v, false);
                    break;
                }
            }
        }

        /**
         * src − this + the storage value, so 10 − 7 + 4 gives 7, with the same REAL and INT split
         * as addValue.
         */
        public void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            int srcValue = 0;
            int dstValue = 0;
            switch (src.type) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN:
                case BLOB:
                    throw new RuntimeException("NativeData subtract from supported");

                case REAL: {
                    double srcReal = 0;
                    double dstReal = 0;
                    Double srcDouble = src.getReal();
                    if (srcDouble != null) {
                        srcReal = srcDouble.doubleValue();
                    }
                    Double dstDouble = getReal();
                    if (dstDouble != null) {
                        dstReal = dstDouble.doubleValue();
                    }

                    double v = srcReal;
                    v -= dstReal;
                    v += storage.getDoubleValue();

                    src.assignDouble(v, false);
                    break;
                }

                case INT: {
                    Integer srcInteger = src.getInteger();
                    if (srcInteger != null) {
                        srcValue = srcInteger.intValue();
                    }

                    Integer dstInteger = getInteger();
                    if (dstInteger != null) {
                        dstValue = dstInteger.intValue();
                    }

                    int v = srcValue;
                    v -= dstValue;
                    v += storage.getSavedInt();
                    src.assignInteger(v, false);
                    break;
                }
            }
        }

        /**
         * Inline form that writes the intOrNull text as the literal; the parse overwrites this
         * field's value.
         */
        public String buildCondition(StringBuilder where, String constraint) {
            String num = SailUtils.intOrNull(constraint);
            assignString(num, false);
            if (!storage.isNullValue()) {
                if (where.length() > 0) {
                    where.append(" OR ");
                }
                where.append(storage.getQuotedAlias());
                where.append(" = ");
                where.append(num);
                where.append(' ');
                return where.toString();
            }
            return null;
        }

    }

    /**
     * A checkbox stored as Y or N text. When no usable value arrives, it falls back to Y if the
     * format is FORMAT_CHECKBOX_ON and to N otherwise, always with forceChange true.
     */
    private static class BooleanFormat extends com.garvalio.entry.DbFormat {
        NativeSQLData.TextData storage;

        BooleanFormat(BaseField listener, String tablename, EntryFormat format, String columnName, String keyColumnName) {
            super(listener, DataType.BOOLEAN, format);
            storage = new NativeSQLData.TextData(tablename, columnName, keyColumnName);
            // Starts with that default, so a new field already holds Y or N.
            assignCheckbox(format == EntryFormat.FORMAT_CHECKBOX_ON, true);
        }

        public DbFormat copy() {
            return new BooleanFormat(listener, storage.tableName, format,
                    storage.name, storage.schema);
        }

        protected boolean assignBoolean(boolean value, boolean forceChange) {
            return storage.setText(DbFormat.booleanToYesNo(value), forceChange);
        }

        protected boolean assignString(String string, boolean forceChange) {
            // Trimmed text is read by parseBoolean: "1" or "Y" store Y, "yes", "y" or "0" store N,
            // and empty text puts back the default.
            if (string != null) {
                string = string.trim();
            }
            if (TextUtils.isEmpty(string)) {
                return assignCheckbox(format == EntryFormat.FORMAT_CHECKBOX_ON, true);
            }
            return assignBoolean(DbFormat.parseBoolean(string), forceChange);
        }

        protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange) {
            return assignString(string, forceChange);
        }

        protected boolean assignLong(Long value, boolean forceChange) {
            // Timestamps, dates and times cannot become a checkbox, so those three assign methods
            // throw.
            throw new RuntimeException("NativeData cannot convert Timestamp to boolean");
        }

        protected boolean assignDouble(Double value, boolean forceChange) {
            // Null puts back the default, and any non-zero number, negative or fractional, stores
            // Y.
            if (value == null) {
                return assignCheckbox(format == EntryFormat.FORMAT_CHECKBOX_ON, true);
            }
            double v = value.doubleValue();
            return assignCheckbox(v != 0.0, forceChange);
        }

        boolean assignCheckbox(boolean value, boolean forceChange) {
            // Same storage write as assignBoolean; the default and numeric paths call it.
            return storage.setText(DbFormat.booleanToYesNo(value), forceChange);
        }

        protected boolean assignInteger(Integer value, boolean forceChange) {
            if (value == null) {
                return assignCheckbox(format == EntryFormat.FORMAT_CHECKBOX_ON, true);
            }
            int v = value.intValue();
            return assignCheckbox(v != 0, forceChange);
        }

        protected boolean assignCalendar(GregorianCalendar value, boolean forceChange) {
            throw new RuntimeException("NativeData cannot convert Date to boolean");
        }

        protected boolean assignTime(Time value, boolean forceChange) {
            throw new RuntimeException("NativeData cannot convert Time to boolean");
        }

        public double getColumnFraction(android.database.Cursor cursor, int columnIndex) {
            return 0.0;
        }

        public String getFormattedValue() {
            return storage.getTextValue();
        }

        public String[] getBindArgs() {
            // Binds the stored Y or N text.
            bindArgs[0] = storage.value;
            return bindArgs;
        }

        public boolean toBoolean() {
            return DbFormat.parseBoolean(storage.getTextValue());
        }

        public void resetValue() {
        }

        public void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex) {
            // Falls back to the checkbox default when no value was read.
            if (!storage.readValue(cursor, columnIndex)) {
                assignCheckbox(format == EntryFormat.FORMAT_CHECKBOX_ON, true);
            }
        }

        public void loadValue(SQLiteDatabase db, android.database.Cursor cursor) {
            // Falls back to the checkbox default when no value was read.
            if (!storage.readColumn(cursor)) {
                assignCheckbox(format == EntryFormat.FORMAT_CHECKBOX_ON, true);
            }
        }

        public GregorianCalendar toCalendar() {
            throw new RuntimeException("NativeData cannot convert boolean to date");
        }

        public Time toTime() {
            throw new RuntimeException("NativeData cannot convert boolean to Time");
        }

        public Integer toInteger(FieldSummary fieldSummary) {
            // Null stays null; otherwise 1 for true and 0 for false.
            if (storage.isNullValue()) {
                return null;
            }
            return toBoolean() ? 1 : 0;
        }

        public Long toLong() {
            if (storage.isNullValue()) {
                return null;
            }

            // True is stored as the current time, false as zero.
            return toBoolean() ? System.currentTimeMillis() / 1000 : 0;
        }

        public Double toDouble(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            return toBoolean() ? 1.0 : 0.0;
        }

        public String toText() {
            if (storage.isNullValue()) return null;
            return storage.getTextValue();
        }

        public boolean needsCsvQuote(char matchChar) {
            return false;
        }

        public String formatFor(EntryType formatType) {
            // TEXT and CHECKBOX get Y or N, INTEGER gets 1 or 0, NUMBER gets 1.0 or 0.0, and other
            // targets get null.
            switch (formatType) {
                case TEXT:
                case CHECKBOX:
                    return getFormattedValue();

                case INTEGER:
                    return toBoolean() ? "1" : "0";

                case NUMBER:
                    return toBoolean() ? "1.0" : "0.0";

                default:
                    return null;
            }
        }

        public boolean copyTo(GroupContext context, DbFormat dst, BaseField.UpdateMode updateMode) {
            // DATE, TIME and BLOB targets throw, and a TIMESTAMP target has no case, so it returns
            // false with dst unchanged. The rest receive Y or N, 1 or 0, or 1.0 or 0.0 in their
            // own form.
            switch (dst.type) {
                case TEXT:
                    return dst.setStringSilently(context, getFormattedValue(), updateMode);

                case INT:
                    return dst.setIntegerSilently(context, toInteger(dst.getFieldSummary()), updateMode);

                case BOOLEAN:
                    return dst.setBoolean(context, toBoolean(), updateMode);

                case DATE:
                    throw new RuntimeException("NativeData cannot convert boolean to date");

                case TIME:
                    throw new RuntimeException("NativeData cannot convert boolean to time");

                case REAL:
                    return dst.setRealSilently(context, toDouble(dst.getFieldSummary()), updateMode);

                case BLOB:
                    throw new RuntimeException("NativeData cannot convert boolean to blob");
            }
            return false;
        }

        NativeSQLData getStorage() {
            return storage;
        }

        public void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot add to boolean");
        }

        public void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot subtract from boolean");
        }

        public String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args) {
            return null;
        }

        public String buildCondition(StringBuilder where, String constraint) {
            return null;
        }

        @Override
        public void putValues(ContentValues values) {
            // A write with empty or null checkbox text throws instead of storing it.
            String value = storage.getTextValue();
            if (TextUtils.isEmpty(value)) {
                throw new RuntimeException("NativeData BOOLEAN mCurrentText not set.");
            }
            storage.putValues(values);
        }

        @Override
        public boolean applyToRow(GroupContext context, BaseField.UpdateMode updateMode) {
            // Rather than resetting storage, this puts back the default value with forceChange
            // true and tells the listener when that changed anything.
            boolean changed = assignCheckbox(format == EntryFormat.FORMAT_CHECKBOX_ON, true);
            if (changed) {
                notifyListener(context, updateMode);
            }
            return changed;
        }
    }

    /**
     * Epoch seconds in an integer column, with an android Time cache (time) that mirrors the
     * stored value so the date and time-of-day parts can be read or replaced separately.
     * updateTime refreshes the cache after a value change or a load.
     */
    private static class TimestampFormat extends com.garvalio.entry.DbFormat {
        NativeSQLData.IntData storage;
        /**
         * Null until the first value arrives. toCalendar and toTime read it, so the stored seconds
         * and this cache must change together.
         */
        private Time time;

        TimestampFormat(BaseField listener, String tablename, EntryFormat format, String columnName, String keyColumnName) {
            super(listener, DataType.TIMESTAMP, format);
            storage = new NativeSQLData.IntData(tablename, columnName, keyColumnName);
        }

        public DbFormat copy() {
            return new TimestampFormat(listener, storage.tableName, format,
                    storage.name, storage.schema);
        }

        protected boolean assignBoolean(boolean value, boolean forceChange) {
            boolean changed = false;
            if (value) {
                // true stamps the current time in seconds, narrowed to int for IntData; false
                // changes nothing and returns false.
                changed = storage.setInt((int) (System.currentTimeMillis() / 1000), forceChange);
                updateTime();
            }
            return changed;
        }

        protected boolean assignString(String string, boolean forceChange) {
            if (string != null) {
                string = string.trim();
            }
            if (TextUtils.isEmpty(string)) {
                return storage.markNull();
            }
            // Parsed with the format's display pattern through parseTimestamp; text that does not
            // parse gives null and clears the value.
            return assignLong(com.garvalio.entry.DbFormat.parseTimestamp(string, format.getDisplayPattern()), forceChange);
        }

        protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange) {
            string = numberFormat.normalize(string);
            return assignString(string, forceChange);
        }

        protected boolean assignLong(Long value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // intValue narrows the seconds, so a value above 2147483647 wraps; the cache is
            // refreshed afterwards.
            boolean changed = storage.setInt(value.intValue(), forceChange);
            updateTime();
            return changed;
        }

        protected boolean assignDouble(Double value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            boolean changed = storage.setInt(value.intValue(), forceChange);
            updateTime();
            return changed;
        }

        protected boolean assignInteger(Integer value, boolean forceChange) {
            boolean changed = storage.setInt(value, forceChange);
            updateTime();
            return changed;
        }

        /**
         * Replaces only the date: hour, minute and second come from the cached Time, and day,
         * month and year from the calendar. Calendar.MONTH and Time.month are both zero-based, so
         * the month needs no shift. The cache itself is set and normalized here, so it already
         * matches the stored seconds.
         */
        protected boolean assignCalendar(GregorianCalendar value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            int day = value.get(Calendar.DAY_OF_MONTH);
            int month = value.get(Calendar.MONTH);
            int year = value.get(Calendar.YEAR);

            if (time == null) {
                time = new Time();
            }
            time.set(time.second, time.minute, time.hour, day, month, year);
            time.normalize(true);
            return storage.setInt((int) (time.toMillis(false) / 1000), forceChange);
        }

        protected boolean assignTime(Time value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Counterpart of assignCalendar: it replaces hour, minute and second and keeps the
            // cached day, month and year.
            int hour = value.hour;
            int minute = value.minute;
            int second = value.second;

            if (time == null) {
                time = new Time();
            }
            time.set(second, minute, hour, time.monthDay, time.month, time.year);
            time.normalize(true);
            return storage.setInt((int) (time.toMillis(false) / 1000), forceChange);
        }

        public double getColumnFraction(android.database.Cursor cursor, int columnIndex) {
            return storage.readDouble(cursor, columnIndex);
        }

        public String getFormattedValue() {
            if (storage.isNullValue()) {
                return null;
            }
            // Display text comes from format.formatTimestamp, while toText gives the raw seconds.
            return format.formatTimestamp(storage.getLongValue());
        }

        private void updateTime() {
            // Rebuilds the cache from the stored seconds. While the value is null it does nothing,
            // so the cache keeps the last non-null moment.
            if (storage.isNullValue()) {
                return;
            }

            if (time == null) {
                time = new android.text.format.Time();
            }
            // The seconds are scaled back to milliseconds for Time.set(long), in long arithmetic.
            long ms = storage.getLongValue() * 1000;
            time.set(ms);
        }

        public String[] getBindArgs() {
            // Binds the raw seconds as decimal text, the form the integer column holds, not the
            // display text.
            bindArgs[0] = toText();
            return bindArgs;
        }

        public boolean toBoolean() {
            if (storage.isNullValue()) {
                return false;
            }
            return (storage.getIntValue() != 0);
        }

        public void resetValue() {
            storage.setInt(0, false);
        }

        public void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex) {
            if (storage.readValue(cursor, columnIndex)) {
                updateTime();
            }
        }

        public void loadValue(SQLiteDatabase db, android.database.Cursor cursor) {
            if (storage.readColumn(cursor)) {
                updateTime();
            }
        }

        public GregorianCalendar toCalendar() {
            if (storage.isNullValue()) {
                return null;
            }
            // Built from the cache fields. Time.month is zero-based like GregorianCalendar's
            // month, so no shift is needed.
            return new GregorianCalendar(time.year, time.month, time.monthDay, time.hour, time.minute, time.second);
        }

        public Time toTime() {
            if (storage.isNullValue()) {
                return null;
            }
            // Must explicitly copy date and time from stored time.
            Time newTime = new Time();
            newTime.set(time);
            // The caller gets a copy, so changing it does not alter the cache behind toCalendar.
            return newTime;
        }

        public Long toLong() {
            if (storage.isNullValue()) {
                return null;
            }
            return storage.getLongValue();
        }

        public Integer toInteger(FieldSummary fieldSummary) {
            return storage.getBoxedValue();
        }

        public Double toDouble(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            return (double) storage.getIntValue();
        }

        public boolean needsCsvQuote(char column_char) {
            return (column_char == ':' || column_char == '/');
        }

        public void setFilter(NativeSQLData.NativeState filter) {
            // Rebuilding the cache after the restore keeps toCalendar and toTime from reporting
            // the previous moment.
            getStorage().restoreState(filter);
            updateTime();
        }

        public String formatFor(EntryType formatType) {
            // INTEGER and NUMBER give the seconds as text, CHECKBOX gives Y for non-zero, DATE and
            // TIME give the yyyyMMdd and HHmm text of the cached moment, and TIMESTAMP gives the
            // raw seconds.
            switch (formatType) {
                case TEXT:
                    return getFormattedValue();

                case INTEGER:
                case NUMBER:
                    return DbFormat.integerToString(getInteger());

                case CHECKBOX:
                    return DbFormat.integerToYesNo(getInteger());

                case DATE:
                    return DbFormat.formatDate(toCalendar());

                case TIME:
                    return DbFormat.formatHourMinute(toTime());

                case TIMESTAMP:
                    return toText();

                default:
                    return null;
            }
        }

        public String toText() {
            if (storage.isNullValue()) return null;
            return String.valueOf(storage.getIntValue());
        }

        public boolean copyTo(GroupContext context, DbFormat dst, BaseField.UpdateMode updateMode) {
            // DATE and TIME targets get the cached moment as a calendar or as a Time copy. INT and
            // BOOLEAN get the seconds as an integer, REAL gets them as a double, TEXT gets the
            // display text, and BLOB throws.
            switch (dst.type) {
                case TEXT:
                    return dst.setStringSilently(context, getFormattedValue(), updateMode);

                case INT:
                case BOOLEAN:
                    return dst.setIntegerSilently(context, toInteger(dst.getFieldSummary()), updateMode);

                case DATE:
                    return dst.setCalendar(context, toCalendar(), updateMode);

                case TIMESTAMP:
                    return dst.setTimestamp(context, toLong(), updateMode);

                case TIME:
                    return dst.setTime(context, toTime(), updateMode);

                case REAL:
                    return dst.setRealSilently(context, toDouble(dst.getFieldSummary()), updateMode);

                case BLOB:
                    throw new RuntimeException("NativeData BLOB not supported");
            }
            return false;
        }

        NativeSQLData getStorage() {
            return storage;
        }

        /**
         * Same src + this − saved formula as the INT version, written into src. A TIMESTAMP src
         * shares the integer branch with INT, so its seconds move by this field's difference.
         */
        public void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            int srcValue = 0;
            int dstValue = 0;
            switch (src.type) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN:
                case BLOB:
                    throw new RuntimeException("NativeData add to supported");

                case REAL: {
                    double srcReal = 0;
                    double dstReal = 0;
                    Double srcDouble = src.getReal();
                    if (srcDouble != null) {
                        srcReal = srcDouble.doubleValue();
                    }
                    Double dstDouble = getReal();
                    if (dstDouble != null) {
                        dstReal = dstDouble.doubleValue();
                    }

                    double v = srcReal;
                    v += dstReal;
                    v -= storage.getDoubleValue();

                    src.assignDouble(v, false);
                    break;
                }

                case TIMESTAMP:
                case INT: {
                    Integer srcInteger = src.getInteger();
                    if (srcInteger != null) {
                        srcValue = srcInteger.intValue();
                    }

                    Integer dstInteger = getInteger();
                    if (dstInteger != null) {
                        dstValue = dstInteger.intValue();
                    }

                    int v = srcValue;
                    v += dstValue;
                    v -= storage.getSavedInt();
                    src.assignInteger(v, false);
                    break;
                }
            }
        }

        /**
         * src − this + saved, with the same branches as addValue.
         */
        public void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            int srcValue = 0;
            int dstValue = 0;
            switch (src.type) {
                case TEXT:
                case DATE:
                case TIME:
                case BOOLEAN:
                case BLOB:
                    throw new RuntimeException("NativeData subtract from supported");

                case REAL: {
                    double srcReal = 0;
                    double dstReal = 0;
                    Double srcDouble = src.getReal();
                    if (srcDouble != null) {
                        srcReal = srcDouble.doubleValue();
                    }
                    Double dstDouble = getReal();
                    if (dstDouble != null) {
                        dstReal = dstDouble.doubleValue();
                    }

                    double v = srcReal;
                    v -= dstReal;
                    v += storage.getDoubleValue();

                    src.assignDouble(v, false);
                    break;
                }

                case TIMESTAMP:
                case INT:  {
                    Integer srcInteger = src.getInteger();
                    if (srcInteger != null) {
                        srcValue = srcInteger.intValue();
                    }

                    Integer dstInteger = getInteger();
                    if (dstInteger != null) {
                        dstValue = dstInteger.intValue();
                    }

                    int v = srcValue;
                    v -= dstValue;
                    v += storage.getSavedInt();
                    src.assignInteger(v, false);
                    break;
                }
            }
        }

        /**
         * Each constraint is parsed with the display pattern into this field's own storage,
         * overwriting its value. Each one that parses adds an OR-joined = ? term bound to the raw
         * seconds.
         */
        public String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args) {
            for (String constraint : constraints) {
                assignString(constraint, false);
                if (!storage.isNullValue()) {
                    if (where.length() > 0) {
                        where.append(" OR ");
                    }
                    args.add(toText());
                    where.append(storage.getQualifiedQuotedName());
                    where.append(" = ? ");
                }
            }
            if (where.length() > 0) {
                return where.toString();
            }
            return null;
        }

        public String buildCondition(StringBuilder where, String constraint) {
            // Timestamps have no inline form; this always returns null.
            return null;
        }

    }

    /**
     * A time of day stored as HHmm text, with a Time cache (time) that updateTime parses back from
     * that text and that toTime returns.
     */
    private static class TimeFormat extends com.garvalio.entry.DbFormat {
        NativeSQLData.TextData storage;
        private Time time;

        TimeFormat(BaseField listener, String tablename, EntryFormat format, String columnName, String keyColumnName) {
            super(listener, DataType.TIME, format);
            storage = new NativeSQLData.TextData(tablename, columnName, keyColumnName);
        }

        public DbFormat copy() {
            return new TimeFormat(listener, storage.tableName, format,
                    storage.name, storage.schema);
        }

        protected boolean assignBoolean(boolean value, boolean forceChange) {
            throw new RuntimeException("NativeData cannot convert Boolean to Time");
        }

        protected boolean assignString(String string, boolean forceChange) {
            if (string != null) {
                string = string.trim();
            }
            if (TextUtils.isEmpty(string)) {
                return storage.markNull();
            }
            // Text goes through parseTimeOfDay, so "7:05 pm" is stored as 1905. Text it rejects
            // reaches assignTime as null and clears the value.
            return assignTime(DbFormat.parseTimeOfDay(string, null), forceChange);
        }

        protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange) {
            return assignString(string, forceChange);
        }

        protected boolean assignLong(Long value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Epoch seconds become the local time of day, stored as HHmm. The cache is set from
            // the full moment, date included, and is not re-parsed here.
            if (time == null) {
                time = new Time();
            }
            time.set(value * 1000);
            return storage.setText(DbFormat.formatHourMinute(time), forceChange);
        }

        protected boolean assignDouble(Double value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return assignTime(com.garvalio.entry.DbFormat.secondsOfDayToTime(value.doubleValue()), forceChange);
        }

        protected boolean assignInteger(Integer value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return assignTime(DbFormat.secondsOfDayToTime((float) value.intValue()), forceChange);
        }

        protected boolean assignCalendar(GregorianCalendar value, boolean forceChange) {
            throw new RuntimeException("NativeData cannot convert Time to Date");
        }

        protected boolean assignTime(Time value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Stores HHmm and then re-parses that text into the cache; when the parse succeeds,
            // the cache carries only hour and minute, with zero date fields.
            boolean changed = storage.setText(DbFormat.formatHourMinute(value), forceChange);
            updateTime();
            return changed;
        }

        public double getColumnFraction(android.database.Cursor cursor, int columnIndex) {
            return 0.0;
        }

        public String getFormattedValue() {
            if (storage.isNullValue()) {
                return null;
            }
            if (toTime() != null) {
                return format.formatTimeDisplay(toTime());
            }
            return null;
        }

        private void updateTime() {
            if (storage.isNullValue()) {
                return;
            }
            // Passing the cache as result lets parseTimeOfDay reuse the object. If the stored text
            // no longer parses, null comes back and the value is cleared, so the text and the
            // cache cannot disagree.
            time = DbFormat.parseTimeOfDay(storage.getTextValue(), time);
            if (time == null) {
                storage.markNull();
            }
        }

        public String[] getBindArgs() {
            // Binds the raw HHmm text, the same form buildWhereClause binds for its constraints.
            bindArgs[0] = storage.value;
            return bindArgs;
        }

        public boolean toBoolean() {
            throw new RuntimeException("NativeData cannot convert Time to Boolean");
        }

        public void resetValue() {
            // Intentionally ignore value
        }

        public void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex) {
            if (storage.readValue(cursor, columnIndex)) {
                updateTime();
            }
        }

        public void loadValue(SQLiteDatabase db, android.database.Cursor cursor) {
            if (storage.readColumn(cursor)) {
                updateTime();
            }
        }

        public GregorianCalendar toCalendar() {
            throw new RuntimeException("NativeData cannot convert time to date");
        }

        public Time toTime() {
            if (storage.isNullValue()) {
                return null;
            }
            // Returns the cache itself, not a copy, so a caller that changes it changes the time
            // this field reports.
            return time;
        }

        public Long toLong() {
            if (storage.isNullValue()) {
                return null;
            }
            if (time == null) {
                return null;
            }
            return time.toMillis(false) / 1000;
        }

        public Integer toInteger(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            Time time = toTime();
            if (time == null) {
                return null;
            }
            // Minutes since midnight: 19:05 gives 1145.
            return (int) DbFormat.timeToMinutes(time);
        }

        public Double toDouble(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            Time time = toTime();
            if (time == null) {
                return null;
            }
            return DbFormat.timeToMinutes(time);
        }

        public boolean needsCsvQuote(char column_char) {
            return (column_char == ':');
        }

        public String toText() {
            if (storage.isNullValue()) return null;
            return storage.getTextValue();
        }

        public String formatFor(EntryType formatType) {
            // TIME gives the raw HHmm text and TEXT the display text. INTEGER and NUMBER give
            // minutes since midnight, and CHECKBOX gives Y for any time after midnight and N for
            // 0:00 or null.
            switch (formatType) {
                case TEXT:
                    return getFormattedValue();

                case INTEGER:
                case NUMBER:
                    return DbFormat.integerToString(getInteger());

                case CHECKBOX:
                    return DbFormat.integerToYesNo(getInteger());

                case TIME:
                    return toText();

                default:
                    return null;
            }
        }

        public boolean copyTo(GroupContext context, DbFormat dst, BaseField.UpdateMode updateMode) {
            // TEXT, BOOLEAN, DATE and BLOB targets get the display text and parse it themselves.
            // INT and REAL get minutes since midnight, TIMESTAMP gets the cache's toMillis in
            // seconds, and TIME gets the cached Time.
            switch (dst.type) {
                case TEXT:
                case BOOLEAN:
                case DATE:
                case BLOB:
                    return dst.setStringSilently(context, getFormattedValue(), updateMode);

                case INT:
                    return dst.setIntegerSilently(context, toInteger(dst.getFieldSummary()), updateMode);

                case TIME:
                    return dst.setTime(context, toTime(), updateMode);

                case REAL:
                    return dst.setRealSilently(context, toDouble(dst.getFieldSummary()), updateMode);

                case TIMESTAMP:
                    return dst.setTimestamp(context, toLong(), updateMode);
            }
            return false;
        }

        NativeSQLData getStorage() {
            return storage;
        }

        public void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot add to Time");
        }

        public void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot subtract from Time");
        }

        public void setFilter(NativeSQLData.NativeState filter) {
            // The cache is rebuilt after the restore, as in the TIMESTAMP version.
            getStorage().restoreState(filter);
            updateTime();
        }

        public String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args) {
            // Unlike the numeric versions, this leaves the field's value alone. Each constraint
            // parseTimeOfDay accepts is bound as HHmm, so "7:05 pm" is compared with stored 1905.
            for (String constraint : constraints) {
                Time time = DbFormat.parseTimeOfDay(constraint, null);
                if (time == null) {
                    continue;
                }
                args.add(DbFormat.formatHourMinute(time));
                if (where.length() > 0) {
                    where.append(" OR ");
                }
                where.append(storage.getQualifiedQuotedName());
                where.append(" = ? ");
            }
            if (where.length() > 0) {
                return where.toString();
            }
            return null;
        }

        public String buildCondition(StringBuilder where, String constraint) {
            // Inline form: FORMAT_TIME.buildSqlValue turns the HHmm text into an SQL literal.
            Time time = DbFormat.parseTimeOfDay(constraint, null);
            if (time == null) {
                return null;
            }
            if (where.length() > 0) {
                where.append(" OR ");
            }
            where.append(storage.getQuotedAlias());
            where.append(" = ");
            where.append(EntryFormat.FORMAT_TIME.buildSqlValue("", DbFormat.formatHourMinute(time), "", false, false));
            where.append(' ');
            return where.toString();

        }

    }

    /**
     * A date stored as yyyyMMdd text, with a GregorianCalendar cache (calendar) that updateDate
     * parses back from that text and that toCalendar returns.
     */
    private static class DateFormat2 extends com.garvalio.entry.DbFormat {
        NativeSQLData.TextData storage;
        private GregorianCalendar calendar;

        DateFormat2(BaseField listener, String tablename, EntryFormat format, String columnName, String keyColumnName) {
            super(listener, DataType.DATE, format);
            storage = new NativeSQLData.TextData(tablename, columnName, keyColumnName);
        }

        public DbFormat copy() {
            return new DateFormat2(listener, storage.tableName, format,
                    storage.name, storage.schema);
        }

        protected boolean assignBoolean(boolean value, boolean forceChange) {
            throw new RuntimeException("NativeData cannot conve Boolean to Date");
        }

        protected boolean assignString(String string, boolean forceChange) {
            if (string != null) {
                string = string.trim();
            }
            if (TextUtils.isEmpty(string)) {
                return storage.markNull();
            }
            // Parsed with the format's display pattern, so short years are shifted past 2000 as
            // parseDateWithPattern does; text that does not parse clears the value.
            return assignCalendar(com.garvalio.entry.DbFormat.parseDateWithPattern(string, format.getDisplayPattern(), null), forceChange);
        }

        protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange) {
            return assignString(string, forceChange);
        }

        protected boolean assignLong(Long value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Epoch seconds become the local date. The cache is set to the full moment and not
            // re-parsed, so toLong gives back the same seconds.
            if (calendar == null) {
                calendar = new GregorianCalendar();
            }
            calendar.setTimeInMillis(value * 1000);
            return storage.setText(com.garvalio.entry.DbFormat.formatDate(calendar), forceChange);
        }

        protected boolean assignDouble(Double value, boolean forceChange) {
            // 0.0 is taken as no date and clears the value; any other double is read as a Julian
            // day.
            if (value != null && (double) value != 0.0) {
                return assignCalendar(com.garvalio.entry.DbFormat.fromJulianDay((double) value), forceChange);
            }
            return storage.markNull();
        }

        protected boolean assignInteger(Integer value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Integers are read as Julian day numbers.
            return assignCalendar(com.garvalio.entry.DbFormat.fromJulianDay(value), forceChange);
        }

        protected boolean assignTime(Time time, boolean forceChange) {
            throw new RuntimeException("NativeData cannot convert Time to Date");
        }

        protected boolean assignCalendar(GregorianCalendar value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // Stores the yyyyMMdd text and then re-parses it into the cache with parseDate. When
            // the cache already exists, only its date is replaced and its earlier time of day
            // stays.
            boolean changed = storage.setText(com.garvalio.entry.DbFormat.formatDate(value), forceChange);
            updateDate();
            return changed;
        }

        public double getColumnFraction(android.database.Cursor cursor, int columnIndex) {
            return 0.0;
        }

        public String getFormattedValue() {
            if (storage.isNullValue()) {
                return null;
            }
            if (toCalendar() != null) {
                return format.formatCalendarLocal(toCalendar());
            }
            return null;
        }

        private void updateDate() {
            // If the stored text is not a valid yyyyMMdd date, the value is cleared so the text
            // and the cache stay consistent.
            if (storage.isNullValue()) {
                return;
            }
            calendar = com.garvalio.entry.DbFormat.parseDate(storage.getTextValue(), calendar);
            if (calendar == null) {
                storage.markNull();
            }
        }

        public String[] getBindArgs() {
            bindArgs[0] = storage.value;
            return bindArgs;
        }

        public boolean toBoolean() {
            throw new RuntimeException("NativeData cannot convert Date to Boolean");
        }

        public void resetValue() {
            // Intentionally ignore value
        }

        public void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex) {
            if (storage.readValue(cursor, columnIndex)) {
                updateDate();
            }
        }

        public void loadValue(SQLiteDatabase db, android.database.Cursor cursor) {
            if (storage.readColumn(cursor)) {
                updateDate();
            }
        }

        public GregorianCalendar toCalendar() {
            if (storage.isNullValue()) {
                return null;
            }
            return calendar;
        }

        public Time toTime() {
            throw new RuntimeException("NativeData cannot convert Date to Time");
        }

        public Long toLong() {
            if (storage.isNullValue()) {
                return null;
            }
            return calendar.getTimeInMillis() / 1000;
        }

        public Integer toInteger(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            GregorianCalendar cal = toCalendar();
            if (cal == null) {
                return null;
            }
            // The Julian day number of the cached date.
            return (int) com.garvalio.entry.DbFormat.toJulianDay(cal);
        }

        public Double toDouble(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            GregorianCalendar cal = toCalendar();
            if (cal == null) {
                return null;
            }
            return com.garvalio.entry.DbFormat.toJulianDay(cal);
        }

        public boolean needsCsvQuote(char column_char) {
            return (column_char == '/');
        }

        public String toText() {
            if (storage.isNullValue()) return null;
            return storage.getTextValue();
        }

        public String formatFor(EntryType formatType) {
            // DATE gives the stored yyyyMMdd text, TIMESTAMP the epoch seconds, and INTEGER and
            // NUMBER the Julian day. CHECKBOX gives Y whenever a date is set and N otherwise.
            switch (formatType) {
                case TEXT:
                    return getFormattedValue();

                case INTEGER:
                case NUMBER:
                    return DbFormat.integerToString(getInteger());

                case CHECKBOX:
                    return DbFormat.integerToYesNo(getInteger());

                case DATE:
                    return toText();

                case TIMESTAMP:
                    return DbFormat.toEpochSecondsString(toCalendar());

                default:
                    return null;
            }
        }

        public boolean copyTo(GroupContext context, DbFormat dst, BaseField.UpdateMode updateMode) {
            // TEXT, TIME, BOOLEAN and BLOB targets get the display text. DATE gets the cached
            // calendar, TIMESTAMP the epoch seconds, and INT and REAL the Julian day.
            switch (dst.type) {
                case TEXT:
                case TIME:
                case BOOLEAN:
                case BLOB:
                    return dst.setStringSilently(context, getFormattedValue(), updateMode);

                case DATE:
                    return dst.setCalendar(context, toCalendar(), updateMode);

                case TIMESTAMP:
                    return dst.setTimestamp(context, toLong(), updateMode);

                case INT:
                    return dst.setIntegerSilently(context, toInteger(dst.getFieldSummary()), updateMode);

                case REAL:
                    return dst.setRealSilently(context, toDouble(dst.getFieldSummary()), updateMode);
            }
            return false;
        }

        NativeSQLData getStorage() {
            return storage;
        }

        public void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot add to date");
        }

        public void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot subtract from Date");
        }

        public void setFilter(NativeSQLData.NativeState filter) {
            // The cache is rebuilt after the restore, so toCalendar matches the restored text.
            getStorage().restoreState(filter);
            updateDate();
        }

        public String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args) {
            // Constraints are parsed with the display pattern and bound as yyyyMMdd, the stored
            // form, so any date layout the pattern accepts matches. With an empty display pattern,
            // every constraint is skipped. The field's own value is not touched.
            for (String constraint : constraints) {
                if (TextUtils.isEmpty(format.getDisplayPattern())) {
                    continue;
                }
                GregorianCalendar cl = com.garvalio.entry.DbFormat.parseDateWithPattern(constraint, format.getDisplayPattern(), null);
                if (cl == null) {
                    continue;
                }
                args.add(DbFormat.formatDate(cl));

                if (where.length() > 0) {
                    where.append(" OR ");
                }
                where.append(storage.getQualifiedQuotedName());
                where.append(" = ? ");
            }
            if (where.length() > 0) {
                return where.toString();
            }
            return null;
        }

        public String buildCondition(StringBuilder where, String constraint) {
            // Inline form: FORMAT_DATE.buildSqlValue turns the yyyyMMdd text into an SQL literal.
            GregorianCalendar cl = com.garvalio.entry.DbFormat.parseDateWithPattern(constraint, format.getDisplayPattern(), null);
            if (cl == null) {
                return null;
            }
            if (where.length() > 0) {
                where.append(" OR ");
            }
            where.append(storage.getQuotedAlias());
            where.append(" = ");
            where.append(EntryFormat.FORMAT_DATE.buildSqlValue("", DbFormat.formatDate(cl), "", false, false));
            where.append(' ');
            return where.toString();

        }
    }

    /**
     * A free-text column. Numbers, dates, times and timestamps arriving here are turned into text
     * by the EntryFormat, and reading them back means parsing that text again.
     */
    private static class TextFormat extends DbFormat {
        NativeSQLData.TextData storage;

        TextFormat(BaseField listener, String tablename, EntryFormat format, String columnName, String keyColumnName) {
            super(listener, DataType.TEXT, format);
            storage = new NativeSQLData.TextData(tablename, columnName, keyColumnName);
        }

        public DbFormat copy() {
            return new TextFormat(listener, storage.tableName, format,
                    storage.name, storage.schema);
        }

        protected boolean assignBoolean(boolean value, boolean forceChange) {
            return storage.setText(DbFormat.booleanToYesNo(value), forceChange);
        }

        protected boolean assignString(String string, boolean forceChange) {
            // Trimmed; empty or whitespace-only text clears the value.
            if (string != null) {
                string = string.trim();
            }
            if (TextUtils.isEmpty(string)) {
                return storage.markNull();
            }
            return storage.setText(string, forceChange);
        }

        protected boolean assignStringWith(String string, FieldSummary.NumberFormat numberFormat, boolean forceChange) {
            return assignString(string, forceChange);
        }

        protected boolean assignLong(Long value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return storage.setText(format.formatTimestamp(value), forceChange);
        }

        protected boolean assignDouble(Double value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            // String.valueOf gives Java's own form, so 3.0 stays 3.0 and 2.5 becomes 2.5.
            return storage.setText(String.valueOf(value), forceChange);
        }

        protected boolean assignInteger(Integer value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return storage.setText(String.valueOf(value), forceChange);
        }

        protected boolean assignCalendar(GregorianCalendar value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return storage.setText(format.formatCalendarLocal(value), forceChange);
        }

        protected boolean assignTime(Time value, boolean forceChange) {
            if (value == null) {
                return storage.markNull();
            }
            return storage.setText(format.formatTimeDisplay(value), forceChange);
        }

        public double getColumnFraction(android.database.Cursor cursor, int columnIndex) {
            return 0.0;
        }

        public String toText() {
            if (storage.isNullValue()) return null;
            return storage.getTextValue();
        }

        public String getFormattedValue() {
            if (storage.isNullValue()) {
                return null;
            }
            return storage.getTextValue();
        }

        public String[] getBindArgs() {
            bindArgs[0] = storage.value;
            return bindArgs;
        }

        public boolean toBoolean() {
            // Follows the parseBoolean rules: a positive number or exactly Y is true.
            return DbFormat.parseBoolean(storage.getTextValue());
        }

        public void resetValue() {
            // Intentionally ignore value
        }

        public void loadColumn(SQLiteDatabase db, android.database.Cursor cursor, int columnIndex) {
            storage.readValue(cursor, columnIndex);
        }

        public void loadValue(SQLiteDatabase db, android.database.Cursor cursor) {
            storage.readColumn(cursor);
        }

        public GregorianCalendar toCalendar() {
            if (storage.isNullValue()) {
                return null;
            }
            // Parsed with the display pattern on every call; null when the text is no such date.
            return com.garvalio.entry.DbFormat.parseDateWithPattern(storage.getTextValue(), format.getDisplayPattern(), null);
        }

        public Time toTime() {
            if (storage.isNullValue()) {
                return null;
            }
            return DbFormat.parseTimeOfDay(storage.getTextValue(), null);
        }

        public Integer toInteger(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            try {
                // Parsed with the caller's FieldSummary; text that is not a number gives null
                // instead of an exception.
                return FieldSummary.parseIntValue(fieldSummary, storage.getTextValue());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public Long toLong() {
            if (storage.isNullValue()) {
                return null;
            }
            // Parsed as a timestamp with the display pattern on every call; null when the text
            // does not match.
            return com.garvalio.entry.DbFormat.parseTimestamp(storage.getTextValue(), format.getDisplayPattern());
        }

        public Double toDouble(FieldSummary fieldSummary) {
            if (storage.isNullValue()) {
                return null;
            }
            try {
                return FieldSummary.parseDoubleValue(fieldSummary, storage.getTextValue());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public String formatFor(EntryType formatType) {
            // TEXT, INTEGER, NUMBER and CHECKBOX get the text unchanged. DATE and TIME are
            // re-rendered as yyyyMMdd and HHmm when the text parses, and TIMESTAMP as epoch
            // seconds.
            switch (formatType) {
                case TEXT:
                case INTEGER:
                case NUMBER:
                case CHECKBOX:
                    return toText();

                case DATE:
                    return toCalendar() == null ? null : DbFormat.formatDate(toCalendar());

                case TIME:
                    return toTime() == null ? null : DbFormat.formatHourMinute(toTime());

                case TIMESTAMP:
                    return DbFormat.longObjectToString(toLong());

                default:
                    return null;
            }
        }

        public boolean copyTo(GroupContext context, DbFormat dst, BaseField.UpdateMode updateMode) {
            // Whatever the target type, the text goes in through setStringSilently, so the
            // target's assignString does the parsing.
            return dst.setStringSilently(context, getFormattedValue(),
                    BaseField.UpdateMode.UPDATE_UI);
        }

        public boolean needsCsvQuote(char column_char) {
            return true;
        }

        NativeSQLData getStorage() {
            return storage;
        }

        public void addValue(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot add to text");
        }

        public void subtractFrom(SQLiteDatabase db, DbFormat src, BaseField.UpdateMode updateMode) {
            throw new RuntimeException("NativeData cannot subtract from text");
        }

        /**
         * Builds an AND of parenthesized groups, one per constraint. A constraint starting with *
         * matches anywhere through %rest%; any other must match at the start of the text or after
         * a space, through two ORed likes. For constraints bo and *x the result is (N like ? OR N
         * like ? ) AND (N like ? ), with arguments bo%, % bo% and %x%, N being the qualified
         * column name.
         */
        public String buildWhereClause(StringBuilder where, List<String> constraints, ArrayList<String> args) {
            where.append('(');
            boolean first = true;
            for (String constraint : constraints) {
                // A one-letter constraint is dropped only while it comes first, so a then bo skips
                // a, but bo then a keeps a as a% and % a%.
                if (first && (constraint.length() <= 1) && Character.isLetter(constraint.charAt(0))) {
                    continue;
                }
                first = false;
                char firstChar = constraint.charAt(0);
                // Length 1 means only the opening parenthesis is there, so the first group gets no
                // AND in front.
                if (where.length() > 1) {
                    where.append(") AND (");
                }
                if (firstChar == '*') {
                    args.add("%" + constraint.substring(1) + "%");
                    where.append(storage.getQualifiedQuotedName());
                    where.append(" like ? ");
                } else {
                    args.add(constraint + "%");
                    args.add("% " + constraint + "%");
                    where.append(storage.getQualifiedQuotedName());
                    where.append(" like ? OR ");
                    where.append(storage.getQualifiedQuotedName());
                    where.append(" like ? ");
                }
            }
            // Length 1 means no group was written, so null is returned; the builder still holds
            // the opening parenthesis.
            if (where.length() > 1) {
                where.append(')');
                return where.toString();
            }
            return null;
        }

        public String buildCondition(StringBuilder where, String constraint) {
            // A single letter gives no condition. Otherwise one parenthesized OR of likes is
            // written inline through FORMAT_TEXT.buildSqlValue: *x matches anywhere, while other
            // text must start the value or follow a newline, [, (, ., comma or space.
            if ((constraint.length() <= 1) && Character.isLetter(constraint.charAt(0))) {
                return null;
            }
            where.append('(');
            if (constraint.charAt(0) == '*') {
                where.append(storage.getQuotedAlias());
                where.append(" like ");
                where.append(EntryFormat.FORMAT_TEXT.buildSqlValue("%",
                        constraint.substring(1), "%", true, false));
                where.append(' ');
            } else {
                where.append(storage.getQuotedAlias());
                where.append(" like "); // Case of match start
                where.append(EntryFormat.FORMAT_TEXT.buildSqlValue("", constraint, "%", true, false));
                where.append(" OR ");
                where.append(storage.getQuotedAlias());
                where.append(" like "); // Case of match after newline.
                where.append(EntryFormat.FORMAT_TEXT.buildSqlValue("%\n", constraint, "%", true, false));
                where.append(' ');
                where.append(" OR ");
                where.append(storage.getQuotedAlias());
                where.append(" like "); // Case of match after '['.
                where.append(EntryFormat.FORMAT_TEXT.buildSqlValue("%[", constraint, "%", true, false));
                where.append(' ');
                where.append(" OR ");
                where.append(storage.getQuotedAlias());
                where.append(" like "); // Case of match after '('.
                where.append(EntryFormat.FORMAT_TEXT.buildSqlValue("%(", constraint, "%", true, false));
                where.append(' ');
                where.append(" OR ");
                where.append(storage.getQuotedAlias());
                where.append(" like "); // Case of match after '.'.
                where.append(EntryFormat.FORMAT_TEXT.buildSqlValue("%.", constraint, "%", true, false));
                where.append(' ');
                where.append(" OR ");
                where.append(storage.getQuotedAlias());
                where.append(" like "); // Case of match after ','.
                where.append(EntryFormat.FORMAT_TEXT.buildSqlValue("%,", constraint, "%", true, false));
                where.append(' ');
                where.append(" OR ");
                where.append(storage.getQuotedAlias());
                where.append(" like "); // Case of match after ' '.
                where.append(EntryFormat.FORMAT_TEXT.buildSqlValue("% ", constraint, "%", true, false));
                where.append(' ');
            }
            where.append(')');
            return where.toString();
        }
    }
}
