/*
 * Keeps an EditText's content valid for a value kind: the formula helper vets each edit, and when
 * it refuses, the watcher rebuilds the previous text and selection. The framework calls
 * beforeTextChanged, onTextChanged and afterTextChanged in that order. The first two record the
 * old text, selection and change ranges that afterTextChanged hands to the helper. A nesting
 * counter silences all three callbacks while the watcher, or a caller, edits the text itself.
 */
package com.garvalio.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.formula.ValueKind;

public class FormattingTextWatcher implements TextWatcher {

	private FormulaTextHelper formatter;
	private EditText editText;
	/**
	 * This is a nesting depth, not a flag: every suspend needs a matching resume, and the
	 * callbacks act only when it is back at zero.
	 */
	private int suspendDepth;
	private String previousText;
	private CharSequence newText;
	private int previousSelectionStart;
	private int previousSelectionEnd;
	private int newStart;
	private int newCount;
	private final ValueKind inputFilter;
	private int changeStart;
	private int changeCount;

	public FormattingTextWatcher(FormulaTextHelper formatter, EditText editText, ValueKind inputFilter) {
		this.formatter = formatter;
		this.editText = editText;
		this.inputFilter = inputFilter;
	}

	public void resume() {
		--suspendDepth;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (isSuspended()) return;
		suspend();
		if (!formatter.onTextInserted(s, previousText, editText, inputFilter, changeStart, changeCount, newText, newStart, newCount)) {
			Editable ret = Editable.Factory.getInstance().newEditable("");
			formatter.applyFormula(ret, previousText, inputFilter);
			editText.setText(ret);
			int len = ret.length();
			// Clamps the old selection to the rebuilt length; for example, a caret at 7 in text
			// now 5 long lands at 5.
			editText.setSelection(Math.min(len, previousSelectionStart), Math.min(len, previousSelectionEnd));
		}
		resume();
	}

	public boolean isSuspended() {
		return suspendDepth != 0;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (isSuspended()) return;
		previousText = editText.getText().toString();
		previousSelectionStart = editText.getSelectionStart();
		previousSelectionEnd = editText.getSelectionEnd();
		changeStart = start;
		changeCount = count;
	}

	public void suspend() {
		++suspendDepth;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (isSuspended()) return;
		newText = s;
		newStart = start;
		newCount = count;
	}
}
