/*
 * Shows search results grouped into SectionGroup objects, each owning the positions it reports
 * through contains. The constructors give each section its start from a running count. getItem
 * finds the section that owns a position. getView labels the first row of each section, unless the
 * adapter was built flat from a single section. release clears every section and closes the
 * FormStore.
 */
package com.garvalio.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.database.FormStore;

import java.util.ArrayList;

public class SearchResultsAdapter extends PickerAdapter {
    private  int count;
    private boolean flat;
    private ArrayList<SectionGroup> sections;
    private LayoutInflater inflater;
    private FormStore source;

    public SearchResultsAdapter(Activity context, FormStore source, SectionGroup section) {
        inflater = context.getLayoutInflater();
        sections =  new ArrayList<>();
        sections.add(section);
        // Single-section mode starts at zero and takes the total count from setStart. Flat mode
        // also hides section labels.
        count = section.setStart( count);
        flat = true;
        this.source = source;
    }

    @Override
    public void release() {
        for (SectionGroup section: sections) {
            section.clear();
        }
        source.close();
    }

    public SearchResultsAdapter(Activity context, FormStore source, ArrayList<SectionGroup> sections) {
        inflater = context.getLayoutInflater();
        this.sections = sections;
        for (SectionGroup section: sections) {
            // Each section gets the running count as its start, and the count grows by whatever
            // setStart returns.
            count += section.setStart( count);
        }
        flat = false;
        this.source = source;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public int getSelectedPosition() {
        return -1;
    }

    @Override
    public Object getItem(int position) {
        // A linear scan that returns null when no section contains the position.
        for (SectionGroup section: sections) {
            if (section.contains(position)) return section;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The owning section turns the adapter position into an id.
        return ((SectionGroup) getItem(position)).getItemId(position);
    }

    @Override
    public View getView(int position,  View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(com.garvalio.ViewIds2.search_listbox_item, null);
        }
        SectionGroup section = (SectionGroup) getItem(position);
        TextView tv = (TextView) view.findViewById(ViewIds.formName);
        // In grouped mode, the form name label appears only on a section's first row.
        if (flat || !section.isStart(position)) {
            tv.setVisibility(View.GONE);
        }
        else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(section.getLabel());
        }
        tv = (TextView) view.findViewById(ViewIds.text);
        // The section supplies the row text, highlighted, for this position.
        tv.setText(section.highlight(position));
        return view;
    }
}
