/*
 * An Android screen that edits a date filter for one field and returns the filter as a JSON where
 * clause. onCreate reads the field, entry type and existing where clause from the launching
 * intent. loadInitialState maps those clauses back to a preset or custom option. The flip view and
 * the week list box then change selectedOption, the state every method shares. applySelectedOption
 * pushes that option's dates into the start and end control groups, updateLayout shows the
 * matching help and controls, and onTitlebarActionClick turns the option into fresh clauses placed
 * in the result intent.
 */
package com.garvalio.activities.filters;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ViewIds2;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.common.FlipView;
import com.garvalio.common.IfStatement;
import com.garvalio.common.WhereClause;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.forms.views.DateView;
import com.garvalio.entry.DbFormat;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Builds on BaseFilterAct's inherited fields (fullName, formName, fieldName, entryType,
 * whereClause) and its control-group helpers. This class supplies the date-specific parsing,
 * formatting and view conversions.
 */
public class FilterDateAct extends BaseFilterAct {
	private FlipView filterType;
	private DateOption selectedOption;
	

	/**
	 * Each option holds its title and help resource ids, the start and end substitute tokens, its
	 * variable kind and the week layout it belongs to. A weekIndex of -1 shows the option in every
	 * layout; 0, 1 and 2 match the list box positions built in onCreate. Tokens are stored
	 * verbatim in clauses and matched verbatim on reload, so changing one breaks the recognition
	 * of filters already saved.
	 */
	private enum DateOption {
		YESTERDAY(ResourceIds.YESTERDAY, ResourceIds.YESTERDAY_help, "%D-1", null, IfStatement.VariableType.SUBSTITUTE, -1),
		TODAY(ResourceIds.TODAY, ResourceIds.TODAY_help, "%D+0", null, IfStatement.VariableType.SUBSTITUTE, -1),
		TOMORROW(ResourceIds.TOMORROW, ResourceIds.TOMORROW_help, "%D+1", null, IfStatement.VariableType.SUBSTITUTE, -1),
		CUSTOM_DAY(ResourceIds.CUSTOM_DAY, ResourceIds.CUSTOM_DAY_help, null, null, IfStatement.VariableType.VALUE, -1),
		IS_NULL(ResourceIds.IS_NULL, ResourceIds.IS_NULL_help, null, null, IfStatement.VariableType.IS_NULL, -1),
		IS_NOT_NULL(ResourceIds.IS_NOT_NULL, ResourceIds.IS_NOT_NULL_help, null, null, IfStatement.VariableType.IS_NOT_NULL, -1),
		/**
		 * The three week families share the LAST_WEEK, THIS_WEEK and NEXT_WEEK titles and differ
		 * only in tokens, help text and weekIndex. The adapter offers one family at a time, so the
		 * flip view never shows two entries with the same title.
		 */
		LAST_WEEK_SS(ResourceIds.LAST_WEEK, ResourceIds.LAST_WEEK_SS_help, "%W-1", "%w+0", IfStatement.VariableType.SUBSTITUTE, 0),
		THIS_WEEK_SS(ResourceIds.THIS_WEEK, ResourceIds.THIS_WEEK_SS_help, "%W+0", "%w+1", IfStatement.VariableType.SUBSTITUTE, 0),
		NEXT_WEEK_SS(ResourceIds.NEXT_WEEK, ResourceIds.NEXT_WEEK_SS_help, "%W+1", "%w+2", IfStatement.VariableType.SUBSTITUTE, 0),
		LAST_WEEK_MS(ResourceIds.LAST_WEEK, ResourceIds.LAST_WEEK_MS_help, "%X-1", "%x+0", IfStatement.VariableType.SUBSTITUTE, 1),
		THIS_WEEK_MS(ResourceIds.THIS_WEEK, ResourceIds.THIS_WEEK_MS_help, "%X+0", "%x+1", IfStatement.VariableType.SUBSTITUTE, 1),
		NEXT_WEEK_MS(ResourceIds.NEXT_WEEK, ResourceIds.NEXT_WEEK_MS_help, "%X+1", "%x+2", IfStatement.VariableType.SUBSTITUTE, 1),
		LAST_WEEK_MF(ResourceIds.LAST_WEEK, ResourceIds.LAST_WEEK_MF_help, "%Z-1", "%z+0", IfStatement.VariableType.SUBSTITUTE, 2),
		THIS_WEEK_MF(ResourceIds.THIS_WEEK, ResourceIds.THIS_WEEK_MF_help, "%Z+0", "%z+1", IfStatement.VariableType.SUBSTITUTE, 2),
		NEXT_WEEK_MF(ResourceIds.NEXT_WEEK, ResourceIds.NEXT_WEEK_MF_help, "%Z+1", "%z+2", IfStatement.VariableType.SUBSTITUTE, 2),
		LAST_MONTH(ResourceIds.LAST_MONTH, ResourceIds.LAST_MONTH_help, "%M-1", "%m+0", IfStatement.VariableType.SUBSTITUTE, -1),
		THIS_MONTH(ResourceIds.THIS_MONTH, ResourceIds.THIS_MONTH_help, "%M+0", "%m+1", IfStatement.VariableType.SUBSTITUTE, -1),
		NEXT_MONTH(ResourceIds.NEXT_MONTH, ResourceIds.NEXT_MONTH_help, "%M+1", "%m+2", IfStatement.VariableType.SUBSTITUTE, -1),
		LAST_YEAR(ResourceIds.LAST_YEAR, ResourceIds.LAST_YEAR_help, "%Y-1", "%y-1", IfStatement.VariableType.SUBSTITUTE, -1),
		THIS_YEAR(ResourceIds.THIS_YEAR, ResourceIds.THIS_YEAR_help, "%Y+0", "%y+0", IfStatement.VariableType.SUBSTITUTE, -1),
		CUSTOM_RANGE(ResourceIds.CUSTOM_RANGE, ResourceIds.CUSTOM_RANGE_help, null, null, IfStatement.VariableType.VALUE, -1);

