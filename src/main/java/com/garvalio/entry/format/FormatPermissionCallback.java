/*
 * Once permission is granted, this passes the tapped field's form context, format, current data
 * value and name to TextFieldControl.performFormatAction. A false answer does nothing.
 */
package com.garvalio.entry.format;

import com.garvalio.rx.LoggingSubscriber;

class FormatPermissionCallback extends LoggingSubscriber<Boolean> {

    final FormatClickListener listener;

    FormatPermissionCallback(FormatClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNext(Boolean result) {
        if(result) {
            TextFieldControl.performFormatAction(listener.control.formContext, listener.format,
                    listener.control.getDataValue(), listener.control.getName());
        }
    }

    @Override
    public void onCompleted() {

    }

}
