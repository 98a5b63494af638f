/*
 * A ViewGroup that places a date entry, a calendar button, a time entry, a clock button and an
 * optional alarm button in a row, with an am/pm button laid over the right end of the time entry
 * in 12-hour mode. setFormat builds the children and has to run before configure. configure wires
 * ids, the text watcher and the alarm click, then calls setup to attach the picker listeners and
 * focus handling. User edits and focus loss send both strings to the TimestampField, while values
 * from bindRecord or the pickers are written silently. getValue turns the two strings back into
 * epoch seconds.
 */
package com.garvalio.forms.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.ResourceIds;
import com.garvalio.activities.AlarmSettingsAct;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.filters.ControlGroup;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.AlarmStore;
import com.garvalio.data.QueryBuilder;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.TimestampField;
import com.garvalio.views.FormRunControlView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimestampView extends ViewGroup implements ControlGroup.ValueProvider {

    /**
     * Package-private so the click listeners and runnables in this package can read, focus and
     * post on the two entries. Both stay null until setFormat runs initViews.
     */
    ScrollingEditText dateField;
    ScrollingEditText timeField;
    private ImageButton calendarButton;
    private ImageButton clockButton;
    private ImageButton alarmButton;
    private Button amPmButton;

    /**
     * Holds a delayed focus-loss report that is waiting on the handler; it is set back to null
     * once the report runs.
     */
    private Runnable pendingFocusRunnable;

    /**
     * Set by setFormat from FORMAT_TIMESTAMP24. When it is false, the am/pm button is shown and
     * time strings carry an am or pm suffix.
     */
    private boolean is24Hour;
    private boolean hasAlarm;
    /**
     * Receives both strings on each user edit through textWatcher. It is set by configure and may
     * be null.
     */
    private TimestampField listener;

    private int iconMargin;
    private int ampmMargin;
    private int minHeight;

    private String formName;
    private String itemName;
    /**
     * Stays -1 until bindRecord runs with alarms enabled and an item name; the alarm click stops
     * with an error while it is -1.
     */
    private long recordId = -1;

    /**
     * The bound value in milliseconds since the epoch, or 0 when the value was null. The alarm
     * click compares it with the current clock.
     */
    private long timestamp;
    /**
     * The base that setDate and setTime change one part of. It is replaced only when DbFormat
     * returns a non-null calendar.
     */
    private GregorianCalendar calendar;

    private boolean alarmSet;
    private Bitmap alarmOnBitmap;
    private Bitmap alarmOffBitmap;
    private Bitmap calendarBitmap;
    private Bitmap clockBitmap;
    private Rect alarmSrcRect;
    private Rect alarmDstRect;

    private Handler handler = new Handler();
    private TextWatcher textWatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { };

        public void onTextChanged(CharSequence s, int start, int before, int count) { };

        // Each change made while the watcher is attached sends both strings, so the field gets the
        // date and time together.
        public void afterTextChanged(Editable s)
        {
            if (listener != null) {
                listener.setTimestampFromStrings(getDateString(), getTimeString());
            }
        }
    };

    final boolean isPm() {
        return amPmButton.getText().equals("pm");
    }

    /**
     * Child sizes come from icon sizes, minHeight and the width of sample text in each entry's
     * paint.
     */
    private void measureChildren(int widthMeasureSpec) {
        int wSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        calendarButton.measure(wSpec, wSpec);
        clockButton.measure(wSpec, wSpec);
        if (hasAlarm) {
            alarmButton.measure(wSpec, wSpec);
        }

        // All children share one height: the calendar icon's height, raised to minHeight when
        // smaller. For example, a 40 px icon with a minHeight of 48 gives 48.
        int hSpec = Math.max(calendarButton.getMeasuredHeight(), minHeight);
        int dateTextWidth = (int) dateField.getPaint().measureText("88-88-88888");
        dateField.measure(MeasureSpec.makeMeasureSpec(dateTextWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(hSpec, MeasureSpec.EXACTLY));

        int timeTextWidth;
        int timePadding;
        if (is24Hour) {
            timePadding = timeField.getPaddingLeft() + timeField.getPaddingRight();
            timeTextWidth = (int) timeField.getPaint().measureText("hh:mm");
        } else {
            // In 12-hour mode the time width is the padding, plus the width of a sample that
            // carries a two-letter suffix, plus ampmMargin. This leaves room for the am/pm button
            // drawn over the entry's right end.
            timePadding = timeField.getPaddingLeft() + timeField.getPaddingRight() +
                    (int) timeField.getPaint().measureText("hh:mmpm");
            timeTextWidth = ampmMargin;

        }
        int timeWidth = timePadding + timeTextWidth;

        timeField.measure(MeasureSpec.makeMeasureSpec(timeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(hSpec, MeasureSpec.EXACTLY));

        int alarmWidth = 0;
        if (hasAlarm) {
            alarmWidth = alarmButton.getMeasuredWidth() + iconMargin;
        }

        // Total width is the sum of child widths plus horizontal padding, with iconMargin added
        // only when the alarm button exists. Height adds vertical padding to the shared child
        // height.
        setMeasuredDimension(getPaddingLeft() + dateTextWidth + calendarButton.getMeasuredWidth() +
                        timeWidth + clockButton.getMeasuredWidth() + alarmWidth + getPaddingRight(),
                hSpec + getPaddingTop() + getPaddingBottom());

    }

    /**
     * Sizes the am/pm button to the time entry's height less ampmMargin above and below, and pins
     * it inside the entry's top-right corner. For example, a 48 px entry with a 4 px margin gives
     * a 40 px button whose right edge sits 4 px inside the entry's. It reads the time entry's
     * bounds, so the time entry must be laid out first.
     */
    private void layoutAmPm() {
        int h = timeField.getMeasuredHeight() - (ampmMargin * 2);
        int wHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        amPmButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), wHeight);

        int r = timeField.getRight() - ampmMargin;
        int t = timeField.getTop() + ampmMargin;
        amPmButton.layout(r - amPmButton.getMeasuredWidth(), t, r,
                t + amPmButton.getMeasuredHeight());

    }

    // Focus loss is reported with a short delay, so moving focus between the
    // date and time fields cancels it and the listener sees no change.
    private void dispatchFocusChange(final View view, boolean isFocused,
                                     final OnFocusChangeListener onFocusChangeListener) {
        if (onFocusChangeListener != null) {
            // Gaining focus while a loss is still pending cancels that loss and reports nothing,
            // so the listener sees focus as never having left. A gain is reported only when
            // nothing is pending.
            if (isFocused) {
                if (pendingFocusRunnable != null) {
                    handler.removeCallbacks(pendingFocusRunnable);
                } else {
                    onFocusChangeListener.onFocusChange(view, true);
                }
            } else {
                // A newer loss replaces any pending one, so only the last loss in the 20 ms window
                // is reported.
                if (pendingFocusRunnable != null) {
                    handler.removeCallbacks(pendingFocusRunnable);
                }

                pendingFocusRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onFocusChangeListener.onFocusChange(view, false);
                        pendingFocusRunnable = null;
                    }
                };
                handler.postDelayed(pendingFocusRunnable, 20);
            }
        }
    }

    /**
     * Writes text without firing textWatcher, so values loaded from a record or a picker are not
     * sent back to the TimestampField. The watcher is attached again afterwards.
     */
    private void setTextSilently(ScrollingEditText field, CharSequence text) {
        field.removeTextChangedListener(textWatcher);
        field.setText(text);
        field.addTextChangedListener(textWatcher);
    }

    final String getDateString() {
        return dateField.getText().toString().trim();
    }

    /**
     * Trims the entry text and, in 12-hour mode, adds the suffix from the button. For example,
     * "09:30" with pm showing gives "09:30pm".
     */
    final String getTimeString() {
        String text = timeField.getText().toString();
        return appendAmPm(text.trim());
    }

    private String appendAmPm(String val) {
        if (!is24Hour) {
            if (isPm()) {
                val += "pm";
            } else {
                val += "am";
            }
        }
        return val;
    }

    // Returns seconds since the epoch; a missing date defaults to today.
    public static Long toTimestamp(String dateString, String timeString) {
        // Parses the date with FORMAT_DATE's display pattern and the time with parseTimeOfDay,
        // each with a null fallback. Each part is null when DbFormat cannot parse it, and with
        // both null there is no value.
        android.text.format.Time time = null;

        GregorianCalendar cal = DbFormat.parseDateWithPattern(dateString,
                EntryFormat.FORMAT_DATE.getDisplayPattern(), null);
        time = DbFormat.parseTimeOfDay(timeString, null);

        if (time == null && cal == null) {
            return null;
        }

        // With no time, the hour, minute and second come from a freshly constructed Time, so the
        // value falls at midnight of the parsed date.
        if (time == null) {
            time = new android.text.format.Time();

            time.set(time.second, time.minute, time.hour, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));
        } else if (cal == null) {
            Time now = new Time();
            now.setToNow();
            time.set(time.second, time.minute, time.hour, now.monthDay, now.month, now.year);
        } else {
            time.set(time.second, time.minute, time.hour, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.MONTH),cal.get(Calendar.YEAR));

        }
        // Normalizes the fields, then divides the milliseconds by 1000 with integer division. For
        // example, 90,000 ms gives 90 s.
        time.normalize(true);
        return time.toMillis(false) /1000;
    }

    /**
     * True shows am in dark blue on light grey; false shows pm in very light grey on dark blue.
     * isPm later reads the state back from this text. The button is laid out again so its size and
     * place follow the new text.
     */
    final void setAmPm(boolean isAm) {
        Resources r = getResources();
        if (isAm) {
            amPmButton.setText("am");
            amPmButton.setTextColor(r.getColor(ColorIds.darkblue));
            amPmButton.setBackgroundColor(r.getColor(ColorIds.lightgrey));
            layoutAmPm();
        } else {
            amPmButton.setText("pm");
            amPmButton.setTextColor(r.getColor(ColorIds.verylightgrey));
            amPmButton.setBackgroundColor(r.getColor(ColorIds.darkblue));
            layoutAmPm();
        }
    }

    /**
     * Formats the milliseconds with EntryFormat.dateFormatDisplay and writes them silently, so the
     * TimestampField is not told.
     */
    private void setUTCToDate(long timestamp) {
        CharSequence newText = DateFormat.format(EntryFormat.dateFormatDisplay, timestamp);
        setTextSilently(dateField, newText);
    }

    /**
     * In 12-hour mode the hour sets the button, with 0 to 11 being am, and the entry gets only
     * hh:mm. For example, 14:05 shows 02:05 with pm.
     */
    private void setUTCToTime(long timestamp) {
        if (is24Hour) {
            CharSequence newText = DateFormat.format("kk:mm", timestamp);
            setTextSilently(timeField, newText);
        } else {
            android.text.format.Time t = new android.text.format.Time();
            t.set(timestamp);

            setAmPm(t.hour < 12);
            CharSequence newText = DateFormat.format("hh:mm",
                    timestamp);
            setTextSilently(timeField, newText);
        }
    }

    /**
     * Rewrites the typed date in FORMAT_DATE's display form, and clears the entry when it does not
     * parse. It uses setText, so the watcher reports the result.
     */
    private void updateDateText() {
        setDateText(getDate(), EntryFormat.FORMAT_DATE);
    }

    /**
     * Re-parses the time string, including any am/pm suffix, and rewrites it with FORMAT_TIME or
     * FORMAT_TIME24 according to the mode.
     */
    private void updateTimeText() {
        android.text.format.Time time = DbFormat.parseTimeOfDay(getTimeString(), null);
        setTimeText(time, is24Hour ? EntryFormat.FORMAT_TIME24 : EntryFormat.FORMAT_TIME);
    }

    /**
     * Creates and adds the children and loads the icon bitmaps. The alarm button and its bitmaps
     * exist only when hasAlarm was set before this runs, which is why setFormat sets it first.
     */
    private void initViews() {
        Context c = getContext();
        Resources r = c.getResources();
        iconMargin = r.getDimensionPixelSize(DimenIds.icon_margin);
        ampmMargin = r.getDimensionPixelSize(DimenIds.ampm_margin);
        minHeight = FormRenderer.getInstance().getEditHeight();

        // Inflated against this view but not attached here. It is added last, so it sits above the
        // time entry.
        amPmButton = (Button) LayoutInflater.from(c).inflate(ViewIds2.am_pm_button, this, false);
        dateField = new ScrollingEditText(c, null, false);
        timeField = new ScrollingEditText(c, null, false);

        addView(dateField);
        addView(timeField);
        SailUtils.applyEntryStyle(c, dateField);
        SailUtils.applyEntryStyle(c, timeField);
        dateField.setBackgroundResource(DrawableIds.timestamp_entry_states);
        timeField.setBackgroundResource(DrawableIds.timestamp_entry_states);

        EntryFormat.FORMAT_DATE.applyInputType(dateField, true, false);
        EntryFormat.FORMAT_TIME.applyInputType(timeField, true, false);

        final Drawable cal = c.getResources().getDrawable(DrawableIds.ic_calendar);
        calendarBitmap = ((BitmapDrawable) cal).getBitmap();

        calendarButton =  (ImageButton) LayoutInflater.from(c)
                .inflate(ViewIds2.transparent_image_button, null);
        calendarButton.setImageBitmap(calendarBitmap);
        addView(calendarButton);

        final Drawable clock = c.getResources().getDrawable(DrawableIds.ic_clock);
        clockBitmap = ((BitmapDrawable) clock).getBitmap();

        clockButton =  (ImageButton) LayoutInflater.from(c)
                .inflate(ViewIds2.transparent_image_button, null);
        clockButton.setImageBitmap(clockBitmap);
        addView(clockButton);

        if (hasAlarm) {
            final Drawable alarm = c.getResources().getDrawable(DrawableIds.ic_alarm);
            alarmOnBitmap = ((BitmapDrawable) alarm).getBitmap();

            final Drawable alarmoff = c.getResources().getDrawable(DrawableIds.ic_alarm_off);
            alarmOffBitmap = ((BitmapDrawable) alarmoff).getBitmap();
            alarmSrcRect = new Rect(0, 0, alarmOffBitmap.getWidth(), alarmOffBitmap.getHeight());
            alarmDstRect = new Rect();

            alarmButton =  (ImageButton) LayoutInflater.from(c)
                    .inflate(ViewIds2.transparent_image_button, null);
            alarmButton.setImageBitmap(alarmOffBitmap);
            addView(alarmButton);
        }

        addView(amPmButton);
    }

    public int measureWidth(int refWidth, FormRenderer fr) {
        return getMeasuredWidth();
    }

    /**
     * Takes the stored value as epoch seconds and fills both entries silently. The alarm state is
     * looked up only when alarms are enabled and the item name is non-empty, with the raw field
     * value used as the form name. Nothing happens before setFormat has created the entries.
     */
    public void bindRecord(DbFormat dbField, long recId) {
        Long timestamp = dbField.toLong();

        if (timeField != null) {
            if (hasAlarm && itemName != null && itemName.length() > 0) {
                recordId = recId;
                formName = dbField.getRawValue();
                alarmSet = AlarmStore.exists(getContext(), recordId, formName, itemName);
                alarmButton.setImageBitmap(alarmSet ? alarmOnBitmap : alarmOffBitmap);
            }
            setEditsFromTimestamp(timestamp);
        }
    }

    /**
     * Replaces the date part of the stored calendar. When DbFormat gives null, the date entry is
     * cleared and the stored calendar is kept. Both paths write silently.
     */
    public void setDate(int year, int month, int day) {
        GregorianCalendar calendar = null;

        calendar = DbFormat.setCalendarDate(this.calendar, year, month, day);

        if (calendar != null) {
            long timestamp = calendar.getTimeInMillis();
            setUTCToDate(timestamp);
            this.calendar = calendar;
        } else {
            setTextSilently(dateField, "");
        }
    }

    /**
     * Uses plain setText, so, unlike setDate, the watcher passes the new text to the
     * TimestampField.
     */
    public void setDateText(GregorianCalendar cal, EntryFormat entryFormat) {
        if (cal != null) {
            CharSequence newText = entryFormat.formatCalendarLocal(cal);
            dateField.setText(newText);
        } else {
            dateField.setText("");
        }
    }

    /**
     * Must run first: it builds the children through initViews, and configure, setup and the
     * layout code call them directly. In 24-hour mode the am/pm button is hidden and the time
     * entry's right padding copies its left padding.
     */
    public void setFormat(EntryFormat format, boolean hasAlarm) {
        this.is24Hour = format == EntryFormat.FORMAT_TIMESTAMP24;
        this.hasAlarm = hasAlarm;
        initViews();
        if (this.hasAlarm) {
            setBackgroundResource(DrawableIds.timestamp_alarm);
        } else {
            setBackgroundResource(DrawableIds.timestamp_normal);
        }
        if (is24Hour) {
            amPmButton.setVisibility(View.GONE);
            timeField.setPadding(timeField.getPaddingLeft(), timeField.getPaddingTop(),
                    timeField.getPaddingLeft(), timeField.getPaddingBottom());
        } else {
            amPmButton.setVisibility(View.VISIBLE);
            amPmButton.bringToFront();

            timeField.setPadding(timeField.getPaddingLeft(), timeField.getPaddingTop(),
                    amPmButton.getMeasuredWidth() + ampmMargin, timeField.getPaddingBottom());

        }
        // Measures once here, so measureWidth has a width to return before the first layout pass.
        measureChildren(0);
    }

    /**
     * Replaces the hour and minute of the stored calendar and writes the time silently; in 12-hour
     * mode this also sets the am/pm button. A null result clears the time entry.
     */
    public void setTime(int hour, int min) {
        GregorianCalendar calendar = null;
        calendar = DbFormat.setCalendarTimeOfDay(this.calendar, hour, min);
        if (calendar != null) {
            long timestamp = calendar.getTimeInMillis();
            setUTCToTime(timestamp);
            this.calendar = calendar;
        } else {
            setTextSilently(timeField, "");
        }
    }

    /**
     * A null time clears the entry but keeps the am/pm button visible in 12-hour mode. Nothing
     * happens before the entries exist.
     */
    public void setTimeText(android.text.format.Time time, EntryFormat format) {
        if (timeField != null ) {
            if (time == null) {
                timeField.setText("");
                if (!is24Hour) {
                    amPmButton.setVisibility(View.VISIBLE);
                    amPmButton.bringToFront();
                }
            } else {
                String out = format.formatTimeDisplay(time);
                if (!is24Hour) {
                    amPmButton.setVisibility(View.VISIBLE);
                    amPmButton.bringToFront();
                    // Hours 0 to 11 show am; for example, hour 14 shows pm. At most five
                    // characters, the hh:mm width, stay in the entry.
                    setAmPm(time.hour < 12);
                    if (out != null && out.length() > 5) {
                        out = out.substring(0, 5);
                    }
                    timeField.setText(out);
                } else {
                    timeField.setText(out);
                }
            }
        }

    }

    /**
     * The two request codes become those of the calendar and clock launches. The lock state is
     * read once here for the three button listeners.
     */
    public void setup(final Activity activity, EntryFormat format, final String itemName,
                      final TimestampField field, final int calRequestCode, final int timeRequestCode,
                      final OnFocusChangeListener onFocusChangeListener) {

        // Only FORMAT_TIMESTAMP gets the 12-hour time hint; any other format gets the 24-hour one.
        final String  timeAdjust =  format == EntryFormat.FORMAT_TIMESTAMP
                ? EntryFormat.FORMAT_TIME.getLowerDatePattern() : EntryFormat.FORMAT_TIME24.getLowerDatePattern();

        final String dateAdjust = EntryFormat.FORMAT_DATE.getLowerDatePattern();

        timeField.setHint(timeAdjust);
        dateField.setHint(dateAdjust);

        // Read once here. Later lock changes do not reach the calendar, clock or am/pm listeners.
        // Locked means read-only, as for the date and time views (isLocked is true for every
        // text format, which left all timestamp buttons dead).
        boolean locked = field != null && field.isReadOnly();

        calendarButton.setOnClickListener(new TimestampCalendarClickListener(this, locked, activity, itemName,
                calRequestCode));

        clockButton.setOnClickListener(new TimePickerClickListener(this, locked, activity, itemName,
                format, timeRequestCode));

        amPmButton.setOnClickListener(new TimestampAmPmClickListener(this, locked, activity, field));

        timeField.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    SailUtils.showKeyboard(timeField);

                } else {
                    // On focus loss the text is reformatted first, so the TimestampField receives
                    // the rewritten strings. Only after that is the outer listener told, through
                    // the delayed dispatch.
                    updateTimeText();
                    if (field != null) {
                        field.setTimestampFromStrings(getDateString(), getTimeString());
                    }
                }
                dispatchFocusChange(v, hasFocus, onFocusChangeListener);
            }
        });

        dateField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dateField.setHint(dateAdjust);
                    SailUtils.showKeyboard(dateField);
                } else {
                    updateDateText();
                    if (field != null) {
                        field.setTimestampFromStrings(getDateString(), getTimeString());
                    }
                }
                dispatchFocusChange(v, hasFocus, onFocusChangeListener);
            }
        });
    }

    @Override
    public Object getValue2(EntryFormat f) {
        return getValue();
    }

    public GregorianCalendar getDate() {
        return DbFormat.parseDateWithPattern(dateField.getText(),
                EntryFormat.FORMAT_DATE.getDisplayPattern(), null);
    }

    public EditText getDateEditText() {
        return dateField;
    }

    public EditText getTimeEditText() {
        return timeField;
    }

    public Long getValue() {
        return toTimestamp(getDateString(), getTimeString());
    }

    public boolean isEnabled() {
        return timeField != null ? timeField.isEnabled() : false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Places the children left to right along the top padding, in the order date, calendar,
        // time, clock, alarm, each at its measured size.
        int x = getPaddingLeft();
        int y = getPaddingTop();

        dateField.layout(x, y, x + dateField.getMeasuredWidth(),y + dateField.getMeasuredHeight());

        x = dateField.getRight();
        calendarButton.layout(x, y, x + calendarButton.getMeasuredWidth(),
                y + calendarButton.getMeasuredHeight());

        x = calendarButton.getRight();
        timeField.setPadding(timeField.getPaddingLeft(), timeField.getPaddingTop(),
                timeField.getPaddingLeft(), timeField.getPaddingBottom());
        timeField.layout(x, y, x + timeField.getMeasuredWidth(),
                y + timeField.getMeasuredHeight());

        x = timeField.getRight();
        clockButton.layout(x, y, x + clockButton.getMeasuredWidth(),
                y + clockButton.getMeasuredHeight());

        x = clockButton.getRight() + iconMargin;
        if (hasAlarm) {
            // Centres the alarm icon against the time entry's height, but never above the top
            // padding. For example, a 48 px entry and a 32 px icon give 8, unless the padding is
            // larger.
            y = Math.max(y, (timeField.getMeasuredHeight() - alarmButton.getMeasuredHeight()) / 2);
            alarmButton.layout(x, y, x + alarmButton.getMeasuredWidth(),
                    y + alarmButton.getMeasuredHeight());
        }

        layoutAmPm();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        measureChildren(widthMeasureSpec);
    }

    /**
     * Stores the item name and TimestampField, links both entries to the run control view, sets
     * their ids and attaches the watcher, then calls setup with request codes 15 and 16. The
     * format falls back to FORMAT_TIMESTAMP when no field is given.
     */
    public void configure(final Activity activity, FormController fc,  final FormDataSet originalForm,
                          final FormRunControlView parent, int id, final String itemName, boolean flag,
                          final TimestampField tf, final OnFocusChangeListener onFocusChangeListener) {
        this.itemName = itemName;
        this.listener = tf;

        timeField.setControlView(parent);
        dateField.setControlView(parent);

        // The alarm click is wired only when the flag is set, and it needs the alarm button that
        // initViews creates only when setFormat received hasAlarm.
        if (flag) {

            alarmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here the read-only state is checked on each click, unlike the picker
                    // listeners, which capture it once in setup.
                    boolean locked = tf != null && tf.isReadOnly();
                    if (!locked) {
                        // Checks run in this order: no bound record, then no time, then a time
                        // already past. timestamp is in milliseconds, so it compares directly with
                        // the current clock.
                        if (recordId == -1) {
                            AlertAct.showMessage(activity, ResourceIds.alarmError, ResourceIds.alarmNeedRec);
                        } else if (timestamp == 0) {
                            AlertAct.showMessage(activity, ResourceIds.alarmError, ResourceIds.alarmNeedTime);
                        } else if (timestamp < System.currentTimeMillis()) {
                            AlertAct.showMessage(activity, ResourceIds.alarmError, ResourceIds.alarmOld);
                        } else {

                            Intent intent = new Intent(activity, AlarmSettingsAct.class);
                            intent.putExtra("item.name", itemName);
                            intent.putExtra("form", formName);
                            intent.putExtra("rec", recordId);
                            intent.putExtra("time", timestamp);

                            QueryBuilder builder = new QueryBuilder();
                            builder.buildSingleQuery(originalForm);
                            intent.putExtra("query", builder.getQuery());

                            activity.startActivityForResult(intent, 18);
                        }
                    }
                }
            });
        }

        dateField.setId(id);
        dateField.addTextChangedListener(textWatcher);

        // Adding 10000 gives the time entry an id that differs from the date entry's.
        timeField.setId(id + 10000);
        timeField.addTextChangedListener(textWatcher);

        EntryFormat format = (tf != null ? tf.getFormat() : EntryFormat.FORMAT_TIMESTAMP);
        setup(activity, format, itemName, tf, 15, 16,
                onFocusChangeListener);
    }

    public void clearFields() {
        setTextSilently(dateField, "");
        setTextSilently(timeField, "");
    }

    /**
     * Takes epoch seconds. Null clears both entries and sets timestamp to 0, which the alarm click
     * treats as no time. Otherwise the value is kept in milliseconds (for example, 90 becomes
     * 90000) and both entries are filled silently.
     */
    public void setEditsFromTimestamp(Long timestamp) {
        if (timestamp == null) {
            this.timestamp = 0;
            setTextSilently(dateField, "");
            setTextSilently(timeField, "");
        } else {
            this.timestamp = 1000 * timestamp;

            setUTCToDate(this.timestamp);
            setUTCToTime(this.timestamp);
        }
    }

    /**
     * Draws the entry onto a canvas. With alarms, the alarm bitmap is scaled into a square as tall
     * as the rect at its right edge, and the entry background fills the rest. rect.right is
     * restored before returning.
     */
    public void drawContent(Canvas canvas, Rect rect, FormRenderer fr, boolean flag) {

        int finalRight = rect.right;
        if (hasAlarm) {

            int y = rect.top;
            int h = rect.height();

            // Fit square to height and align to edge
            alarmDstRect.set(finalRight - h, y, finalRight, y + h);
            canvas.drawBitmap(alarmOnBitmap, alarmSrcRect, alarmDstRect, null);

            // Adjust rect to avoid drawing over icon
            rect.right -= alarmDstRect.width() + iconMargin;
        }

        boolean enabled = false;
        fr.drawEntryBackground(canvas, rect, enabled, flag);

        rect.right = finalRight;
    }

    public void setFieldsEnabled(boolean enabled) {
        if (dateField != null) {
            dateField.setEnabled(enabled);
        }
        if (timeField != null) {
            timeField.setEnabled(enabled);
        }
    }

    public boolean hasFocusInside() {
        return dateField.hasFocus() || timeField.hasFocus();
    }

    /**
     * Only hides the keyboard for the entry that holds focus; focus itself is not cleared here.
     */
    public void clearFocusInside() {
        if (dateField.hasFocus()) {
            SailUtils.hideKeyboard(dateField);
        }
        if (timeField.hasFocus()) {
            SailUtils.hideKeyboard(timeField);
        }
    }

    public TimestampView(Context context) {
        super(context);
    }

    public TimestampView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
