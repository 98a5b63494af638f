/*
 * RecyclerView adapter base that requires subclasses to implement refresh.
 */
package com.garvalio.adapters;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerAdapterBase extends RecyclerView.Adapter {

    public abstract void refresh();
}