		final int titleRes;
		final int helpRes;
		final String substituteStart;
		final String substituteEnd;
		final IfStatement.VariableType kind;
		final int weekIndex;

		private DateOption(int titleRes, int helpRes, String substituteStart, String substituteEnd, IfStatement.VariableType kind, int weekIndex) {
			this.titleRes = titleRes;
			this.helpRes = helpRes;
			this.substituteStart = substituteStart;
			this.substituteEnd = substituteEnd;
			this.kind = kind;
			this.weekIndex = weekIndex;
		}
		
		public int getTitleRes() {
			return this.titleRes;
		}
	}

	/**
	 * The list of options is rebuilt by select, so an index is only meaningful against the layout
	 * that was selected last.
	 */
	public class DateOptionAdapter extends FlipView.ItemAdapter {
		ArrayList<DateOption> options = new ArrayList<DateOption>();
		private int selectedIndex;

		@Override
		public String getItemText(int index) {
			return getString(options.get(index).getTitleRes());
		}

		@Override
		public int nextIndex(int index) {
			// Wraps around the list. After any select the list holds 15 options: 12 shared ones
			// plus 3 from the chosen week family. So nextIndex(14) returns 0 and previousIndex(0)
			// returns 14.
			index++;
			if (index == options.size())
				index = 0;
			return index;
		}

		@Override
		public int previousIndex(int index) {
			index--;
			if (index < 0)
				index = options.size() - 1;
			return index;
		}

		@Override
		public DateOption getItem(int index) {
			return options.get(index);
		}

		/**
		 * Returns 0, the first option, when the option is missing from the current list, for
		 * example a week option from another layout.
		 */
		public int indexOf(DateOption option) {
			for(int i = 0; i < options.size(); i++) {
				if (options.get(i) == option)
					return i;
			}
			return 0;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		// keeps the options that do not depend on the week layout plus those of the given one
		public void select(int weekIndex) {
			// Remembers the layout so onCreate can preselect the matching list box entry.
			// Refiltering keeps enum order, so each week family lands on positions 6 to 8.
			selectedIndex = weekIndex;
			options.clear();
			for(DateOption option : DateOption.values()) {
				if (option.weekIndex == -1 || option.weekIndex == weekIndex)
					options.add(option);
			}
		}
	}

	/**
	 * Created in onCreate before loadInitialState, which may switch its week layout.
	 */
	private DateOptionAdapter optionAdapter;

