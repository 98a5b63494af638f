package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FlipView;

/**
 * Returns hour (0-23) and minute under the same extras it received, like DatePickerAct. In 12-hour
 * mode ("time.24" false) the hour wheel shows 12, 1 .. 11 and the AM/PM buttons pick the half of
 * the day.
 */
public class TimePickerAct extends Activity {

    private FlipView hourPicker;
    private FlipView minutePicker;
    private boolean is24;
    private boolean pm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.time_picker);
        final Intent intent = getIntent();

        is24 = intent.getBooleanExtra("time.24", false);
        int hour = intent.getIntExtra("time.hour", 0);
        int minute = intent.getIntExtra("time.min", 0);

        hourPicker = (FlipView) findViewById(ViewIds.hour);
        NumberAdapter hourAdapter = new NumberAdapter(is24 ? 24 : 12, is24);
        // In 12-hour mode index 0 is shown as 12, so the index is the hour within its half day.
        hourPicker.setAdapter(hourAdapter, is24 ? hour : hour % 12, hourPicker.maxItemWidth(hourAdapter));

        minutePicker = (FlipView) findViewById(ViewIds.minute);
        NumberAdapter minuteAdapter = new NumberAdapter(60, true);
        minutePicker.setAdapter(minuteAdapter, minute, minutePicker.maxItemWidth(minuteAdapter));

        if (is24) {
            findViewById(ViewIds.ampm_container).setVisibility(View.GONE);
        } else {
            setPm(hour >= 12);
        }
        // A read-only field only shows its time.
        if (!intent.getBooleanExtra("time.enabled", true)) {
            findViewById(ViewIds.actionOk).setVisibility(View.GONE);
        }
    }

    private void setPm(boolean pm) {
        this.pm = pm;
        findViewById(ViewIds.AM).setBackgroundResource(pm ? DrawableIds.select_box_transparent : DrawableIds.select_box_selected);
        findViewById(ViewIds.PM).setBackgroundResource(pm ? DrawableIds.select_box_selected : DrawableIds.select_box_transparent);
    }

    public void onAmPmClick(View v) {
        setPm(v.getId() == ViewIds.PM);
    }

    public void onTitlebarActionClick(View v) {
        final Intent intent = getIntent();
        int hour = hourPicker.getSelected();
        if (!is24 && pm) {
            hour += 12;
        }
        intent.putExtra("time.hour", hour);
        intent.putExtra("time.min", minutePicker.getSelected());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The numbers 0 .. count-1, wrapping at both ends. Without zero padding 0 reads as 12 (the
     * 12-hour wheel).
     */
    private static class NumberAdapter extends FlipView.ItemAdapter {
        private final int count;
        private final boolean padded;

        NumberAdapter(int count, boolean padded) {
            this.count = count;
            this.padded = padded;
        }

        @Override
        public String getItemText(int index) {
            return padded ? String.format("%02d", index) : String.valueOf(index == 0 ? 12 : index);
        }

        @Override
        public int nextIndex(int index) {
            return (++index) == count ? 0 : index;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public int previousIndex(int index) {
            return index > 0 ? --index : count - 1;
        }
    }
}
