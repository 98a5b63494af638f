/*
 * A dialog that gathers CSV export options and hands them to OnExportListener. The options are a
 * ReportSeparator chosen in a ListBox and whether to include images. The constructor sets the
 * title and fills the separator list from ReportSeparator.buildItems, using the resources and the
 * first enum constant. It then wires OK and cancel. OK reads the current selections after
 * dismissing; cancel and back report false with a null separator and no images.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.report.ReportSeparator;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.List;

public class CsvExportDlg extends Dialog
{
	private final OnExportListener listener;
	
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
			// The separator is the value object behind the ListBox's selected item. The images
			// radio button's checked state becomes the exportImages flag.
			ReportSeparator rs = getSelectedValue(ViewIds.separator);
			RadioButton imagesButton = (RadioButton)findViewById(ViewIds.images);
			listener.onExport(true, rs, imagesButton.isChecked());
		}
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
			listener.onExport(false, null, false);
		}
	};

	public CsvExportDlg(Context context, OnExportListener _listener)
	{
		super(context, StyleIds.CustomDlg);

		setContentView(ViewIds2.dlg_csv_export);
		listener = _listener;
		setTitleText(ResourceIds.csvExportTitle);
		
		setSeparatorValues(ResourceIds.separatorTitle, 
				ReportSeparator.buildItems(context.getResources(), ReportSeparator.values()[0]));

		findViewById(ViewIds.ok).setOnClickListener(okClickListener);
		findViewById(ViewIds.cancel).setOnClickListener(cancelClickListener);
	    setCanceledOnTouchOutside(false);
	}

	@SuppressWarnings("unchecked")
	private <T> T getSelectedValue(int id) {
		ListBox box = (ListBox)findViewById(id);
		return (T) box.getSelected().getValue();
	}
	
	/**
	 * Sets the caption above the separator ListBox, then replaces the box's items with the given
	 * list.
	 */
	private	void setSeparatorValues(int title, List<ListBoxObjectItem<ReportSeparator>> values) {
		TextView tvTitle = (TextView)findViewById(ViewIds.separatorTitle);
		tvTitle.setText(title);
		ListBox lb = (ListBox)findViewById(ViewIds.separator);
		lb.setValues(values);
	}
	
	private void setTitleText(int title) {
		TextView tvTitle = (TextView)findViewById(ViewIds.title);
		tvTitle.setText(title);
	}

    @Override
    public void onBackPressed() {
        // Runs the cancel path first, so the listener is told false.
        cancelClickListener.onClick(null);
        super.onBackPressed();
    }

    public static interface OnExportListener {
		void onExport(boolean ok, ReportSeparator separator, boolean exportImages);
	}
}
