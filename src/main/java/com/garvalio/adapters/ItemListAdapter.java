/*
 * Binds a fixed array of ListItems to the rows of a draggable list and reorders that array in
 * place when the list reports a drag. moveAfter and moveBefore find the moved item and its
 * neighbour by identity, then shift the items between them by one slot. finishDrag afterwards
 * hands a copy of the new order to the ItemsListener on a worker thread. A row shows an image
 * button, an optional favourite badge, the name, an optional entry count and an optional action
 * button whose click listener is shared by all rows.
 */
package com.garvalio.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.views.DraggingListView;

/**
 * adapter for a list of items
 */
public class ItemListAdapter implements DraggingListView.DragListAdapter {

    private ListItem[] items;
    /**
     * Must be an Activity, since getView takes its layout inflater from it.
     */
    private Context context;
    private final View.OnClickListener imageListener;
    /**
     * A value above 0 shows the action button with this image; 0 or less hides it.
     */
    private int buttonImage;
    private final View.OnClickListener buttonListener;
    private final ItemsListener callback;

    public ItemListAdapter(Context c, ListItem[] inItems, int buttonImage, View.OnClickListener imgClk, View.OnClickListener buttonClk, ItemsListener listener) {
        super();
        items = inItems;
        context = c;
        this.buttonImage = buttonImage;
        imageListener = imgClk;
        buttonListener = buttonClk;
        callback = listener;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the items themselves and move with them when the array is reordered, which
        // matches hasStableIds returning true.
        return items[position].id;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListItem item = items[position];
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            // The action button is set up only when a row is inflated and recycled rows keep that
            // setup; buttonImage is assigned only in the constructor, so every row gets the same
            // setup.
            row = inflater.inflate(ViewIds2.list_form_item, null);
            ImageButton button = (ImageButton) row.findViewById(ViewIds.list_view_button);
            if (buttonImage > 0) {
                button.setImageResource(buttonImage);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(buttonListener);
            }
            else {
                button.setVisibility(View.GONE);
            }
        }

        // Everything below is rebound on each call, because a recycled row may still show another
        // item.
        ImageButton imgButton = (ImageButton) row.findViewById(ViewIds.list_view_image);
        imgButton.setImageResource(item.imageRes);
        imgButton.setTag(item);
        imgButton.setOnClickListener(imageListener);
        if (item.favorite) {
            row.findViewById(ViewIds.list_view_image_favorite).setVisibility(View.VISIBLE);
        }
        else {
            row.findViewById(ViewIds.list_view_image_favorite).setVisibility(View.GONE);
        }
        // The button's tag is updated on every bind, while its listener was attached once at
        // inflation.
        if (buttonImage > 0) {
            row.findViewById(ViewIds.list_view_button).setTag(item);
        }
        TextView textView = (TextView) row.findViewById(ViewIds.list_view_text1);
        textView.setText(item.name);
        row.setTag(item);
        // A negative count hides the second line; otherwise 0 reads No Entries, 1 reads 1 Entry
        // and 5 reads 5 Entries.
        if (item.count >= 0) {
            textView = (TextView) row.findViewById(ViewIds.list_view_text2);
            textView.setVisibility(View.VISIBLE);
            if (item.count == 0)
                textView.setText("No Entries");
            else if (item.count == 1)
                textView.setText("1 Entry");
            else
                textView.setText(item.count + " Entries");
        }
        else {
            row.findViewById(ViewIds.list_view_text2).setVisibility(View.GONE);
        }
        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return (items == null) || (items.length == 0);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Observers are not kept, so nothing in this adapter notifies a list of changes.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    /**
     * Items are matched by reference, and both must be in the array. A second occurrence of either
     * raises IllegalStateException. Moving forward shifts the items after the source one slot
     * left: A B C D with moveAfter(A, C) gives B C A D. Moving backward shifts items right into
     * the slot after the target: moveAfter(D, A) gives A D B C.
     */
    @Override
    public void moveAfter(Object position, Object after) {
        if (position == after) {
            throw new IllegalArgumentException("trying to Insert after same element");
        }
        int found = 0;
        int end = items.length;
        int srcIndex = -1;
        int insertIndex = -1;

        for (int i = 0; i < end; i++) {
            if (items[i] == position) {
                if (srcIndex != -1) {
                    throw new IllegalStateException("In List Twice");
                }
                srcIndex = i;
                found++;
            }
            if (items[i] == after) {
                if (insertIndex != -1) {
                    throw new IllegalStateException("In List Twice");
                }
                insertIndex = i;
                found++;
            }
            if (found == 2)
                break;
        }

        if (srcIndex < insertIndex) {
            for (; srcIndex < insertIndex; srcIndex++) {
                items[srcIndex] = items[srcIndex + 1];
            }
            items[insertIndex] = (ListItem) position;
            return;
        }
        // This is now the slot just after the target. It equals the source when the item is
        // already there, as in moveAfter(B, A), and then nothing moves.
        insertIndex++;
        if (insertIndex == srcIndex)
            return;
        for (; srcIndex > insertIndex; srcIndex--) {
            items[srcIndex] = items[srcIndex - 1];
        }
        items[insertIndex] = (ListItem) position;
    }

