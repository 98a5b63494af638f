/*
 * Models one filter condition on a database column and turns it into an SQL WHERE fragment.
 * Conditions are read from and written to JSON, with the value held in a ConditionValue whose
 * VariableType decides whether it is a literal, a group variable looked up at render time, or a
 * '%'-prefixed spec relative to now. toSql picks the SQL form by operator and column data type and
 * gets its value through renderValue and formatByType. Inside formatByType, temporal operators
 * expand substitution specs into dates, times or epoch seconds, and all other operators resolve
 * the stored value.
 */
package com.garvalio.common;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import com.garvalio.DrawableIds;
import com.garvalio.data.GroupAccess;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;

/**
 * Represents a SQL "if" statement.
 */

public class IfStatement
{
    private static final String LOGTAG = "SF";
    private final String fieldName;
    private final String fullName;
    private final String escapedName;  // fullName with preadjustment for sql
    private final Operator operator;
    private final ConditionValue value;
    /**
     * Supplies the column's data type and renders values into SQL literals for toSql.
     */
    private final EntryFormat sqlBuilder;


/**
 {"value":"Patagonia","operator":"GREATER","fullName":"Catches.site","fieldName":"site"},
*/
    private IfStatement(Operator opr, String name, String full, ConditionValue cond, EntryFormat builder)
    {
        fieldName = name;
        fullName = full;
        // Must follow the assignment of fullName, which escapeName reads.
        escapedName = escapeName();
        operator = opr;
        value = cond;
        sqlBuilder = builder;
    }

    /**
     * Takes the variable type as given, without the substitution detection that createValue
     * applies; null-check operators still override it inside ConditionValue.
     */
    public IfStatement(Operator operator, String name, String full, String inValue, VariableType inVarType, EntryFormat builder)
    {
        this(operator, name, full, new ConditionValue(operator, inValue, inVarType), builder);
    }

