/*
 * Handles a tap on a format's action button. Unless the field is read-only, it requests the
 * permission the format names, with a message built from the field name. The answer is passed on
 * the main thread to FormatPermissionCallback.
 */
package com.garvalio.entry.format;

import android.view.View;

import rx.android.schedulers.AndroidSchedulers;

class FormatClickListener implements View.OnClickListener{

    final TextFieldControl control;
    final View anchorView;
    final EntryFormat format;

    FormatClickListener(TextFieldControl control, View anchorView, EntryFormat format) {
        this.control = control;
        this.anchorView = anchorView;
        this.format = format;
    }

    @Override
    public void onClick(View v) {
        if(!control.isReadOnly()) {
            control.formContext.confirm(anchorView, format.getPermission(), format.getPermissionMessage(control.getName()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FormatPermissionCallback(this));
        }
    }

}
