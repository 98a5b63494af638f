/*
 * Edits a timestamp condition by letting the user flip through presets, a single custom timestamp,
 * a custom range, or null checks, each held as a TimestampOption. onCreate reads the intent and
 * sets up the two timestamp views, then loadFilter turns the incoming clause into selectedOption
 * and group values before the flip view and week list are wired. applySelectedOption fills the
 * groups for the current option and updateViewState shows or hides controls and help. Saving
 * rebuilds whereClause from selectedOption and the groups, and the week list swaps which
 * week-based presets the flip view offers.
 */
package com.garvalio.activities.filters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FlipView;
import com.garvalio.common.IfStatement;
import com.garvalio.common.WhereClause;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.forms.views.TimestampView;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter editor for a timestamp field. It turns the chosen option into a where clause returned as
 * JSON under "com.garvalio.whereclause", and on open maps an existing clause back to an option.
 */
public class FilterTimestampAct extends BaseFilterAct {

    /**
     * Current option; drives the view state, the flip view's start position and the clause built
     * on save.
     */
    private TimestampOption selectedOption;

    private FlipView typeFlipView;
    private FilterOptionAdapter optionAdapter;

    /**
     * Each preset carries start and end substitution patterns used as the min and max bounds.
     * Custom and null-check options have null patterns and take their values from the groups or
     * carry none at all.
     */
    private enum TimestampOption {
        LAST_HOUR(ResourceIds.LAST_HOUR, ResourceIds.LAST_HOUR_help, "%H-1", "%h+0", IfStatement.VariableType.SUBSTITUTE, -1),
        THIS_HOUR(ResourceIds.THIS_HOUR, ResourceIds.THIS_HOUR_help, "%H+0", "%h+1", IfStatement.VariableType.SUBSTITUTE, -1),
        NEXT_HOUR(ResourceIds.NEXT_HOUR, ResourceIds.NEXT_HOUR_help, "%H+1", "%h+2", IfStatement.VariableType.SUBSTITUTE, -1),
        YESTERDAY(ResourceIds.YESTERDAY, ResourceIds.YESTERDAY_help, "%D-1", "%d-1", IfStatement.VariableType.SUBSTITUTE, -1),
        TODAY(ResourceIds.TODAY, ResourceIds.TODAY_help, "%D+0", "%d+0", IfStatement.VariableType.SUBSTITUTE, -1),
        TOMORROW(ResourceIds.TOMORROW, ResourceIds.TOMORROW_help, "%D+1", "%d+1", IfStatement.VariableType.SUBSTITUTE, -1),
        CUSTOM_TIMESTAMP(ResourceIds.CUSTOM_TIMESTAMP, ResourceIds.CUSTOM_TIMESTAMP_FIXED_help, null, null, IfStatement.VariableType.VALUE, -1),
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
        IS_NOT_NULL(ResourceIds.IS_NOT_NULL, ResourceIds.IS_NOT_NULL_help, null, null, IfStatement.VariableType.IS_NOT_NULL, -1),
        IS_NULL(ResourceIds.IS_NULL, ResourceIds.IS_NULL_help, null, null, IfStatement.VariableType.IS_NULL, -1),
        CUSTOM_RANGE(ResourceIds.CUSTOM_RANGE, ResourceIds.CUSTOM_TIMESTAMP_RANGE_help, null, null, IfStatement.VariableType.VALUE, -1);

        /**
         * weekStartDay matches an index of the start-of-week list built in onCreate (0, 1 or 2),
         * since that index is passed straight to setWeekStart and selectIndex.
         */
        final int titleRes;
        final int helpRes;
        final String startPattern;
        final String endPattern;
        final IfStatement.VariableType valueKind;
        // -1 for options that do not depend on the start of week
        final int weekStartDay;

