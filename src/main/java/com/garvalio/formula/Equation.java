package com.garvalio.formula;

import android.text.Editable;

public class Equation {
	/**
	 *  Holds *either* a String text member or an Editable editable member.
	 *  getEditable throws if there is no Editable; getText and length use
	 *  the Editable when present, else the String.
	 */
	private final Editable editable;
	private final String text;
	public final ValueKind context;

	public Editable getEditable() {
		if (editable == null)
			throw  new IllegalStateException("Equation.getEditable on null");
		return editable;
	}

	/**
	 * The Editable is read again on every call, so the result reflects later edits.
	 */
	public String getText() {
		return (editable != null) ? editable.toString() : text;
	}

	public int length() {
		return (editable != null) ? editable.length() : text.length();
	}
	/**
	 * A null editable leaves both members null. getText then returns null and length throws
	 * NullPointerException.
	 */
	public Equation(Editable editable, ValueKind context) {
		this.editable = editable;
		this.text = null;
		this.context = context;
	}

	public Equation(String text, ValueKind context) {
		this.text = text;
		this.editable = null;
		this.context = context;
	}
}
