/*
 * Base RecyclerView adapter for list-box rows that remembers every RecyclerView it is attached to,
 * so subclasses can scroll all of them together. It also keeps one click listener for subclasses
 * to attach to their rows.
 */
package com.garvalio.views.listBox;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

public abstract class ListBoxRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected View.OnClickListener clickListener;

    public abstract int getEntryCount();

    public abstract T getItemAt(int position);

    public abstract T getItem(int position);

    /**
     * Kept current by the attach and detach callbacks; the HashSet holds each view at most once.
     */
    private Set<RecyclerView> attachedViews = new HashSet<>();

    protected void scrollAllTo(int position) {
        for (RecyclerView view : attachedViews) {
            view.scrollToPosition(position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        super.onAttachedToRecyclerView(view);
        attachedViews.add(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        super.onDetachedFromRecyclerView(view);
        attachedViews.remove(view);
    }

    public void setOnItemClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

}
