/*
 * A modal dialog that collects one line of text and reports it through OnNameChangedListener. The
 * constructor inflates the layout and wires the OK and back buttons. Callers then chain
 * setTitleText, setMessage and setValueInfo before showing it. Each path hides the keyboard and
 * dismisses before calling onResult: OK passes the live Editable, and cancel passes null.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.SailUtils;

public class ChangeNameDlg extends Dialog
{
	/**
	 * Both buttons call this listener without a null check, so it must be non-null.
	 */
	private final OnNameChangedListener listener;
	
	private EditText nameEdit;
	
	public ChangeNameDlg(Context context, OnNameChangedListener _listener)
	{
		super(context, StyleIds.CustomDlg);
		
		setContentView(ViewIds2.dlg_change_name);
		
		listener = _listener;
		
		findViewById(ViewIds.actionOk).setOnClickListener(okClickListener);
		findViewById(ViewIds.actionBack).setOnClickListener(cancelClickListener);
        setCanceledOnTouchOutside(false);
        
        nameEdit = (EditText)findViewById(ViewIds.editText);
	}

	private View.OnClickListener okClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			SailUtils.hideKeyboard(nameEdit);
			dismiss();
			// The field's Editable is passed itself rather than a String copy. Dismiss runs first,
			// so the dialog is already closed when the caller reacts.
			listener.onResult(true, nameEdit.getText());
		}
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			SailUtils.hideKeyboard(nameEdit);
			dismiss();
			listener.onResult(false, null);
		}
	};

	public ChangeNameDlg setMessage(int message)
	{
		((TextView)findViewById(ViewIds.message)).setText(message);
		return this;
	}
	
	public ChangeNameDlg setTitleText(int title) {
		((TextView)findViewById(ViewIds.title)).setText(title);
		return this;
	}

	/**
	 * Fills the labelled value row: the help resource and caption on the title view, then the hint
	 * and the starting text of the edit field.
	 */
	public ChangeNameDlg setValueInfo(int info, int helpRes, String value, int hintRes)
	{
		HelpTextView tvTitle = ((HelpTextView)findViewById(ViewIds.valueTitleHelp));
		tvTitle.setHelpRes(helpRes);
		tvTitle.setText(info);
		nameEdit.setHint(hintRes);
		nameEdit.setText(value);
		return this;
	}

    @Override
    public void onBackPressed() {
        // Routes the back key through the cancel path, so the listener is told false. The keyboard
        // is hidden once more before the framework's own back handling runs.
        cancelClickListener.onClick(null);
        SailUtils.hideKeyboard(nameEdit);
        super.onBackPressed();
    }

    public interface OnNameChangedListener {
		void onResult(boolean ok, CharSequence newName);
	}
}
