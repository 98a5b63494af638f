/*
 * Declares the basic progress operations: showing, cancelability, the maximum and the current
 * progress.
 */
package com.garvalio.form;

public interface ProgressControls {
    void setProgress2(int i);

    public void show();

    void setCancelable(boolean value);

    public void setMax2(int max);
}
