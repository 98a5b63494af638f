/*
 * Presents the rows of an Android ListAdapter as list-box content, reading each row as a
 * ListBoxObjectItem whose checked flag carries the selection. The static create binds the adapter,
 * full alignment, listener, handler and busy flag. Selection methods then walk the rows through
 * itemCount and itemAt and update the inherited selectedIndex and showCornerMark fields. Both
 * popups are built from getListAdapter, so the content listener hears about the adapter whenever a
 * popup is made. setSelectedObj and indexOf throw IllegalStateException.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.text.SpannedString;
import android.widget.ListAdapter;

import com.garvalio.views.popup.AdapterPopup;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.ListPickerPopup;
import com.garvalio.views.popup.ListPopup;

import java.util.ArrayList;
import java.util.List;

public class ListAdapterListBoxContent<U> extends ListBoxContent<U> {
	private ListAdapter adapter;

	public static <U> ListAdapterListBoxContent create(ListAdapter adapter, boolean busy,
                                                       ItemSelectionHandler<ListBoxObjectItem<U>> selectionhandler,
                                                       ListBox.ItemSelectionListener<ListBoxObjectItem<U>> callback ) {
		ListAdapterListBoxContent<U> listBox = new ListAdapterListBoxContent<U>();
		listBox.setListAdapter(adapter);
		listBox.setAlignment(BasePopup.ArrowPosition.ALIGN_FULL);
		listBox.setSelectionListener(callback);
		listBox.setSelectionHandler(selectionhandler);
		listBox.setBusy(busy);
		return listBox;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean selectObject(U value) {
		// Every row is visited, so rows that don't match are unchecked, while equal values may
		// leave several rows checked with selectedIndex on the last one. Example: values [x, null,
		// x] with x checks rows 0 and 2 and sets selectedIndex to 2.
		boolean anySelected = false;
		showCornerMark = false;
		int count = itemCount();
		for (int i = 0; i < count; i++) {
			ListBoxObjectItem<U> obj = itemAt(i);
            U v = obj.getValue();
            if (v != null) {
                if (v.equals(value)) {
                    obj.setChecked(true);
                    anySelected = true;
                    selectedIndex = i;
                    showCornerMark = true;
                } else {
                    obj.setChecked(false);
                }
            } else if (value == null) {
                obj.setChecked(true);
                anySelected = true;
                selectedIndex = i;
                showCornerMark = true;
            } else {
                obj.setChecked(false);
            }
		}
		return anySelected;
	}

	@Override
	public SpannedString setSelectedObj(U obj) {
		throw new IllegalStateException("Calling setSelectedObj");
	}

    private int itemCount() {
		return adapter.getCount();
	}

    /**
     * The adapter must hold ListBoxObjectItem rows; any other row type fails here with
     * ClassCastException.
     */
    private ListBoxObjectItem<U> itemAt(int i) {
		return (ListBoxObjectItem<U>) adapter.getItem(i);
	}


    @Override
	public void selectPositions(List<Integer> selectedIndeces) {
		// Only adds checks: rows already checked stay checked, and indices outside 0..count-1 are
		// skipped.
		if (selectedIndeces != null && selectedIndeces.size() > 0) {
            int count = itemCount();
            for (Integer i : selectedIndeces) {
                if (i >= 0 && count > i) {
                    itemAt(i).setChecked(true);
                }
            }
        }
	}

    public ListAdapter getListAdapter() {
		// Fires on every call, including the calls made while building either popup.
		if( contentListener != null ) {
			contentListener.onAdapterChanged( this, adapter );
		}
		return adapter;
	}

	@Override
	public ListPickerPopup createPopup(Context context, int width, BasePopup.PopupCallback callback) {
		ListPickerPopup list = new ListPickerPopup(context, "List", BasePopup.ArrowPosition.LIST_FLIPPER, width, callback);
		list.setAdapterWithSelection(getListAdapter(), getPosition());
		return list;
	}

	public void setListAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void clearSelection() {
        int count = itemCount();
        for (int i = 0; i < count; i++) {
            itemAt(i).setChecked(false);
        }
	}

	@Override
	public ListBoxObjectItem<U> getFirstItem() {
        int count = itemCount();
		for (int i = 0; i < count; i++) {
			// The first row whose state is 1 is checked and returned without unchecking others;
			// null when no row has that state.
			if( itemAt(i).getState() == 1 ) {
				itemAt(i).setChecked( true );
				return itemAt(i);
			}
		}
		return null;
	}

	@Override
	public ListBoxObjectItem<U> getCurrentItem() {
        int count = itemCount();
		for (int i = 0; i < count; i++) {
			if (itemAt(i).isChecked() ) {
				return itemAt(i);
			}
		}
		return null;
	}

    @Override
    public ListBoxObjectItem<U> getItem(int pos) {
        int count = itemCount();
		if (pos >= 0 && count > pos) {
			for (int i = 0; i < count; i++) {
                // Only pos stays checked. The corner mark is set only for pos above 0, so
                // getItem(0) selects row 0 with the mark off; an out-of-range pos changes no
                // checks and returns null.
                itemAt(i).setChecked(i == pos);
			}
			ListBoxObjectItem<U> item = itemAt(pos);
			selectedIndex = pos;
			showCornerMark = pos > 0;
			return item;
		} else {
			showCornerMark = false;
			return null;
		}
	}


    @Override
    public List<ListBoxObjectItem<U>> getItems() {
		// Stays null until a checked row is found, so callers get null rather than an empty list.
		List<ListBoxObjectItem<U>> result = null;
        int count = itemCount();
		for (int i = 0; i < count; i++) {
			if (itemAt(i).isChecked()) {
				if (result == null) {
					result = new ArrayList<ListBoxObjectItem<U>>();
				}
				result.add(itemAt(i));
			}
		}
		return result;
	}

	@Override
	SpannedString getSpannedText() {
		int count = itemCount();
		// Label of the row at selectedIndex, as kept by selectObject and getItem; null once the
		// adapter has that many rows or fewer.
		if (count > selectedIndex) {
            return itemAt(selectedIndex).getLabel();
		} else {
			return null;
		}
	}

	@Override
	public int indexOf(String value) {
		throw new IllegalStateException("calling findSelection on adaper");
	}

	@Override
	public AdapterPopup createPopupView(Context context, ListPopup.DividerMode headerMode,
                                        ListBox.ValueProvider<ListBoxObjectItem<U>> provider, BasePopup.PopupCallback callback) {

        AdapterPopup popup = new ListPopup(context, "List", getAlignment(), callback);
		popup.setAdapter2(context, getListAdapter(), getPosition(), headerMode );

		return popup;
	}

    @Override
	public void refresh() {
        // Checks row 0 without unchecking others; an empty adapter is left as is.
        if (itemCount() > 0) {
            itemAt(0).setChecked( true );
        }
	}
}
