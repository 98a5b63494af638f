/*
 * A text entry field that draws either a list box or a scrolling text editor, chosen by
 * usesListBox in drawControl. The other methods check which of the two exists and act on that one.
 * The editor's layout, input type and single-line behaviour depend on the compact flag set when it
 * is drawn. Help, format and barcode buttons each take space from the editor's rect in turn. The
 * PDF output is the formatted value as wrapped text.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.graphics.Rect;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.ViewIds2;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.List;

public class TextField extends TextFieldControl
	{
	private ScrollingEditText textInput;
	private ListBox<Integer> listBox;
	private boolean compact;

	public TextField(GroupContext group_context, FormController parent, FormDbItem dbField, FormDataSet dataSet)
		{
		super(group_context, parent, dbField, dataSet);
		}

	@Override
	void drawControl(final Activity activity, ViewGroup parentView, FormRunControlView layout, int resid, int editHeight, int offset)
		{
		Rect viewRect = getViewRect();
		// The list box is reused across calls, but setup and the listeners are applied again each
		// time. Values come from getDataValues, which is called only when the list asks for them.
		if(usesListBox())
			{
			if (listBox == null)
				listBox = new ListBox<>(activity, true);
			SailUtils.applyEntryStyle(activity, listBox);
			listBox.setup(isListEditable(), new ListBox.ValueProvider<ListBoxObjectItem<Integer>>(){
				@Override
				public List<ListBoxObjectItem<Integer>> getValues()
					{
					return TextField.this.getDataValues();
					}
				});
			int itemHeight = drawer.getEditHeight();
			Rect controlRect = getScreenRect();
			listBox.measure(View.MeasureSpec.makeMeasureSpec(viewRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY));
			listBox.layout(controlRect.left, controlRect.top + offset, controlRect.left + listBox.getMeasuredWidth(), controlRect.top + offset + listBox.getMeasuredHeight());
			listBox.setId(resid);
			parentView.addView(listBox);
			listBox.setOnItemSelectedListener(new ListBox.ItemSelectionListener<ListBoxObjectItem<Integer>>(){
				@Override
				public void onItemSelected(View view, int pos, ListBoxObjectItem<Integer> value)
					{
					// The value is saved to the database only when applySelectedValue reports
					// success.
					if(applySelectedValue(value.getEditable().toString(), BaseField.UpdateMode.NO_UPDATE_UI))
						saveToDatabase();
					}
				@Override
				public boolean onItemSelectable(View parentView, int position, ListBoxObjectItem<Integer> item)
					{
					// State 1 clears the text, applies the item and closes the popup. State 3
					// closes the popup and opens the value list. Both return false so the normal
					// selection path does not run. Any other state is selectable.
					switch (item.getState())
						{
						case 1:
							listBox.setText("");
							applySelectedValue(item.getEditable().toString(), BaseField.UpdateMode.NO_UPDATE_UI);
							listBox.hidePopup();
							return false;
						case 3:
							listBox.hidePopup();
							openListValues(activity);
							return false;
						}
					return true;
					}
				});
			}
			else
			{
			// With an edit height of 48, rows of 81 or more take the compact path and use their
			// own height, so a 100-pixel row gives a 100-pixel editor.
			int controlHeight = drawer.getEditHeight();
			// Tall rows get a multi-line editor using the full row height
			if (editHeight < (int) (controlHeight * 1.7f))
				compact = false;
			else
				{
				compact = true;
				controlHeight = editHeight;
				}

			if (compact)
				{
				textInput = (ScrollingEditText) LayoutInflater.from(activity).inflate(ViewIds2.scrolling_edit_text, null);
				textInput.setControlView(layout);
				}
			else
				textInput = new ScrollingEditText(activity, layout, false);
			textInput.setHint(getHint());
			SailUtils.applyEntryStyle(activity, textInput);
			// Each button call returns the rect left over for the editor, so the order decides
			// which button sits nearest the text.
			viewRect = addHelpButtonFor(textInput, parentView, getScreenRect(), controlHeight, getName(), false);
			viewRect = buildFormatButton(textInput, parentView, viewRect, controlHeight, getFormat());
			viewRect = buildBarcodeButton(textInput, parentView, viewRect, controlHeight);
			textInput.measure(View.MeasureSpec.makeMeasureSpec(viewRect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(controlHeight, View.MeasureSpec.EXACTLY));
			textInput.layout(viewRect.left, viewRect.top + offset, viewRect.left + textInput.getMeasuredWidth(), viewRect.top + offset + textInput.getMeasuredHeight());
			textInput.setId(resid);
			parentView.addView(textInput);
			textInput.setOnFocusChangeListener(createFocusListener(layout));
			textInput.addTextChangedListener(this);
			configureInput();
			EntryFormat format = getFormat();
			// The phone formatter is added after the field's own watcher.
			if(format == EntryFormat.FORMAT_PHONE)
				textInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			}
		}

	/**
	 * Called again each time the field is enabled, because disabling strips the filter and input
	 * type.
	 */
	private void configureInput()
		{
		setupAutocomplete(textInput);
		getFormat().applyInputType(textInput, !compact, isMultiline());
		}

	@Override
	public void refreshView()
		{
		if(textInput != null)
			setBackgroundDrawable(textInput);
		if(listBox != null)
			setBackgroundDrawable(listBox);
		}

	@Override
	public void setActiveView(boolean enable)
		{
		if(textInput != null)
			if(enable)
				{
				configureInput();
				textInput.setDisabled(false);
				}
				else
				{
				textInput.attachFilter(null, textInput.isPopupMode());
				textInput.setInputType(InputType.TYPE_NULL);
				textInput.setSingleLine(!compact);
				textInput.setDisabled(true);
				}
		if(listBox != null)
			listBox.setEnabled(enable);
		}

	/**
	 * Sets the text, then runs lost-focus commands as if editing had ended.
	 */
	public void setText2(String text)
		{
		if(textInput!=null)
			{
			textInput.setText(text);
			runLostFocusCmds(textInput.hasFocus());
			}
		}

	@Override
	public void setItemVisible(boolean visible)
		{
		super.setItemVisible(visible);
		if(textInput != null)
			textInput.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if(listBox!=null)
			listBox.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}

	@Override
	public void applyDataState(BaseField dataField)
		{
		if(textInput != null)
			textInput.setValue(dataField.getField());
		if (listBox != null)
			bindListBox(listBox, dataField);
		super.applyDataState(dataField);
		}

	@Override
	public void renderItem(PdfWriter writer, DialogActions controller, PdfStyle style)
		{
		Rect rect = PdfReportBuilder.toRect(style);
		drawPromptLabel(writer, rect, style);
		drawOutline(writer, rect, style);
		writer.drawWrappedText(rect, getDataValue().getFormattedValue(), style);
		}

	@Override
	public void attachLayout(FormRenderer layout)
		{
		super.attachLayout(layout);
		}

	@Override
	public void refreshField()
		{
		if(textInput != null)
			textInput.setValue(null);
		if(listBox != null)
			listBox.setText("");
		}


	@Override
	public void onInitLookup()
		{
		if(textInput != null)
			SailUtils.hideKeyboard(textInput);
		if(listBox != null)
			SailUtils.hideKeyboard(listBox);
		}

	/**
	 * Only a focused text editor can edit inline; a list box never can.
	 */
	@Override
	public boolean canEditInline()
		{
		return textInput!=null && textInput.hasFocus();
		}

	@Override
	public void onPrepare()
		{
		if (textInput != null)
			textInput.dismissPopup();
		if(listBox != null)
			listBox.hidePopup();
		}

	/**
	 * A text editor is focused and returned. A list box is focused and its popup is opened by a
	 * click, but null is returned.
	 */
	@Override
	public View getOverlayView()
		{
		if(textInput != null)
			{
			textInput.requestFocus();
			return textInput;
			}
		else
		if(listBox != null)
			{
			listBox.requestFocus();
			listBox.onClick(null);
			}

		return null;
		}
	}
