/*
 * Keeps list-box rows in a plain List of ListBoxObjectItem and selects them by value, position or
 * text through their checked flags. Each choice is recorded in the inherited selectedIndex and
 * showCornerMark fields. Both factories store the list, full alignment and busy flag, and
 * createWithCallback also adds a listener and a clear mode. Popups are filled from getListItems,
 * which tells the content listener about the list and drops the first row when clearsFirst()
 * holds. Unlike the adapter-backed variants, this class supports setSelectedObj and indexOf.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.text.SpannedString;

import com.garvalio.views.popup.AdapterPopup;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.ListPickerPopup;
import com.garvalio.views.popup.ListPopup;

import java.util.ArrayList;
import java.util.List;

public class ListItemsListBoxContent<U> extends ListBoxContent<U> {
	private List<ListBoxObjectItem<U>> items;
	

	public static <U> ListItemsListBoxContent<U> create(List<ListBoxObjectItem<U>> items, boolean busy ) {
		ListItemsListBoxContent<U> content = new ListItemsListBoxContent<U>();
		content.setItems( items );
		content.setAlignment( BasePopup.ArrowPosition.ALIGN_FULL );
		content.setBusy(busy);
		return content;
	}

	public static <U> ListItemsListBoxContent<U> createWithCallback(List<ListBoxObjectItem<U>> items, boolean busy,
                                                                    SelectionClearMode clearSelectionMode,
                                                                    ListBox.ItemSelectionListener<ListBoxObjectItem<U>> callback) {
		ListItemsListBoxContent<U> listBox = new ListItemsListBoxContent<U>();
		listBox.setItems(items);
		listBox.setAlignment(BasePopup.ArrowPosition.ALIGN_FULL);
		listBox.setSelectionListener(callback);
		listBox.setBusy(busy);
		listBox.setClearMode(clearSelectionMode);
		return listBox;

	}
	

	@Override
	@SuppressWarnings("unchecked")
	public boolean selectObject(U value) { 
		// Non-matching rows are unchecked, and equal values may check several rows with
		// selectedIndex on the last one. false means nothing matched and the corner mark is off.
		boolean anySelected = false;
		showCornerMark = false;
        int count = items.size();
		for (int i = 0; i < count; i++) {
			ListBoxObjectItem<U> obj = items.get(i);
			U objValue = obj.getValue();
			if (objValue != null) {
				if (objValue.equals(value)) {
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
	@SuppressWarnings("unchecked")
	public SpannedString setSelectedObj(U value) { 
		SpannedString text = null;
        int count = items.size();
		showCornerMark = false;
		for (int i = 0; i < count; i++) {
			ListBoxObjectItem<U> obj = items.get(i);
			// Same null-aware match as selectObject, but it returns the last matching label, or
			// null if none. Example: values [a, b, a] with a checks rows 0 and 2, returns row 2's
			// label and sets selectedIndex to 2.
			if (obj.getValue() == null ? value == null : obj.getValue().equals(value)) {
				text = obj.getLabel();
				obj.setChecked(true);
				selectedIndex = i;
				showCornerMark = true;
			} else {
				obj.setChecked(false);
			}
		}
		return text;
	}

	@Override
	public void selectPositions(List<Integer> selectedIndeces) {
		if (selectedIndeces != null && selectedIndeces.size() > 0) {
            int count = itemCount();
            for (Integer i : selectedIndeces) {
                if (i >= 0 && count > i) {
                    items.get(i).setChecked(true);
                }
            }
        }
	}

	/**
	 * A null list counts as empty here.
	 */
	public int itemCount() {
		if( items != null ) {
			return items.size();
		}
		return 0;
	}

	public List<ListBoxObjectItem<U>> getListItems() {
		if( contentListener != null ) {
			contentListener.onSelectionChanged( this, this.items );
		}
		// when set, the first item is left out
		if( clearsFirst() ) {
			// A new list is built on each call, so popup positions are one lower than in items:
			// [A, B, C] shows [B, C], and popup position 0 is B.
			List<ListBoxObjectItem<U>> its = new ArrayList<ListBoxObjectItem<U>>();
            int count = items.size();
            for (int i = 1; i < count; i++) {
                its.add(items.get(i));
            }
			return its;
		} else {
			return items;
		}
	}

	@Override
	public ListPickerPopup createPopup(Context context, int width, BasePopup.PopupCallback callback) {
		ListPickerPopup list = new ListPickerPopup(context, "List", BasePopup.ArrowPosition.LIST_FLIPPER, width, callback);
		list.setItems( getListItems() );
		return list;
	}

	public void setItems(List<ListBoxObjectItem<U>> items) {
		this.items = items;
	}

	@Override
	public void clearSelection() {
        int count = itemCount();
        for (int i = 0; i < count; i++) {
            items.get(i).setChecked(false);
        }
	}

	@Override
	public ListBoxObjectItem<U> getFirstItem() {
		for (ListBoxObjectItem<U> item : items ) {
			// Checks and returns the first row whose state is 1 without unchecking others.
			if (item.getState() == 1) {
				item.setChecked(true);
				return item;
			}
		}
		return null;
	}

	@Override
	public ListBoxObjectItem<U> getCurrentItem() {
		for (ListBoxObjectItem<U> item : items ) {
			if (item.isChecked()) {
				return item;
			}
		}
		return null;
	}

	@Override
	public ListBoxObjectItem<U> getItem(int pos) {
		int count = itemCount();
		if (pos >= 0 && count > pos) {
            for (int i = 0; i < count; i++) {
                // Only pos stays checked. The mark is set only for pos above 0, and an
                // out-of-range pos returns null with no checks changed.
                items.get(i).setChecked(i == pos);
            }
			ListBoxObjectItem<U> item = items.get(pos);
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
		// null, not an empty list, when no row is checked.
		List<ListBoxObjectItem<U>> result = null;
		for (ListBoxObjectItem<U> item : items ) {
			if (item.isChecked()) {
				if (result == null) {
					result = new ArrayList<ListBoxObjectItem<U>>();
				}
				result.add(item);
			}
		}
		return result;
	}

	@Override
	SpannedString getSpannedText() {
		// null once the list has selectedIndex rows or fewer.
		if (selectedIndex < items.size()) {
			return items.get(selectedIndex).getLabel();
		} else {
			return null;
		}
	}

	@Override
	public int indexOf(String value) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            // getSubLabel is the primary label, not the text getLabel shows when a sub label
            // exists; the first equal row wins, and -1 means no match.
            if (items.get(i).getSubLabel().toString().equals(value)) {
                return i;
            }
        }
		return -1;
	}


	@Override
	public AdapterPopup createPopupView(Context context, ListPopup.DividerMode headerMode,
                                         ListBox.ValueProvider<ListBoxObjectItem<U>> provider,
                                         BasePopup.PopupCallback callback) {
		if( provider != null ) {
			// Provider values replace the stored list before the popup is filled, so later
			// selections act on the new rows.
			setItems( provider.getValues() ); 
		}

		AdapterPopup popup = new ListPopup(context, "List", getAlignment(), callback);
		popup.setListItems( context, getListItems(), headerMode);

		return popup;
	}

	@Override
	public void refresh() {
        if (itemCount() > 0) {
            // Checks row 0 without clearing others.
            items.get(0).setChecked(true);
        }
	}
}
