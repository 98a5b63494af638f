/*
 * Collects a field separator and a number format for an import through two list boxes and hands
 * the choice to an ImportListener. The constructor fills both boxes from each enum's buildItems
 * list and then wires OK and Cancel. OK sends true with the two selected values, while Cancel and
 * the back key send false with nulls. Callers can call showImportMessage after construction to
 * name the file in the message area.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.report.ReportSeparator;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.List;

public class ImportSettingsDialog extends Dialog
{
	public interface ImportListener
	{
		public void onImportConfirmed(boolean abort, final ReportSeparator separator, final FieldSummary.NumberFormat numberFormat);
	}

	// vars
	private final ImportListener listener;

	public ImportSettingsDialog(Context c, final ImportListener listener)
	{
		super(c, StyleIds.CustomDlg);
		setContentView(ViewIds2.dlg_import_settings);
		this.listener = listener;

		setTitleText(ResourceIds.importSettingsTitle);

		final List<ListBoxObjectItem<ReportSeparator>> separatorList =
			ReportSeparator.buildItems(c.getResources(), ReportSeparator.values()[0]);
		populateSeparator(ResourceIds.separatorTitle, separatorList);

		final List<ListBoxObjectItem<FieldSummary.NumberFormat>> numbersList =
			FieldSummary.NumberFormat.buildItems(c.getResources(), FieldSummary.NumberFormat.values()[0], false);
		populateNumbers(ResourceIds.numbersTitle, numbersList);

		findViewById(ViewIds.ok).setOnClickListener(okClickListener);
		findViewById(ViewIds.cancel).setOnClickListener(cancelClickListener);
		setCanceledOnTouchOutside(false);
	}

	private View.OnClickListener okClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismissal is requested first and the callback runs second, so a listener that opens
			// another dialog does so after this one has been asked to close.
			dismiss();
			listener.onImportConfirmed(true, getSelectedValue(ViewIds.separator), getSelectedValue(ViewIds.numbers));
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
			listener.onImportConfirmed(false, null, null);
		}
	};

	@SuppressWarnings("unchecked")
	private <T> T getSelectedValue(final int listBoxViewId) {
		return (T)((ListBox<ListBoxObjectItem<T>>)findViewById(listBoxViewId)).getSelected().getValue();
	}

	private void populateSeparator(int titleId, List<ListBoxObjectItem<ReportSeparator>> items) {
		((TextView)findViewById(ViewIds.separatorTitle)).setText(titleId);
		((ListBox<ListBoxObjectItem<ReportSeparator>>)findViewById(ViewIds.separator)).setValues(items);
	}

	private void populateNumbers(int titleId, List<ListBoxObjectItem<FieldSummary.NumberFormat>> items) {
		((TextView)findViewById(ViewIds.numbersTitle)).setText(titleId);
		((ListBox<ListBoxObjectItem<FieldSummary.NumberFormat>>)findViewById(ViewIds.numbers)).setValues(items);
	}

	private void setMessage(final Spanned messageText) {
		((TextView)findViewById(ViewIds.message)).setText(messageText);
	}

	private void setTitleText(final int resId) {
		((TextView)findViewById(ViewIds.title)).setText(resId);
	}

	public void showImportMessage(final String filename) {
		// The filename is HTML-escaped before it is formatted into the string resource and parsed
		// by Html.fromHtml, so a character such as < or & in a name shows as text and not as
		// markup.
		setMessage(Html.fromHtml(getContext().getString(ResourceIds.importFileSettings, TextUtils.htmlEncode(filename))));
	}

	@Override
	public void onBackPressed() {
		// Back reuses Cancel's handler, so it sends the same false and nulls; super.onBackPressed
		// then runs the platform's default back handling.
		cancelClickListener.onClick(null);
		super.onBackPressed();
	}
}
