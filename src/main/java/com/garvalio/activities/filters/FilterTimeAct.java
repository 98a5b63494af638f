/*
 * Lets the user build a filter on a time field and hands it back to the caller as a JSON where
 * clause. onCreate reads the field and any existing clause from the launching intent, and
 * loadSelectionFromClauses maps those clauses onto one FilterTimeType preset or onto custom start
 * and end values. The flip view cycles through the presets, and each change updates selectedType
 * and rewrites the start and end control groups through applySelectedType. onTitlebarActionClick
 * turns selectedType and the group values into IfStatements; back cancels, and clear returns an
 * empty clause.
 */
package com.garvalio.activities.filters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FlipView;
import com.garvalio.common.IfStatement;
import com.garvalio.common.IfStatement.ConditionValue;
import com.garvalio.common.IfStatement.Operator;
import com.garvalio.common.IfStatement.VariableType;
import com.garvalio.common.WhereClause;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.forms.views.TimeView;

import java.util.List;

public class FilterTimeAct extends BaseFilterAct {

	/**
	 * Each constant is one flip view choice, in declaration order: the adapter indexes values()
	 * and onCreate passes ordinal() as the starting position, so reordering the constants changes
	 * both.
	 */
	private enum FilterTimeType {
		NOW			(ResourceIds.NOW, ResourceIds.NOW_help, "%T+0", null, VariableType.SUBSTITUTE),
		CUSTOM_TIME	(ResourceIds.CUSTOM_TIME, ResourceIds.CUSTOM_TIME_help, null, null, VariableType.VALUE),
		LAST_HOUR	(ResourceIds.LAST_HOUR, ResourceIds.LAST_HOUR_help, "%H-1", "%h+0", VariableType.SUBSTITUTE),
		THIS_HOUR	(ResourceIds.THIS_HOUR, ResourceIds.THIS_HOUR_help, "%H+0", "%h+1", VariableType.SUBSTITUTE),
		NEXT_HOUR	(ResourceIds.NEXT_HOUR, ResourceIds.NEXT_HOUR_help, "%H+1", "%h+2", VariableType.SUBSTITUTE),
		IS_NOT_NULL	(ResourceIds.IS_NOT_NULL, ResourceIds.IS_NOT_NULL_help, null, null, VariableType.IS_NOT_NULL),
		IS_NULL		(ResourceIds.IS_NULL, ResourceIds.IS_NULL_help, null, null, VariableType.IS_NULL),
		MORNING		(ResourceIds.MORNING, ResourceIds.MORNING_help, "0800", "1200", VariableType.FIXED_VALUE),
		AFTERNOON	(ResourceIds.AFTERNOON, ResourceIds.AFTERNOON_help, "1200", "1700", VariableType.FIXED_VALUE),
		EVENING		(ResourceIds.EVENING, ResourceIds.EVENING_help, "1700", "2200", VariableType.FIXED_VALUE),
		AM			(ResourceIds.AM, ResourceIds.AM_help, "0000", "1200", VariableType.FIXED_VALUE),
		PM			(ResourceIds.PM, ResourceIds.PM_help, "1200", "2359", VariableType.FIXED_VALUE),
		CUSTOM_RANGE(ResourceIds.CUSTOM_RANGE, ResourceIds.CUSTOM_RANGE_help, null, null, VariableType.VALUE);
		
		final int titleRes, helpRes;
		/**
		 * For SUBSTITUTE presets these are substitute expressions and for FIXED_VALUE presets
		 * strings parsed by DbFormat.parseTimeOfDay; they are null where the value comes from the
		 * controls or none is needed, and a null secondValue marks a preset stored as one clause.
		 */
		final String firstValue;
		final String secondValue;
		/**
		 * Kind of value written into each IfStatement; SUBSTITUTE and FIXED_VALUE presets carry
		 * their own strings, while the two VALUE types take theirs from the groups.
		 */
		final VariableType valueType;
		
		FilterTimeType(int titleRes,
				int helpRes,
				String firstValue,
				String secondValue,
				VariableType valueType) {
			this.titleRes = titleRes;
			this.helpRes = helpRes;
			this.firstValue = firstValue;
			this.secondValue = secondValue;
			this.valueType = valueType;
		}
		
		public int getTitleRes() {
			return titleRes;
		}
	}
	
