package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvalio.DrawableIds;
import com.garvalio.activities.DatePickerAct;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.ForwardBackView;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * View for selecting a date.
 */
public class CalendarView extends ViewGroup {
	/**
	 * Number of week rows in the shown month, 4 to 6. setDate sets it; it stays zero until then.
	 */
	private int rowCount = 0;
	
	private int columnCount = 7;
	
	/**
	 * setDate always assigns a real day cell here. The click listener relies on this when it
	 * deselects the previous cell.
	 */
	private DayButton selectedCell;
	
	/** Layout parameters -- measured width */
	int measuredWidth;
	
	/** Layout parameters -- measured height */
	int measuredHeight;
	
	/** Layout parameters -- width of a cell */
	int cellWidth;
	
	/** Layout parameters -- height of a cell */
	int cellHeight;

	/**
	 * Holds the shown year and month and the selected day. getDay, getMonth and getYear read from
	 * it.
	 */
	private GregorianCalendar calendar;

	private int shownMonth;

	private ForwardBackView navigator;

	private FormRenderer painter;

	private int shownYear;

	private int shownDay;

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Draw the row of weekday labels.
	 * @param canvas Canvas to draw on
	 */
	private void drawWeekdayLabels(Canvas canvas) {
		// The labels start on Sunday to match the Sunday-first grid that setDate builds. Each
		// letter is centered in one cellWidth column at the top padding.
		int paddingLeft = getPaddingLeft();
		Paint paint = painter.getCalendarDayTitlePaint();
		int top = getPaddingTop();
		int subCellWidth = cellWidth;
		FormRenderer.drawTextCenteredHorizontally(canvas, paint, "S", 
				paddingLeft, subCellWidth, top);
		
		paddingLeft += cellWidth;
		FormRenderer.drawTextCenteredHorizontally(canvas, paint, "M", 
				paddingLeft, subCellWidth, top);
		
		paddingLeft += cellWidth;
		FormRenderer.drawTextCenteredHorizontally(canvas, paint, "T", 
				paddingLeft, subCellWidth, top);

		paddingLeft += cellWidth;
		FormRenderer.drawTextCenteredHorizontally(canvas, paint, "W", 
				paddingLeft, subCellWidth, top);
		
		paddingLeft += cellWidth;
		FormRenderer.drawTextCenteredHorizontally(canvas, paint, "T", 
				paddingLeft, subCellWidth, top);
		
		paddingLeft += cellWidth;
		FormRenderer.drawTextCenteredHorizontally(canvas, paint, "F", 
				paddingLeft, subCellWidth, top);
		
		paddingLeft += cellWidth;
		FormRenderer.drawTextCenteredHorizontally(canvas, paint, "S", 
				paddingLeft, subCellWidth, top);
	}
	
	/**
	 * Lay out the calendar for the given month and year.
	 * @param year Year to show
	 * @param month Month (1 to 12)
	 * @param dayToSelect Day to select (1 to n)
	 */
	private void setDate(int year, int month, int dayToSelect) {
		// Rebuilds every day cell, so earlier children and the earlier selection are discarded.
		Context context = getContext();
		
		calendar = new GregorianCalendar();
		int todayYear = calendar.get(Calendar.YEAR);
		int todayMonth = calendar.get(Calendar.MONTH);
		int todayDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Out-of-range input falls back to today. resetToToday passes -1 for each value to reach
		// this branch.
		if (month < 1 || month > 12 || dayToSelect < 1 || dayToSelect > 31) {
			shownYear = todayYear;
			// Calendar.MONTH is zero-based, while shownMonth runs from 1 to 12.
			shownMonth = todayMonth + 1;
			shownDay = todayDay;
		} else {
			shownYear = year;
			shownMonth = month;
			shownDay = dayToSelect;
		}
		
		calendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
		// Move to the 1st first, so the weekday and month length read below describe the shown
		// month.
		calendar.set(shownYear, shownMonth - 1, 1);
		
		int firstWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
		int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		// Clamp the day to the month length, e.g. day 31 in a 30-day month becomes 30. A lenient
		// Calendar would otherwise roll over into the next month.
		if (shownDay > days) {
			shownDay = days;
		}
		calendar.set(shownYear, shownMonth - 1, shownDay);
		int selectedDay = -1;
		// Only the current real month gets a highlighted cell, and that cell is today's date.
		if (calendar.get(Calendar.YEAR) == todayYear 
				&& calendar.get(Calendar.MONTH) == todayMonth) {
			selectedDay = todayDay;
		}

		navigator.setText(DateUtils.getMonthString(shownMonth - 1, DateUtils.LENGTH_LONG),
				String.valueOf(shownYear));
		
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7. For a month starting on Wednesday (4), day
		// starts at -2, so cells 0 to 2 stay blank.
		int day = 2 - firstWeekDay;
		// Leading blanks plus days, rounded up to whole weeks. A 31-day month starting on Saturday
		// gives (7+31-1)/7 = 5.3, so 6 rows. A 28-day month starting on Sunday gives exactly 4.
		rowCount = (int) Math.ceil((firstWeekDay + days - 1) / 7f);
		
		int selectedDayToShow = calendar.get(Calendar.DAY_OF_MONTH);
		
		int cellCount = rowCount * columnCount;
		// The child count must equal rowCount * columnCount, because onMeasure and onLayout index
		// children by that product.
		removeAllViews();
		for (int i = 0; i < cellCount; ++i) {
			if (day >= 1 && day <= days) {
				DayButton button = new DayButton(
						context, day, day == selectedDay);
				addView(button);
				button.setOnClickListener(dayClickListener);
				if (selectedDayToShow == day) {
					selectedCell = button;
					selectedCell.setSelected(true);
				}
			} else {
				// Padding cell: day 0 gets no label, no click listener and no focus.
				addView(new DayButton(context, 0, false));
			}
			++day;
		}
		requestLayout();
	}
	