        TimestampOption(int titleRes, int helpRes, String fromVal, String toVal, IfStatement.VariableType valueKind, int weekStartDay) {
            this.titleRes = titleRes;
            this.helpRes = helpRes;
            this.startPattern = fromVal;
            this.endPattern = toVal;
            this.weekStartDay = weekStartDay;
            this.valueKind = valueKind;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    /**
     * Backs the flip view with the options valid for the current week start: every option with
     * weekStartDay -1 plus the three of the chosen week. Of the 24 options, 15 are
     * week-independent, so for week start 0, 1 or 2 the list holds 18 entries.
     */
    public class FilterOptionAdapter extends FlipView.ItemAdapter {

        ArrayList<TimestampOption> options = new ArrayList<>();
        private int weekStart;

        @Override
        public String getItemText(int index) {
            return getString(options.get(index).getTitleRes());
        }

        /**
         * Wraps around: with 18 entries, index 17 steps to 0.
         */
        @Override
        public int nextIndex(int index) {
            index++;
            if (index == options.size())
                index = 0;
            return index;
        }

        /**
         * Wraps the other way: 0 steps to the last index, 17 for 18 entries.
         */
        @Override
        public int previousIndex(int index) {
            index--;
            if (index < 0)
                index = options.size() - 1;
            return index;
        }

        @Override
        public TimestampOption getItem(int index) {
            return options.get(index);
        }

        /**
         * Compares by identity; an option not in the current list maps to 0, the first entry.
         */
        public int indexOf(TimestampOption ins) {
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i) == ins)
                    return i;
            }
            return 0;
        }

        public int getWeekStart() {
            return weekStart;
        }

