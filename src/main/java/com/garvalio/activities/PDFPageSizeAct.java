/*
 * Lets the user choose a paper size from the PaperSize values and a portrait or landscape
 * orientation for a PDF. The incoming "pageWidth", "pageHeight" and "landscape" extras preselect
 * the size and the radio button. The list adapter shows each size's name, dimensions and metric
 * size, and it highlights the current selectedSize. Tapping a row stores that row's size and
 * redraws the list. Saving returns the chosen size's points and the orientation flag on the same
 * intent.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.report.PaperSize;

public class PDFPageSizeAct extends BasePermissionActivity
{
    private class PaperSizeAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return PaperSize.values().length;
        }

        @Override
        public PaperSize getItem(int position)
        {
            return PaperSize.values()[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given; the tag is reset on every bind so a click
            // always reads the size now shown in that row.
            View view = convertView;
            if (view == null)
                view = getLayoutInflater().inflate(ViewIds2.pdf_paper_size_item, null);
            PaperSize size = getItem(position);
            view.setTag(size);

            TextView text = ((TextView) view.findViewById(ViewIds.list_view_text1));
            text.setText(size.displayName);
            // Compared by identity, so exactly the one matching enum constant is highlighted.
            if (selectedSize == size)
                text.setBackgroundResource(DrawableIds.select_box_selected);
            else
                text.setBackgroundResource(DrawableIds.select_box_transparent);
            ((TextView) view.findViewById(ViewIds.list_view_subtext1)).setText(size.dimensions);
            ((TextView) view.findViewById(ViewIds.list_view_subtext2)).setText(size.metricSize);

            return view;
        }
    }


    /**
     * Remains Standard when the incoming dimensions match no size; missing extras arrive as -1.
     */
    private PaperSize selectedSize = PaperSize.Standard;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(ViewIds2.pdf_paper_size_act);

        Intent intent = getIntent();
        int width = intent.getIntExtra("pageWidth", -1);
        int height = intent.getIntExtra("pageHeight", -1);

        if (intent.getBooleanExtra("landscape", false))
            ((RadioButton) findViewById(ViewIds.orientationLandscape)).setChecked(true);
        else
            ((RadioButton) findViewById(ViewIds.orientationPortrait)).setChecked(true);
        for (PaperSize size : PaperSize.values())
        {
            // Both width and height must match exactly, and the first matching size wins. Swapped
            // dimensions, such as a height passed as the width, do not match.
            if (size.heightPoints == height && size.widthPoints == width)
            {
                selectedSize = size;
                break;
            }
        }

        listView = (ListView) findViewById(ViewIds.listview);
        listView.setAdapter(new PaperSizeAdapter());
    }

    public void onLVItemClick(View v)
    {
        // The row's tag, set in getView, is the size it shows.
        selectedSize = (PaperSize) v.getTag();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public void onRadioButton(View view)
    {
    }

    public void onTitlebarActionClick(View view)
    {
        Intent data = getIntent();
        // The size's own width and height are returned whatever the orientation; orientation goes
        // back separately as the radio button's state.
        data.putExtra("pageWidth", selectedSize.widthPoints);
        data.putExtra("pageHeight", selectedSize.heightPoints);
        data.putExtra("landscape", ((RadioButton) findViewById(ViewIds.orientationLandscape)).isChecked());

        setResult(RESULT_OK, data);
        finish();
    }

    public void onTitlebarBackClick(View view)
    {
        // Finishes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }
}
