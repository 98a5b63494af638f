/*
 * Runs a control that edits a date and a time together through one TimestampView. attachLayout
 * creates the view and sets its format, and drawControl later configures it, adds it and lays it
 * out; measureWidth and drawControl use the view without checking it, so attachLayout must run
 * first. The stored value is a count of whole seconds, which renderItem multiplies by 1000 for
 * display. setTimeFromClock, setDate and setTimestampFromStrings change the value, and most of
 * them rebind the view and run the lost-focus commands.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.ColorIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.items.FormController;
import com.garvalio.form.DialogActions;
import com.garvalio.forms.views.TimestampView;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.FormRunControlView;

/**
 * Field that allows for the entry of both a date and a time together.
 */
public class TimestampField extends TextFieldControl {
    private TimestampView timestampView;

    public TimestampField(GroupContext groupContext, FormController formController, FormDbItem dbItem, FormDataSet formDataSet) {
        super(groupContext, formController, dbItem, formDataSet);
    }

     @Override
    public void drawContent(Canvas canvas) {
        drawPromptText(canvas);
        Rect r = getViewRect();
        // Drawing is left to the view, and nothing is drawn until both a rect and the view exist.
        if ((r != null) && (timestampView != null)) {
            timestampView.drawContent(canvas, r, drawer, isFormatFlagC());
        }
    }

    /**
     * Refresh the background of the editable views.
     */
    @Override
    public void refreshView() {
        // The date and time parts each have their own edit text, so both get the background.
        if ( timestampView != null) {
            setBackgroundDrawable(timestampView.getDateEditText());
            setBackgroundDrawable(timestampView.getTimeEditText());
        }
    }

    @Override
    protected void setActiveView(boolean makeActive) {
        if (timestampView != null ) {
            timestampView.setFieldsEnabled(makeActive);
        }
    }

    /**
     * Toggle the item visibility.
     *
     * @param flag true to show item
     */
    @Override
    public void setItemVisible(boolean flag) {
        super.setItemVisible(flag);
        if (timestampView != null) {
            timestampView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void applyDataState(BaseField baseField) {
        if ( timestampView != null) {
            // The dataset id is bound with the value so the view knows which record it shows.
            timestampView.bindRecord( baseField.getField(), baseField.getDataSetId());
        }
        super.applyDataState(baseField);
    }

    @Override
    public void renderItem(PdfWriter writer, DialogActions dbHelper, PdfStyle pictureStyle) {
        // The label and outline are always drawn; the date and time text appears only when a value
        // is stored.
        Rect r = PdfReportBuilder.toRect(pictureStyle);
        drawPromptLabel(writer, r, pictureStyle);
        drawOutline(writer, r, pictureStyle);
        writer.setFillColorRes(ColorIds.black);
        Long val = getDataValue().toLong();
        if (val != null) {
            // Seconds become milliseconds here: a stored 3600 becomes 3600000 for DateFormat.
            val *= 1000;
            CharSequence dateString = DateFormat.format(EntryFormat.dateFormatDisplay, val);
            CharSequence timeString;
            // FORMAT_TIMESTAMP uses the 12-hour "hh" pattern; every other format uses the 24-hour
            // "kk" pattern.
            if (getFormat() == EntryFormat.FORMAT_TIMESTAMP) {
                timeString = DateFormat.format("hh:mm", val);
            } else {
                timeString = DateFormat.format("kk:mm", val);
            }
            writer.drawSingleLine(r, Color.BLACK, dateString + " " + timeString);
        }
    }


    @Override
    public void attachLayout(FormRenderer layout) {
        super.attachLayout(layout);
        // The view is created here rather than in drawControl, so measuring and configuring can
        // use it before it is placed.
        timestampView = new TimestampView(getContext());
        timestampView.setFormat(getFormat(), getFormData());
    }

    @Override
    void drawControl(Activity activity, ViewGroup group, FormRunControlView groupView, int mControlNo, int groupWidth, int offsetY) {
        // Assumes attachLayout has already created timestampView.
        timestampView.configure(activity, form, getFormDataSet(), groupView, mControlNo,
                name, getFormData(), this, createFocusListener(groupView));
        group.addView(timestampView);
        // The help button is placed next to the date text field, and the returned rect gives where
        // the view is laid out.
        Rect r1 = addHelpButtonFor(timestampView.getDateEditText(), group, getScreenRect(), groupWidth, getName(), true);
        timestampView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(groupWidth, View.MeasureSpec.EXACTLY));
        timestampView.layout(r1.left, r1.top + offsetY,
                r1.left + timestampView.getMeasuredWidth(),
                r1.top + offsetY + timestampView.getMeasuredHeight());

    }

    @Override
    public void refreshField() {
        if ( timestampView != null) {
            // Refreshing clears both parts of the view.
            timestampView.clearFields();
        }
    }

     @Override
    public void onInitLookup() {
        if ( timestampView != null) {
            // Clears focus from the date and time parts when a lookup starts.
            timestampView.clearFocusInside();
        }
    }

    @Override
    public int measureWidth(int defaultAvailableSpace) {
        // Delegates to the view, which also needs the drawer to size its parts.
        return timestampView.measureWidth(defaultAvailableSpace, drawer);
    }

    @Override
    public boolean canEditInline() {
        if (timestampView != null) {
            return timestampView.hasFocusInside();
        }
        return false;
    }

    public void setTimeFromClock(int hour, int minute) {
        getDataValue();
        // When no value is stored yet, today's date is combined with the given hour and minute and
        // seconds are set to zero.
        if ( getDataValue().isNull() ) {
            // A negative hour or minute leaves the value empty, but the view is still rebound and
            // the focus commands still run.
            if ( (hour >= 0) && (minute >= 0)) {
                Time t = new Time();
                t.setToNow();
                t.set(0, minute, hour, t.monthDay, t.month, t.year);
                // Stored as whole seconds to match the multiply-by-1000 in renderItem.
                // For example, 09:30 today gives t.toMillis / 1000.
                final long timestamp = t.toMillis(true) / 1000;
                setLongValue(timestamp);
            }
        } else {
            // When a value already exists, only the hour and minute pair is passed to
            // setIntPairValue.
            setIntPairValue(hour, minute);
        }
        // Rebinding passes the current record id, and the focus state is read afterwards for the
        // lost-focus commands.
        timestampView.bindRecord(getDataValue(), getCurRecId());

        final boolean hadFocus = timestampView.hasFocusInside();
        runLostFocusCmds(hadFocus);
    }

    public void setDate(int year, int month, int day) {
        // Stores the three parts through setThreeIntValue and then follows the same rebind and
        // lost-focus steps as setTimeFromClock.
        setThreeIntValue(year, month, day);
        timestampView.bindRecord(getDataValue(), getCurRecId());
        final boolean hadFocus = timestampView.hasFocusInside();
        runLostFocusCmds(hadFocus);
    }


    /**
     * Shows the current value again without running any lost-focus commands.
     */
    public void refreshView2() {
        if ( timestampView != null ) {
            timestampView.bindRecord(getDataValue(), getCurRecId());
        }
    }

    public void setTimestampFromStrings(String dateText, String time) {
        // Only stores the parsed value; the view is not rebound here and no focus commands run.
        long timestamp = TimestampView.toTimestamp(dateText, time);
        setLongValue(timestamp);
    }

    @Override
    public View getOverlayView() {
        if (timestampView != null) {
            // Focus is requested so the overlay opens ready to edit; before attachLayout there is
            // no view and null is returned.
            timestampView.requestFocus();
            return timestampView;
        } else {
            return null;
        }
    }
}
