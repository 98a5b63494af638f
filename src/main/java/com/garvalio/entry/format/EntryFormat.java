/*
 * Describes every kind of entry field as one enum constant and holds the behaviour that depends on
 * that kind. Each constant fixes its storage DataType, its EntryType, its titles and key, a
 * default flag value, a set of boolean capabilities, an optional parent format, a filter activity
 * and an icon. Methods switch on the constant to choose date and time patterns, format numbers,
 * quote values into SQL, emit GROUP BY columns and matching WHERE filters, size layout rectangles,
 * set EditText input types, build the field control and write XML. Date and timestamp patterns and
 * formatting read static patterns that initDateFormats fills once from the device locale, so it
 * must run before them. buildGroupColumns, getGroupColumnCount and appendGroupFilter agree on
 * column order, so a change to one must be made in all three.
 */
package com.garvalio.entry.format;

import static android.text.InputType.TYPE_CLASS_DATETIME;
import static android.text.InputType.TYPE_CLASS_NUMBER;
import static android.text.InputType.TYPE_CLASS_PHONE;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_DATETIME_VARIATION_DATE;
import static android.text.InputType.TYPE_DATETIME_VARIATION_TIME;
import static android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
import static android.text.InputType.TYPE_NUMBER_FLAG_SIGNED;
import static android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
import static android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;
import static android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
import static android.text.InputType.TYPE_TEXT_VARIATION_URI;
import static android.text.InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Build;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.widget.EditText;

import com.garvalio.R;
import com.garvalio.activities.filters.FilterCheckboxAct;
import com.garvalio.activities.filters.FilterDateAct;
import com.garvalio.activities.filters.FilterTextAct;
import com.garvalio.activities.filters.FilterTimeAct;
import com.garvalio.activities.filters.FilterTimestampAct;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.DbFormat.DataType;
import com.garvalio.entry.FormDataSet;
import com.garvalio.common.BinaryTextCodec;
import com.garvalio.common.CollateHelper;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SailFormXmlWriter;
import com.garvalio.database.DbUtils;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.BaseField;
import com.garvalio.form.items.FormController;
import com.garvalio.formula.ValueKind;
import com.garvalio.report.AggregateType;
import com.garvalio.views.ListTabView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Each constant passes 33 constructor arguments in the order shown by the trailing comments:
 * EntryType, DataType, title, short title, key, default flag value, column count, group column
 * count, then twenty-one booleans in groups of three, then parent format, filter activity and
 * drawable id (-1 for none).
 */
