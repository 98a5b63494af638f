/*
 * Shows the icons listed in the iconArray resource as padded ImageViews and looks icons up by
 * name. Each array entry is a string whose last URI path segment serves as the icon's key, paired
 * with the entry's resource id. The constructor reads every entry into entries in array order.
 * findIconResource repeats the same scan statically to map a key to its resource id.
 */
package com.garvalio.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garvalio.ApplicationHolder;
import com.garvalio.ArrayIds;
import com.garvalio.DimenIds;

import java.util.ArrayList;

/**
 * adapter for the icons of the icon array.
 */
public class IconListAdapter extends BaseAdapter {

    private int iconPadding;
    /**
     * Kept in array order, so a list position is also the index into iconArray.
     */
    ArrayList<IconEntry> entries = new ArrayList<IconEntry>();

    public IconListAdapter(Context context) {
        Resources resources = context.getResources();
        iconPadding = resources.getDimensionPixelSize(DimenIds.iconPadding);

        TypedArray iconList = resources.obtainTypedArray(ArrayIds.iconArray);
        int length = iconList.length();
        ArrayList<IconEntry> tempList = new ArrayList<IconEntry>();

        for (int i = 0; i < length; i++) {
            String uri = iconList.getString(i);
            // Example: a string ending in icons/star gives the key star.
            String key = Uri.parse(uri).getLastPathSegment();
            int resourceId = Integer.valueOf(iconList.getResourceId(i, -1));
            entries.add(new IconEntry(key, resourceId));
        }
        // The TypedArray is recycled once all entries are read.
        iconList.recycle();
    }

    /**
     * Uses the application's resources, so no Context is needed. Returns -1 for a null or empty
     * name or when no key matches. The finally block recycles the array on every path, including
     * the early return from inside the loop.
     */
    public static int findIconResource(String name) {
        if (!TextUtils.isEmpty(name)) {
            TypedArray iconList = null;
            try {
                Resources resources = ApplicationHolder.getApplication().getResources();
                iconList = resources.obtainTypedArray(ArrayIds.iconArray);
                int length = iconList.length();

                for (int i = 0; i < length; i++) {
                    String uri = iconList.getString(i);
                    String key = Uri.parse(uri).getLastPathSegment();
                    if (name.equals(key))
                        return iconList.getResourceId(i, -1);
                }
            } finally {
                if (iconList != null)
                    iconList.recycle();
            }
        }
        return -1;
    }

    @Override
    public IconEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A recycled view is cast to ImageView below, so only views created here are expected
            // back.
            ImageView iv = new ImageView(parent.getContext());
            iv.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            row = iv;
        }
        IconEntry entry = entries.get(position);
        // The tag holds the row's IconEntry.
        row.setTag(entry);
        ((ImageView) row).setImageResource(entry.resId);
        return row;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    public static class IconEntry {
        String name;
        int resId;

        IconEntry(String key, int resourceId) {
            name = key;
            resId = resourceId;
        }

        public String getName() {
            return name;
        }

        public int getResId() {
            return resId;
        }
    }
}