	/**
	 * Only real day cells carry this listener, so the cast and getDay always yield a valid day.
	 */
	private OnClickListener dayClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			selectedCell.setSelected(false);
			selectedCell.invalidate();
			selectedCell = (DayButton) v;
			selectedCell.setSelected(true);
			// Only the day changes here. Year and month stay as setDate left them.
			calendar.set(GregorianCalendar.DAY_OF_MONTH, selectedCell.getDay());
		}
	};
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// painter is null until setup has run.
		if (painter != null) {
			drawWeekdayLabels(canvas);
		}
		super.dispatchDraw(canvas);
	}
	
	/**
	 * Reset to today.
	 */
	public void resetToToday() {
		setDate(-1, -1, -1);
	}
	
	/**
	 * Get the selected day of the month.
	 * @return The day, 1-31
	 */
	public int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Get the selected month, 1-12.
	 * @return The month (1-12)
	 */
	public int getMonth() {
		return calendar.get(Calendar.MONTH) + 1;
	}
	
	/**
	 * Get the selected year.
	 * @return The year
	 */
	public int getYear() {
		return calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Set up the CalendarView.
	 * @param fp Form painter to use
	 * @param year Year to display
	 * @param month Month to display (1 to 12)
	 * @param day Day to select (1 to n)
	 * @param navigator Navigator for the view
	 */
	public void setup(FormRenderer fp, final int year, final int month, final int day,
			ForwardBackView navigator) {
		// Must run before layout. It also builds the first month, which needs navigator to be
		// assigned first.
		this.painter = fp;
		this.navigator = navigator;
		navigator.setup(DrawableIds.arrowl, DrawableIds.arrowr, new ForwardBackView.ButtonClickListener() {
			@Override
			public void onButtonClick(ForwardBackView view, View buttonView, int which) {
				switch (which) {
				case 1:
					showPreviousMonth();
					break;
				case 2:
					openDatePicker();
					break;
				case 3:
					showNextMonth();
					break;
				}
			}
		}, fp);
		
		setDate(year, month, day);
	}
	
	/**
	 * Show the previous month.
	 */
	public void showPreviousMonth() {
		// The current day is carried over and clamped by setDate, e.g. March 31 going back to
		// February becomes the 28th or 29th.
		int month = getMonth() - 1;
		int year = getYear();
		if (month == 0) {
			month = 12;
			--year;
		}
		setDate(year, month, getDay());
	}
	
	/**
	 * Show the next month.
	 */
	public void showNextMonth() {
		int month = getMonth() + 1;
		int year = getYear();
		if (month == 13) {
			month = 1;
			++year;
		}
		setDate(year, month, getDay());
	}
	
	/**
	 * Called when a date has been picked.
	 * @param requestCode Request code
	 * @param resultCode Result code
	 * @param data Data Intent
	 */
	public void onDatePicked(int requestCode, int resultCode, Intent data) {
		// Any other result leaves the calendar unchanged.
		if (resultCode == Activity.RESULT_OK) {
			// The picker uses zero-based months, so one is added for setDate. The selected day is
			// kept.
			int month = data.getIntExtra("garvalio.time.month", 1) + 1;
			int year = data.getIntExtra("garvalio.time.year", 2010);
			setDate(year, month, getDay());
		}
	}
	
	/**
	 * Open the date picker process.
	 */
	public void openDatePicker() {
		// The view's context must be an Activity. The result goes to that Activity's
		// onActivityResult with request code 1, not to this view.
		Intent intent = new Intent(getContext(), DatePickerAct.class);
		intent.putExtra("garvalio.time.month", getMonth() - 1);
		intent.putExtra("garvalio.time.year", getYear());
		((Activity) getContext()).startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Before setup there are no cells and no cell sizes to place.
		if (painter == null) {
			return;
		}
		
		Paint weekdayPaint = painter.getCalendarDayTitlePaint();
		int margin = 0; // We want the children to touch
		// The grid starts below one line of weekday labels.
		int top = getPaddingTop() + (int) weekdayPaint.getFontSpacing() + margin;
		int btnWidth = cellWidth - margin;
		int btnHeight = cellHeight - margin;
		
		int i = 0;
		// Children are placed row by row in the order setDate added them, Sunday first.
		for (int row = 0; row < rowCount; ++row) {
			int left = getPaddingLeft() + margin;
			for (int col = 0; col < columnCount; ++col) {
				Button view = (Button) getChildAt(i);
				view.layout(left, top, left + btnWidth, top + btnHeight);
				left += cellWidth;
				++i;
			}
			top += cellHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (painter != null) {
			Paint paint = painter.getCalendarDayTitlePaint();
			int margin = 0; // We want the children to touch
			
			// Integer division, e.g. 700 px less 20 px of padding gives cellWidth 97, leaving 1 px
			// unused at the right.
			this.cellWidth = (measuredWidth - (getPaddingLeft() + getPaddingRight())) 
					/ columnCount;
			// rowCount is at least 4 here. painter is set in setup just before setDate fills the
			// grid.
			this.cellHeight = (measuredHeight - (getPaddingTop() + getPaddingBottom() + 
					(int) paint.getFontSpacing() + margin)) / rowCount;
			
			int childWidthSpec = MeasureSpec.makeMeasureSpec(
					cellWidth - margin, MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight - margin, 
					MeasureSpec.EXACTLY);
			
			int cellCount = rowCount * columnCount;
			for (int i = 0; i < cellCount; ++i) {
				getChildAt(i).measure(childWidthSpec, childHeightSpec);
			}
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Class representing the day buttons.
	 */
	public class DayButton extends Button {
		private String label;
		private int day;
		/**
		 * Set in onLayout to the cell size less one pixel, so the right and bottom border strokes
		 * stay inside the view.
		 */
		private Rect bounds = new Rect();
		private boolean highlighted;
		private boolean selected;
		
		/**
		 * Create a DayButton.
		 * @param context Context to use
		 * @param day Day of the month (1 to n)
		 * @param highlighted Whether the day is highlighted
		 */
		public DayButton(Context context, final int day, boolean highlighted) {
			super(context);
			this.highlighted = highlighted;
			if (day > 0) {
				this.label = String.valueOf(day);
				setBackgroundResource(DrawableIds.date_states);
			} else {
				this.label = null;
				setBackgroundResource(DrawableIds.date_inactive);
				setFocusable(false);
				setFocusableInTouchMode(false);
			}
			this.day = day;
			
		}
		
		/**
		 * Get the day of the month.
		 * @return The day of the month this cell represents
		 */
		public int getDay() {
			return day;
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			Paint borderPaint = painter.getGrayStrokePaint();
			// The border is left out while the cell has focus.
			if (!isFocused()) {
				canvas.drawRect(bounds, borderPaint);
			}
			Paint textPaint = painter.getCalendarDayPaint(selected);
			if (label != null) {
				FormRenderer.drawTextCentered(canvas, textPaint, label, 0, 
						bounds.width(), 0, bounds.height());
			}
			if (highlighted) {
				painter.drawCornerMark(canvas, bounds);
			}
			super.onDraw(canvas);
		}
		
		@Override
		protected void onFocusChanged(boolean gainFocus, int direction,
				Rect previouslyFocusedRect) {
			// Reapply the stored selection so the background switches between the focused and
			// unfocused selected drawables.
			setSelected(selected);
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			bounds.set(0, 0, r - l - 1, b - t - 1);
			super.onLayout(changed, l, t, r, b);
		}

		@Override
		public void setSelected(boolean selected) {
			// Padding cells always keep the inactive background, whatever the selection. The flag
			// stored below is read by onDraw to choose the text paint.
			if (label == null) {
				this.setBackgroundResource(DrawableIds.date_inactive);
			} else if (selected) {
				if (isFocused()) {
					this.setBackgroundResource(DrawableIds.date_selected_focused);
				} else {
					this.setBackgroundResource(DrawableIds.date_selected);
				}
			} else {
				this.setBackgroundResource(DrawableIds.date_states);
			}
			this.selected = selected;
		}
	}
}