public enum EntryFormat {
	/**
	 * Among the six text formats, only plain text has the unique and multi flags set together with
	 * groupable. It has no icon, and its input type depends on the single-line and sensitive
	 * arguments.
	 */
	FORMAT_TEXT(EntryType.TEXT,DataType.TEXT,"Text","Text","text",2,
			1,2,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,true, //checkable,multi,groupable
			true,false,true, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    /**
     * Phone, eMail, Web, GPS and File all carry the same flags. They differ only in key, icon, the
     * keyboard chosen by applyInputType and, for GPS and File, the permission returned by
     * getPermission.
     */
    FORMAT_PHONE(EntryType.TEXT,DataType.TEXT,"Phone","Phone","phone",2,
			1,2,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,false,true, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,R.drawable.ic_phone),
    FORMAT_EMAIL(EntryType.TEXT,DataType.TEXT,"eMail","eMail","email",2,
			1,2,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,false,true, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,R.drawable.ic_email),
    FORMAT_WEB(EntryType.TEXT,DataType.TEXT,"Web","Web","web",2,
			1,2,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,false,true, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,R.drawable.ic_web),
    FORMAT_GPS(EntryType.TEXT,DataType.TEXT,"GPS","GPS","gps",2,
			1,2,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,false,true, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,R.drawable.ic_gps),
    FORMAT_FILE(EntryType.TEXT,DataType.TEXT,"File","File","file",2,
			1,2,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,false,true, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,R.drawable.ic_file),
    /**
     * Integer formats get default flag value 0. Among the five, only FORMAT_INT is editable; both
     * counters are excluded by isEditable.
     */
    FORMAT_INT(EntryType.INTEGER,DataType.INT,"Number","Num\n##","int",0,
			1,1,true, //columns,group columns,single line
			true,true,true, //disp format,option,read only
			false,true,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,true,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    /**
     * Counters are disabled, not selectable, not indexed or nullable, have no activity, and have a
     * group column count of 0, so hasGroupColumns is false. They are also excluded from search and
     * editing.
     */
    FORMAT_COUNT(EntryType.INTEGER,DataType.INT,"Counter","Count","count",0,
			1,0,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,false,false, //hidden,enabled,selectable
			false,false,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,true,false, //sortable,multi line,deletable
			false,false,false, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    FORMAT_COUNT_DN(EntryType.INTEGER,DataType.INT,"Countdown","Countdn","countdown",0,
			1,0,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,false,false, //hidden,enabled,selectable
			false,false,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,true,false, //sortable,multi line,deletable
			false,false,false, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    /**
     * The four fixed-digit floats and FORMAT_FLOAT_ANY differ only in titles, key and the digit
     * count that the format methods use when rounding.
     */
    FORMAT_FLOAT_D2(EntryType.NUMBER,DataType.REAL, "2 digits #.##","Float\n#.##","double_d2",0,
			1,1,true, //columns,group columns,single line
			true,true,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,true,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    FORMAT_FLOAT_D1(EntryType.NUMBER,DataType.REAL, "1 digit #.#","Float\n#.#","double_d1",0,
			1,1,true, //columns,group columns,single line
			true,true,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,true,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    FORMAT_FLOAT_D3(EntryType.NUMBER,DataType.REAL, "3 digits #.###","Float\n#.###","double_d3",0,
			1,1,true, //columns,group columns,single line
			true,true,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,true,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    FORMAT_FLOAT_D4(EntryType.NUMBER,DataType.REAL, "4 digits #.####","Float\n#.####","double_d4",0,
			1,1,true, //columns,group columns,single line
			true,true,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,true,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    FORMAT_FLOAT_ANY(EntryType.NUMBER,DataType.REAL, "Floating Decimal","Float","double",0,
			1,1,true, //columns,group columns,single line
			true,true,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			true,true,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTextAct.class,-1),
    /**
     * FORMAT_DATE takes its pattern from the device locale through initDateFormats. The four F
     * variants use fixed patterns returned by getDatePattern.
     */
    FORMAT_DATE(EntryType.DATE,DataType.DATE,"Local Format","Date\nlocal","date",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterDateAct.class,-1),
    FORMAT_DATE_F1(EntryType.DATE,DataType.DATE,"mm-dd-yyyy","Date\nMDY","date_f1",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterDateAct.class,-1),
    FORMAT_DATE_F2(EntryType.DATE,DataType.DATE,"dd-mm-yyyy","Date\nDMY","date_f2",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterDateAct.class,-1),
    FORMAT_DATE_F3(EntryType.DATE,DataType.DATE,"yyyy-mm-dd","Date\nYMD","date_f3",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterDateAct.class,-1),
    FORMAT_DATE_F4(EntryType.DATE,DataType.DATE,"yyyy-dd-mm","Date\nYDM","date_f4",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterDateAct.class,-1),
    /**
     * Time values are stored as four characters, hours then minutes, as timeSubstrSql shows when
     * it splits them at positions 1 and 3.
     */
    FORMAT_TIME(EntryType.TIME,DataType.TIME,"Time am/pm","Time\nam/pm", "time",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,true,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTimeAct.class,-1),
    FORMAT_TIME24(EntryType.TIME,DataType.TIME,"Time 24h","Time\n24h", "time24",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,true,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			null, FilterTimeAct.class,-1),
    /**
     * Timestamp values are seconds since the epoch. formatTimestamp and formatLongTime multiply by
     * 1000 to get the milliseconds that DateFormat expects.
     */
    FORMAT_TIMESTAMP(EntryType.TIMESTAMP,DataType.TIMESTAMP,"Timestamp am/pm","Timestamp\nam/pm", "timestamp",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,true,false, //sortable,multi line,deletable
			false,false,false, //numeric,bool,activity
			null, FilterTimestampAct.class,-1),
    FORMAT_TIMESTAMP24(EntryType.TIMESTAMP,DataType.TIMESTAMP,"Timestamp 24h","Timestamp\n24h", "timestamp24",0,
			1,1,true, //columns,group columns,single line
			true,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			true,true,true, //hidden,enabled,selectable
			true,true,false, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,true,false, //sortable,multi line,deletable
			false,false,false, //numeric,bool,activity
			null, FilterTimestampAct.class,-1),

    /**
     * Both checkboxes are stored as BOOLEAN and are the only constants with the numeric flag set.
     * They differ only in the default that putCheckboxValue writes.
     */
    FORMAT_CHECKBOX_OFF(EntryType.CHECKBOX,DataType.BOOLEAN,"Default OFF","Check\nOff", "checkbox_off",64,
			1,1,true, //columns,group columns,single line
			false,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			false,false,false, //hidden,enabled,selectable
			false,true,false, //indexed,nullable,unique
			true,false,false, //checkable,multi,groupable
			false,false,true, //sortable,multi line,deletable
			true,true,false, //numeric,bool,activity
			null, FilterCheckboxAct.class,-1),
    FORMAT_CHECKBOX_ON(EntryType.CHECKBOX,DataType.BOOLEAN,"Default ON","Check\nOn", "checkbox_on",64,
			1,1,true, //columns,group columns,single line
			false,false,true, //disp format,option,read only
			false,false,true, //locked,required,visible
			false,false,false, //hidden,enabled,selectable
			false,true,false, //indexed,nullable,unique
			true,false,false, //checkable,multi,groupable
			false,false,true, //sortable,multi line,deletable
			true,true,false, //numeric,bool,activity
			null, FilterCheckboxAct.class,-1),
    /**
     * The signature is stored in a TEXT column but has no filter activity, no group columns and is
     * not single line. isBinary groups it with the picture.
     */
    FORMAT_SIGNATURE(EntryType.SIGNATURE,DataType.TEXT,"Signature","Signature", "signature",0,
			1,0,false, //columns,group columns,single line
			false,false,false, //disp format,option,read only
			false,false,false, //locked,required,visible
			false,false,true, //hidden,enabled,selectable
			false,false,false, //indexed,nullable,unique
			false,false,true, //checkable,multi,groupable
			true,false,true, //sortable,multi line,deletable
			false,false,false, //numeric,bool,activity
			null, null,-1),
    /**
     * The picture spans two columns, a file name and the data, which is why getColumnNames,
     * addColumnNames and writeXml all treat it separately.
     */
    FORMAT_PICTURE(EntryType.PICTURE,DataType.BLOB,"Picture","Picture", "picture",0,
			2,0,false, //columns,group columns,single line
			false,false,true, //disp format,option,read only
			false,false,false, //locked,required,visible
			false,false,true, //hidden,enabled,selectable
			false,false,false, //indexed,nullable,unique
			false,false,true, //checkable,multi,groupable
			true,false,true, //sortable,multi line,deletable
			false,false,false, //numeric,bool,activity
			null, null,-1),
    /**
     * These underscore constants have no EntryType and no titles, and their displayFormat flag is
     * off. getParent maps each to the listed format, which must be declared earlier because an
     * enum constant cannot name a later one in its arguments.
     */
    _FORMAT_FLOAT_D1(null,DataType.REAL, null,null,"float_d1",0,
			1,1,false, //columns,group columns,single line
			false,false,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			FORMAT_FLOAT_D1, FilterTextAct.class,-1),
    _FORMAT_FLOAT_D2(null,DataType.REAL, null,null,"float_d2",0,
			1,1,false, //columns,group columns,single line
			false,false,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			FORMAT_FLOAT_D2, FilterTextAct.class,-1),
    _FORMAT_FLOAT_D3(null,DataType.REAL, null,null,"float_d3",0,
			1,1,false, //columns,group columns,single line
			false,false,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			FORMAT_FLOAT_D3, FilterTextAct.class,-1),

    _FORMAT_FLOAT_D4(null,DataType.REAL, null,null,"float_d4",0,
			1,1,false, //columns,group columns,single line
			false,false,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			FORMAT_FLOAT_D4, FilterTextAct.class,-1),

    /**
     * Its key is "float", while its parent FORMAT_FLOAT_ANY uses "double", so fromKey resolves the
     * two keys to different constants.
     */
    _FORMAT_FLOAT_ANY(null,DataType.REAL, null,null,"float",0,
			1,1,false, //columns,group columns,single line
			false,false,true, //disp format,option,read only
			true,true,true, //locked,required,visible
			false,true,true, //hidden,enabled,selectable
			true,true,true, //indexed,nullable,unique
			true,true,false, //checkable,multi,groupable
			false,false,false, //sortable,multi line,deletable
			false,false,true, //numeric,bool,activity
			FORMAT_FLOAT_ANY, FilterTextAct.class,-1);

    /**
     * Null until initDateFormats runs. Holds the locale order with capital MM for month, for use
     * as a DateFormat pattern in FORMAT_DATE and the timestamp patterns.
     */
    private static String dateFormatPattern= null;
    /**
     * Same text as dateFormatPattern once initialised. formatLongTime, formatCalendar and
     * formatTimestamp read this public field.
     */
    public static String dateFormatDisplay = null;
    /**
     * Lower-case form of the locale pattern (mm for month), returned by getLowerDatePattern for
     * FORMAT_DATE and the timestamps.
     */
    private static String dateFormatLower = null;

    private final EntryType entryType;
    private final DataType dataType;

    private final String title;
    private final String shortTitle;
    private final String key;
    /**
     * Despite its name, holds the value getSqlType returns: 2 for the six text formats, 64 for
     * checkboxes, 0 for the rest.
     */
    private final int defaultWidth;

    //Includes file name
    private final int columnCount;
    /**
     * Only compared with zero, in hasGroupColumns; the per-unit counts come from
     * getGroupColumnCount.
     */
    private final int groupColumnCount;

    // Single line only
    private final boolean singleLine;
    /**
     * Read by both isDisplayFormat and isTagged.
     */
    private final boolean displayFormat;
    private final boolean canbeOption;
    private final boolean readOnly;
    private final boolean locked;
    private final boolean required;

    final private boolean visible;
    final private boolean hidden;
    final private boolean enabled;
    final private boolean selectable;

    // format attributes
    final private boolean indexed;
    final private boolean nullable;
    final private boolean unique;
    final private boolean checkable;
    final private boolean allowedMulti;
    final private boolean groupable;
    final private boolean sortable;
    final private boolean multiLine;
    final private boolean deletable;
    /**
     * Set only for the two checkboxes; isNumeric(force) can override it for any format.
     */
    final private boolean numeric;
    final private boolean bool;
    final private boolean hasActivity;

    /**
     * Non-null only for the underscore constants, each pointing at its public counterpart.
     */
    private final EntryFormat parentFormat;
    /**
     * Null for signature and picture; createIntent passes it as is.
     */
    final private Class<? extends Activity> activityClass;
    final private int defaultDrawableId;

    /**
     * Stores the arguments without checks, so every constant must keep the argument order listed
     * above the first constant.
     */
    EntryFormat(EntryType entryType, DataType dataType, String title, String shortTitle, String key,int defaultWidth,
                int columnCount, int groupColumnCount,boolean singleLine,
                boolean displayFormat,boolean canbeOption,boolean readOnly,
                boolean locked,boolean required,boolean visible,
                boolean hidden, boolean enabled,boolean selectable,
                boolean indexed, boolean nullable, boolean unique,
                boolean checkable,boolean allowedMulti,boolean groupable,
                boolean sortable,boolean multiLine,boolean deletable,
                boolean numeric, boolean bool,boolean hasActivity,
                EntryFormat parentFormat, Class<? extends Activity> activityClass,int defaultDrawableId) {
        this.entryType = entryType;
        this.dataType = dataType;

        this.title = title;
        this.shortTitle = shortTitle;
        this.key = key;

        this.defaultWidth = defaultWidth;
        this.columnCount = columnCount;
        this.groupColumnCount = groupColumnCount;

        this.singleLine = singleLine;
        this.displayFormat = displayFormat;
        this.canbeOption = canbeOption;
        this.readOnly = readOnly;
        this.locked = locked;
        this.required = required;

        this.visible = visible;
        this.hidden = hidden;
        this.enabled = enabled;
        this.selectable = selectable;

        this.indexed = indexed;
        this.nullable = nullable;
        this.unique = unique;
        this.checkable = checkable;
        this.allowedMulti = allowedMulti;
        this.groupable = groupable;
        this.sortable = sortable;
        this.multiLine = multiLine;
        this.deletable = deletable;
        this.numeric = numeric;
        this.bool = bool;
        this.hasActivity = hasActivity;

        this.parentFormat = parentFormat;
        this.activityClass = activityClass;
        this.defaultDrawableId = defaultDrawableId;
    }

    /**
     * Returns the count of columns the format occupies (2 for the picture, 1 otherwise), not a
     * pixel width.
     */
    public int getColumnWidth() {
        return columnCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean hasActivity() {
        return hasActivity;
    }

    /**
     * Independent of the hasActivity flag: counters report no activity yet still have a filter
     * activity class.
     */
    public boolean hasActivityClass() {
        return activityClass != null;
    }

	public String getTitle() {
		return title;
	}

	public SpannedString getSpannedTitle() {
		return SpannedString.valueOf(title);
	}

	public DataType getDataType() {
        return dataType;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isAllowedMulti() {
        return allowedMulti;
    }

    /**
     * With force true every format counts as numeric. Otherwise only the two checkboxes do,
     * because only they set the numeric flag; for integer and float formats use isNumericFormat.
     */
    public boolean isNumeric(boolean force) {
        return numeric || force;
    }

    public boolean canBeOption() {
        return canbeOption;
    }

    public boolean isMultiLine() {
        return multiLine;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public boolean isNumeric() {
        return isNumeric(false);
    }

	public boolean isSortable() {
		return sortable;
	}

	public boolean isGroupable() {
		return groupable;
	}

	/**
	 * Only the first call does any work, because later calls see a non-null pattern and ignore
	 * their context. The three date patterns are assigned together, so they are either all null or
	 * all set.
	 */
	public static void initDateFormats(Context context) {
        if (dateFormatPattern == null) {
            char [] format = null;
            try {
                // Returns the locale's order of day, month and year as characters. An
                // IllegalArgumentException leaves format null, which selects the month-first
                // fallback below.
                format =DateFormat.getDateFormatOrder(context);
            } catch (IllegalArgumentException ex) {
                // fall back to the default order below
            }
            StringBuilder display = new StringBuilder();
            StringBuilder lower = new StringBuilder();
            // A three-character order such as d, M, y becomes "dd-MM-yyyy" for display and
            // "dd-mm-yyyy" for lower; any other length falls back to month first.
            if (format != null && format.length == 3) {
                appendDateToken(display, format[0]);
                appendDateLower(lower, format[0]);
                display.append('-');
                lower.append('-');
                appendDateToken(display, format[1]);
                appendDateLower(lower, format[1]);
                display.append('-');
                lower.append('-');
                appendDateToken(display, format[2]);
                appendDateLower(lower, format[2]);
                dateFormatPattern = display.toString();
                dateFormatDisplay = display.toString();
                dateFormatLower = lower.toString();
            } else {
                dateFormatPattern = "MM-dd-yyyy";
                dateFormatDisplay = "MM-dd-yyyy";
                dateFormatLower = "mm-dd-yyyy";
            }
        }
    }

    /**
     * Upper and lower case letters map alike. Any other character appends nothing, leaving only
     * the surrounding dash for that slot.
     */
    private static void appendDateToken(StringBuilder display, char token)  {
        switch (token) {
            case 'M':
            case 'm' :
                display.append("MM");
                break;
            case 'D':
            case 'd' :
                display.append("dd");
                break;
            case 'Y':
            case 'y' :
                display.append("yyyy");
                break;
        }
    }

    /**
     * Identical to appendDateToken except that the month becomes "mm", giving the lower-case
     * pattern stored in dateFormatLower.
     */
    private static void appendDateLower(StringBuilder display, char token)  {
        switch (token) {
            case 'M':
            case 'm' :
                display.append("mm");
                break;
            case 'D':
            case 'd' :
                display.append("dd");
                break;
            case 'Y':
            case 'y' :
                display.append("yyyy");
                break;
        }
    }

    /**
     * Returns null for non-date formats. For FORMAT_DATE and the timestamps it depends on
     * dateFormatPattern, so initDateFormats must have run. Here both time formats and both
     * timestamps use "hh:mm"; getDatePattern is the one that picks HH for the 24-hour forms.
     */
    public String getDisplayPattern() {
        switch (this) {
            case FORMAT_DATE:
                return dateFormatPattern;
            case FORMAT_DATE_F1:
                return "MM-dd-yyyy";
            case FORMAT_DATE_F2:
                return "dd-MM-yyyy";
            case FORMAT_DATE_F3:
                return "yyyy-MM-dd";
            case FORMAT_DATE_F4:
                return "yyyy-dd-MM";
            case FORMAT_TIME:
            case FORMAT_TIME24:
                return "hh:mm";
            case FORMAT_TIMESTAMP:
                return dateFormatPattern + " hh:mm";
            case FORMAT_TIMESTAMP24:
                return dateFormatPattern + " hh:mm";
        }
        return null;
    }

    /**
     * Feeds formatCalendarLocal. The 24-hour time and timestamp forms use HH (0 to 23), the others
     * hh (1 to 12).
     */
    public String getDatePattern() {
        switch (this) {
            case FORMAT_DATE:
                return dateFormatPattern;
            case FORMAT_DATE_F1:
                return "MM-dd-yyyy";
            case FORMAT_DATE_F2:
                return "dd-MM-yyyy";
            case FORMAT_DATE_F3:
                return "yyyy-MM-dd";
            case FORMAT_DATE_F4:
                return "yyyy-dd-MM";
            case FORMAT_TIMESTAMP:
                return dateFormatPattern + " hh:mm";
            case FORMAT_TIMESTAMP24:
                return dateFormatPattern + " HH:mm";
            case FORMAT_TIME:
                return "hh:mm";
            case FORMAT_TIME24:
                return "HH:mm";
        }
        return null;
    }

    /**
     * Gives the same orders as getDatePattern but in lower case throughout, and keeps "hh:mm" for
     * both time forms.
     */
    public String getLowerDatePattern() {
        switch (this) {
            case FORMAT_DATE:
                return dateFormatLower;
            case FORMAT_DATE_F1:
                return "mm-dd-yyyy";
            case FORMAT_DATE_F2:
                return "dd-mm-yyyy";
            case FORMAT_DATE_F3:
                return "yyyy-mm-dd";
            case FORMAT_DATE_F4:
                return "yyyy-dd-mm";
            case FORMAT_TIME:
            case FORMAT_TIME24:
                return "hh:mm";
            case FORMAT_TIMESTAMP:
                return dateFormatLower + " hh:mm";
            case FORMAT_TIMESTAMP24:
                return dateFormatLower + " hh:mm";
        }
        return null;
    }

    /**
     * The checkboxes always count. With display true, any format with the unique flag also counts:
     * plain text, FORMAT_INT, the floats and the underscore floats.
     */
    public boolean isCheckLike(boolean display) {
        return this == FORMAT_CHECKBOX_OFF || this == FORMAT_CHECKBOX_ON || (display && isUnique());
    }

    /**
     * Matches enum constant names such as "FORMAT_TEXT", not keys (see fromKey). Null, empty or
     * unknown names all return the fallback, and isEmpty screens out null before valueOf sees it.
     */
    public static EntryFormat fromName(String name,EntryFormat formula) {
        try {
            if (TextUtils.isEmpty(name)){
                return formula;
            } else {
                return EntryFormat.valueOf(name);
            }
        } catch(IllegalArgumentException ex){
            return formula;
        }
    }

    /**
     * Takes the larger of the card height and preferredHeight, so the result is never below
     * cardHeight.
     */
    public int maxHeight(Context context,int cardHeight,int advancedHeight,int minAdvanced) {
        return Math.max(cardHeight, preferredHeight(context, advancedHeight, minAdvanced));
    }

    /**
     * When noPadding is set, padding is zeroed first, so every branch below sees 0.
     */
    public int measureHeight(Context context, boolean noPadding, int height, int padding, int lineHeight) {
        if (noPadding) {
            padding = 0;
        }
        switch (this) {
            case FORMAT_PICTURE:
            case FORMAT_SIGNATURE:
                return Math.max(height, padding + lineHeight * 2);
            case FORMAT_CHECKBOX_ON:
            case FORMAT_CHECKBOX_OFF:
                return FormRenderer.getInstance().getCheckboxHeight();
            case FORMAT_TIMESTAMP24:
            case FORMAT_TIMESTAMP:
                return context.getResources().getDimensionPixelSize(R.dimen.entryTopBottomPadding) + lineHeight + padding;
            case FORMAT_TEXT:
                // Plain text collapses to one line when its content is under 1.7 lines. For
                // example, lineHeight 20 and padding 10: height 40 gives 30 < 34, so 30 is
                // returned; height 50 gives 40 ≥ 34, so 50 is kept.
                if (height - padding < (int) (lineHeight * 1.7f)) {
                    return lineHeight + padding;
                }
                return height;
            default:
                return lineHeight + padding;
        }
    }

    /**
     * Every branch overwrites the initial 20. The result is the height scaled by 10 for floats, 8
     * for integers and counters and 20 for everything else, then truncated; for example FORMAT_INT
     * with 2.5 gives 20.
     */
    public int getScaleFactor(float height) {
        float scale = 20;
        switch (this) {
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
                scale = 10;
                break;
            case FORMAT_INT:
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                scale = 8;
                break;



            default:
                scale = 20;
                break;
        }
        return (int)(height * scale);
    }

    /**
     * The signature gets half the advanced height plus the minimum. The picture uses the intrinsic
     * height of its icon drawable. Timestamps add the top and bottom padding dimension to the
     * default sum.
     */
    public int preferredHeight(Context context,int advancedHeight,int minAdvanced) {
        switch (this) {
            case FORMAT_SIGNATURE:
                return advancedHeight/2 + minAdvanced;
            case FORMAT_PICTURE:
                Resources resources = context.getResources();
                return minAdvanced + resources.getDrawable(R.drawable.ic_picture).getIntrinsicHeight();
            case FORMAT_CHECKBOX_ON:
            case FORMAT_CHECKBOX_OFF:
                return FormRenderer.getInstance().getCheckboxHeight();
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                resources = context.getResources();
                return resources.getDimensionPixelSize(R.dimen.entryTopBottomPadding) + advancedHeight + minAdvanced;
            default:
                return advancedHeight + minAdvanced;
        }
    }

    /**
     * Picture and plain text return Integer.MAX_VALUE, which is larger than any other result here.
     * Timestamps add the padding dimension, as in preferredHeight.
     */
    public int minHeight(Context context,int maxDisplayHeight,int advancedHeight) {
        switch (this) {
            case FORMAT_PICTURE:
            case FORMAT_TEXT:
                return Integer.MAX_VALUE;
            case FORMAT_CHECKBOX_ON:
            case FORMAT_CHECKBOX_OFF:
                return FormRenderer.getInstance().getCheckboxHeight();
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                Resources resources = context.getResources();
                return resources.getDimensionPixelSize(R.dimen.entryTopBottomPadding) + maxDisplayHeight + advancedHeight;
            default:
                return maxDisplayHeight + advancedHeight;
        }
    }

    // Sets the size of rect for this format, keeping its top left corner
    public void layoutBounds(int availableWidth, String label, Rect rect, FormRenderer renderer) {
        // The default branch leaves width and height at 0 for any constant without a case. All 32
        // current constants have one.
        int width = 0;
        int length;
        // A null label gives length 0 and labelHeight 0, so no label row is reserved.
        if (label == null) {
            length = 0;
        } else {
            length = label.length();
        }
        int labelHeight;
        if (label == null) {
            labelHeight = 0;
        } else {
            labelHeight = renderer.getLabelHeight();
        }
        int height;
        switch (this) {
            case FORMAT_PICTURE:
                // The picture takes a quarter of the available width and is square, plus the label
                // row.
                width = availableWidth / 4;
                height = labelHeight + width;
                break;
            case FORMAT_CHECKBOX_ON:
            case FORMAT_CHECKBOX_OFF:
                width = renderer.getCheckboxLabelWidth(label);
                height = renderer.getCheckboxHeight();
                break;
            case FORMAT_TIMESTAMP24:
            case FORMAT_TIMESTAMP:
                width = (int) (renderer.getDigitWidth() * 15.0f);
                height = renderer.getEditHeight() + labelHeight;
                break;
            case FORMAT_SIGNATURE:
                // The signature takes a third of the width and a quarter of that as height; for
                // example 900 available gives 300 wide and 75 plus the label high.
                width = availableWidth / 3;
                height = width / 4 + labelHeight;
                break;
            case FORMAT_TEXT:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_FILE:
                // Text is at least 20 digit widths wide, or wider for a longer label; for example
                // a 10-pixel digit with a 25-character label gives 250.
                width = (int) (renderer.getDigitWidth() * Math.max(20, length));
                height = renderer.getEditHeight() + labelHeight;
                break;
            case FORMAT_INT:
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
            case _FORMAT_FLOAT_D1:
            case _FORMAT_FLOAT_D2:
            case _FORMAT_FLOAT_D3:
            case _FORMAT_FLOAT_D4:
            case _FORMAT_FLOAT_ANY:
                // Numbers get at least 10 digit widths. Dates and times below use a fixed 10, and
                // timestamps above use a fixed 15.
                width = (int) (renderer.getDigitWidth() * Math.max(10, length));
                height = renderer.getEditHeight() + labelHeight;
                break;
            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
                width = (int) (renderer.getDigitWidth() * 10.0f);
                height = renderer.getEditHeight() + labelHeight;
                break;
            case FORMAT_TIME:
            case FORMAT_TIME24:
                width = (int) (renderer.getDigitWidth() * 10.0f);
                height = renderer.getEditHeight() + labelHeight;
                break;
            default:
                height = 0;
                break;
        }
        // Only the size changes: the original left and top are read before set and reused.
        int left = rect.left;
        int top = rect.top;
        rect.set(left, top, width + left, height + top);
    }

    public boolean isTimestampFormat() {
        return this == FORMAT_TIMESTAMP || this == FORMAT_TIMESTAMP24;
    }

    public boolean isTimestamp() {
        return this == FORMAT_TIMESTAMP || this == FORMAT_TIMESTAMP24;
    }

    public boolean isDateFormat() {
        return this == FORMAT_DATE || this == FORMAT_DATE_F1 || this == FORMAT_DATE_F2 || this == FORMAT_DATE_F3 || this == FORMAT_DATE_F4;
    }

    public boolean isCounter() {
        return this == FORMAT_COUNT || this == FORMAT_COUNT_DN;
    }

    /**
     * Excludes the underscore floats and the checkboxes, unlike isNumeric, which covers only the
     * checkboxes.
     */
    public boolean isNumericFormat() {
        return this == FORMAT_COUNT || this == FORMAT_COUNT_DN || this == FORMAT_INT || this == FORMAT_FLOAT_ANY
                || this == FORMAT_FLOAT_D1 || this == FORMAT_FLOAT_D2 || this == FORMAT_FLOAT_D3 || this == FORMAT_FLOAT_D4;
    }

    public boolean isIntegerLike() {
        return this == FORMAT_COUNT || this == FORMAT_COUNT_DN || this == FORMAT_INT;
    }

    public boolean isCountType() {
        return this == FORMAT_COUNT || this == FORMAT_COUNT_DN;
    }

    public boolean isTimeFormat() {
        return this == FORMAT_TIME || this == FORMAT_TIME24;
    }

    /**
     * The hour is not zero-padded but the minute is, so 9 hours 5 minutes gives "9:05". A null
     * time gives "".
     */
    public static String formatHHMM(Time time) {
        if (time == null) {
            return "";
        } else {
            return String.format("%d:%02d", time.hour, time.minute);
        }
    }

    /**
     * The value is in seconds and is multiplied to milliseconds. The pattern prefix comes from
     * dateFormatDisplay, so initDateFormats must have run first.
     */
    public static String formatLongTime(Long ts) {
        if (ts == null) {
            return "";
        } else {
            return DateFormat.format(dateFormatDisplay + " hh:mmaa", ts*1000).toString();
        }
    }

    public static String formatCalendar(GregorianCalendar gc) {
        if (gc == null) {
            return "";
        } else {
            return DateFormat.format(dateFormatDisplay, gc).toString();
        }
    }

    /**
     * Non-date formats have a null pattern, which is replaced by an empty one so DateFormat never
     * receives null.
     */
    public String formatCalendarLocal(GregorianCalendar gc) {
        if (gc == null) {
            return "";
        } else {
            String pattern = getDatePattern();
            return DateFormat.format(TextUtils.isEmpty(pattern)?"":pattern, gc).toString();
        }
    }

    /**
     * The time must be non-null. FORMAT_TIME maps hour 0 to 12 am, 12 to 12 pm and 13 to 1 pm;
     * FORMAT_TIME24 prints the raw hour, such as "13:05".
     */
    public String formatTimeDisplay(Time time) {
        if (this == FORMAT_TIME) {
            String ampm = "am";
            int hour = time.hour;
            if (hour >= 12) {
                hour = hour - 12;
                ampm = "pm";
            }
            return String.format("%d:%02d %s", hour == 0 ? 12 : hour, time.minute, ampm);
        } else {
            return String.format("%d:%02d", time.hour, time.minute);

        }
    }

	/**
	 * Numbers are rendered with Locale.US first, so the decimal separator is always '.', and
	 * FieldSummary.format then adjusts them. %.Nf rounds half up: 3.14159 under FORMAT_FLOAT_D2
	 * gives "3.14", and 2.5 under FORMAT_INT gives "3". FORMAT_FLOAT_ANY uses String.valueOf, so
	 * large values come out in exponent form such as 1.0E10. Unlisted formats, including the
	 * underscore ones, return null.
	 */
	public String formatDouble(double value,FieldSummary formatSettings) {
		switch (this) {
			case FORMAT_TIMESTAMP24:
			case FORMAT_TIMESTAMP:
				// Timestamps are whole seconds, so they are rounded to no decimals and skip
				// FieldSummary.
				return String.format(Locale.US,"%.0f", value);
			case FORMAT_FLOAT_ANY:
				return FieldSummary.format(formatSettings, String.valueOf(value));
			case FORMAT_FLOAT_D1:
				return FieldSummary.format(formatSettings, String.format(Locale.US,"%.1f", value));
			case FORMAT_FLOAT_D2:
				return FieldSummary.format(formatSettings, String.format(Locale.US,"%.2f", value));
			case FORMAT_FLOAT_D3:
				return FieldSummary.format(formatSettings, String.format(Locale.US,"%.3f", value));
			case FORMAT_FLOAT_D4:
				return FieldSummary.format(formatSettings, String.format(Locale.US,"%.4f", value));

			case FORMAT_INT:
			case FORMAT_COUNT:
			case FORMAT_COUNT_DN:
				return FieldSummary.format(formatSettings,String.format(Locale.US,"%.0f", value));
		}
        return null;
    }

	/**
	 * Timestamps bypass FieldSummary; unlisted formats return null.
	 */
	public String formatInt(int value,FieldSummary formatSettings) {
		switch (this) {
			case FORMAT_TIMESTAMP24:
			case FORMAT_TIMESTAMP:
				return String.valueOf(value);
			case FORMAT_INT:
			case FORMAT_COUNT:
			case FORMAT_COUNT_DN:
				return FieldSummary.format(formatSettings,String.valueOf(value));
		}
        return null;
    }

    /**
     * The only formatter that also handles the underscore floats. The float is widened for %f, and
     * String.valueOf gives the shortest float form, so 0.1f prints "0.1".
     */
    public String formatFloat(float value) {
        switch (this) {
            case FORMAT_TIMESTAMP24:
            case FORMAT_TIMESTAMP:
                return String.format(Locale.US,"%.0f", value);
            case FORMAT_FLOAT_ANY:
            case _FORMAT_FLOAT_ANY:
                return String.valueOf(value);
            case FORMAT_FLOAT_D1:
            case _FORMAT_FLOAT_D1:
                return String.format(Locale.US,"%.1f", value);
            case FORMAT_FLOAT_D2:
            case _FORMAT_FLOAT_D2:
                return String.format(Locale.US,"%.2f", value);
            case FORMAT_FLOAT_D3:
            case _FORMAT_FLOAT_D3:
                return String.format(Locale.US,"%.3f", value);
            case FORMAT_FLOAT_D4:
            case _FORMAT_FLOAT_D4:
                return String.format(Locale.US,"%.4f", value);

            case FORMAT_INT:
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                return String.format(Locale.US,"%.0f", value);
        }
        return null;
    }

	/**
	 * Same rounding as formatDouble but without FieldSummary, so the result stays in plain
	 * '.'-decimal form.
	 */
	public String formatDecimal(double value) {
		switch (this) {
			case FORMAT_TIMESTAMP24:
			case FORMAT_TIMESTAMP:
				return String.format(Locale.US,"%.0f", value);
			case FORMAT_FLOAT_ANY:
				return String.valueOf(value);
			case FORMAT_FLOAT_D1:
				return String.format(Locale.US,"%.1f", value);
			case FORMAT_FLOAT_D2:
				return String.format(Locale.US,"%.2f", value);
			case FORMAT_FLOAT_D3:
				return String.format(Locale.US,"%.3f", value);
			case FORMAT_FLOAT_D4:
				return String.format(Locale.US,"%.4f", value);

			case FORMAT_INT:
			case FORMAT_COUNT:
			case FORMAT_COUNT_DN:
				return String.format(Locale.US,"%.0f", value);
		}
        return null;
    }

	public String formatTimestamp(long value) {
		switch (this) {
			case FORMAT_TIMESTAMP24:
				// The value is in seconds. The 24-hour form uses kk, the other hh with the aa
				// marker; both prefix the locale date from dateFormatDisplay.
				return DateFormat.format(dateFormatDisplay + " kk:mm", value * 1000).toString();
			case FORMAT_TIMESTAMP:
				return DateFormat.format(dateFormatDisplay + " hh:mmaa", value * 1000).toString();
		}
        return null;
    }


    /**
     * Floats are re-rounded from the stored double. Every other format, including integers, dates
     * and the underscore floats, returns the stored text unchanged.
     */
    public String readDisplayString(Cursor cursor,int index) {
        switch (this) {

            case FORMAT_FLOAT_D1:
                return String.format(Locale.US,"%.1f", cursor.getDouble(index));
            case FORMAT_FLOAT_D2:
                return String.format(Locale.US,"%.2f", cursor.getDouble(index));
            case FORMAT_FLOAT_D3:
                return String.format(Locale.US,"%.3f", cursor.getDouble(index));
            case FORMAT_FLOAT_D4:
                return String.format(Locale.US,"%.4f", cursor.getDouble(index));
            case FORMAT_FLOAT_ANY:
                return String.valueOf(cursor.getDouble(index));


            default:
                return cursor.getString(index);
        }
    }

    /**
     * If readValue or buildSqlValue yields null, the null String is appended as the text null,
     * which reads as SQL NULL. The trailing space separates it from the next token.
     */
    public void appendValue(StringBuilder sb,Cursor cursor,int index,boolean like,boolean prefix) {
        String value = readValue(cursor, index);
        sb.append(value == null ? null : buildSqlValue("", value, "", like,prefix));
        sb.append(' ');
    }


    /**
     * INT, TEXT, DATE, TIME, BOOLEAN and TIMESTAMP columns are read as stored text. REAL goes
     * through formatDecimal, and BLOB matches no case, so it gives null.
     */
    public String readValue(Cursor cursor,int index) {
        switch (dataType) {
            case INT:
                if (isTimestampFormat()) {
                    return cursor.getString(index);
                } else {
                    return cursor.getString(index);
                }
            case REAL:
                return formatDecimal(cursor.getDouble(index));
            case TEXT:
            case DATE:
            case TIME:
            case BOOLEAN:
            case TIMESTAMP:
                return cursor.getString(index);
        }
        return null;
    }

    /**
     * Numeric types are re-parsed and returned unquoted, ignoring before, after and like;
     * unparseable input gives null. Text is quoted by quoteSqlLiteral. With prefix set, the
     * collate clause is appended after the closing quote.
     */
    public String buildSqlValue(String before,String value,String after,boolean like,boolean prefix) {
        switch (dataType) {
            case INT:
                // Timestamps take the same integer path below, so a value beyond int range becomes
                // null.
                return parseIntOrNull(value);
            case REAL:
                return parseDoubleOrNull(value);
            case TEXT:
                if (prefix) {
                    return quoteSqlLiteral(before, value, after, like) + CollateHelper.getInstance().getCollateClause();
                } else {
                    return quoteSqlLiteral(before, value, after, like);
                }
            case DATE:
            case TIME:
            case BOOLEAN:
                return quoteSqlLiteral(before, value, after, like);
            case TIMESTAMP:
                return parseIntOrNull(value);
        }
        return null;
    }

    /**
     * before and after go inside the quotes unescaped, so callers can pass LIKE wildcards such as
     * "%" there. For example, value O'Brien with after "%" and like true gives 'O''Brien%'.
     */
    private String quoteSqlLiteral(String before,String value, String after,boolean like) {
        if (value.indexOf('\'') >= 0) {
            value = value.replace("'", "''");
        }
        if (!like) {
            return "'" + before + value + after + "'";
        } else {
            // Without an underscore or percent sign no ESCAPE clause is added, and tilde needs no
            // doubling. With one, tildes are doubled first, so 50%_off~ becomes '50~%~_off~~'
            // ESCAPE '~'.
            boolean needsUnderbarEscape = value.indexOf('_') >= 0;
            boolean needsPercentEscape = value.indexOf('%') >= 0;
            if (needsUnderbarEscape || needsPercentEscape) {
                if (value.indexOf('~') >= 0) {
                    value = value.replace("~", "~~");
                }
                if ((needsUnderbarEscape)) {
                    value= value.replace("_", "~_");
                }
                if (needsPercentEscape) {
                    value = value.replace("%", "~%");
                }
                return "'" + before + value + after + "' ESCAPE '~'";
            } else {
                return "'" + before + value + after + "'";
            }
        }
    }

    /**
     * Normalises the digits, so "007" gives "7". Non-numbers and values outside int range throw
     * NumberFormatException and give null.
     */
    private String parseIntOrNull(String value) {
        try {
            return String.valueOf(Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Normalises to Java's double form, so "3" gives "3.0" and "1e3" gives "1000.0". Unparseable
     * text gives null.
     */
    private String parseDoubleOrNull(String value) {
        try {
            return String.valueOf(Double.parseDouble(value));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    @SuppressLint("InlinedApi")
    public void applyInputType(EditText editText, boolean singleLine,boolean sensitive) {
        // Single-line mode is set before the input type. For plain text, the multi-line flag below
        // is chosen from the same argument, so the two agree.
        editText.setSingleLine(singleLine);

        // Counters, checkboxes, signature, picture and the underscore floats match no case, so
        // they keep whatever input type the EditText already had.
        switch (this) {

            case FORMAT_PHONE:
                editText.setInputType(TYPE_CLASS_PHONE);
                break;
            case FORMAT_EMAIL:
                // Below API 11 the web email variation is left out. The annotation above allows
                // naming that newer constant here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    editText.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else {
                    editText.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS | TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
                break;
            case FORMAT_WEB:
                editText.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI | TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case FORMAT_FILE:
                editText.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case FORMAT_GPS:
                editText.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                break;
            case FORMAT_TEXT:
                // sensitive true drops the no-suggestions flag, so the keyboard may suggest words;
                // false turns suggestions off.
                int security = sensitive?0:TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                if (singleLine) {
                    editText.setInputType(
                            security | TYPE_TEXT_FLAG_CAP_SENTENCES | TYPE_CLASS_TEXT);
                } else {
                    editText.setInputType(
                            security | TYPE_TEXT_FLAG_CAP_SENTENCES | TYPE_TEXT_FLAG_MULTI_LINE | TYPE_CLASS_TEXT);
                }
                break;
            case FORMAT_INT:
                // On one device model, matched by its manufacturer and model strings, the phone
                // keyboard class replaces the number class. The float case below does the same.
                if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire")) {
                    editText.setInputType(TYPE_CLASS_PHONE | TYPE_NUMBER_FLAG_SIGNED);
                } else {
                    editText.setInputType(TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED);
                }
                break;
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
                if (Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire")) {
                    editText.setInputType(TYPE_CLASS_PHONE | TYPE_NUMBER_FLAG_SIGNED | TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    editText.setInputType(TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_SIGNED | TYPE_NUMBER_FLAG_DECIMAL);
                }
                break;
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
            case FORMAT_DATE:
                editText.setInputType(TYPE_CLASS_DATETIME | TYPE_DATETIME_VARIATION_DATE);
                break;
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                // Timestamps get the date variation only, the same as the date formats.
                editText.setInputType(TYPE_CLASS_DATETIME | TYPE_DATETIME_VARIATION_DATE);
                break;
            case FORMAT_TIME:
            case FORMAT_TIME24:
                editText.setInputType(TYPE_CLASS_DATETIME | TYPE_DATETIME_VARIATION_TIME);
                break;
        }
    }

    /**
     * Returns Android permission names for File and GPS only; every other format needs none and
     * gets null.
     */
    public String getPermission() {
        switch (this) {
            case FORMAT_FILE:
                return "android.permission.READ_EXTERNAL_STORAGE";
            case FORMAT_GPS:
                return "android.permission.ACCESS_FINE_LOCATION";
        }
        return null;
    }

    public String getPermissionMessage(String title) {
        switch (this) {
            case FORMAT_FILE:
                return  "File Permission for " + title;
            case FORMAT_GPS:
                return  "GPS Permission for " + title;
        }
        return null;
    }

    /**
     * Checkboxes, counters, signature and picture are excluded. isPrimary reuses this check.
     */
    public boolean isEditable() {
        return this != FORMAT_CHECKBOX_OFF && this != FORMAT_CHECKBOX_ON && this != FORMAT_COUNT
                && this != FORMAT_COUNT_DN && this != FORMAT_SIGNATURE && this != FORMAT_PICTURE;
    }

    /**
     * Returns true for every constant.
     */
    public boolean isAlwaysTrue() {
        return true;
    }

    /**
     * Every format may be hidden.
     */
    public boolean isAllowed() {
        return true;
    }

    /**
     * Equations (math and init) give a number or text, so formats whose value is one of these take
     * them.
     */
    public boolean hasGroup() {
        // The underscore floats have no EntryType, so getDefaultValueType gives them the NUMBER
        // group.
        ValueKind kind = getDefaultValueType();
        return kind == ValueKind.NUMBER || kind == ValueKind.TEXT;
    }

    /**
     * List edit applies to the values list, so only in values mode and only for formats that take
     * list values.
     */
    public boolean allowsListEdit(boolean valuesMode) {
        return valuesMode && allowedMulti;
    }

    /**
     * Write once is offered where load last is: not for counters, signatures and pictures.
     */
    public boolean isSpecial() {
        // Delegates to isSearchable, so counters, picture and signature return false.
        return isSearchable();
    }

    /**
     * A hint shows in the edit box, so only formats typed into one take it.
     */
    public boolean isPrimary() {
        return isEditable();
    }

    /**
     * The display formats (typed values, not check boxes, signatures or pictures) can be filled
     * from a barcode.
     */
    public boolean isTagged() {
        return displayFormat;
    }

    /**
     * Returns false for every constant.
     */
    public boolean isNever() {
        return false;
    }

    public boolean writeXml(SQLiteDatabase db, String recordType, XmlSerializer serializer,
							Cursor cursor, String name, int[] indices) {
		try {
			if (this == FORMAT_PICTURE) {
				// indices[0] is the file name column and indices[1] the data length column that
				// addColumnNames selects with LENGTH, so the blob itself is not in the cursor.
				if (!cursor.isNull(indices[0]) && !cursor.isNull(indices[1])) {
					// The cursor must include an _id column. Without it getColumnIndexOrThrow
					// throws, and the catch below returns false.
					long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					int length = cursor.getInt(indices[1]);
					if (length > 0) {
						// The blob is read separately by row id and length and encoded to text
						// with BinaryTextCodec. If either column is null, the length is 0 or no
						// bytes come back, nothing is written, yet true is still returned.
						byte[] data = DbUtils.readBlob(db, recordType, "\"" + name + "_data\"", id, length);
						if (data != null && data.length > 0) {
							serializer.startTag(null, "field");
							serializer.attribute(null, "name", name + "_file");
							serializer.text(cursor.getString(indices[0]));
							serializer.endTag(null, "field");
							serializer.startTag(null, "field");
							serializer.attribute(null, "name", name + "_data");
							serializer.text(BinaryTextCodec.encode(data));
							serializer.endTag(null, "field");
						}
					}
				}
			} else {
				serializer.startTag(null, "field");
				serializer.attribute(null, "name", name);
				// A null value still produces an empty field element, so every non-picture field
				// appears in the output.
				if (!cursor.isNull(indices[0])) {
					SailFormXmlWriter.writeText(serializer, readDisplayString(cursor,indices[0]));
				}
				serializer.endTag(null, "field");
			}
			return true;
		} catch (Exception ex) {
			String value = null;
			Log.d("SF","Error writing entry " + ex.getMessage());
			Log.d("SF"," value entry " + value);
			return false;
		}
	}

	/**
	 * The picture's two names match its column count of 2. Every other format uses the key alone.
	 */
	public String[] getColumnNames(String name) {
        if (this == FORMAT_PICTURE) {
            return new String[] {name+"_file", name+"_data"};
        } else {
            return new String[] {name};
        }
    }

    public String getPictureColumn(String name) {
        if (this == FORMAT_PICTURE) {
            return name+"_file";
        } else {
            return name;
        }
    }

    /**
     * Only the underscore floats have a null EntryType; they fall back to the NUMBER group.
     */
    public ValueKind getDefaultValueType() {
        if (entryType == null) {
            return EntryType.NUMBER.getTypeGroup();
        }
        return entryType.getTypeGroup();
    }

    /**
     * Counters, picture and signature are excluded; all other constants, including the underscore
     * floats, are searchable.
     */
    public boolean isSearchable() {
        switch (this) {
            case FORMAT_COUNT:
			case FORMAT_COUNT_DN:
			case FORMAT_PICTURE:
			case FORMAT_SIGNATURE:
				return false;
        }
        return true;
    }

    /**
     * Returns false only when other is in the same family. For example, FORMAT_INT to FORMAT_COUNT
     * gives false, while FORMAT_INT to FORMAT_FLOAT_D2 gives true. Picture and signature match
     * only themselves.
     */
    public boolean isDataFormatChanged(EntryFormat other) {
        switch (this) {
            case FORMAT_PICTURE:
            case FORMAT_SIGNATURE:
                return other != this;
            case FORMAT_CHECKBOX_OFF:
            case FORMAT_CHECKBOX_ON:
                return !(other == FORMAT_CHECKBOX_ON || other == FORMAT_CHECKBOX_OFF);
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                return !(other == FORMAT_TIMESTAMP || other == FORMAT_TIMESTAMP24);
            case FORMAT_TEXT:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_FILE:
                return !(other == FORMAT_TEXT || other == FORMAT_PHONE || other == FORMAT_EMAIL || other == FORMAT_WEB
                        || other == FORMAT_GPS || other == FORMAT_FILE);
            case FORMAT_INT:
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN:
                return !(other == FORMAT_INT || other == FORMAT_COUNT || other == FORMAT_COUNT_DN);
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
                return !(other == FORMAT_FLOAT_D1 || other == FORMAT_FLOAT_D2 || other == FORMAT_FLOAT_D3
                        || other == FORMAT_FLOAT_D4 || other == FORMAT_FLOAT_ANY);
            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
                return !(other == FORMAT_DATE || other == FORMAT_DATE_F1 || other == FORMAT_DATE_F2
                        || other == FORMAT_DATE_F3 || other == FORMAT_DATE_F4);
            case FORMAT_TIME:
            case FORMAT_TIME24:
                return !(other == FORMAT_TIME || other == FORMAT_TIME24);
            default:
                // Calling this on an underscore float reaches this branch and throws.
                throw new IllegalArgumentException("EntryTypes: dataFormatChanged missing.");
        }
    }

    /**
     * Every constant has a case, so the null default is reached only by a constant added without
     * one. The underscore floats share EntryControl.
     */
    public TextFieldControl createView(GroupContext groupContext, FormController formController, FormDbItem formDbItem,
                                  FormDataSet record, FormRenderer renderer) {
        TextFieldControl field;
        switch (this) {
            case FORMAT_PICTURE: {
                PictureField pictureField = new PictureField(groupContext, formController, formDbItem, record);
                field = pictureField;
                pictureField.attachLayout(renderer);
                break;
            }
            case FORMAT_CHECKBOX_ON:
            case FORMAT_CHECKBOX_OFF: {
                CheckBoxControl checkboxField = new CheckBoxControl(groupContext, formController, formDbItem, record);
                field = checkboxField;
                checkboxField.attachLayout(renderer);
                break;
            }
            case FORMAT_TIMESTAMP24:
            case FORMAT_TIMESTAMP: {
                TimestampField timestampField = new TimestampField(groupContext, formController, formDbItem, record);
                field = timestampField;
                timestampField.attachLayout(renderer);
                break;
            }
            case FORMAT_SIGNATURE: {
                SignatureField signatureField = new SignatureField(groupContext, formController, formDbItem, record);
                field = signatureField;
                signatureField.attachLayout(renderer);
                break;
            }
            case FORMAT_TEXT:
            case FORMAT_PHONE:
            case FORMAT_EMAIL:
            case FORMAT_WEB:
            case FORMAT_GPS:
            case FORMAT_FILE: {
                TextField textField = new TextField(groupContext, formController, formDbItem, record);
                field = textField;
                textField.attachLayout(renderer);
                break;
            }
            case FORMAT_INT:
            case FORMAT_COUNT:
            case FORMAT_COUNT_DN: {
                // FORMAT_INT shares the counters' control class.
                CountEntryControl integerField = new CountEntryControl(groupContext, formController, formDbItem, record);
                field = integerField;
                integerField.attachLayout(renderer);
                break;
            }
            case FORMAT_FLOAT_D2:
            case FORMAT_FLOAT_D1:
            case FORMAT_FLOAT_D3:
            case FORMAT_FLOAT_D4:
            case FORMAT_FLOAT_ANY:
            case _FORMAT_FLOAT_D1:
            case _FORMAT_FLOAT_D2:
            case _FORMAT_FLOAT_D3:
            case _FORMAT_FLOAT_D4:
            case _FORMAT_FLOAT_ANY: {
                EntryControl numberField = new EntryControl(groupContext, formController, formDbItem, record);
                field = numberField;
                numberField.attachLayout(renderer);
                break;
            }
            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4: {
                DateRunControl dateField = new DateRunControl(groupContext, formController, formDbItem, record);
                field = dateField;
                dateField.attachLayout(renderer);
                break;
            }
            case FORMAT_TIME:
            case FORMAT_TIME24: {
                TimeField timeField = new TimeField(groupContext, formController, formDbItem, record);
                field = timeField;
                timeField.attachLayout(renderer);
                break;
            }
            default:
                field = null;
                break;
        }
        return field;
    }

    public boolean isBinary() {
        return this == FORMAT_PICTURE || this == FORMAT_SIGNATURE;
    }

    /**
     * Delegates to the storage type's own column rule; other must be non-null.
     */
    public boolean isCompatibleWith(EntryFormat other){
        return !dataType.requiresNewColumn(other.dataType);
    }
    
	/**
	 * Compares storage types only, so the signature and plain text, both TEXT, count as the same.
	 */
	public boolean isDataTypeDifferent(EntryFormat that) {
		return this.dataType != that.dataType;
	}

	public void appendColumn(StringBuilder name, String key) {
		dataType.appendColumnDefinition(name, key);
	}

	/**
	 * Text-typed formats get the collate clause; everything else, including the underscore floats
	 * with no EntryType, gets a single space.
	 */
	public String getSeparator() {
		if (entryType == EntryType.TEXT) {
			return CollateHelper.getInstance().getCollateClause();
		} else {
			return " ";
		}
	}

	/**
	 * Must be called on a constant with a non-null EntryType, and with such an other; the
	 * underscore floats have none. getJoinSql below has the same rule.
	 */
	public String getCompareSql(EntryFormat other) {
		return entryType.getConversionString(other.getEntryType(), this);
	}

	public String getJoinSql(EntryFormat other) {
		return entryType.getCanConvertString(other.getEntryType());
	}

	/**
	 * For the picture, the data column's length is selected under the data column's own name
	 * instead of the bytes. writeXml relies on this when it reads indices[1] as a length.
	 */
	public void addColumnNames(String key, ArrayList<String> array) {
		if (this == FORMAT_PICTURE) {
			array.add("\"" + key +"_file\"");
			array.add("LENGTH(\"" + key +"_data\") AS \"" + key +"_data\"");
		} else {
			array.add("\"" + key +"\"");
		}
	}

	/**
	 * Table, settings and key are forwarded to the storage type's factory together with this
	 * format.
	 */
	public DbFormat createColumn(BaseField table,FieldSummary settings,
								 String key,String columnName,String checkString) {
		return dataType.createFormat(table, settings,key, this,columnName,checkString);
	}
	/**
	 * Passes no table, settings or key, and uses the fixed "!!!NoName" text for the check string.
	 */
	public DbFormat createNamedColumn(String key) {
		return dataType.createFormat(null,null,null, this,key,"!!!NoName");
	}

	public DbFormat createNoNameColumn() {
		return dataType.createFormat(null,null,null, this,"!!!NoName","!!!NoName");
	}

	public boolean isText() {
		return this == EntryFormat.FORMAT_TEXT;
	}

	public EntryType getEntryType() {
        return entryType;
    }

    public boolean isBool() {
        return bool;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

	public String getKey() {
		return key;
	}

	public boolean isLocked() {
		return locked;
	}

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDisplayFormat() {
        return displayFormat;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    /**
     * Writes the yes or no default for the two checkboxes and leaves values untouched for every
     * other format.
     */
    public void putCheckboxValue(String key, ContentValues values) {
        switch (this) {
            case FORMAT_CHECKBOX_ON:
                values.put(key, DbFormat.booleanToYesNo(Boolean.TRUE));
                break;
            case FORMAT_CHECKBOX_OFF:
                values.put(key, DbFormat.booleanToYesNo(Boolean.FALSE));
                break;
        }
    }

	/**
	 * Linear scan of getFilterOperators. A null list (signature, picture, underscore floats) makes
	 * every operator unsupported.
	 */
	public boolean supportsOperator(AggregateType aggregateType) {
        final AggregateType[] aggregateTypes = getFilterOperators();
        if (aggregateTypes != null) {
            for (AggregateType operator: aggregateTypes) {
                if (operator == aggregateType) {
                    return true;
                }
            }
        }
        return false;
	}

	/**
	 * Text, date, time and timestamp formats share the count aggregates, numbers use the numeric
	 * ones and checkboxes the checked ones. Signature, picture and the underscore floats get null.
	 */
	public AggregateType[] getFilterOperators() {
		switch (this) {

			case FORMAT_TEXT:
			case FORMAT_PHONE:
			case FORMAT_EMAIL:
			case FORMAT_WEB:
			case FORMAT_GPS:
			case FORMAT_FILE:
                return AggregateType.countAggregates();
			case FORMAT_INT:
			case FORMAT_COUNT:
			case FORMAT_COUNT_DN:
			case FORMAT_FLOAT_D1:
			case FORMAT_FLOAT_D2:
			case FORMAT_FLOAT_D3:
			case FORMAT_FLOAT_D4:
			case FORMAT_FLOAT_ANY:
                return AggregateType.numericAggregates();
			case FORMAT_DATE:
			case FORMAT_DATE_F1:
			case FORMAT_DATE_F2:
			case FORMAT_DATE_F3:
			case FORMAT_DATE_F4:
                return AggregateType.countAggregates();
			case FORMAT_TIME:
			case FORMAT_TIME24:
                return AggregateType.countAggregates();
			case FORMAT_TIMESTAMP:
			case FORMAT_TIMESTAMP24:
                return AggregateType.countAggregates();
            case FORMAT_CHECKBOX_ON:
            case FORMAT_CHECKBOX_OFF:
                return AggregateType.checkedAggregates();
		}
        return null;
	}

	public List<String> buildGroupColumns(ListTabView.SortUnit part, String columnName,String key) {
		switch (this) {
			case FORMAT_TIMESTAMP:
			case FORMAT_TIMESTAMP24: {
				// The pair "column , 'unixepoch'" is the argument list strftime needs to read
				// seconds since the epoch, not a complete expression.
				String epochSql = unixEpochSql(columnName);
				// The alias closes the strftime call and opens the quoted key alias. For example,
				// with column c and key k, the week entry becomes strftime('%W',c , 'unixepoch')
				// AS "k!1".
				String alias = epochSql + ") AS \"" + key;
				switch (part) {
					case DAY:
						ArrayList<String> cols = new ArrayList<String>();
						// The Julian day is rounded to an integer, so each calendar day groups as
						// one value. appendGroupFilter compares it with appendIntEquals.
						cols.add("CAST(round(strftime('%J',"+ epochSql +")) AS INTEGER) AS \"" + key + "!1" + "\"");
						return cols;
					case WEEK:
						cols = new ArrayList<String>();
						cols.add("strftime('%W'," + alias + "!1" + "\"");
						cols.add("strftime('%Y'," + alias + "!2" + "\"");
						return cols;
					case MONTH:
						cols = new ArrayList<String>();
						cols.add("strftime('%m'," + alias + "!1" + "\"");
						cols.add("strftime('%Y'," + alias + "!2" + "\"");
						return cols;
					case YEAR:
						cols = new ArrayList<String>();
						cols.add("strftime('%Y'," + alias + "!1" + "\"");
						return cols;
					// Columns come in the order minute, hour, day as k!1, k!2, k!3.
					// getGroupColumnCount returns 3 and appendGroupFilter reads them back from
					// idx, idx+1 and idx+2.
					case MINUTE:
						cols = new ArrayList<String>();
						cols.add("strftime('%M'," + alias + "!1" + "\"");
						cols.add("strftime('%H'," + alias + "!2" + "\"");
						cols.add("CAST(round(strftime('%J',"+ epochSql +")) AS INTEGER) AS \"" + key + "!3" + "\"");
						return cols;
					case HOUR:
						cols = new ArrayList<String>();
						cols.add("strftime('%H'," + alias + "!1" + "\"");
						cols.add("CAST(round(strftime('%J',"+ epochSql +")) AS INTEGER) AS \"" + key + "!2" + "\"");
						return cols;
				}
				// Timestamp units without a case fall out here and return null, matching a group
				// column count of 0.
				break;
			}

			case FORMAT_DATE:
			case FORMAT_DATE_F1:
			case FORMAT_DATE_F2:
			case FORMAT_DATE_F3:
			case FORMAT_DATE_F4: {
				// Stored dates are eight characters, year, month, day. dateSubstrSql turns them
				// into YYYY-MM-DD so strftime can parse them.
				String alias = dateSubstrSql(columnName) + ") AS \"" + key;
				switch (part) {
					case DAY:
						ArrayList<String> cols = new ArrayList<String>();
						// Day grouping uses the raw stored column, since eight-character dates
						// already compare per day.
						cols.add(columnName + " AS \"" + key + "!1" + "\"");
						return cols;
					case WEEK:
						cols = new ArrayList<String>();
						cols.add("strftime('%W'," + alias + "!1" + "\"");
						cols.add("strftime('%Y'," + alias + "!2" + "\"");
						return cols;
					case MONTH:
						cols = new ArrayList<String>();
						cols.add("strftime('%m'," + alias + "!1" + "\"");
						cols.add("strftime('%Y'," + alias + "!2" + "\"");
						return cols;
					case YEAR:
						cols = new ArrayList<String>();
						cols.add("strftime('%Y'," + alias + "!1" + "\"");
						return cols;
				}
				break;
			}

			case FORMAT_TIME:
			case FORMAT_TIME24:
				// Times group by minute on the raw four-character value, or by hour after
				// converting it to HH:MM for strftime.
				switch (part) {
					case MINUTE:
						ArrayList<String> cols = new ArrayList<String>();
						cols.add(columnName + " AS \"" + key + "!1" + "\"");
						return cols;
					case HOUR:
						cols = new ArrayList<String>();
						cols.add("strftime('%H'," + timeSubstrSql(columnName) + ") AS \"" + key + "!1" + "\"");
						return cols;
				}
		}
        return null;
	}

	/**
	 * Must equal the size of the list buildGroupColumns returns for the same format and unit; zero
	 * wherever that method returns null.
	 */
	public int getGroupColumnCount(ListTabView.SortUnit part) {
        switch (this) {
            case FORMAT_TIMESTAMP:
            case FORMAT_TIMESTAMP24:
                switch (part) {
                    case MINUTE:
                        return 3;
                    case HOUR:
                    case WEEK:
                    case MONTH:
                        return 2;
                    case DAY:
                    case YEAR:
                        return 1;
                }
                break;

            case FORMAT_DATE:
            case FORMAT_DATE_F1:
            case FORMAT_DATE_F2:
            case FORMAT_DATE_F3:
            case FORMAT_DATE_F4:
                switch (part) {
                    case WEEK:
                    case MONTH:
                        return 2;
                    case DAY:
                    case YEAR:
                        return 1;
                }
                break;

            case FORMAT_TIME:
            case FORMAT_TIME24:
                switch (part) {
                    case MINUTE:
                    case HOUR:
                        return 1;
                }
        }
        return 0;
	}

	/**
	 * Values are read from the cursor at idx, idx+1 and idx+2 in the same order buildGroupColumns
	 * emitted k!1, k!2 and k!3. Every condition is appended to where with WHERE or AND.
	 */
	public void appendGroupFilter(ListTabView.SortUnit part, Cursor cursor, StringBuilder where,
								  final int idx, String key) {
		switch (this) {
			case FORMAT_DATE:
			case FORMAT_DATE_F1:
			case FORMAT_DATE_F2:
			case FORMAT_DATE_F3:
			case FORMAT_DATE_F4:
				// Only the first group value is checked for null. If it is null, the filter
				// becomes key IS NULL and the unit's conditions are skipped.
				if (appendNullCheck(cursor, where, idx, key)) return;
				String dateSql = dateSubstrSql(key);

				switch (part) {
					case DAY:
						appendWhereOrAnd(where);
						where.append(key);
						// Each multi-part unit passes true for every value but the last, so
						// conditions chain with AND and the last ends with a space. For example,
						// month gives strftime('%m',…) = '03' AND strftime('%Y',…) = ….
						appendStringEquals(cursor, where, idx, false);
						break;
					case WEEK:
						appendWhereOrAnd(where);
						where.append("strftime('%W'," + dateSql + ")");
						appendStringEquals(cursor, where, idx, true);
						where.append("strftime('%Y'," + dateSql + ")");
						appendStringEquals(cursor, where, idx + 1, false);
						break;

					case MONTH:
						appendWhereOrAnd(where);
						where.append("strftime('%m'," + dateSql + ")");
						appendStringEquals(cursor, where, idx, true);
						where.append("strftime('%Y'," + dateSql + ")");
						appendStringEquals(cursor, where, idx + 1, false);
						break;

					case YEAR:
						appendWhereOrAnd(where);
						where.append("strftime('%Y'," + dateSql + ")");

						appendStringEquals(cursor, where, idx, false);
						break;
				}
				break;

			case FORMAT_TIMESTAMP:
			case FORMAT_TIMESTAMP24:
				if (appendNullCheck(cursor, where, idx, key)) return;
				// The null check above uses the raw column. Only afterwards is key replaced by the
				// strftime argument pair, so the order of these two steps matters.
				key = unixEpochSql(key);

				switch (part) {
					case DAY:
						appendWhereOrAnd(where);
						where.append("CAST(round(strftime('%J'," + key + ")) AS INTEGER)");
						// Julian-day parts are compared as integers, matching the integer cast in
						// buildGroupColumns; the other parts are compared as quoted strings.
						appendIntEquals(cursor, where, idx, false);
						break;
					case WEEK:
						appendWhereOrAnd(where);
						where.append("strftime('%W'," + key + ")");
						appendStringEquals(cursor, where, idx, true);
						where.append("strftime('%Y'," + key + ")");
						appendStringEquals(cursor, where, idx + 1, false);
						break;

					case MONTH:
						appendWhereOrAnd(where);
						where.append("strftime('%m'," + key + ")");
						appendStringEquals(cursor, where, idx, true);
						where.append("strftime('%Y'," + key + ")");
						appendStringEquals(cursor, where, idx + 1, false);
						break;

					case YEAR:
						appendWhereOrAnd(where);
						where.append("strftime('%Y'," + key + ")");
						appendStringEquals(cursor, where, idx, false);
						break;
					case HOUR:
						appendWhereOrAnd(where);
						where.append("strftime('%H'," + key + ")");
						appendStringEquals(cursor, where, idx, true);
						where.append("CAST(round(strftime('%J'," + key + ")) AS INTEGER)");
						appendIntEquals(cursor, where, idx + 1, false);
						break;

					case MINUTE:
						appendWhereOrAnd(where);
						where.append("strftime('%M'," + key + ")");
						appendStringEquals(cursor, where, idx, true);
						where.append("strftime('%H'," + key + ")");
						appendStringEquals(cursor, where, idx + 1, true);
						where.append("CAST(round(strftime('%J'," + key + ")) AS INTEGER)");
						appendIntEquals(cursor, where, idx + 2, false);
						break;
				}
				break;

			case FORMAT_TIME:
			case FORMAT_TIME24:
				if (appendNullCheck(cursor, where, idx, key)) return;
				switch (part) {
					case HOUR:
						appendWhereOrAnd(where);
						where.append("strftime('%H',"+timeSubstrSql(key) + ")");
						appendStringEquals(cursor, where, idx, false);
						break;
					case MINUTE:
						appendWhereOrAnd(where);
						where.append(key);
						appendStringEquals(cursor, where, idx, false);
						break;
				}
				break;
		}
	}

	/**
	 * Relies on the builder being empty before the first condition, so the first call writes WHERE
	 * and every later call writes AND.
	 */
	private void appendWhereOrAnd(StringBuilder where) {
		if (where.length() > 0) {
			where.append(" AND ");
		} else {
			where.append(" WHERE ");
		}
	}

	/**
	 * Turns a stored value such as 1430 into 14:30, a time string strftime accepts.
	 */
	private static String timeSubstrSql(String key) {
		return "(substr(" + key + " ,1,2) || ':' || substr(" + key + " ,3,2))";
	}

	private static String dateSubstrSql(String key) {
		return "(substr(" + key + " ,1,4) || '-' || substr(" + key + " ,5,2) || '-' || substr(" + key + " ,7,2))";
	}

	/**
	 * Returns two comma-separated strftime arguments, so it is only usable inside a strftime call.
	 */
	private static String unixEpochSql(String key) {
		return key+" , 'unixepoch'";
	}

	/**
	 * With more set, AND follows so the caller can append the next column expression directly.
	 */
	private void appendIntEquals(Cursor cursor, StringBuilder where, int idx, boolean more) {
		where.append(" = ");
		where.append(cursor.getInt(idx));
		if (more) {
			where.append(" AND ");
		} else {
			where.append(' ');
		}
	}

	/**
	 * Single quotes in the value are doubled before it is quoted, matching quoteSqlLiteral.
	 */
	private void appendStringEquals(Cursor cursor, StringBuilder where, int idx, boolean more) {
		String value = cursor.getString(idx);
		where.append(" = '");
		where.append(value == null ? null : value.replace("'", "''"));
		where.append("'");
		if (more) {
			where.append(" AND ");
		} else {
			where.append(' ');
		}
	}

	/**
	 * Returns true after writing the IS NULL test, telling the caller to stop adding conditions
	 * for this field.
	 */
	private boolean appendNullCheck(Cursor cursor, StringBuilder where, int idx, String key) {
		if (cursor.isNull(idx)) {
			appendWhereOrAnd(where);
			where.append(key);
			where.append(" IS NULL ");
			return true;
		}
		return false;
	}

	public EntryFormat getParent() {
        return parentFormat;
    }

	/**
	 * activityClass is null for signature and picture; hasActivityClass tells which formats have
	 * one.
	 */
	public Intent createIntent(GroupContext groupContext) {
		return groupContext.newIntent(activityClass);
	}

	/**
	 * Orders by DataType declaration order. The ordinals are small, so the subtraction cannot
	 * overflow.
	 */
	public static int compareDataType(EntryFormat lhs, EntryFormat rhs) {
		return lhs.dataType.ordinal() - rhs.dataType.ordinal();
	}

	public boolean isRequired() {
        return required;
    }

	/**
	 * False for the counters, signature and picture, whose group column count is 0.
	 */
	public boolean hasGroupColumns() {
		return groupColumnCount != 0;
	}

	/**
	 * Plain text is wide enough while under 60% of the total; for example, with a total of 1000,
	 * 599 passes and 600 does not. Among the other formats only the signature and picture are
	 * groupable, so only they return false.
	 */
	public boolean isWideEnough(int viewWidth, int totalWidth) {
		if (EntryFormat.FORMAT_TEXT == this) {
			return viewWidth < (int) (0.6f * totalWidth);
		} else {
			return !isGroupable();
		}
	}

	/**
	 * Scans in declaration order and returns the first constant whose key matches; every key is
	 * distinct. A null or unknown key returns the default.
	 */
	public static EntryFormat fromKey(String key, EntryFormat defaultValue) {
		EntryFormat foundKey = defaultValue;
		EntryFormat[] values = EntryFormat.values();
		for (EntryFormat entryFormat: values) {
			if (entryFormat.getKey().equals(key)) {
				foundKey = entryFormat;
				break;
			}
		}
		return foundKey;
	}

	public boolean isSelectable() {
        return selectable;
    }


    /**
     * Returns the first match in declaration order; for example NUMBER gives FORMAT_FLOAT_D2 and a
     * null type gives _FORMAT_FLOAT_D1. With no match it returns null.
     */
    public static EntryFormat firstOfEntryType(EntryType entryType) {
        for (EntryFormat entryFormat: EntryFormat.values()) {
            if (entryFormat.entryType == entryType) {
                return entryFormat;
            }
        }
        return null;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    /**
     * The FormItems flags a new item of this format starts with: 2 (autocomplete) for the text
     * formats, 64 for the check boxes, 0 otherwise.
     */
    public int getSqlType() {
        return defaultWidth;
    }

    /**
     * Set only for Phone, eMail, Web, GPS and File; every other constant returns -1.
     */
    public int getDefaultDrawableId() {
        return defaultDrawableId;
    }
}
