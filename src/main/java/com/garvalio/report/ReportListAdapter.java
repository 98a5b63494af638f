/*
 * Backs a list of report files. It holds FileInfo entries and renders each as a row with a title,
 * an optional numeric date and an email-icon button, and it marks as selected the row whose name
 * equals selectedName. sortByName, sortByDateDesc, removeByName and clear change the list in place
 * and then notify the single registered observer so the attached list redraws. Both the row and
 * its button carry the FileInfo as their tag, so code reading either view's tag gets the entry
 * back.
 */
package com.garvalio.report;

import android.database.DataSetObserver;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReportListAdapter implements ListAdapter {
    /**
     * The list is kept by reference, so this adapter's sorting, removal and clearing act on the
     * caller's own list.
     */
    List<FileInfo> reports;
    /**
     * There is only one observer slot: registering another replaces the previous one, and while it
     * is null, changes go unannounced.
     */
    DataSetObserver observer;
    /**
     * Compared against each entry's name in getView to decide the selected row.
     */
    String selectedName;

    public ReportListAdapter(List<FileInfo> data, String name) {
        reports = data;
        selectedName = name;
    }

    private Comparator<FileInfo> nameComparator = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo lhs, FileInfo rhs) {
            // Uses case-sensitive String.compareTo, so names sort ascending with uppercase ASCII
            // letters ahead of lowercase ones.
            return lhs.name.compareTo(rhs.name);
        }
    };
    private Comparator<FileInfo> dateComparator = new Comparator<FileInfo>() {
        @Override
        public int compare(FileInfo lhs, FileInfo rhs) {
            // Puts newer files first: lastModified 2000 against 1000 returns -1, so 2000 comes
            // first. Comparing instead of subtracting keeps the long difference from being cut to
            // an int.
            if (lhs.lastModified == rhs.lastModified) {
                return 0;
            }
            return lhs.lastModified > rhs.lastModified ? -1 : 1;
        }
    };

    public void clear() {
        reports.clear();
        if (observer != null) {
            observer.onChanged();
        }
    }

    @Override
    public FileInfo getItem(int ix) {
        return reports.get(ix);
    }

    /**
     * Removes only the first entry with that name and notifies once; if no entry matches, nothing
     * changes and no notice is sent.
     */
    public void removeByName(String name) {
        for (FileInfo file : reports) {
            if (file.name.equals(name)) {
                reports.remove(file);
                if (observer != null) {
                    observer.onChanged();
                }
                // Leaving the for-each loop right after the removal keeps its iterator from
                // stepping on over the changed list.
                break;
            }
        }
    }

    public void sortByDateDesc() {
        Collections.sort(reports, dateComparator);
        if (observer != null) {
            observer.onChanged();
        }
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public long getItemId(int ix) {
        // Ids come from the path, not the position, which lets hasStableIds report true across
        // sorting and removal.
        return reports.get(ix).path.hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int ix, View aView, ViewGroup group) {
        // A recycled row is reused as it is and only a null one is inflated, so every field below
        // must be set again on each call.
        if (aView == null) {
            LayoutInflater inflater = LayoutInflater.from(group.getContext());
            aView = inflater.inflate(ViewIds2.list_view_report, null);
        }
        FileInfo info = reports.get(ix);
        aView.setTag(info);

        ImageButton btn = (ImageButton) aView.findViewById(ViewIds.list_view_button);
        btn.setImageResource(DrawableIds.ic_email);

        TextView tv = (TextView) aView.findViewById(ViewIds.list_view_text1);
        String title = info.name;
        btn.setTag(info);
        tv.setText(title);
        // The selection is matched by the file name.
        aView.setSelected(title.equals(selectedName));
        long modifiedMS = reports.get(ix).lastModified;
        tv = (TextView) aView.findViewById(ViewIds.list_view_text2);
        // A value of zero marks an unknown time, and the date line is then hidden.
        if (modifiedMS != 0) {
            tv.setText(DateUtils.formatDateTime(group.getContext(), modifiedMS,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE));
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        return aView;
    }

    @Override
    public int getItemViewType(int ix) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return reports.size() == 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observer = observer;
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Clears the slot whichever observer is passed.
        this.observer = null;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int ix) {
        return true;
    }

    public void sortByName() {
        Collections.sort(reports, nameComparator);
        if (observer != null) {
            observer.onChanged();
        }
    }
}
