/*
 * Asks whether to save or ignore report changes and filter changes through radio buttons, and
 * reports the answer to a ChangeListener. The setters return this, so a caller chains
 * setChangeListener, the message setters and, if needed, chooseSaveFilter or chooseSaveReport
 * before showing the dialog. OK passes -1 with the checked state of the two save buttons, and back
 * passes 1 with both false.
 */
package com.garvalio.dialogs2;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;

public class ListChangedDialog extends Dialog implements CompoundButton.OnCheckedChangeListener
{
	public interface ChangeListener
	{
		void onChangeChosen(int abort, boolean reports, boolean filters);
	}

	private ChangeListener listener;

	public ListChangedDialog(Activity context)
	{
		super(context, StyleIds.CustomDlgNoDim);
		setContentView(ViewIds2.dlg_list_changed);
		setCanceledOnTouchOutside(false);

		findViewById(ViewIds.ok).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { confirm(); }});

		final Window w = getWindow();
		// The window is pinned to the top of the screen and pushed down by the dlgPadTop
		// dimension; with TOP gravity, params.y is an offset from the top edge.
		w.setGravity(Gravity.TOP);
		final WindowManager.LayoutParams params = w.getAttributes();
		params.y = context.getResources().getDimensionPixelOffset(DimenIds.dlgPadTop);
		w.setAttributes(params);
	}

	private void disableRadioButton(final int radioButtonId) {
		final RadioButton rb = (RadioButton)findViewById(radioButtonId);
		// Unchecking before disabling makes the matching save button read false in confirm, so a
		// group disabled here reports not saved.
		rb.setChecked(false);
		rb.setEnabled(false);
		rb.setTextColor(getContext().getResources().getColor(ColorIds.lightgrey));
	}

	private void confirm() {
		// listener is used here and in onBackPressed without a null check, so setChangeListener
		// must be called before the dialog can be confirmed or backed out of.
		listener.onChangeChosen(
				-1,
				((RadioButton)findViewById(ViewIds.saveReportChanges)).isChecked(),
				((RadioButton)findViewById(ViewIds.saveFilterChanges)).isChecked());
		dismiss();
	}

	public ListChangedDialog chooseSaveFilter() {
		disableRadioButton(ViewIds.saveFilterChanges);
		disableRadioButton(ViewIds.ignoreFilterChanges);
		return this;
	}

	public ListChangedDialog chooseSaveReport() {
		disableRadioButton(ViewIds.saveReportChanges);
		disableRadioButton(ViewIds.ignoreReportChanges);
		return this;
	}

	public ListChangedDialog setMessage1Res(int resId) {
		return setMessage1(getContext().getString(resId));
	}

	public ListChangedDialog setMessage1(String message) {
		((TextView)findViewById(ViewIds.message1)).setText(Html.fromHtml(message));
		return this;
	}

	public ListChangedDialog setMessage2Res(int resId) {
		return setMessage2(getContext().getString(resId));
	}

	public ListChangedDialog setMessage2(String message) {
		((TextView)findViewById(ViewIds.message2)).setText(Html.fromHtml(message));
		return this;
	}

	public ListChangedDialog setChangeListener(ChangeListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public void onBackPressed() {
		listener.onChangeChosen(1, false, false);
		dismiss();
	}

	@Override
	public void setTitle(CharSequence title)
	{
		((TextView)findViewById(ViewIds.title)).setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getContext().getString(titleId));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
}
