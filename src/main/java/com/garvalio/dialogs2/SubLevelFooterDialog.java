/*
 * Edits which aggregates a report column shows at sub levels and in its footer, using two sets of
 * checkboxes. The constructor shows only the checkboxes for the column's supported aggregate
 * types. It pre-checks them from the column's form flags (level) and report flags (footer), then
 * registers the dialog as their click listener. Each click writes the box's state straight back
 * into the column through setFormFlag or setReportFlag, so the column changes in place as the user
 * taps. The same column goes to LevelChangeListener when the action button, the back key or a
 * touch outside ends the dialog.
 */
package com.garvalio.dialogs2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.report.AggregateType;
import com.garvalio.report.ReportColumn;

import java.util.List;

/**
 *
 * Presents the sub level and footer aggregate options of a report column
 *
 */
public class SubLevelFooterDialog extends Dialog implements View.OnClickListener {

    /**
     * The column being edited. onClick changes it, and it is passed back to the listener.
     */
    private ReportColumn dataModel;
    private LevelChangeListener listener;

    // map view ids for both the section show in and column type
    private static class LevelOption
    {
        /**
         * Pairs a checkbox id with the aggregate type that the box toggles.
         */
        private LevelOption(int viewId, AggregateType columnType)
        {
            this.viewId = viewId;
            this.columnType = columnType;
        }

        int viewId;
        AggregateType columnType;
    }


    /**
     * Maps level checkboxes to types. Both level_total and level_count_rows map to TOTAL; which
     * one is visible depends on the column's section, so either box toggles the same form flag.
     */
    private static final LevelOption[] levelOptions = new LevelOption[]
            {
                    new LevelOption(ViewIds.level_total, AggregateType.TOTAL),
                    new LevelOption(ViewIds.level_avg, AggregateType.AVERAGE), new LevelOption(ViewIds.level_max, AggregateType.MAX),
                    new LevelOption(ViewIds.level_min, AggregateType.MIN), new LevelOption(ViewIds.level_count_rows, AggregateType.TOTAL),
                    new LevelOption(ViewIds.level_count_values, AggregateType.VALUE_COUNT),
                    new LevelOption(ViewIds.level_count_checked, AggregateType.CHECKED),
                    new LevelOption(ViewIds.level_count_not_checked, AggregateType.NOT_CHECKED)
            };

    /**
     * Gives the same mapping for the footer checkboxes, which toggle report flags instead.
     */
    private static final LevelOption[] footerOptions = new LevelOption[]
            {
                    new LevelOption(ViewIds.footer_total, AggregateType.TOTAL),
                    new LevelOption(ViewIds.footer_avg, AggregateType.AVERAGE), new LevelOption(ViewIds.footer_max, AggregateType.MAX),
                    new LevelOption(ViewIds.footer_min, AggregateType.MIN), new LevelOption(ViewIds.footer_count_rows, AggregateType.TOTAL),
                    new LevelOption(ViewIds.footer_count_values, AggregateType.VALUE_COUNT),
                    new LevelOption(ViewIds.footer_count_checked, AggregateType.CHECKED),
                    new LevelOption(ViewIds.footer_count_not_checked, AggregateType.NOT_CHECKED)
            };

    public interface LevelChangeListener
    {
        /**
         * Receives the edited column, which is unchanged if no box was clicked.
         */
        void onLevelChanged(ReportColumn column);
    }