    /**
     * Uses the same scan and rules as moveAfter, but the destination is the slot just before the
     * given item. Example: A B C D with moveBefore(A, D) gives B C A D, moveBefore(D, B) gives A D
     * B C, and moveBefore(A, B) leaves the array unchanged.
     */
    @Override
    public void moveBefore(Object position, Object before) {
        if (position == before) {
            throw new IllegalArgumentException("trying to Insert before same element");
        }
        int found = 0;
        int end = items.length;
        int srcIndex = -1;
        int insertIndex = -1;

        for (int i = 0; i < end; i++) {
            if (items[i] == position) {
                if (srcIndex != -1) {
                    throw new IllegalStateException("In List Twice");
                }
                srcIndex = i;
                found++;
            }
            if (items[i] == before) {
                if (insertIndex != -1) {
                    throw new IllegalStateException("In List Twice");
                }
                insertIndex = i;
                found++;
            }
            if (found == 2)
                break;
        }

        insertIndex--;
        if (srcIndex == insertIndex)
            return;
        if (srcIndex < insertIndex) {
            for (; srcIndex < insertIndex; srcIndex++) {
                items[srcIndex] = items[srcIndex + 1];
            }
            items[insertIndex] = (ListItem) position;
            return;
        }
        // When moving backward, the item lands at the target's own index and the target shifts one
        // slot right.
        insertIndex++;
        for (; srcIndex > insertIndex; srcIndex--) {
            items[srcIndex] = items[srcIndex - 1];
        }
        items[insertIndex] = (ListItem) position;
    }

    @Override
    public void finishDrag() {
        // The listener runs on an AsyncTask worker thread and receives a copy of the adapter's
        // items taken when the drag finishes.
        if (callback != null) {
            new NotifyTask().execute();
        }
    }

    /**
     * Immutable; a count below 0 means no count line is shown.
     */
    public static class ListItem {

        private final String name;
        private final int count;
        private final String subtitle;
        private final long id;
        private final int imageRes;
        private final boolean favorite;

        public ListItem(String name, int count, String subtitle, long id, int imageRes, boolean favorite) {
            this.name = name;
            this.subtitle = subtitle;
            this.id = id;
            this.count = count;
            this.imageRes = imageRes;
            this.favorite = favorite;
        }

        public String getSubtitle() {
            return subtitle;
        }

        @Override
        public String toString() {
            return "ListItem{" + name + "}";
        }
    }

    private class NotifyTask extends AsyncTask<Void, Void, Void> {
        /**
         * The array is cloned when finishDrag creates the task, so later drags do not change what
         * the listener receives; the ListItem objects themselves are shared.
         */
        private final ListItem[] snapshot = items.clone();

        @Override
        protected Void doInBackground(Void... nothing) {
            // Called on the worker thread, not the UI thread.
            callback.onItemsChanged(snapshot);
            return null;
        }
    }

    public interface ItemsListener {
        public void onItemsChanged(ListItem[] items);
    }

    public static View.OnClickListener defaultClickListener;
}
