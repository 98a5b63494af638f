/*
 * Shows a CalendarView for picking a day and returns the choice in the same year, month and day
 * extras it was started with. The enabled extra decides whether results are ever set: when it is
 * false, the action button shows a back image, the menu drops save and delete, and saving only
 * finishes. Results from activities started while picking are passed straight back to the calendar
 * view.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.ForwardBackView;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.views.CalendarView;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;

public class CalendarAct extends Activity {

    private CalendarView calendarView;
    private boolean enabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.calendar);
        final ForwardBackView fbv = (ForwardBackView) findViewById(ViewIds.fbv);
        calendarView = (CalendarView) findViewById(ViewIds.Calendar);
        Intent intent = getIntent();
        // -1 marks a missing part of the date; the values go to the view's setup unchanged.
        int y = intent.getIntExtra("calendar.year", -1);
        int m = intent.getIntExtra("calendar.month", -1);
        int d = intent.getIntExtra("calendar.day", -1);
        enabled = intent.getBooleanExtra("calendar.enabled", true);
        if (!enabled) {
            ((ImageButton) findViewById(ViewIds.action)).setImageResource(DrawableIds.back_btn);
        }
        calendarView.setup(FormRenderer.getInstance(), y, m, d, fbv);
    }

    /**
     * Every result is handed to the calendar view with its request code unchanged, before the
     * superclass sees it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CalendarView cv = (CalendarView) findViewById(ViewIds.Calendar);
        cv.onDatePicked(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onTitlebarActionClick(View v) {
        saveAndFinish();
    }

    /**
     * Menu items that keep the activity open dismiss the popup first; save, delete and back end
     * the activity. Items 1 and 3 are only added when enabled, while items 2, 5, 6, 7 and 4 are
     * always present.
     */
    public void onTitlebarMenuClick(View v) {
        final PopupViewLayout pvl = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        MenuPopup pop = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback() {
            @Override
            public void onSelected(Popup p, int id, boolean checked) {
                switch (id) {
                    case 1: //save
                        saveAndFinish();
                        break;
                    case 2: //today
                        pvl.dismissPopup(p.getPopupId());
                        calendarView.resetToToday();
                        break;
                    case 3: //delete
                        cancel();
                        break;
                    // Unlike delete, back finishes without setting a result, so the caller gets
                    // RESULT_CANCELED.
                    case 4: //cancel
                        finish();
                        break;
                    case 5: //select month
                        pvl.dismissPopup(p.getPopupId());
                        calendarView.openDatePicker();
                        break;
                    case 6: //next month
                        pvl.dismissPopup(p.getPopupId());
                        calendarView.showNextMonth();
                        break;
                    case 7: //last month
                        pvl.dismissPopup(p.getPopupId());
                        calendarView.showPreviousMonth();
                        break;
                }
            }
        });
        if (enabled) {
            pop.addMenuItem(this, 1, DrawableIds.replace_sm, ResourceIds.Save, true);
            pop.addMenuItem(this, 2, DrawableIds.ic_today, ResourceIds.calendarToday, true);
            pop.addMenuItem(this, 3, DrawableIds.delete_sm, ResourceIds.Delete, true);

        } else {
            pop.addMenuItem(this, 2, DrawableIds.ic_today, ResourceIds.calendarToday, true);
        }
        pop.addMenuItem(this, 5, -1, ResourceIds.calendarSelectMonth, true);
        pop.addMenuItem(this, 6, DrawableIds.arrowr, ResourceIds.calendarNextMonth, true);
        pop.addMenuItem(this, 7, DrawableIds.arrowl, ResourceIds.calendarLastMonth, true);
        pop.addMenuItem(this, 4, DrawableIds.back_sm, ResourceIds.back, true);
        Rect anchorRect = SailUtils.getScreenRect(v);
        pvl.showPopupAt(pop, anchorRect.centerX(), anchorRect.bottom, true);
    }

    /**
     * When disabled, no result is set, so the caller receives RESULT_CANCELED even though save was
     * chosen.
     */
    private void saveAndFinish() {
        Intent intent = getIntent();
        if (enabled) {
            CalendarView cv = (CalendarView) findViewById(ViewIds.Calendar);
            intent.putExtra("calendar.year", cv.getYear());
            intent.putExtra("calendar.month", cv.getMonth());
            intent.putExtra("calendar.day", cv.getDay());
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Delete returns RESULT_OK with all three parts set to -1, the same marker onCreate treats as
     * no date.
     */
    private void cancel() {
        Intent intent = getIntent();
        if (enabled) {
            intent.putExtra("calendar.year", -1);
            intent.putExtra("calendar.month", -1);
            intent.putExtra("calendar.day", -1);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
