/*
 * List adapter base whose subclasses free resources and report selection.
 */
package com.garvalio.adapters;

import android.widget.BaseAdapter;

public abstract class PickerAdapter extends BaseAdapter {

    public abstract void release();

    public abstract int getSelectedPosition();
}