	/**
	 * Infers the option from the clause count. One clause gives a null check, a single day or half
	 * of a custom range. Two clauses give a preset pair or a custom range. Any other count falls
	 * back to TODAY.
	 */
	private void loadInitialState() {
		List<IfStatement> clauses = whereClause.getActiveClauses();
		if (clauses.size() == 1) {
			IfStatement clause = clauses.get(0);
			if (clause.getOperator() == IfStatement.Operator.ISNULL) {
				selectedOption = DateOption.IS_NULL;
				applyCriterion(getStartGroup(), clause);
			} else if (clause.getOperator() == IfStatement.Operator.ISNOTNULL) {
				selectedOption = DateOption.IS_NOT_NULL;
				applyCriterion(getStartGroup(), clause);
			} else {
				// Date Equal to variable or constant
				if (clause.getOperator() == IfStatement.Operator.DATE_EQUAL) {
					IfStatement.ConditionValue value = clause.getValue();
					// Only single-day presets, those with no end token, are checked here. For
					// example, the value "%D+0" selects TODAY.
					if (value.isSubstitute()) {
						String substitute = value.getValue();
						for (DateOption option : DateOption.values()) {
							if (option.kind == IfStatement.VariableType.SUBSTITUTE) {
								if (option.substituteEnd == null) {
									if (substitute.equals(option.substituteStart)) {
										selectedOption = option;
										applySelectedOption();
										return;
									}
								}
							}
						}
					}

					// Reached for constant dates and for substitute tokens that match no
					// single-day preset.
					selectedOption = DateOption.CUSTOM_DAY;
					applyCriterion(getStartGroup(), clause);
				}
				// Range values
				else {
					// A lone DATE_MIN or DATE_MAX clause fills only its own group and leaves the
					// other one empty.
					selectedOption = DateOption.CUSTOM_RANGE;
					if (clause.getOperator() == IfStatement.Operator.DATE_MIN)
						applyCriterion(getStartGroup(), clause);
					if (clause.getOperator() == IfStatement.Operator.DATE_MAX)
						applyCriterion(getEndGroup(), clause);
				}
			}
			// applySelectedOption is not called on this path, so the help text and visibility must
			// be refreshed here.
			updateLayout();
		} else if (clauses.size() == 2) {
			// The two values may be stored in either order, so each preset is matched both ways
			// round.
			IfStatement.ConditionValue value1 = clauses.get(0).getValue();
			IfStatement.ConditionValue value2 = clauses.get(1).getValue();

			if (value1.isSubstitute() && value2.isSubstitute()) {
				String substitute1 = value1.getValue();
				String substitute2 = value2.getValue();

				for (DateOption option : DateOption.values()) {
					if (option.kind == IfStatement.VariableType.SUBSTITUTE) {
						if ((substitute1.equals(option.substituteStart) && substitute2.equals(option.substituteEnd))
								|| (substitute2.equals(option.substituteStart) && substitute1.equals(option.substituteEnd))) {
							selectedOption = option;
							// Week presets switch the adapter to their layout so that indexOf in
							// onCreate finds them instead of returning 0.
							if (option.weekIndex != -1)
								this.optionAdapter.select(option.weekIndex);
							applySelectedOption();
							return;
						}
					}
				}
			}

			// Fallback when the two values are not a known preset pair, including constant dates.
			// The clauses go to the start and end groups in stored order, unless they are stored
			// max-then-min.
			selectedOption = DateOption.CUSTOM_RANGE;
			// For example, stored clauses [DATE_MAX, DATE_MIN] give startIdx 1, so the start group
			// gets the second clause. Any other operator pair keeps stored order.
			int startIdx = (clauses.get(0).getOperator() == IfStatement.Operator.DATE_MAX
					&& clauses.get(1).getOperator() == IfStatement.Operator.DATE_MIN) ? 1 : 0;
			applyCriterion(getStartGroup(), clauses.get(startIdx));
			applyCriterion(getEndGroup(), clauses.get(1 - startIdx));

			updateLayout();
		} else {
			// Covers an empty where clause and any clause count above two.
			selectedOption = DateOption.TODAY;
			applySelectedOption();
		}
	}

	/**
	 * Substitute tokens are turned into a date with the entry type's display pattern for showing
	 * in the group. IS_NULL and IS_NOT_NULL carry no value, so null is stored.
	 */
	private void setSubstituteGroup(ControlGroup group, IfStatement.VariableType vt, String substitute) {
		if (vt == IfStatement.VariableType.SUBSTITUTE)
			setGroupValue(group, vt, IfStatement.parseDate(substitute, this.entryType.getDisplayPattern()));
		else
			setGroupValue(group, vt, null);
	}

	/**
	 * The year, month and day come from the calendar result and may be the -1 defaults when an
	 * extra is absent. If DbFormat.setCalendarDate returns null, the group is left unchanged.
	 */
	private void setCalendarDate(ControlGroup group, int year, int month, int day) {
		GregorianCalendar date = DbFormat.setCalendarDate(null, year, month, day);
		if (date != null)
			setGroupValue(group, IfStatement.VariableType.VALUE, date);
	}

