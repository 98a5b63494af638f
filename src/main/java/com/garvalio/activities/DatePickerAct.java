/*
 * Lets the user pick a month and a year on two FlipViews and returns the chosen indices under the
 * same extras it reads. The month index is a position in MONTH_NAMES, starting at 0, and it
 * defaults to Calendar.JUNE; the year index is the year itself and defaults to 2010.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FlipView;

import java.util.Calendar;

public class DatePickerAct extends Activity {

    private final static String[] MONTH_NAMES = new String[]{"January", "February",
            "March", "April", "May", "June", "July", "August", "September",
            "October", "November", "December"};

    FlipView monthPicker;
    FlipView yearPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.date_picker);
        final Intent intent = getIntent();

        final int month = intent.getIntExtra("garvalio.time.month", Calendar.JUNE);
        final int year = intent.getIntExtra("garvalio.time.year", 2010);
        monthPicker = (FlipView) findViewById(ViewIds.month);
        FlipView.StringArrayAdapter monthAdapter = new FlipView.StringArrayAdapter(MONTH_NAMES);
        monthPicker.setAdapter(monthAdapter, month, monthPicker.maxItemWidth(monthAdapter));

        yearPicker = (FlipView) findViewById(ViewIds.year);
        YearAdapter yearAdapter = new YearAdapter();
        // The width of the four-character sample fits every zero-padded year label.
        int yearPadding = yearPicker.measureItemWidth("XXXX");
        yearPicker.setAdapter(yearAdapter, year, yearPadding);
    }

    /**
     * getSelected returns indices, so the month is 0 to 11 and the year is 0 to 9999.
     */
    public void onTitlebarActionClick(View v) {
        final Intent intent = getIntent();
        intent.putExtra("garvalio.time.month", monthPicker.getSelected());
        intent.putExtra("garvalio.time.year", yearPicker.getSelected());
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Indices run from 0 to 9999 and wrap at both ends; labels are padded to four digits, so index
     * 7 shows "0007".
     */
    private class YearAdapter extends FlipView.ItemAdapter {
        @Override
        public String getItemText(int index) {
            return String.format("%04d", index);
        }

        /**
         * 9999 steps forward to 0.
         */
        @Override
        public int nextIndex(int index) {
            return (++index) == 10000 ? 0 : index;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        /**
         * 0 steps back to 9999.
         */
        @Override
        public int previousIndex(int index) {
            return index > 0 ? --index : 9999;
        }

    }
}