        /**
         * Rebuilds the list in enum order, so the week block sits at the same positions for every
         * week start and only its three options change.
         */
        public void setWeekStart(int weekStart) {
            this.weekStart = weekStart;
            options.clear();
            for (TimestampOption opt : TimestampOption.values()) {
                if (opt.weekStartDay == -1 || opt.weekStartDay == weekStart)
                    options.add(opt);
            }
        }
    }

    /**
     * Maps the incoming clause back to an option and fills the groups. One active clause is read
     * as a null check, a single timestamp or a one-sided range and two as a range; none, or three
     * or more, fall back to TODAY. Needs the groups, entryType and whereClause from onCreate.
     */
    private void loadFilter() {
        // Only active clauses count, so the branch taken depends on how many getActiveClauses
        // returns.
        List<IfStatement> activeClauses = whereClause.getActiveClauses();
        if (activeClauses.size() == 1) {
            IfStatement ifVal = activeClauses.get(0);
            IfStatement.Operator op = ifVal.getOperator();
            if (op == IfStatement.Operator.ISNULL) {
                selectedOption = TimestampOption.IS_NULL;
                applySelectedOption();
            } else if (op == IfStatement.Operator.ISNOTNULL) {
                selectedOption = TimestampOption.IS_NOT_NULL;
                applySelectedOption();
            } else if (op == IfStatement.Operator.TIMESTAMP_EQUAL) {
                IfStatement.ConditionValue cv = ifVal.getValue();
                // A substitute value is matched against options with only a start pattern; when
                // none matches, the clause is shown as a custom timestamp in the start group.
                if (cv.isSubstitute()) {
                    String subFixed = cv.getValue();
                    for (TimestampOption o : TimestampOption.values()) {
                        if (o.endPattern == null && subFixed.equals(o.startPattern)) {
                            selectedOption = o;
                            applySelectedOption();
                            return;
                        }
                    }
                }
                selectedOption = TimestampOption.CUSTOM_TIMESTAMP;
                applyCriterion(getStartGroup(), ifVal);
            } else {
                // Any other single operator is a one-sided range: a TIMESTAMP_MAX clause fills the
                // end group, anything else the start group, and the other group keeps its state.
                // This reads back a range saved with one bound empty.
                selectedOption = TimestampOption.CUSTOM_RANGE;
                applyCriterion(op == IfStatement.Operator.TIMESTAMP_MAX ? getEndGroup() : getStartGroup(), ifVal);
            }
            // Custom options skip applySelectedOption; the groups already hold the clause values
            // set by applyCriterion.
            updateViewState();
            return;
        }

        if (activeClauses.size() == 2) {

            IfStatement.ConditionValue val1 = activeClauses.get(0).getValue();
            IfStatement.ConditionValue val2 = activeClauses.get(1).getValue();

            // Substitute pairs are matched to a preset in either order, start-then-end or
            // end-then-start. For a week preset the adapter is switched to that week start first,
            // so the option is in its list when the flip view later looks it up with indexOf.
            if (val1.isSubstitute() && val2.isSubstitute()) {
                String subFrom = val1.getValue();
                String subTo = val2.getValue();
                for (TimestampOption o : TimestampOption.values()) {
                    if (o.valueKind == IfStatement.VariableType.SUBSTITUTE) {
                        if ((subFrom.equals(o.startPattern) && subTo.equals(o.endPattern))) {
                            selectedOption = o;
                            int week = o.weekStartDay;
                            if (week != -1)
                                optionAdapter.setWeekStart(week);
                            applySelectedOption();
                            return;
                        } else if ((subTo.equals(o.startPattern) && subFrom.equals(o.endPattern))) {
                            selectedOption = o;
                            int week = o.weekStartDay;
                            if (week != -1)
                                optionAdapter.setWeekStart(week);
                            applySelectedOption();
                            return;
                        }
                    }
                }
            }

            if (val1.isFixedValue() && val2.isFixedValue()) {
                String subFrom = val1.getValue();
                String subTo = val2.getValue();
                for (TimestampOption o : TimestampOption.values()) {
                    if (o.valueKind == IfStatement.VariableType.FIXED_VALUE) {
                        if ((subFrom.equals(o.startPattern) && subTo.equals(o.endPattern))) {
                            selectedOption = o;
                            int week = o.weekStartDay;
                            if (week != -1)
                                optionAdapter.setWeekStart(week);
                            applySelectedOption();
                            return;
                        } else if ((subTo.equals(o.startPattern) && subFrom.equals(o.endPattern))) {
                            selectedOption = o;
                            int week = o.weekStartDay;
                            if (week != -1)
                                optionAdapter.setWeekStart(week);
                            applySelectedOption();
                            return;
                        }
                    }
                }
            }

            // Two clauses matching no preset become a custom range, the first clause in the start
            // group and the second in the end group, unless they are stored max-then-min.
            selectedOption = TimestampOption.CUSTOM_RANGE;
            // Example: clauses stored as [TIMESTAMP_MAX, TIMESTAMP_MIN] give startIdx 1, so the
            // MIN clause fills the start group and the MAX clause the end group; any other pair
            // gives 0.
            int startIdx = (activeClauses.get(0).getOperator() == IfStatement.Operator.TIMESTAMP_MAX
                    && activeClauses.get(1).getOperator() == IfStatement.Operator.TIMESTAMP_MIN) ? 1 : 0;
            applyCriterion(getStartGroup(), activeClauses.get(startIdx));
            applyCriterion(getEndGroup(), activeClauses.get(1 - startIdx));
            updateViewState();
            return;
        }

        // no usable clauses: default to today
        selectedOption = TimestampOption.TODAY;
        applySelectedOption();
    }

    /**
     * A substitute pattern is turned into epoch seconds by IfStatement.toEpochSeconds so the group
     * shows a concrete time for the preset; other kinds, such as the null checks, clear the group
     * value.
     */
    private void applyGroupValue(ControlGroup group, IfStatement.VariableType type, String pattern) {
        if (type == IfStatement.VariableType.SUBSTITUTE) {
            setGroupValue(group, type, IfStatement.toEpochSeconds(pattern));
        } else {
            setGroupValue(group, type, null);
        }
    }

    /**
     * Fills the groups for selectedOption and then refreshes the view. The custom options read the
     * groups' current values and apply them again, so values captured before switching away come
     * back.
     */
    private void applySelectedOption() {

        switch (selectedOption) {
            case IS_NULL:
            case IS_NOT_NULL:
                applyGroupValue(getStartGroup(), selectedOption.valueKind, selectedOption.startPattern);
                break;
            case CUSTOM_TIMESTAMP: {
                Object startValue = getStartGroup().readValue(entryType);
                setGroupSelection(getStartGroup(), startValue);
            }
            break;
            case CUSTOM_RANGE: {
                Object startValue = getStartGroup().readValue(entryType);
                setGroupSelection(getStartGroup(), startValue);
                Object endValue = getEndGroup().readValue(entryType);
                setGroupSelection(getEndGroup(), endValue);
            }
            break;
            case LAST_WEEK_SS:
            case THIS_WEEK_SS:
            case NEXT_WEEK_SS:
            case LAST_WEEK_MS:
            case THIS_WEEK_MS:
            case NEXT_WEEK_MS:
            case LAST_WEEK_MF:
            case THIS_WEEK_MF:
            case NEXT_WEEK_MF: {
                applyGroupValue(getStartGroup(), selectedOption.valueKind, selectedOption.startPattern);
                applyGroupValue(getEndGroup(), selectedOption.valueKind, selectedOption.endPattern);
                // weekStartDay doubles as the list index, so the list follows a loaded or picked
                // week preset.
                ListBox sows = findViewById(ViewIds.startOfWeek);
                sows.selectIndex(selectedOption.weekStartDay);
            }
            break;
            default:
                applyGroupValue(getStartGroup(), selectedOption.valueKind, selectedOption.startPattern);
                applyGroupValue(getEndGroup(), selectedOption.valueKind, selectedOption.endPattern);
        }

        updateViewState();
    }

    private void updateViewState() {

        // Help resources are HTML and are rendered with Html.fromHtml.
        TextView txtNotes = findViewById(ViewIds.help);
        txtNotes.setText(Html.fromHtml(getString(selectedOption.helpRes)));

        // The end group and the start-of-week list are only shown for options that use them; the
        // start group is titled exact for single-value options and start otherwise.
        switch (selectedOption) {
            case IS_NULL:
            case IS_NOT_NULL:
                getStartGroup().setTitle(getString(ResourceIds.filter_exact));
                getEndGroup().setContainerVisibility(View.GONE);
                findViewById(ViewIds.startOfWeek).setVisibility(View.GONE);
                break;
            case CUSTOM_TIMESTAMP:
                getStartGroup().setTitle(getString(ResourceIds.filter_exact));
                getEndGroup().setContainerVisibility(View.GONE);
                findViewById(ViewIds.startOfWeek).setVisibility(View.GONE);
                break;
            case CUSTOM_RANGE:
                getStartGroup().setTitle(getString(ResourceIds.filter_start));
                getEndGroup().setContainerVisibility(View.VISIBLE);
                findViewById(ViewIds.startOfWeek).setVisibility(View.GONE);
                break;
            case LAST_WEEK_SS:
            case THIS_WEEK_SS:
            case NEXT_WEEK_SS:
            case LAST_WEEK_MS:
            case THIS_WEEK_MS:
            case NEXT_WEEK_MS:
            case LAST_WEEK_MF:
            case THIS_WEEK_MF:
            case NEXT_WEEK_MF:
                getStartGroup().setTitle(getString(ResourceIds.filter_start));
                getEndGroup().setContainerVisibility(View.VISIBLE);
                findViewById(ViewIds.startOfWeek).setVisibility(View.VISIBLE);
                break;
            default:
                getStartGroup().setTitle(getString(ResourceIds.filter_start));
                getEndGroup().setContainerVisibility(View.VISIBLE);
                findViewById(ViewIds.startOfWeek).setVisibility(View.GONE);
        }
    }

    /**
     * Stored timestamps are long strings read with DbFormat; formatValue and formatTimestamp cast
     * to Long, so literal group values must be Long here.
     */
    @Override
    protected Object parseValue(String s) {
        return DbFormat.parseLong(s);
    }

    @Override
    protected String formatValue(Object value) {
        return DbFormat.longToString((Long) value);
    }

    @Override
    protected String formatTimestamp(Object value) {
        return entryType.formatTimestamp((Long) value);
    }

    @Override
    protected Object readViewValue(View obj) {
        return ((TimestampView) obj).getValue();
    }

    @Override
    protected void writeViewValue(View obj, Object value) {
        ((TimestampView) obj).setEditsFromTimestamp((Long) value);
    }

    /**
     * Date and time picker results come back under request codes 1 and 3 for the start view and 2
     * and 4 for the end view, as passed to setup in onCreate. Missing extras arrive as -1. Every
     * result is also passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // request codes as passed to the timestamp views in onCreate
            switch (requestCode) {
                case 1: {
                    TimestampView localCard = (TimestampView) getStartGroup().getObjectField();
                    localCard.setDate(data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1), data.getIntExtra("calendar.day", -1));
                }
                break;
                case 3: {
                    TimestampView localCard = (TimestampView) getStartGroup().getObjectField();
                    localCard.setTime(data.getIntExtra("time.hour", -1), data.getIntExtra("time.min", -1));
                }
                break;

                case 2: {
                    TimestampView localCard = (TimestampView) getEndGroup().getObjectField();
                    localCard.setDate(data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1), data.getIntExtra("calendar.day", -1));
                }
                break;
                case 4: {
                    TimestampView localCard = (TimestampView) getEndGroup().getObjectField();
                    localCard.setTime(data.getIntExtra("time.hour", -1), data.getIntExtra("time.min", -1));
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the variable picker for the group whose button was tapped, with TIMESTAMP as the type
     * each chosen variable is checked against.
     */
    public void onAddVariable(View v) {
        showVariablePicker(v, EntryType.TIMESTAMP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.filter_timestamp);

        Intent intent = getIntent();

        // Groups must be set up before anything below reads getStartGroup or getEndGroup.
        GroupContext gctx = new GroupContext(this, intent);
        setupGroups(gctx, findViewById(ViewIds.startContainer), findViewById(ViewIds.endContainer));
        getEndGroup().setTitle(getString(ResourceIds.filter_end));

        TextView tvFieldTitle = findViewById(ViewIds.filter_field_name);
        tvFieldTitle.setText(intent.getStringExtra("com.garvalio.fieldTitle"));

        // The adapter gets week start 0 before loadFilter, which may switch it to a loaded week
        // preset's start.
        optionAdapter = new FilterOptionAdapter();
        optionAdapter.setWeekStart(0);
        fullName = intent.getStringExtra("com.garvalio.fullname");
        formName = intent.getStringExtra("com.garvalio.form");
        fieldName = intent.getStringExtra("com.garvalio.fieldName");
        entryType = EntryFormat.valueOf(intent.getStringExtra("com.garvalio.entryType"));

        // loadFilter below reads this clause, so it has to be parsed first.
        whereClause = WhereClause.parseOrEmpty(intent.getStringExtra("com.garvalio.whereclause"), formName, entryType);

        TimestampView cardStart = (TimestampView) getStartGroup().getObjectField();
        cardStart.setFormat(entryType, false);
        // The numbers 1, 3 and 2, 4 are the request codes handled in onActivityResult for the
        // start and end views.
        cardStart.setup(this, entryType, "f1", null, 1, 3, null);

        TimestampView cardEnd = (TimestampView) getEndGroup().getObjectField();
        cardEnd.setFormat(entryType, false);
        cardEnd.setup(this, entryType, "f2", null, 2, 4, null);

        // Sets selectedOption, which the flip view needs for its starting index below.
        loadFilter();

        typeFlipView = findViewById(ViewIds.filter_type);
        typeFlipView.setAdapter(optionAdapter, optionAdapter.indexOf(selectedOption), typeFlipView.maxItemWidth(optionAdapter));
        typeFlipView.setOnItemChangeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimestampOption selectedObject = (TimestampOption) typeFlipView.getSelectedObject();
                // Before leaving a custom option, typed values are captured into the group state
                // so applySelectedOption finds them again if the user flips back.
                if (selectedOption != selectedObject) {
                    if (selectedOption == TimestampOption.CUSTOM_TIMESTAMP)
                        captureViewValue(getStartGroup());
                    if (selectedOption == TimestampOption.CUSTOM_RANGE) {
                        captureViewValue(getStartGroup());
                        captureViewValue(getEndGroup());
                    }
                    selectedOption = selectedObject;
                    applySelectedOption();
                }
            }
        });

        // The three entries are in the order of weekStartDay values 0, 1 and 2.
        ListBox sows = findViewById(ViewIds.startOfWeek);
        ArrayList<ListBoxObjectItem<String>> weekStarts = new ArrayList<>();
        weekStarts.add(new ListBoxObjectItem<>(null, "Week: Sunday to Saturday", false, false));
        weekStarts.add(new ListBoxObjectItem<>(null, "Week: Monday to Sunday", false, false));
        weekStarts.add(new ListBoxObjectItem<>(null, "Week: Monday to Friday", false, false));
        sows.setValues(weekStarts);
        sows.selectIndex(optionAdapter.getWeekStart());
        sows.setOnItemSelectedListener(new ListBox.ItemSelectionListener<ListBoxObjectItem<String>>() {
            @Override
            public void onItemSelected(View v, int index, ListBoxObjectItem<String> item) {
                // The list is rebuilt, so the option is read again at the flip view's current
                // position: position 8 holds THIS_WEEK_SS for start 0 and THIS_WEEK_MS for start
                // 1, while options outside the week block keep their positions.
                optionAdapter.setWeekStart(index);
                selectedOption = optionAdapter.getItem(typeFlipView.getSelected());
                applySelectedOption();
            }

            @Override
            public boolean onItemSelectable(View v, int index, ListBoxObjectItem<String> item) {
                return true;
            }
        });
    }

    /**
     * Builds the clause from scratch for the current option and returns it in the launching
     * intent. Custom options add a bound only for a group holding a value, so a range with one
     * empty side saves a single clause and an empty custom timestamp saves none. Presets store
     * their substitution patterns as SUBSTITUTE values, not resolved times.
     */
    public void onTitlebarActionClick(View v) {
        whereClause.clear();
        switch (selectedOption) {
            case IS_NULL:
                whereClause.add(new IfStatement(IfStatement.Operator.ISNULL, fieldName, fullName, null, IfStatement.VariableType.IS_NULL, entryType));
                break;
            case IS_NOT_NULL:
                whereClause.add(new IfStatement(IfStatement.Operator.ISNOTNULL, fieldName, fullName, null, IfStatement.VariableType.IS_NOT_NULL, entryType));
                break;
            case CUSTOM_TIMESTAMP:
                addFilterCriterion(getStartGroup(), IfStatement.Operator.TIMESTAMP_EQUAL);
                break;
            case CUSTOM_RANGE:
                addFilterCriterion(getStartGroup(), IfStatement.Operator.TIMESTAMP_MIN);
                addFilterCriterion(getEndGroup(), IfStatement.Operator.TIMESTAMP_MAX);
                break;
            case LAST_WEEK_SS:
            case THIS_WEEK_SS:
            case NEXT_WEEK_SS:
            case LAST_WEEK_MS:
            case THIS_WEEK_MS:
            case NEXT_WEEK_MS:
            case LAST_WEEK_MF:
            case THIS_WEEK_MF:
            case NEXT_WEEK_MF:
            default:
                whereClause.add(new IfStatement(IfStatement.Operator.TIMESTAMP_MIN, fieldName, fullName, selectedOption.startPattern, selectedOption.valueKind, entryType));
                whereClause.add(new IfStatement(IfStatement.Operator.TIMESTAMP_MAX, fieldName, fullName, selectedOption.endPattern, selectedOption.valueKind, entryType));
        }
        setResult(Activity.RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClause.toJsonString()));
        finish();
    }

    public void onTitlebarOnBack(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Returns RESULT_OK with an emptied clause, unlike back, which returns RESULT_CANCELED with no
     * data.
     */
    public void onTitlebarOnClear(View v) {
        whereClause.clear();
        setResult(Activity.RESULT_OK, getIntent().putExtra("com.garvalio.whereclause", whereClause.toJsonString()));
        finish();
    }
}
