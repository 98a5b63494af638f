/*
 * Receives the camera-permission answer for a barcode tap. On true, it casts the control's context
 * to FormRunAct, so that context must be one, and lays the control out in the stored bounds.
 */
package com.garvalio.entry.format;

import com.garvalio.activities.FormRunAct;

import rx.Subscriber;

class BarcodePermissionCallback extends Subscriber<Boolean>{

    final BarcodeClickListener listener;

    BarcodePermissionCallback(BarcodeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNext(Boolean result) {
        if(result) {
            FormRunAct formRunAct = (FormRunAct) listener.control.getContext();
            formRunAct.layoutInRect(listener.control, listener.bounds);
        }
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onCompleted() {

    }
}
