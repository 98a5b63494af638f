package com.garvalio.entry.format;

import com.garvalio.activities.FormRunAct;

/**
 * Receives the camera permission result. Errors and completion are ignored.
 */
class BarcodePermissionCallback extends f.i<Boolean>{

    final BarcodeClickListener listener;

    BarcodePermissionCallback(BarcodeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void g(Boolean result) {
        if(result) {
            // The control's context must be a FormRunAct, otherwise this cast throws.
            FormRunAct formRunAct = (FormRunAct) listener.control.getContext();
            formRunAct.layoutInRect(listener.control, listener.bounds);
        }
    }

    @Override
    public void c(Throwable e) {

    }

    @Override
    public void e() {

    }
}