	private FlipView typeFlipView;
	/**
	 * Drives saving, help text and which groups show; every branch of loadSelectionFromClauses
	 * sets it, which onCreate relies on when it calls ordinal().
	 */
	private FilterTimeType selectedType;
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Request codes 1 and 2 are the ones given to the start and end TimeViews in onCreate, so
		// each picked time lands in its matching group.
		if (resultCode == Activity.RESULT_OK) {
			switch (reqCode) {
				case 1:
					setTimeValue(getStartGroup(), data.getIntExtra("time.hour", -1), data.getIntExtra("time.min", -1));
					break;
				case 2:
					setTimeValue(getEndGroup(), data.getIntExtra("time.hour", -1), data.getIntExtra("time.min", -1));
					break;
			}
		}
		super.onActivityResult(reqCode, resultCode, data);
	}
	
	public void onAddVariable(View view) {
		showVariablePicker(view, EntryType.TIME);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewIds2.filter_time);
		
		// initialize common data
		Intent intent = getIntent();
		GroupContext gCtx = new GroupContext(this, intent);
		setupGroups(gCtx, (ControlGroup) findViewById(ViewIds.startContainer), (ControlGroup) findViewById(ViewIds.endContainer));
		getEndGroup().setTitle(getString(ResourceIds.filter_end_time));
		
		((TextView) findViewById(ViewIds.filter_field_name)).setText(intent.getStringExtra("com.garvalio.fieldTitle"));
		fullName = intent.getStringExtra("com.garvalio.fullname");
		formName = intent.getStringExtra("com.garvalio.form");
		fieldName = intent.getStringExtra("com.garvalio.fieldName");
		entryType = EntryFormat.valueOf(intent.getStringExtra("com.garvalio.entryType"));
		
		// setup where clause
		String clauseText = intent.getStringExtra("com.garvalio.whereclause");
		whereClause = WhereClause.parseOrEmpty(clauseText, formName, entryType);
		
		// Must run after setupGroups, because it writes into the groups, and before the flip view
		// is built, because setAdapter reads selectedType.
		loadSelectionFromClauses();
		
		// setup edit controls for specific type of data
		TimeView startField = (TimeView) getStartGroup().getObjectField();
		startField.setupListeners(this, entryType, entryType.getLowerDatePattern(), "f1", null, 1, null);
		TimeView endField = (TimeView) getEndGroup().getObjectField();
		endField.setupListeners(this, entryType, entryType.getLowerDatePattern(), "f2", null, 2, null);
		
		typeFlipView = (FlipView) findViewById(ViewIds.filter_type);
		
		FilterTypeAdapter adapter = new FilterTypeAdapter();
		int maxWidth = typeFlipView.maxItemWidth(adapter);
		typeFlipView.setAdapter(adapter, selectedType.ordinal(), maxWidth);
		typeFlipView.setOnItemChangeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FilterTimeType newType = (FilterTimeType) typeFlipView.getSelectedObject();
				// When leaving a custom type, its group values are captured before
				// applySelectedType runs, since preset types write their own values into the same
				// groups.
				if (selectedType != newType) {
					if (selectedType == FilterTimeType.CUSTOM_TIME) {
						captureViewValue(getStartGroup());
					}
					if (selectedType == FilterTimeType.CUSTOM_RANGE) {
						captureViewValue(getStartGroup());
						captureViewValue(getEndGroup());
					}
					selectedType = newType;
					applySelectedType();
				}
			}
		});
	}

	@Override
	protected Object parseValue(String str) {
		return DbFormat.parseTime(str,  null);
	}

	@Override
	protected String formatValue(Object value) {
		return DbFormat.formatHourMinute((Time) value);
	}

	@Override
	protected String formatTimestamp(Object value) {
		return entryType.formatTimeDisplay((Time) value);
	}
	
	@Override
	protected Object readViewValue(View view) {
		return ((TimeView) view).getTime();
	}

	@Override
	protected void writeViewValue(View view, Object value) {
		((TimeView) view).formatTime((Time) value, entryType);
	}

	/**
	 * Rebuilds the clause from scratch, so earlier clauses are never merged in; for example
	 * THIS_HOUR yields a TIME_MIN clause with "%H+0" and a TIME_MAX clause with "%h+1".
	 */
	public void onTitlebarActionClick(View view) {
		whereClause.clear();
		
		// store data
		switch (selectedType) {
			case IS_NOT_NULL:	
				whereClause.add(new IfStatement(Operator.ISNOTNULL, fieldName, fullName, null, VariableType.IS_NOT_NULL, entryType));
				break;
			case IS_NULL:
				whereClause.add(new IfStatement(Operator.ISNULL, fieldName, fullName, null, VariableType.IS_NULL, entryType));
				break;
			case NOW:
				whereClause.add(new IfStatement(Operator.TIME_EQUAL, fieldName, fullName, selectedType.firstValue, selectedType.valueType, entryType));
				break;
			case CUSTOM_TIME:
				addFilterCriterion(getStartGroup(), Operator.TIME_EQUAL);
				break;
			case CUSTOM_RANGE:
				addFilterCriterion(getStartGroup(), Operator.TIME_MIN);
				addFilterCriterion(getEndGroup(), Operator.TIME_MAX);
				break;
			// Covers the hour presets and the fixed day parts, each saved as a lower bound
			// followed by an upper bound.
			default:
				whereClause.add(new IfStatement(Operator.TIME_MIN, fieldName, fullName, selectedType.firstValue, selectedType.valueType, entryType));
				whereClause.add(new IfStatement(Operator.TIME_MAX, fieldName, fullName, selectedType.secondValue, selectedType.valueType, entryType));
				break;
		}
		// The JSON goes back under the same extra key onCreate reads, so reopening the screen with
		// it restores this choice.
		setResult(Activity.RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClause.toJsonString()));
		finish();
	}
	
	public void onTitlebarOnBack(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Unlike back, this returns RESULT_OK with an empty clause; reopened, that empty clause loads
	 * as NOW.
	 */
	public void onTitlebarOnClear(View view) {
		whereClause.clear();
		setResult(Activity.RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClause.toJsonString()));
		finish();
	}
	
	/**
	 * Infers the preset from the clause count: one clause may be null checks, NOW or a custom time
	 * or bound, two clauses are matched against preset pairs before falling back to a custom
	 * range, and any other count selects NOW.
	 */
	private void loadSelectionFromClauses() {
		List<IfStatement> clauses = whereClause.getActiveClauses();

		if (clauses.size() == 1) {
			IfStatement stmt = clauses.get(0);
			IfStatement.Operator op = stmt.getOperator();
			if (op == Operator.ISNULL) {
				selectedType = FilterTimeType.IS_NULL;
				applySelectedType();
				return;
			}
			
			if (op == Operator.ISNOTNULL) {
				selectedType = FilterTimeType.IS_NOT_NULL;
				applySelectedType();
				return;
			}

			if (op == Operator.TIME_EQUAL) {
				ConditionValue condValue = stmt.getValue();
				if (condValue.isSubstitute()) {
					String value = condValue.getValue();
					for(FilterTimeType type : FilterTimeType.values()) {
						// Only presets stored as a single clause can match here, which with the
						// current constants is NOW alone.
						if (type.valueType == VariableType.SUBSTITUTE && type.secondValue == null && value.equals(type.firstValue)) {
							selectedType = type;
							applySelectedType();
							return;
						}
					}
				}
				// Any other TIME_EQUAL, including a substitute that no preset matches, is shown as
				// a custom time.
				selectedType = FilterTimeType.CUSTOM_TIME;
				applyCriterion(getStartGroup(), stmt);
			} else {
				// A lone bound is shown as a range with only its own side filled; an operator
				// other than TIME_MIN or TIME_MAX fills neither group.
				selectedType = FilterTimeType.CUSTOM_RANGE;
				if (op == Operator.TIME_MIN) {
					applyCriterion(getStartGroup(), stmt);
				}
				if (op == Operator.TIME_MAX) {
					applyCriterion(getEndGroup(), stmt);
				}
			}
			// Only help and titles are refreshed here, since the group already holds what
			// applyCriterion took from the clause.
			updateHelpAndTitles();
		} else if (clauses.size() == 2) {
			// first - check is pair matches one of existing pairs
			ConditionValue firstCond = clauses.get(0).getValue();
			ConditionValue secondCond = clauses.get(1).getValue();
			if (firstCond.isSubstitute() && secondCond.isSubstitute()) {
				String firstVal = firstCond.getValue();
				String secondVal = secondCond.getValue();
				for(FilterTimeType type : FilterTimeType.values()) {
					if (type.valueType != VariableType.SUBSTITUTE)
						continue;
					
					// The pair matches in either order, so clauses [TIME_MAX "%h+1", TIME_MIN
					// "%H+0"] still select THIS_HOUR.
					if ((firstVal.equals(type.firstValue) && secondVal.equals(type.secondValue)) || 
						(secondVal.equals(type.firstValue) && firstVal.equals(type.secondValue))) {
						selectedType = type;
						applySelectedType();
						return;
					}
				}
			}
			// Fixed-value presets are matched the same way; for example "1200" and "1700" in
			// either order select AFTERNOON.
			if (firstCond.isFixedValue() && secondCond.isFixedValue()) {
				String firstVal = firstCond.getValue();
				String secondVal = secondCond.getValue();
				for(FilterTimeType type : FilterTimeType.values()) {
					if (type.valueType != VariableType.FIXED_VALUE)
						continue;
					
					if ((firstVal.equals(type.firstValue) && secondVal.equals(type.secondValue)) || 
						(secondVal.equals(type.firstValue) && firstVal.equals(type.secondValue))) {
						selectedType = type;
						applySelectedType();
						return;
					}
				}
			}
			
			// second try set data from clauses
			selectedType = FilterTimeType.CUSTOM_RANGE;
			// The fallback fills start from the first clause and end from the second, unless the
			// first is an upper bound and the second a lower bound.
			int startIdx = (clauses.get(0).getOperator() == Operator.TIME_MAX
					&& clauses.get(1).getOperator() == Operator.TIME_MIN) ? 1 : 0;
			// With clauses [TIME_MAX a, TIME_MIN b], startIdx is 1, so the start group shows b and
			// the end group shows a.
			applyCriterion(getStartGroup(), clauses.get(startIdx));
			applyCriterion(getEndGroup(), clauses.get(1 - startIdx));
			
			updateHelpAndTitles();
		} else {
			// default state
			selectedType = FilterTimeType.NOW;
			applySelectedType();
		}
	}

	/**
	 * Stores a picked hour and minute as a VALUE; if DbFormat.setTimeOfDay returns null, the group
	 * is left unchanged.
	 */
	private void setTimeValue(ControlGroup group, int hour, int minute) {
		Time time = DbFormat.setTimeOfDay(null, hour, minute);
		if (time != null)
			setGroupValue(group, VariableType.VALUE, time);
	}

	/**
	 * Turns a preset string into a group value by its kind: fixed strings become a time of day,
	 * substitutes go through IfStatement.parseTime, and null checks store no value.
	 */
	private void applyFormatValue(ControlGroup group, VariableType type, String value) {
		switch(type) {
			case FIXED_VALUE:
				setGroupValue(group, type, DbFormat.parseTimeOfDay(value, null));
				break;
			case IS_NOT_NULL:
			case IS_NULL:
				setGroupValue(group, type, null);
				break;
			case SUBSTITUTE:
				setGroupValue(group, type, IfStatement.parseTime(value));
				break;
			case GROUP_VAR:
			case VALUE:
				// applySelectedType handles both VALUE presets without calling this method, so
				// reaching this case means a caller passed a kind it does not support.
				throw new IllegalArgumentException("FilterTimeAct.setEditFromFormat " + type.name());
		}
	}

	/**
	 * Writes the preset's values into the groups; the custom types instead reread what each group
	 * currently holds and reselect it.
	 */
	private void applySelectedType() {
		switch (selectedType) {
			case NOW:
			case IS_NOT_NULL:
			case IS_NULL:
				// Only the start group is written, since these presets use a single value and
				// updateHelpAndTitles hides the end group.
				applyFormatValue(getStartGroup(), selectedType.valueType, selectedType.firstValue);
				break;
			case CUSTOM_TIME:
				setGroupSelection(getStartGroup(), getStartGroup().readValue(entryType));
				break;
			case CUSTOM_RANGE:
				setGroupSelection(getStartGroup(), getStartGroup().readValue(entryType));
				setGroupSelection(getEndGroup(), getEndGroup().readValue(entryType));
				break;
			default:
				applyFormatValue(getStartGroup(), selectedType.valueType, selectedType.firstValue);
				applyFormatValue(getEndGroup(), selectedType.valueType, selectedType.secondValue);
				break;
		}
		updateHelpAndTitles();
	}

	/**
	 * Shows the preset's help as HTML and hides the end group for the four single-value presets;
	 * every range preset, including each handled by default, shows both groups.
	 */
	private void updateHelpAndTitles() {
		((TextView) findViewById(ViewIds.help)).setText(Html.fromHtml(getString(selectedType.helpRes)));
		switch(selectedType) {
		case IS_NOT_NULL:
		case IS_NULL:
			getStartGroup().setTitle(getString(ResourceIds.filter_exact_time));
			getEndGroup().setContainerVisibility(View.GONE);
			break;
		case NOW:
		case CUSTOM_TIME:
			getStartGroup().setTitle(getString(ResourceIds.filter_exact_time));
			getEndGroup().setContainerVisibility(View.GONE);
			break;
		case CUSTOM_RANGE:
		default:
			getStartGroup().setTitle(getString(ResourceIds.filter_start_time));
			getEndGroup().setContainerVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Feeds the flip view straight from FilterTimeType.values(), so an index equals a constant's
	 * ordinal.
	 */
	public class FilterTypeAdapter extends FlipView.ItemAdapter {

		@Override
		public String getItemText(int index) {
			return getString(FilterTimeType.values()[index].getTitleRes());
		}

		@Override
		public int nextIndex(int index) {
			// Stepping wraps around: with 13 constants, nextIndex(12) returns 0 and
			// previousIndex(0) returns 12.
			if (++index == FilterTimeType.values().length)
				return 0;
			return index;
		}

		@Override
		public Object getItem(int index) {
			return FilterTimeType.values()[index];
		}

		@Override
		public int previousIndex(int index) {
			if (--index < 0)
				return FilterTimeType.values().length - 1;
			return index;
		}
	}
}
