/*
 * Shows a count field either as a drop-down ListBox of integer values or as a ScrollingEditText,
 * with the choice made by usesListBox when drawControl runs. Only the view that drawControl builds
 * is ever non-null, and getTheView returns whichever exists, preferring the edit text. With
 * FORMAT_COUNT or FORMAT_COUNT_DN the edit text is always disabled, gets no text watcher and keeps
 * its background. Stored values reach the view through applyDataState, and user choices go back
 * through applySelectedValue and saveToDatabase.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.items.FormController;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.List;

public class CountEntryControl extends TextFieldControl {
    private ScrollingEditText editText;
    private ListBox<Integer> listBox;

    public CountEntryControl(GroupContext parent, FormController root, FormDbItem item, FormDataSet row) {
        super(parent, root, item, row);
    }

    private View getTheView() {
    	return editText != null ? editText : listBox != null ? listBox : null;
    }

    @Override
    public void refreshView() {
        // Count formats skip the background update for the edit text, so a read-only count field
        // is not styled as editable.
        if (editText != null && getFormat() != EntryFormat.FORMAT_COUNT && getFormat() != EntryFormat.FORMAT_COUNT_DN)
            setBackgroundDrawable(editText);
        if (listBox != null)
            setBackgroundDrawable(listBox);
    }

    @Override
    protected void setActiveView(boolean investigate) {
        if (editText != null) {
            // count formats are never editable
            if (getFormat() == EntryFormat.FORMAT_COUNT || getFormat() == EntryFormat.FORMAT_COUNT_DN)
                investigate = false;
            editText.setEnabled(investigate);
        }
        if (listBox != null)
        	listBox.setEnabled(investigate);
    }

    @Override
    public void setItemVisible(boolean visible) {
        super.setItemVisible(visible);
        View control = getTheView();
        if (control != null)
        	control.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void applyDataState(BaseField field) {
        // Both branches are checked because either view may be the one that was built.
        if (editText != null)
            editText.setValue(field.getField());
        if (listBox != null)
        	bindListBox(listBox, field);
            
        super.applyDataState(field);
    }
    
    @Override
    public void attachLayout(FormRenderer formRenderer) {
        super.attachLayout(formRenderer);
    }

    @Override
    void drawControl(final Activity context, ViewGroup layout, FormRunControlView formView, int controlId, 
    					int height, int top) {
        // The list box is measured at the view rect's width but placed at the screen rect's
        // position, which is read again below.
        Rect rect = getViewRect();
        
        if (usesListBox()) {
            if (listBox == null)
                listBox = new ListBox<Integer>(context, true);
            
            SailUtils.applyEntryStyle(context, listBox);
            listBox.setup(isListEditable(),
                    new ListBox.ValueProvider<ListBoxObjectItem<Integer>>() {
						@Override
						public List<ListBoxObjectItem<Integer>> getValues() {
							return getDataValues();
						}
					});
            // The list box always uses the renderer's standard edit height, overriding the height
            // passed in.
            height = FormRenderer.getInstance().getEditHeight();
            listBox.measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                    height, View.MeasureSpec.EXACTLY));
            rect = getScreenRect();
            listBox.layout(rect.left, rect.top + top, rect.left + listBox.getMeasuredWidth(), rect.top
                    + top + listBox.getMeasuredHeight());
            listBox.setId(controlId);
            layout.addView(listBox);
            
            listBox.setOnItemSelectedListener(
            		new ListBox.ItemSelectionListener<ListBoxObjectItem<Integer>>() {
						@Override
						public boolean onItemSelectable(View view, int position, ListBoxObjectItem<Integer> item) {
				            // State 1 clears the box text, applies the value without a UI update
				            // and closes the popup. State 3 closes the popup and calls
				            // openListValues. Both return false so normal selection does not
				            // follow. Every other state returns true, letting onItemSelected run.
				            switch (item.getState()) {
				            case 1:
				            	listBox.setText("");
				                applySelectedValue(item.getValue().toString(), BaseField.UpdateMode.NO_UPDATE_UI);
				                listBox.hidePopup();
				            	return false;
				            case 3:
				                listBox.hidePopup();
				                openListValues(context);
				            	return false;
				            }
				            
			            	return true;
						}

						@Override
						public void onItemSelected(View view, int position, ListBoxObjectItem<Integer> item) {
                            // The value is saved only when applySelectedValue reports that it
                            // accepted the value.
                            if (applySelectedValue(item.getValue().toString(), BaseField.UpdateMode.NO_UPDATE_UI)) {
                                saveToDatabase();
                            }
						}
					});
        }
        else {
            if (editText == null)
                editText = new ScrollingEditText(context, formView, false); 

            editText.setHint(getHint());
            SailUtils.applyEntryStyle(context, editText);
            // The help button and then the barcode button each return the space left for the edit
            // text, so the edit text is measured and placed in whatever width remains.
            rect = addHelpButtonFor(editText, layout, getScreenRect(), height, 
            			getName(), false);
            Rect r = buildBarcodeButton(editText, layout, rect, height);
            editText.measure(View.MeasureSpec.makeMeasureSpec(r.width(), View.MeasureSpec.EXACTLY), 
            		View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            editText.layout(r.left, r.top + top, r.left + editText.getMeasuredWidth(), r.top + top
                    + editText.getMeasuredHeight());
            editText.setId(controlId);
            layout.addView(editText);

            editText.setOnFocusChangeListener(createFocusListener(formView));

            setupAutocomplete(editText);

            // Count formats disable input and never register the text watcher, so this control
            // does not receive text edits for them.
            if (getFormat() == EntryFormat.FORMAT_COUNT || getFormat() == EntryFormat.FORMAT_COUNT_DN) {
            	editText.setEnabled(false);
            }
            else {
            	// Removing before adding keeps a reused edit text from holding this watcher twice
            	// when drawControl runs again.
            	editText.removeTextChangedListener(this);
            	editText.addTextChangedListener(this);
            	getFormat().applyInputType(editText, true, false);
            }
        }
    }

    @Override
    public void refreshField() {
        if (editText != null)
            editText.setValue(null);
        // Clears only the displayed text; no value is applied or saved.
        if (listBox != null)
        	listBox.setText("");
    }

	@Override
	public void onInitLookup() {
        View control = getTheView();
        if (control != null)
            SailUtils.hideKeyboard(control);
	}

	@Override
	public boolean canEditInline() {
        View control = getTheView();
        if (control != null)
            return control.hasFocus();
        return false;
	}

	@Override
	public void onPrepare() {
		// Closes any open popup on whichever view exists.
		if (editText != null)
			editText.dismissPopup();
		if (listBox != null)
			listBox.hidePopup();
	}

	@Override
	public View getOverlayView() {
        if (editText != null) {
            editText.requestFocus();
            return editText;
        }
        // For a list box, focus is requested and its popup opened through onClick, but null is
        // returned, so callers get a view back only in edit-text mode.
        if (listBox != null) {
            listBox.requestFocus();
            listBox.onClick(null);
        }
        
		return null;
	}

}
