/*
 * Implements every dialog, progress and message operation with an empty body, for callers that
 * need the dialog interface but must show nothing.
 */
package com.garvalio.form;

public class NoOpDialogControls implements DialogActions {


    public NoOpDialogControls() {
    }

    @Override
    public void show() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void hide() {

    }

    /**
     * Always false, because show has no effect.
     */
    @Override
    public boolean isShowing2() {
        return false;
    }

    @Override
    public void dismiss2() {

    }

    @Override
    public void setCancelable(boolean cancelable) {

    }

    @Override
    public void setMax2(int max) {

    }

    @Override
    public void setProgressRange(int messageRes, int total) {

    }

    @Override
    public void setProgress2(int progress) {

    }

    @Override
    public void setMessage3(String text) {

    }

    /**
     * Always false; the requested flag is ignored.
     */
    @Override
    public boolean setDismissable(boolean b) {
        return false;
    }
}
