/*
 * Shows a general entry field either as a drop-down ListBox or as a ScrollingEditText, with the
 * choice made by usesListBox when drawControl runs. Only the built view is non-null, and
 * getTheView returns it for enabling, visibility, background, focus and keyboard handling.
 * applyDataState pushes the stored value into that view. Typed text reaches this control through
 * its registered text watcher, and list choices go through applySelectedValue, which saves only
 * when the value is accepted.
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

public class EntryControl extends TextFieldControl {
    private ScrollingEditText editText;
    private ListBox<Integer> listBox;

    public EntryControl(GroupContext parent, FormController root, FormDbItem item, FormDataSet row) {
        super(parent, root, item, row);
    }

    private View getTheView() {
    	return editText != null ? editText : listBox != null ? listBox : null;
    }

    @Override
    public void refreshView() {
        // Unlike the count control, this always restyles the background of whichever view exists.
        View control = getTheView();
        if (control != null)
            setBackgroundDrawable(control);
    }

    @Override
    protected void setActiveView(boolean investigate) {
        View control = getTheView();
        if (control != null)
        	control.setEnabled(investigate);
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
        // Either view may exist, depending on which branch drawControl took.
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
        // The list box is measured with the view rect's width and then placed at the screen rect's
        // position.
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
            // The passed height is replaced by the renderer's edit height for the list box.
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
				            // States 1 and 3 handle the item here, close the popup and return
				            // false to stop normal selection. State 1 also clears the text and
				            // applies the value without a UI update, and state 3 calls
				            // openListValues. Any other state returns true so onItemSelected
				            // handles it.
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
                            // Saving happens only when applySelectedValue returns true.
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
            // The help and barcode buttons each take space from the right, and the edit text is
            // sized to the rect that is left.
            rect = addHelpButtonFor(editText, layout, getScreenRect(), height, 
            			getName(), false);
            Rect r = buildBarcodeButton(editText, layout, rect, height);
            editText.measure(View.MeasureSpec.makeMeasureSpec(r.width(), View.MeasureSpec.EXACTLY), 
            		View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            editText.layout(r.left, r.top + top, r.left + editText.getMeasuredWidth(), r.top + top
                    + editText.getMeasuredHeight());
            editText.setId(controlId);
            layout.addView(editText);

            setupAutocomplete(editText);

            editText.setOnFocusChangeListener(createFocusListener(formView));
            // Removing this watcher first prevents it from being registered twice when a reused
            // edit text is laid out again.
            editText.removeTextChangedListener(this);
            editText.addTextChangedListener(this);
            getFormat().applyInputType(editText, true, false);

            // A number format, when present, installs its key listener after applyInputType, so
            // this listener takes over from any set by the input type.
            FieldSummary fieldFormat = getFormDbItem().getNumberFormat();
            if (fieldFormat != null)
                editText.setKeyListener(fieldFormat.getKeyListener());
        }
    }

    @Override
    public void refreshField() {
        if (editText != null)
            editText.setValue(null);
        // Resets only the displayed text, without applying or saving a value.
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
        // Returns true only while the built view has focus.
        if (control != null)
            return control.hasFocus();
        return false;
	}

	@Override
	public void onPrepare() {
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
        // The list box is focused and its popup opened, but null is still returned; only an edit
        // text is handed back.
        if (listBox != null) {
            listBox.requestFocus();
            listBox.onClick(null);
        }
        
		return null;
	}

}
