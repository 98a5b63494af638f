/*
 * Widens the dialog control contract with hiding, dismissal, a showing query and reset.
 */
package com.garvalio.form;

public interface DialogActions extends DialogControls {
    public boolean setDismissable(boolean b);

    public void hide();

    public boolean isShowing2();

    public void dismiss2();

    void reset();
}