	/**
	 * Custom options re-read whatever the groups currently hold rather than resetting them, so
	 * dates typed earlier survive a round trip through other options.
	 */
	private void applySelectedOption() {
		switch (selectedOption) {
		case IS_NULL:
		case IS_NOT_NULL:
		case YESTERDAY:
		case TODAY:
		case TOMORROW:
			setSubstituteGroup(getStartGroup(), this.selectedOption.kind, this.selectedOption.substituteStart);
			break;
		case CUSTOM_DAY:
			setGroupSelection(getStartGroup(), getStartGroup().readValue(entryType));
			break;
		case THIS_WEEK_SS:
		case LAST_WEEK_SS:
		case NEXT_WEEK_SS:
		case THIS_WEEK_MS:
		case LAST_WEEK_MS:
		case NEXT_WEEK_MS:
		case THIS_WEEK_MF:
		case LAST_WEEK_MF:
		case NEXT_WEEK_MF:
			setSubstituteGroup(getStartGroup(), this.selectedOption.kind, this.selectedOption.substituteStart);
			setSubstituteGroup(getEndGroup(), this.selectedOption.kind, this.selectedOption.substituteEnd);
			// Keeps the week list box on the layout of the chosen week option. During onCreate
			// this runs before the list box gets its items, which is why onCreate selects the
			// index again afterwards.
			ListBox lb = (ListBox) findViewById(ViewIds.startOfWeek);
			lb.selectIndex(this.selectedOption.weekIndex);
			break;
		case LAST_MONTH:
		case THIS_MONTH:
		case NEXT_MONTH:
		case LAST_YEAR:
		case THIS_YEAR:
			setSubstituteGroup(getStartGroup(), this.selectedOption.kind, this.selectedOption.substituteStart);
			setSubstituteGroup(getEndGroup(), this.selectedOption.kind, this.selectedOption.substituteEnd);
			break;
		case CUSTOM_RANGE:
			setGroupSelection(getStartGroup(), getStartGroup().readValue(this.entryType));
			setGroupSelection(getEndGroup(), getEndGroup().readValue(this.entryType));
			break;
		}
		updateLayout();
	}

	/**
	 * Three layouts. Single-day and null-check options show one exact-date group. Week presets add
	 * the end group and the week selector. Month, year and custom ranges show both groups without
	 * the week selector.
	 */
	private void updateLayout() {
		((TextView) findViewById(ViewIds.help)).setText(Html.fromHtml(getString(this.selectedOption.helpRes)));
		switch (this.selectedOption) {
		case IS_NULL:
		case IS_NOT_NULL:
		case YESTERDAY:
		case TODAY:
		case TOMORROW:
		case CUSTOM_DAY:
			getStartGroup().setTitle(getString(ResourceIds.filter_exact_date));
			getEndGroup().setContainerVisibility(View.GONE);
			findViewById(ViewIds.startOfWeek).setVisibility(View.GONE);
			break;
		case THIS_WEEK_SS:
		case LAST_WEEK_SS:
		case NEXT_WEEK_SS:
		case THIS_WEEK_MS:
		case LAST_WEEK_MS:
		case NEXT_WEEK_MS:
		case THIS_WEEK_MF:
		case LAST_WEEK_MF:
		case NEXT_WEEK_MF:
			getStartGroup().setTitle(getString(ResourceIds.filter_start_date));
			getEndGroup().setContainerVisibility(View.VISIBLE);
			findViewById(ViewIds.startOfWeek).setVisibility(View.VISIBLE);
			break;
		case LAST_MONTH:
		case THIS_MONTH:
		case NEXT_MONTH:
		case LAST_YEAR:
		case THIS_YEAR:
		case CUSTOM_RANGE:
			getStartGroup().setTitle(getString(ResourceIds.filter_start_date));
			getEndGroup().setContainerVisibility(View.VISIBLE);
			findViewById(ViewIds.startOfWeek).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Converts between stored clause strings and GregorianCalendar values through DbFormat.
	 */
	@Override
	protected Object parseValue(String value) {
		return DbFormat.parseDate(value, null);
	}

	@Override
	protected String formatValue(Object value) {
		return DbFormat.formatDate((GregorianCalendar) value);
	}

	/**
	 * Formats for display with the entry type's date pattern through Android's DateFormat, unlike
	 * formatValue, which produces the stored form.
	 */
	@Override
	protected String formatTimestamp(Object value) {
		GregorianCalendar calendar = (GregorianCalendar) value;
		return DateFormat.format(this.entryType.getDatePattern(), calendar).toString();
	}

	/**
	 * Each group's object field is a DateView, so reading and writing go through the entry type's
	 * date handling.
	 */
	@Override
	protected Object readViewValue(View view) {
		DateView dateView = (DateView) view;
		return dateView.parseDate(this.entryType);
	}

	@Override
	protected void writeViewValue(View view, Object value) {
		DateView dateView = (DateView) view;
		dateView.setDisplayedDate((GregorianCalendar) value, this.entryType);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 and 2 are the ones given to setupCalendar for the start and end
		// DateViews at the end of onCreate. Cancelled or unknown results are ignored here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: // Calendar for start date
				setCalendarDate(getStartGroup(), data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1),
						data.getIntExtra("calendar.day", -1));
				break;
			case 2:
				setCalendarDate(getEndGroup(), data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1),
						data.getIntExtra("calendar.day", -1));
				break;
			}
		}
		// Called for every result, so the base class still handles the request codes it owns.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Limits the variable picker to date variables.
	 */
	public void onAddVariable(View view) {
        showVariablePicker(view, EntryType.DATE);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewIds2.filter_date);

