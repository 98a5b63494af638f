/*
 * Handles a tap on a text field's barcode button. Unless the field is read-only, it asks the form
 * context to confirm camera permission and hands the answer, on the Android main thread, to a
 * BarcodePermissionCallback.
 */
package com.garvalio.entry.format;

import android.Manifest;
import android.graphics.Rect;
import android.view.View;

import rx.android.schedulers.AndroidSchedulers;

class BarcodeClickListener implements View.OnClickListener {

    final TextFieldControl control;
    final View anchorView;
    /**
     * This is the same Rect object the button builder passed to addHelpButton. The permission
     * callback later lays the control out in it.
     */
    final Rect bounds;

    BarcodeClickListener(TextFieldControl control, View view, Rect barcodeRect) {
        this.control = control;
        this.anchorView = view;
        this.bounds = barcodeRect;
    }

    @Override
    public void onClick(View v) {
        if(!control.isReadOnly()) {
            control.formContext.confirm(anchorView, Manifest.permission.CAMERA, "The barcode reader needs Camera permission")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BarcodePermissionCallback(this));
        }
    }
}
