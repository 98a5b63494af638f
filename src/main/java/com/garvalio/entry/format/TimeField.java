/*
 * Runs a time-entry control. drawControl creates the live TimeView that edits the value. When the
 * control is only painted, drawContent draws the prompt, a clock icon and the entry background on
 * a canvas. Until drawControl has run, most methods do nothing because they check timeView for
 * null, and measureWidth uses a separate measuring view so sizing never disturbs the live one.
 * Values reach the view through applyDataState and refreshValue and are read back through getTime.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.DrawableIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.items.FormController;
import com.garvalio.forms.views.TimeView;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.views.FormRunControlView;

/**
 * A field that allows for the entry of time.
 */
public class TimeField extends TextFieldControl {
    private Bitmap clockIcon;
    private Rect iconSourceRect;
    private Rect iconDestRect;
    private TimeView timeView;
    private TimeView measureView;

    public TimeField(GroupContext groupContext, FormController formController, FormDbItem dbItem, FormDataSet formDataSet) {
        super(groupContext, formController, dbItem, formDataSet);
    }


    /**
     * Reuses one off-screen view and reapplies the current format on each call, so a changed
     * format changes the measured width; the UNSPECIFIED specs give its natural size.
     */
    private TimeView getDateViewMeasured() {
        if (measureView == null) {
            measureView = new TimeView(getContext());
        }
        measureView.setFormat(getFormat());
        measureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return measureView;
    }

    /**
     * Loads the clock bitmap only once and covers the whole bitmap with the source rect; the
     * destination rect is created here and filled on each draw.
     */
    private void loadClockIcon() {
        if ( clockIcon == null) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getContext().getResources().getDrawable(DrawableIds.ic_clock);
            clockIcon = bitmapDrawable.getBitmap();
            iconSourceRect = new Rect(0, 0, clockIcon.getWidth(), clockIcon.getHeight());
            iconDestRect = new Rect();
        }
    }

    private void setDataValue(DbFormat dataString) {
        if ( timeView != null) {
            timeView.bindTime(dataString);
        }
    }


     @Override
     public void drawContent(Canvas canvas) {
        drawPromptText(canvas);
        Rect r = getViewRect();
        if (r != null) {
            loadClockIcon();
            // reserve icon space
            final int rightOrg = r.right;
            // The icon is a square as tall as the row at its right edge: for a rect of
            // (0,0,300,40) it fills (260,0,300,40) and the background is drawn up to 300 - 40 -
            // updateCount.
            iconDestRect.set(r.right - r.height(), r.top, r.right, r.bottom);
            canvas.drawBitmap(clockIcon, iconSourceRect, iconDestRect, null);
            r.right -= iconDestRect.width() + updateCount;
            drawer.drawEntryBackground(canvas, r, isFormatFlagX(), isFormatFlagC());
            // Restores the right edge so the rect returned by getViewRect is left as it was found.
            r.right = rightOrg;
        }
    }

    /**
     * Refresh the background of the editable view.
     */
    @Override
    public void refreshView()   {
        if ( timeView != null) {
            setBackgroundDrawable(timeView.getEditText());
        }
    }

    @Override
    protected void setActiveView(boolean hasFocus) {
        if (timeView != null ) {
            timeView.setEnabledState(hasFocus);
        }
    }

    /**
     * Toggle the item visibility.
     *
     * @param makeVisible true to show item
     */
    @Override
    public void setItemVisible(boolean makeVisible) {
        super.setItemVisible(makeVisible);
        if (timeView != null) {
            timeView.setVisibility(makeVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void applyDataState(BaseField field) {
        if ( timeView != null) {
            // The view is rebound before the base class applies its own state for the field.
            timeView.bindTime(field.getField());
        }
        super.applyDataState(field);
    }

    @Override
    public void attachLayout(FormRenderer layout) {
        super.attachLayout(layout);
    }

    @Override
    void drawControl(Activity activity, ViewGroup layout, FormRunControlView groupView, int mControlNo, int groupWidth, int offsetY) {
        // A new TimeView is created on each call and added to the layout; the help and barcode
        // buttons may move the rect the view is laid out in, and offsetY shifts it down within the
        // group.
        timeView = new TimeView(activity);
        timeView.bindField(activity, groupView, mControlNo,
                getHint(), getFormat().getLowerDatePattern(), name, this, createFocusListener(groupView));
        layout.addView(timeView);
        Rect r1 = addHelpButtonFor(timeView.getEditText(), layout, getScreenRect(), groupWidth, getName(), true);
        r1 = buildBarcodeButton(timeView.getEditText(), layout, r1, groupWidth);
        timeView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                         View.MeasureSpec.makeMeasureSpec(groupWidth, View.MeasureSpec.EXACTLY));
        timeView.layout(r1.left, r1.top + offsetY,
                        r1.left + timeView.getMeasuredWidth(), r1.top + offsetY + timeView.getMeasuredHeight());
    }

    @Override
    public void refreshField() {
        if ( timeView != null) {
            timeView.refresh();
        }
    }

    public Time getTime() {
        // Converts the stored data value to a Time.
        return getDataValue().toTime();
    }

    @Override
    public void onInitLookup() {
        if ( timeView != null) {
            SailUtils.hideKeyboard(timeView.getEditText());
        }
    }

    @Override
    public int measureWidth(int defaultAvailableSpace) {
        // Uses the off-screen measuring view, so this works even before drawControl has created
        // the live view.
        return getDateViewMeasured().getMeasuredWidth();
    }

    @Override
    public boolean canEditInline() {
        // Inline editing counts only while the view's text field has focus; it is false before the
        // view exists.
        if (timeView != null) {
            return timeView.isEditFocused();
        }
        return false;
    }


    /**
     * Needs drawControl to have created timeView. It stores the hour and minute, shows the new
     * value, then runs the lost-focus commands, telling them whether the view still had focus.
     */
    public void refreshValue(int hour, int minute) {
        setIntPairValue(hour, minute);
        timeView.bindTime(getDataValue());
        final boolean hadFocus = timeView.hasFocus();
        runLostFocusCmds(hadFocus);
    }

    @Override
    public View getOverlayView() {
        if (timeView != null) {
            // Focus is requested before the view is returned so the overlay opens ready to edit.
            timeView.requestFocus();
            return timeView;
        } else {
            return null;
        }
    }
}
