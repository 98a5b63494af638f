/*
 * Deferred task that opens the signature screen. It reads the field's name and value when it runs,
 * not when it is posted.
 */
package com.garvalio.entry.format;

import com.garvalio.activities.SignatureAct;

class SignatureOpener implements Runnable
	{
	final SignatureClickListener clickListener;

	SignatureOpener(SignatureClickListener clickListener)
		{
		this.clickListener = clickListener;
		}

	@Override
	public void run()
		{
		SignatureClickListener listener = clickListener;
		SignatureAct.open(listener.activity, listener.signatureField.getName(), listener.signatureField.getDataValue().getFormattedValue());
		}
	}
