/*
 * Adds a progress range taking a message resource and a total, plus plain text messages, to
 * progress controls.
 */
package com.garvalio.form;

public interface DialogControls extends ProgressControls  {

    public void setProgressRange(int messageRes, int total);

    public void setMessage3(String text);
}