		Intent intent = getIntent();
		GroupContext context = new GroupContext(this, intent);
		ControlGroup startGroup = (ControlGroup) findViewById(ViewIds.startContainer);
		ControlGroup endGroup = (ControlGroup) findViewById(ViewIds.endContainer);
		// The groups must be set up before any getStartGroup or getEndGroup call, including those
		// in loadInitialState.
		setupGroups(context, startGroup, endGroup);
		getEndGroup().setTitle(getString(ResourceIds.filter_end_date));

		TextView nameLabel = (TextView) findViewById(ViewIds.filter_field_name);
		nameLabel.setText(intent.getStringExtra("com.garvalio.fieldTitle"));

		this.optionAdapter = new DateOptionAdapter();
		// Layout 0 is the first list box entry, Sunday to Saturday.
		this.optionAdapter.select(0); // Sunday to Saturday weeks by default

		// read arguments
		this.fullName = intent.getStringExtra("com.garvalio.fullname");
		this.formName = intent.getStringExtra("com.garvalio.form");
		this.fieldName = intent.getStringExtra("com.garvalio.fieldName");
		// entryType and whereClause must be set before loadInitialState, which reads both.
		this.entryType = EntryFormat.valueOf(intent.getStringExtra("com.garvalio.entryType"));
		// The where clause is parsed against the form name and the entry type read just above.
		this.whereClause = WhereClause.parseOrEmpty(intent.getStringExtra("com.garvalio.whereclause"), this.formName, this.entryType);
		loadInitialState();

		this.filterType = (FlipView) findViewById(ViewIds.filter_type);
		// Starts the flip view on the option chosen by loadInitialState, using the adapter layout
		// that loadInitialState may have switched.
		this.filterType.setAdapter(this.optionAdapter, this.optionAdapter.indexOf(selectedOption),
				this.filterType.maxItemWidth(this.optionAdapter));

