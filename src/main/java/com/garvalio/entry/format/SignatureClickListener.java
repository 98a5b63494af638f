/*
 * Click handler for a signature field. It opens the signature screen only when the field is both
 * editable and not read-only. An activity that is a ViewAsyncHelper gets the open deferred through
 * a posted SignatureOpener; any other activity opens it at once with the field's name and current
 * value.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.view.View;

import com.garvalio.activities.SignatureAct;
import com.garvalio.activities.ViewAsyncHelper;

class SignatureClickListener implements View.OnClickListener
	{
	final SignatureField signatureField;
	final Activity activity;

	SignatureClickListener(SignatureField signatureField, Activity activity)
		{
		this.signatureField = signatureField;
		this.activity = activity;
		}

	@Override
	public void onClick(View view)
		{
		if (signatureField.editable && !signatureField.isReadOnly())
			{
			if(activity instanceof ViewAsyncHelper)
				((ViewAsyncHelper) activity).postOnView(null, new SignatureOpener(this));
			else
				SignatureAct.open(activity, signatureField.getName(), signatureField.getDataValue().getFormattedValue());
			}
		}
	}