    private static GregorianCalendar offsetMinuteHour(int min, int hour)
    {
        // Keeps the current date, seconds and milliseconds, sets the minute and then shifts by
        // whole hours, so at 14:20 (0, 1) gives 15:00 and (59, 0) gives 14:59.
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.MINUTE, min);
        gc.add(Calendar.HOUR_OF_DAY, hour);
        return gc;
    }

    private static GregorianCalendar offsetMinutes(int min)
    {
        // The current instant moved by min minutes, negative for the past.
        GregorianCalendar gc = new GregorianCalendar();

        gc.add(Calendar.MINUTE, min);
        return gc;
    }

    /**
     * Overrides for SQL generation
     */
    private static Time offsetDays(int value)
    {
        // Midnight of today plus value days; normalize rolls an out-of-range day into the
        // neighbouring month or year, so value -1 on the 1st of a month gives the last day of the
        // previous month.
        Time date = new Time();
        date.setToNow();

        date.set(0, 0, 0, date.monthDay + value, date.month, date.year);
        date.normalize(true);
        return date;
    }

    private static Time offsetMonths(boolean end, int months)
    {
        Time date = new Time();
        date.setToNow();

        // Day 0 normalizes to the last day of the month before, so in March (true, 1) gives March
        // 31 and (false, 1) gives April 1.
        date.set(0, 0, 0, end ? 0 : 1, date.month + months, date.year);
        date.normalize(true);
        return date;
    }

    private static Time offsetWeeks(int sundayAdjust, int value)
    {
        Time date = new Time();
        date.setToNow();
        // Time.weekDay counts Sunday as 0, so the base is this week's Sunday, moved by whole weeks
        // and then by sundayAdjust days; on a Wednesday, (1, 0) gives -3 + 1 = -2 days, the Monday
        // of this week.
        int addDays = value * 7 - date.weekDay + sundayAdjust;

        date.set(0, 0, 0, date.monthDay + addDays, date.month, date.year);
        date.normalize(true);
        return date;
    }

    private static Time offsetYears(boolean end, int value)
    {
        Time date = new Time();
        date.setToNow();

        // End selects December 31 and otherwise January 1 of the year offset by value; Time months
        // are zero-based.
        date.set(0, 0, 0, end ? 31 : 1, end ? 11 : 0, date.year + value);
        date.normalize(true);
        return date;
    }

    private static Time offsetHours(int min, int hours)
    {
        Time date = new Time();
        date.setToNow();

        // Only hour and minute carry meaning here; the date fields are fixed constants. At 14:20,
        // (59, 0) gives 14:59 and (0, 1) gives 15:00.
        date.set(0, min, date.hour + hours, 1, 2, 2012);
        date.normalize(true);
        return date;
    }

    private static Time offsetHourMinutes(int min)
    {
        Time date = new Time();
        date.setToNow();

        // Adds min to the current minute and lets normalize carry into the hour: at 14:50, 20
        // gives 15:10.
        date.set(0, date.minute + min, date.hour, 1, 2, 2012);
        date.normalize(true);
        return date;
    }

    private static GregorianCalendar toCalendar(Time date)
    {
        if (date == null)
        {
            return null;
        }
        // Keeps only the calendar day; Time and Calendar both count months from zero, so month
        // passes through unchanged.
        return new GregorianCalendar(date.year, date.month, date.monthDay);
    }

    private static VariableType parseVariableType(String inVar, VariableType defaultValue)
    {
        try
        {
            // Empty or unknown names fall back to defaultValue instead of failing.
            if (!TextUtils.isEmpty(inVar))
            {
                return VariableType.valueOf(inVar);
            }
        }
        catch (IllegalArgumentException e)
        {
            // ignore it, just return the default below
        }
        return defaultValue;
    }

    private static GregorianCalendar parseDateSpec(String candidate)
    {
        // A spec is '%', one letter and an offset of at least two characters, such as "%D-1" or
        // "%M+0"; "%D1" is too short and is not a spec.
        if (!TextUtils.isEmpty(candidate) && candidate.charAt(0) == '%' && candidate.length() >= 4)
        {
            // The letter picks a unit and, for most, start or end: %D+1 is tomorrow, %M+0 the
            // first of this month, %m+0 the last day of last month, %y+0 December 31 of this year.
            int number = parseOffset(candidate.substring(2));
            char time = candidate.charAt(1);

            switch (time)
            {
            case 'D':
                return toCalendar(offsetDays(number));
            case 'M':
                return toCalendar(offsetMonths(false, number));
            case 'm':
                return toCalendar(offsetMonths(true, number));
            // With offset 0 the week cases shift from this week's Sunday: W and x give Sunday, X
            // and Z Monday, w the Saturday before, z the Friday before.
            case 'W':
                return toCalendar(offsetWeeks(0, number));
            case 'X':
                return toCalendar(offsetWeeks(1, number));
            case 'Y':
                return toCalendar(offsetYears(false, number));
            case 'Z':
                return toCalendar(offsetWeeks(1, number));

            case 'w':
                return toCalendar(offsetWeeks(-1, number));
            case 'x':
                return toCalendar(offsetWeeks(0, number));
            case 'y':
                return toCalendar(offsetYears(true, number));
            case 'z':
                return toCalendar(offsetWeeks(-2, number));
            }
        }
        return null;
    }

    private static Time parseTimeSpec(String candidate)
    {
        if (!TextUtils.isEmpty(candidate) && candidate.charAt(0) == '%' && candidate.length() >= 4)
        {
            // Same spec shape as for dates; at 14:20, %H+1 gives 15:00, %h+1 gives 14:59 and %T+15
            // gives 14:35.
            int number = parseOffset(candidate.substring(2));
            char time = candidate.charAt(1);

            switch (time)
            {
            case 'H':
                return offsetHours(0, number);
            case 'T':
                return offsetHourMinutes(number);

            case 'h':
                return offsetHours(59, number - 1);
            }
        }
        return null;  // not overriding with a special date format
    }

    public static IfStatement fromJson(JSONObject o, String dbName, EntryFormat frmt)
    {
        // optString yields an empty string for missing keys, so each absent field reads as empty
        // rather than null.
        String fieldName = o.optString("fieldName");
        String dbField = o.optString("DBName");
        String fullName = o.optString("fullName");
        // With no fullName but a DBName, the name is built from the table name passed in, e.g.
        // "Catches" and "site" give "Catches.site".
        if (TextUtils.isEmpty(fullName) && !TextUtils.isEmpty(dbField))
        {
            fullName = dbName + "." + dbField;
        }
        Operator op = parseOperator(o.optString("operator"));
        String value = o.optString("value");
        String vt = o.optString("variable");
        ConditionValue conditionValue = createValue(value, vt, op);

        // Returns null instead of a statement when no column name remains, when it ends in a
        // quoted null, or when no format is supplied, so callers must handle null.
        if (TextUtils.isEmpty(fullName) || fullName.endsWith("\"null\"") || null == frmt)
        {
            Log.d(LOGTAG, "Throwing out IfStatement");
            return null;
        }
        return new IfStatement(op, fieldName, fullName, conditionValue, frmt);
    }

    public static GregorianCalendar parseDate(String value, String format)
    {
        if (!TextUtils.isEmpty(value))
        {
            // A relative spec wins; any other text is parsed with the given date pattern.
            GregorianCalendar calendar = parseDateSpec(value);
            if (calendar != null)
            {
                return calendar;
            }
            return DbFormat.parseDateWithPattern(value, format, null);
        }
        return null;
    }

    public static ConditionValue createValue(String value, String strVarType, Operator op)
    {
        if (TextUtils.isEmpty(strVarType))
        {
            // Only temporal operators infer SUBSTITUTE from a '%' spec; for other operators such a
            // string stays a literal VALUE.
            if (op.temporal && isSubstitutionSpec(value))
            {
                strVarType = VariableType.SUBSTITUTE.name();
            }
            else
            {
                strVarType = VariableType.VALUE.name();
            }
        }
        // An unrecognised stored type name falls back to VALUE.
        VariableType vt = parseVariableType(strVarType, VariableType.VALUE);
        return new ConditionValue(op, value, vt);
    }

    /**
     * substituted SQL value followed by a space, or null if no value is available
     */
    private String renderValue(GroupAccess grpInfo, EntryType format, boolean addSpace)
    {
        // Returns null when formatByType has no value, as for the null-check operators, or when
        // the builder renders nothing, which makes toSql drop the clause.
        if (formatByType(grpInfo, format) != null)
        {
            String ret = sqlBuilder.buildSqlValue("", formatByType(grpInfo, format), "", false, addSpace);
            if (!TextUtils.isEmpty(ret))
            {
                return ret + " ";
            }
        }
        return null;
    }

    private static int parseOffset(String candidate)
    {
        try
        {
            // Strips a leading '+' so "+3" and "-3" both parse; a non-numeric offset is logged and
            // counts as 0, so "%Dxx" means today.
            if (candidate.charAt(0) == '+')
            {
                candidate = candidate.substring(1);
            }
            return Integer.parseInt(candidate);
        }
        catch (NumberFormatException e)
        {
            Log.d(LOGTAG, "Failed to get IfStatement int " + candidate);
        }
        return 0;
    }

    public static Operator parseOperator(String value)
    {
        try
        {
            // Names must match an enum constant exactly; empty or unknown names become EQUALS.
            return Operator.valueOf(value);
        }
        catch (Exception e)
        {
            return Operator.EQUALS;
        }
    }

    public static Time parseTime(String value)
    {
        if (!TextUtils.isEmpty(value))
        {
            // A relative spec wins; any other text goes to DbFormat's time-of-day parser.
            Time time = parseTimeSpec(value);
            if (time != null)
            {
                return time;
            }
            return DbFormat.parseTimeOfDay(value, null);
        }
        return null;
    }

    /**
     * OVERRIDES FOR SQL
     */
    private static GregorianCalendar parseTimestampSpec(String candidate)
    {
        // Day-based letters resolve to instants: start letters give 00:00:00.000 and end letters
        // 23:59:59.999 of the chosen day. On a Wednesday, %W+0 gives this Sunday at 00:00 and %w+0
        // the Saturday before at 23:59:59.999.
        if (!TextUtils.isEmpty(candidate) && candidate.charAt(0) == '%' && candidate.length() >= 4)
        {
            int number = parseOffset(candidate.substring(2));
            char time = candidate.charAt(1);

            switch (time)
            {
            // Unlike the date specs, D and d share the day offset here: %D+0 is today's first
            // millisecond and %d+0 its last.
            case 'D':
                return dayBoundary(number, false);
            case 'H':
                return offsetMinuteHour(0, number);
            case 'M':
                return monthBoundary(false, number);
            case 'T':
                return offsetMinutes(number);

            case 'd':
                return dayBoundary(number, true);
            case 'h':
                return offsetMinuteHour(59, number - 1);
            case 'm':
                return monthBoundary(true, number);
            case 'W':
                return weekBoundary(0, number, false);
            case 'X':
                return weekBoundary(1, number, false);
            case 'Y':
                return yearBoundary(false, number);
            case 'Z':
                return weekBoundary(1, number, false);

            case 'w':
                return weekBoundary(-1, number, true);
            case 'x':
                return weekBoundary(0, number, true);
            case 'y':
                return yearBoundary(true, number);
            case 'z':
                return weekBoundary(-2, number, true);
            }
        }
        return null;
    }

    public static Long toEpochSeconds(String value)
    {
        GregorianCalendar cal = parseTimestampSpec(value);
        if (cal != null)
        {
            // Whole seconds; the milliseconds are dropped by integer division, so an end boundary
            // at .999 rounds down within its second.
            return cal.getTimeInMillis() / 1000;
        }
        return null;
    }

    /**
     * return value for the query, not null-escaped
     */
    private String formatByType(GroupAccess grpInfo, EntryType entryType)
    {
        // Temporal operators go to their own formatter so '%' specs become concrete values; every
        // other operator resolves the stored value.
        switch (operator)
        {
        case DATE_MAX:
        case DATE_EQUAL:
        case DATE_MIN:
            return dateValue(grpInfo);

        case TIMESTAMP_MAX:
        case TIMESTAMP_EQUAL:
        case TIMESTAMP_MIN:
            return timestampValue(grpInfo);

        case TIME_MAX:
        case TIME_EQUAL:
        case TIME_MIN:
            return timeValue(grpInfo);

        // Null checks compare against no value, so no value is rendered for them.
        case ISNULL:
        case ISNOTNULL:
            return null;
        }

        return value.resolve(grpInfo, entryType);
    }

    private static boolean isSubstitutionSpec(String candidate)
    {
        // The same shape test that the three spec parsers apply before reading a spec.
        return !TextUtils.isEmpty(candidate) && candidate.charAt(0) == '%' && candidate.length() >= 4;
    }

    /**
     * The quoted name "Catches"."site" becomes "Catches!site"; a name without the quoted dot is
     * returned unchanged.
     */
    private String escapeName()
    {
        // replace the quoted "." separator with '!'
        return fullName.replace("\".\"", "!");
    }

    private static GregorianCalendar dayBoundary(int number, boolean end)
    {
        GregorianCalendar gc = new GregorianCalendar();
        // Clears the time of day so offsets count from midnight.
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);
        // End moves to the following midnight and steps back one millisecond: with number -1 and
        // end set, the result is yesterday at 23:59:59.999.
        gc.add(GregorianCalendar.DAY_OF_MONTH, end ? number + 1 : number);
        if (end)
        {
            gc.setTimeInMillis(gc.getTimeInMillis() - 1);
        }
        return gc;
    }

    private static GregorianCalendar monthBoundary(boolean end, int offset)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.DAY_OF_MONTH, 1);
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);
        // Offsets from the first of the current month; end then steps back one millisecond into
        // the month before, so (true, 1) is the last instant of this month and (true, 0) that of
        // last month.
        gc.add(GregorianCalendar.MONTH, offset);
        if (end)
        {
            gc.setTimeInMillis(gc.getTimeInMillis() - 1);
        }
        return gc;
    }

    private static GregorianCalendar weekBoundary(int adj, int weeks, boolean end)
    {
        final long millisPerDay = 24 * 60 * 60 * 1000;
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);
        // DAY_OF_WEEK is 1 for Sunday, so subtracting it minus one reaches this week's Sunday
        // before weeks and adj shift it; on a Wednesday (4), (0, 0) gives -3 days.
        int daysOffset = weeks * 7 - (gc.get(GregorianCalendar.DAY_OF_WEEK) - 1) + adj;

        gc.add(GregorianCalendar.DAY_OF_MONTH, daysOffset);
        if (end)
        {
            // End keeps the same day and adds one day less a millisecond, giving 23:59:59.999 of
            // that day.
            gc.setTimeInMillis(gc.getTimeInMillis() + millisPerDay - 1);
        }
        return gc;
    }

    private static GregorianCalendar yearBoundary(boolean end, int value)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(GregorianCalendar.MONTH, 0);
        gc.set(GregorianCalendar.DAY_OF_MONTH, 1);
        gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
        gc.set(GregorianCalendar.MINUTE, 0);
        gc.set(GregorianCalendar.SECOND, 0);
        gc.set(GregorianCalendar.MILLISECOND, 0);
        // End goes to January 1 of the following year and steps back a millisecond, so (true, 0)
        // is December 31 of this year at 23:59:59.999.
        gc.add(GregorianCalendar.YEAR, end ? value + 1 : value);
        if (end)
        {
            gc.setTimeInMillis(gc.getTimeInMillis() - 1);
        }
        return gc;
    }

    /**
     * serialization
     */
    public JSONObject toJson()
    {
        JSONObject jso = new JSONObject();
        try
        {
            // fromJson reads these same keys back; DBName is not written, and with fullName
            // present fromJson never needs it.
            jso.put("fieldName", fieldName);
            jso.put("fullName", fullName);
            jso.put("value", value.value);
            jso.put("variable", value.variableType.name());
            jso.put("operator", operator.toString());
            return jso;
        }
        catch (JSONException e)
        {
            Log.d(LOGTAG, "IfStatement bad JSON");
        }
        // Reached only when put fails, so callers get null instead of a partial object.
        return null;
    }

    public String dateValue(GroupAccess grpInfo)
    {
        // The switch has no break: a SUBSTITUTE value that is not a valid spec falls through and
        // is resolved like any other value.
        switch (value.getVariableType())
        {
        case SUBSTITUTE:
            GregorianCalendar date = parseDateSpec(value.getValue());
            if (date != null)
            {
                return DbFormat.formatDate(date);
            }
            // otherwise drop through
        }
        return value.resolve(grpInfo, EntryType.DATE);
    }

    public ConditionValue getValue()
    {
        return value;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public String toSql(GroupAccess grpInfo, EntryType fmt)
    {
        if (operator == Operator.ISNULL || operator == Operator.ISNOTNULL)
        {
            // Null checks need no rendered value and are emitted as the column name followed by
            // the operator's SQL.
            return escapedName + operator.getSql() + " ";
        }
        else if (operator == Operator.NOT_EQUAL)
        {
            // treat the 'never added' as the same as "empty".
            String val = renderValue(grpInfo, fmt, true);
            if (val != null)
            {
                // A plain != never matches a null column in SQL, so the OR keeps those rows.
                return "(" + escapedName + this.operator.getSql() + " " + val +
                        " OR " + escapedName + " is null )";
            }
        }
        else if (sqlBuilder.getDataType() == DbFormat.DataType.TEXT)
        {
            String val = renderValue(grpInfo, fmt, true);
            if (val != null)
            {
                // Text columns compare case-insensitively through SQLite's NOCASE collation;
                // NOT_EQUAL is tested first, so it never gets this collation.
                return escapedName + " COLLATE NOCASE " + this.operator.getSql() + val;
            }
        }
        else
        {
            String val = renderValue(grpInfo, fmt, false);
            if (val != null)
            {
                return escapedName + this.operator.getSql() + " " + val;
            }
        }
        // Any branch that could not render a value ends here with null, so the caller must skip
        // this condition.
        return null;
    }

    public String timeValue(GroupAccess grpInfo)
    {
        switch (value.getVariableType())
        {
        case SUBSTITUTE:
            Time time = parseTimeSpec(value.getValue());
            if (time != null)
            {
                return DbFormat.formatHourMinute(time);
            }
            // otherwise drop through
        }
        return value.resolve(grpInfo, EntryType.TIME);
    }

    public String timestampValue(GroupAccess grpInfo)
    {
        switch (value.getVariableType())
        {
        case SUBSTITUTE:
            GregorianCalendar cal = parseTimestampSpec(value.getValue());
            if (cal != null)
            {
                return DbFormat.toEpochSecondsString(cal);
            }
        }
        // As in dateValue, a SUBSTITUTE value that is not a valid spec falls through to resolve.
        return value.resolve(grpInfo, EntryType.TIMESTAMP);
    }

    public boolean hasOperatorDirection()
    {
        return operator.isForward();
    }

    public boolean hasValue()
    {
        // Null checks are complete without a value; all others need a non-empty stored string,
        // checked before any group-variable lookup.
        if (operator == Operator.ISNULL || operator == Operator.ISNOTNULL)
        {
            return true;
        }
        if (TextUtils.isEmpty(value.getValue()))
        {
            Log.d(LOGTAG, "Value for " + operator.name() + " " + value + " is null.");
            return false;
        }
        return true;
    }

    public static class ConditionValue
    {
        private final String value;
        private final VariableType variableType;

        public ConditionValue(Operator operator, String inValue, VariableType vt)
        {
            // Null-check operators force the matching type whatever vt was passed, so toJson
            // writes IS_NULL or IS_NOT_NULL for them.
            if (operator == Operator.ISNOTNULL)
            {
                vt = VariableType.IS_NOT_NULL;
            }
            else if (operator == Operator.ISNULL)
            {
                vt = VariableType.IS_NULL;
            }
            value = inValue;
            variableType = vt;
        }

        public String getValue()
        {
            return value;
        }

        public String resolve(GroupAccess grpInfo, EntryType entryType)
        {
            // Group variables are looked up per group and entry type at render time; every other
            // type, SUBSTITUTE included, returns the stored string as is.
            if (variableType == VariableType.GROUP_VAR)
            {
                return GroupVarsManager.INSTANCE.getVariableDisplayValue(grpInfo, value, entryType);
            }
            return value;
        }

        public boolean isFixedValue()
        {
            return variableType == VariableType.FIXED_VALUE;
        }

        public boolean isSubstitute()
        {
            return variableType == VariableType.SUBSTITUTE;
        }

        public VariableType getVariableType()
        {
            return variableType;
        }
    }

    public static enum VariableType
    {
        VALUE,
        FIXED_VALUE,
        IS_NULL,
        IS_NOT_NULL,
        GROUP_VAR,
        SUBSTITUTE
    }

    public static enum Operator
    {
        /**
         * Each constant carries the forward flag, its SQL text, a drawable id and whether it is
         * temporal; MAX and MIN share the SQL of LESS_EQUAL and GREATER_EQUAL, and createValue
         * reads temporal directly.
         */
        EQUALS(true, "=", DrawableIds.sym_equals, false),
        ISNULL(true, "isnull", DrawableIds.sym_equals, false),
        ISNOTNULL(true, "notnull", DrawableIds.sym_equals, false),
        GREATER(true, ">", DrawableIds.sym_greater, false),
        LESS(true, "<", DrawableIds.sym_less, false),
        GREATER_EQUAL(true, ">=", DrawableIds.sym_greater_equal, false),
        LESS_EQUAL(true, "<=", DrawableIds.sym_less_equal, false),
        NOT_EQUAL(false, "!=", DrawableIds.sym_not_equals, false),
        MAX(false, "<=", DrawableIds.sym_maximum, false),
        MIN(false, ">=", DrawableIds.sym_minimum, false),
        DATE_EQUAL(true, "=", -1, true),
        DATE_MAX(false, "<=", -1, true),
        DATE_MIN(false, ">=", -1, true),
        TIME_EQUAL(true, "=", -1, true),
        TIME_MAX(false, "<=", -1, true),
        TIME_MIN(false, ">=", -1, true),
        TIMESTAMP_EQUAL(true, "=", -1, true),
        TIMESTAMP_MAX(false, "<=", -1, true),
        TIMESTAMP_MIN(false, ">=", -1, true);

        private final String sql;
        private final int symbolResource;
        private final boolean forward;
        private final boolean temporal;

        Operator(boolean doesForward, String sql, int symbolResource, boolean temporal)
        {
            this.forward = doesForward;
            this.sql = sql;
            this.symbolResource = symbolResource;
            this.temporal = temporal;
        }

        public int getSymbolResource()
        {
            return symbolResource;
        }

        public String getSql()
        {
            return sql;
        }

        public boolean isForward()
        {
            return forward;
        }
    }
}