		this.filterType.setOnItemChangeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateOption newSelectedOption = (DateOption) filterType.getSelectedObject();
				// Reselecting the same option does nothing, so its groups are not overwritten.
				if (selectedOption != newSelectedOption) {
					// Leaving a custom mode stores the typed dates in its groups. Entering one keeps
					// whatever the groups show, because applySelectedOption re-reads their values for
					// CUSTOM_DAY and CUSTOM_RANGE.
					if (selectedOption == DateOption.CUSTOM_DAY)
						captureViewValue(getStartGroup());
					// Captures both custom range groups before selectedOption changes, so the
					// typed start and end dates are stored in their groups.
					if (selectedOption == DateOption.CUSTOM_RANGE) {
						captureViewValue(getStartGroup());
						captureViewValue(getEndGroup());
					}
					selectedOption = newSelectedOption;
					applySelectedOption();
				}
			}
		});

		ListBox lb = (ListBox) findViewById(ViewIds.startOfWeek);
		ArrayList<ListBoxObjectItem<String>> items = new ArrayList<ListBoxObjectItem<String>>();
		items.add(new ListBoxObjectItem<String>(null, "Week: Sunday to Saturday", false, false));
		items.add(new ListBoxObjectItem<String>(null, "Week: Monday to Sunday", false, false));
		items.add(new ListBoxObjectItem<String>(null, "Week: Monday to Friday", false, false));
		lb.setValues(items);
		// Reflects the layout chosen by loadInitialState, or 0 by default.
		lb.selectIndex(this.optionAdapter.getSelectedIndex());
		lb.setOnItemSelectedListener(new ListBox.ItemSelectionListener<ListBoxObjectItem<String>>() {
			@Override
			public void onItemSelected(View view, int selectedPosition, ListBoxObjectItem<String> item) {
				// Every week family occupies positions 6 to 8, so the flip view's current position
				// maps to the same relative week in the new layout. For example, THIS_WEEK_SS
				// becomes THIS_WEEK_MS. Shared options keep their positions, so they stay the same
				// option.
				optionAdapter.select(selectedPosition);
				selectedOption = optionAdapter.getItem(filterType.getSelected());
				applySelectedOption();
			}

			@Override
			public boolean onItemSelectable(View view, int selectedPosition, ListBoxObjectItem<String> item) {
				// Every week layout can be chosen.
				return true;
			}
		});

		DateView dateView = (DateView) getStartGroup().getObjectField();
		// The request codes 1 and 2 route calendar results back to onActivityResult for the start
		// and end groups.
		dateView.setupCalendar(this, this.entryType, this.entryType.getLowerDatePattern(), "f1", null, 1, null);
		dateView = (DateView) getEndGroup().getObjectField();
		dateView.setupCalendar(this, this.entryType, this.entryType.getLowerDatePattern(), "f2", null, 2, null);
	}

	/**
	 * Rebuilds the where clause from the selected option alone, dropping whatever was loaded.
	 */
	public void onTitlebarActionClick(View view) {
		whereClause.clear();
		switch (selectedOption) {
		case IS_NULL:
			// Null checks store no value, only the operator and the option's variable kind.
			whereClause.add(new IfStatement(IfStatement.Operator.ISNULL, this.fieldName, this.fullName, null, this.selectedOption.kind,
					this.entryType));
			break;
		case IS_NOT_NULL:
			whereClause.add(new IfStatement(IfStatement.Operator.ISNOTNULL, this.fieldName, this.fullName, null, this.selectedOption.kind,
					this.entryType));
			break;
		case TODAY:
		case TOMORROW:
		case YESTERDAY:
			// Stores the substitute token itself, so the day is recomputed whenever the filter is
			// applied.
			whereClause.add(new IfStatement(IfStatement.Operator.DATE_EQUAL, this.fieldName, this.fullName, this.selectedOption.substituteStart,
					this.selectedOption.kind, this.entryType));
			break;
		case CUSTOM_DAY:
			// Custom options take their values from the groups through the base class rather than
			// from the enum.
			addFilterCriterion(getStartGroup(), IfStatement.Operator.DATE_EQUAL);
			break;
		case THIS_MONTH:
		case LAST_MONTH:
		case NEXT_MONTH:
		case THIS_YEAR:
		case LAST_YEAR:
		case THIS_WEEK_SS:
		case LAST_WEEK_SS:
		case NEXT_WEEK_SS:
		case THIS_WEEK_MS:
		case LAST_WEEK_MS:
		case NEXT_WEEK_MS:
		case THIS_WEEK_MF:
		case LAST_WEEK_MF:
		case NEXT_WEEK_MF:
			// Range presets are written as DATE_MIN with the start token followed by DATE_MAX with
			// the end token. loadInitialState matches the pair in either order.
			whereClause.add(new IfStatement(IfStatement.Operator.DATE_MIN, this.fieldName, this.fullName, this.selectedOption.substituteStart,
					this.selectedOption.kind, this.entryType));
			whereClause.add(new IfStatement(IfStatement.Operator.DATE_MAX, this.fieldName, this.fullName, this.selectedOption.substituteEnd,
					this.selectedOption.kind, this.entryType));
			break;
		case CUSTOM_RANGE:
			addFilterCriterion(getStartGroup(), IfStatement.Operator.DATE_MIN);
			addFilterCriterion(getEndGroup(), IfStatement.Operator.DATE_MAX);
			break;
		}

		// Returns the clause in the same extra key it was read from, and leaves the other launch
		// extras in the result intent.
		setResult(RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClause.toJsonString()));
		finish();
	}

	public void onTitlebarOnBack(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Unlike back, this reports RESULT_OK with an empty where clause, so the caller removes the
	 * filter rather than keeping the old one.
	 */
	public void onTitlebarOnClear(View view) {
		whereClause.clear();
		setResult(RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClause.toJsonString()));
		finish();
	}
}
