/*
 * List entry that wraps a form field. One constructor uses the field's display text with a
 * selection state; the other uses a caller-supplied string, a background and the field's spanned
 * label, and centers the title.
 */
package com.garvalio.grouplist;

import android.content.Context;

import com.garvalio.common.FormField;

public class FormItem extends GroupListItem {
    private FormField form;

    public FormItem(Context context, FormField item, SelectState state, boolean isFavorite) {
        super(item, item.getDisplayText(context), state, isFavorite);
        this.form = item;
    }

    public FormField getForm() {
        return form;
    }

    public FormItem(FormField form, String selectedString, int background, boolean isFavorite) {
        super(form, selectedString, background, form.getSpannedLabel(), isFavorite);
        this.form = form;
        this.centerTitle = true;
    }
}
