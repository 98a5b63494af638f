/*
 * Loads the fields of a form, selected by a field-kind code, and turns them into list-box items
 * off the UI thread. Each helper asks FormManager for the form without remotes and returns one of
 * its field lists, or null when the form cannot be loaded. FieldLoadTask uses the query's title as
 * the form key, picks the helper from its CommandParam, sorts the fields and builds a list. That
 * list opens with a prompt item and marks a header each time the entry type changes. The task then
 * hands the list and the selection-clear mode chosen with it to the listener on the UI thread.
 */
package com.garvalio.adapters;

import android.os.AsyncTask;
import android.text.SpannedString;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.FormField;
import com.garvalio.common.FormFieldType;
import com.garvalio.commands.CommandParam;
import com.garvalio.o.param.FieldParam;
import com.garvalio.o.param.Param;
import com.garvalio.o.param.ParamContext;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FieldQueries {
    
    /**
     * Like the other helpers here, a null result means the form was not found, while an empty list
     * means the form has no such fields.
     */
    private static List<FormField> getLinkedFields(GroupContext context, String formKey) {
        List<FormField> result = null;
        FormDb form = FormManager.getInstance().loadNoRemotes(context, formKey);
        if (form != null) {
            result = form.getSearchItems();
        }
        return result;
    }
    private static List<FormField> getLabelFields(GroupContext context, String formKey) {
        List<FormField> result = null;
        FormDb form = FormManager.getInstance().loadNoRemotes(context, formKey);
        if (form != null) {
            result = form.getAllItems();
        }
        return result;
    }
    private static List<FormField> getBarcodeFields(GroupContext context, String formKey) {
        List<FormField> result = null;
        FormDb form = FormManager.getInstance().loadNoRemotes(context, formKey);
        if (form != null) {
            result = form.getPrintableItems();
        }
        return result;
    }

    /**
     * includePictures is passed straight through to the form's filter.
     */
    private static List<FormField> getMathFields(GroupContext context, boolean includePictures, String formKey) {
        List<FormField> result = null;
        FormDb form = FormManager.getInstance().loadNoRemotes(context, formKey);
        if (form != null) {
            result = form.getFilteredItems(includePictures);
        }
        return result;
    }

    private static List<FormField> getPictureFields(GroupContext context, String formKey) {
        List<FormField> result = null;
        FormDb form = FormManager.getInstance().loadNoRemotes(context, formKey);
        if (form != null) {
            result = form.getPictureItems();
        }
        return result;
    }

    /**
     * isTemp selects between the form's two export lists; FIELD_ALL2 passes false and
     * FIELD_ALL_TEMP_REMOTES2 passes true.
     */
    private static List<FormField> getAllFields(GroupContext context, boolean isTemp, String formKey) {
        List<FormField> result = null;
        FormDb form = FormManager.getInstance().loadNoRemotes(context, formKey);
        if (form != null) {
            result = form.getExportList(isTemp);
        }
        return result;
    }

    /**
     * Serves every field kind not named in the task's switch, without pictures, and
     * FIELD_ALL_TEMP1, with pictures.
     */
    private static List<FormField> getTempFields(GroupContext context, boolean includePictures, String formKey) {
        List<FormField> result = null;
        FormDb form = FormManager.getInstance().loadNoRemotes(context, formKey);
        if (form != null) {
            result = form.getReportEntries(includePictures);
        }
        return result;
    }
    
    /**
     * Public, unlike the other helpers; the task calls it with isTemp false for both equation
     * kinds.
     */
    public static List<FormField> getEquationFields(GroupContext context, boolean isTemp,
                                                    String formKey) {
        List<FormField> result = null;
        FormDb form = FormManager.getInstance().loadNoRemotes(context, formKey);
        if (form != null) {
            result = form.getChoiceItems(isTemp);
        }
        return result;
    }

    public static class FieldLoadTask extends
            AsyncTask<Void, Void, List<ListBoxObjectItem<? extends Param>>> {

        private final Param.ParamListView listener;
        private final String searchText;
        /**
         * Supplies the host for loading the form, the form key through its title, and the strings
         * and context used for item labels.
         */
        private ParamContext query;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the UI thread.
         */
        private ListBoxContent.SelectionClearMode sectionMode;
        private CommandParam fieldType;

        public FieldLoadTask(ParamContext query, CommandParam fieldType,
                             Param.ParamListView listener) {
            super();
            this.query = query;
            this.listener = listener;
            this.fieldType = fieldType;
            // The form key is read once at construction, so a later change to the title does not
            // affect this task.
            searchText = query.getTitle();
        }

        @Override
        protected List<ListBoxObjectItem<? extends Param>> doInBackground(Void... params) {
            List<FormField> fields = null;
            // The default branch covers every CommandParam that has no case of its own.
            switch (fieldType) {
                default:
                    fields = getTempFields(query.getHost(), false, searchText);
                    break;
                case FIELD_MATH:
                    fields = getMathFields(query.getHost(), false, searchText);
                    break;
                case FIELD_BARCODE_ENABLED:
                    fields = getBarcodeFields(query.getHost(), searchText);
                    break;
                case FIELD_CTR_ALL2:
                    fields = getLinkedFields(query.getHost(), searchText);
                    break;
                case FIELD_ALL2:
                    fields = getAllFields(query.getHost(), false, searchText);
                    break;
                case FIELD_CTR_LABEL:
                    fields = getLabelFields(query.getHost(), searchText);
                    break;
                case FIELD_ALL_TEMP1:
                    fields = getTempFields(query.getHost(), true, searchText);
                    break;
                case FIELD_ALL_TEMP_REMOTES2:
                    fields = getAllFields(query.getHost(), true, searchText);
                    break;
                case FIELD_PICTURE:
                    fields = getPictureFields(query.getHost(), searchText);
                    break;
                case FIELD_NUM_EQUATION:
                case FIELD_TEXT_EQUATION:
                    fields = getEquationFields(query.getHost(), false,
                            searchText);
                    break;
            }
            FormFieldType currentType = null;
            SpannedString subTitle, hint;
            // A missing list and an empty list are treated alike: grey no-fields text becomes both
            // the hint and the subtitle, and the mode is CLEARS.
            if ((fields == null) || (fields.size() <= 0)) {
                hint = SpannableTextKt.greySpanned(query
                        .getString(ResourceIds.noSelectFieldsTextView));
                subTitle = SpannableTextKt.greySpanned(query
                        .getString(ResourceIds.noSelectFieldsTextView));
                sectionMode = ListBoxContent.SelectionClearMode.CLEARS;
            } else {
                // Sorting happens before the model is built, so the header check below sees the
                // fields in their final order.
                Collections.sort(fields, FormFieldType.ORDER_COMPARATOR);
                subTitle = null;
                hint = SpannableTextKt.errorSpanned(query
                        .getString(ResourceIds.selectFieldTextView));
                sectionMode = ListBoxContent.SelectionClearMode.CLEARS_SKIP_FIRST;
            }
            List<ListBoxObjectItem<? extends Param>> model = new ArrayList<ListBoxObjectItem<? extends Param>>();
            // This item carries no param and is added whether or not fields were found; it shows
            // the hint, the subtitle and the delete icon.
            model.add(new ListBoxObjectItem<Param>(null, subTitle, hint, true,
                    DrawableIds.listbox_normal, -1, DrawableIds.delete_sm));
            if (fields != null) {
                FieldParam param;
                for (FormField field : fields) {
                    param = new FieldParam(fieldType, false, field.getKey(),
                            field.getLabel(), field.getHint());
                    // The first field of each run of equal entry types becomes a header item that
                    // carries the type label and the category background as well as its own label.
                    // Later fields in the same run are plain items. Example: types A, A, B give
                    // header items for the first and third fields and a plain item for the second.
                    if (currentType != field.getEntryType()) {
                        currentType = field.getEntryType();
                        model.add(new ListBoxObjectItem<Param>(param,
                                currentType.getLabel(query.getContext()),
                                DrawableIds.field_category_background,
                                field.getSpannedLabel(), false, fieldType, -1, -1));
                    } else {
                        model.add(new ListBoxObjectItem<Param>(param,
                                field.getLabel(), false, fieldType, -1, -1));
                    }
                }
            }
            return model;
        }

        @Override
        protected void onPostExecute(List<ListBoxObjectItem<? extends Param>> result) {
            // Runs on the UI thread with the model and the mode chosen in the background.
            listener.fillItems(result, Param.noParam, sectionMode, Param.noProvider);
        }

    }

}