    public SubLevelFooterDialog(Activity context, ReportColumn column, int topOffset, LevelChangeListener listener)
    {
        super(context, StyleIds.CustomDlgNoDim);
        setContentView(ViewIds2.dlg_sub_level_footer);

        // Touching outside cancels the dialog, which notifies the listener through the cancel
        // listener below.
        setCanceledOnTouchOutside(true);

        setOnCancelListener(new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Reads the dataModel field when it fires. That field is set further down in this
                // constructor, before the dialog can receive input.
                listener.onLevelChanged(dataModel);
            }
        });

        findViewById(ViewIds.action).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reports the column and then dismisses. dismiss does not run the cancel listener,
                // so the listener is told once.
                listener.onLevelChanged(dataModel);
                dismiss();
            }
        });

        // Shows at top of screen
        getWindow().setGravity(Gravity.TOP);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // With TOP gravity, lp.y is the caller-supplied pixel offset from the top of the screen.
        lp.y = topOffset;
        getWindow().setAttributes(lp);

        this.dataModel = column;
        this.listener = listener;

        // based on types supported, show the ones we will use

        AggregateType[] columnTypes = column.getFlagValues();

        // Only types in the column's supported list get visible checkboxes, and a type with no
        // case here is skipped. For TOTAL, a BREAK section shows the count-rows boxes instead of
        // the total boxes. Example: a BREAK column supporting TOTAL and MAX shows the level and
        // footer count-rows and max boxes.
        for (AggregateType t : columnTypes)
        {
            switch (t)
            {
                case TOTAL:
                    if (dataModel.getSection() == ReportColumn.SectionType.BREAK)
                    {
                        showView(ViewIds.level_count_rows);
                        showView(ViewIds.footer_count_rows);
                    }
                    else
                    {
                        showView(ViewIds.level_total);
                        showView(ViewIds.footer_total);
                    }
                    break;
                case AVERAGE:
                    showView(ViewIds.level_avg);
                    showView(ViewIds.footer_avg);
                    break;

                case MAX:
                    showView(ViewIds.level_max);
                    showView(ViewIds.footer_max);
                    break;

                case MIN:
                    showView(ViewIds.level_min);
                    showView(ViewIds.footer_min);
                    break;

                case VALUE_COUNT:
                    showView(ViewIds.level_count_values);
                    showView(ViewIds.footer_count_values);
                    break;

                case CHECKED:
                    showView(ViewIds.level_count_checked);
                    showView(ViewIds.footer_count_checked);
                    break;

                case NOT_CHECKED:
                    showView(ViewIds.level_count_not_checked);
                    showView(ViewIds.footer_count_not_checked);
                    break;
            }
        }

        // get any form flags and check corresponding checkboxes
        List<AggregateType> formFlags = column.getFormFlags();

        // A null list leaves nothing pre-checked. Form flags map to the level checkboxes, with the
        // same BREAK rule for TOTAL.
        if (formFlags != null)
        {
            for (AggregateType t : formFlags)
            {
                switch (t)
                {
                    case TOTAL:
                        if (dataModel.getSection() == ReportColumn.SectionType.BREAK)
                            checkView(ViewIds.level_count_rows);
                        else
                            checkView(ViewIds.level_total);
                        break;
                    case AVERAGE:
                        checkView(ViewIds.level_avg);
                        break;
                    case MAX:
                        checkView(ViewIds.level_max);
                        break;
                    case MIN:
                        checkView(ViewIds.level_min);
                        break;
                    case VALUE_COUNT:
                        checkView(ViewIds.level_count_values);
                        break;
                    case CHECKED:
                        checkView(ViewIds.level_count_checked);
                        break;
                    case NOT_CHECKED:
                        checkView(ViewIds.level_count_not_checked);
                        break;
                }
            }
        }

        // get any report flags and check corresponding checkboxes
        List<AggregateType> reportFlags = column.getReportFlags();

        // Report flags map to the footer checkboxes, with the same BREAK rule for TOTAL.
        if (reportFlags != null)
        {
            for (AggregateType t : reportFlags)
            {
                switch (t)
                {
                    case TOTAL:
                        if (dataModel.getSection() == ReportColumn.SectionType.BREAK)
                            checkView(ViewIds.footer_count_rows);
                        else
                            checkView(ViewIds.footer_total);
                        break;
                    case AVERAGE:
                        checkView(ViewIds.footer_avg);
                        break;
                    case MAX:
                        checkView(ViewIds.footer_max);
                        break;
                    case MIN:
                        checkView(ViewIds.footer_min);
                        break;
                    case VALUE_COUNT:
                        checkView(ViewIds.footer_count_values);
                        break;
                    case CHECKED:
                        checkView(ViewIds.footer_count_checked);
                        break;
                    case NOT_CHECKED:
                        checkView(ViewIds.footer_count_not_checked);
                        break;
                }
            }
        }


        // add click listeners so we can see when items were checked
        for (LevelOption levelOption : levelOptions)
            findViewById(levelOption.viewId).setOnClickListener(this);

        // The listeners are added after pre-checking, and setChecked does not fire click
        // listeners, so the pre-checks are not written back into the column. Every box in both
        // tables gets the listener, whether visible or not.
        for (LevelOption footerOption : footerOptions)
            findViewById(footerOption.viewId).setOnClickListener(this);

    }

    private void checkView(int viewId)
    {
        ((CheckBox)findViewById(viewId)).setChecked(true);
    }

    private void showView(int viewId)
    {
        findViewById(viewId).setVisibility(View.VISIBLE);
    }



    /**
     * Replaces the default back handling, which would cancel and run the cancel listener. Here the
     * dialog reports and then dismisses, so the listener still gets one call.
     */
    @Override
    public void onBackPressed()
    {
        listener.onLevelChanged(dataModel);
        dismiss();
    }

    /**
     * Looks up the clicked id in the level table first, then in the footer table, and sets the
     * matching flag to the box's new checked state. Ids in neither table are ignored. Example:
     * checking footer_avg calls setReportFlag(AVERAGE, true).
     */
    @Override
    public void onClick(View v)
    {
        for (LevelOption levelOption : levelOptions)
        {
            if (v.getId() == levelOption.viewId)
            {
                dataModel.setFormFlag(levelOption.columnType, ((CheckBox)v).isChecked());
                return;
            }
        }

        for (LevelOption footerOption : footerOptions)
        {
            if (v.getId() == footerOption.viewId)
            {
                dataModel.setReportFlag(footerOption.columnType, ((CheckBox)v).isChecked());
                return;
            }
        }
    }

    /**
     * The title goes to the layout's own title view rather than to the window title.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        ((TextView)findViewById(ViewIds.title)).setText(title);
    }

    /**
     * Resolves the string resource and passes it to the CharSequence overload.
     */
    @Override
    public void setTitle(int titleId)
    {
        setTitle(getContext().getString(titleId));
    }

}
