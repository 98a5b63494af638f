/*
 * Exposes the rows of a ListBoxRecyclerAdapter as list-box content, counting rows with
 * getItemCount and reading them with getItem. The factory binds the adapter, full alignment,
 * selection listener, handler and busy flag. The selection methods then check and uncheck rows and
 * update the inherited selectedIndex and showCornerMark fields. Only createPopupView builds a
 * popup: a ListPopupView fed by getRecyclerAdapter, which tells the content listener about the
 * adapter. createPopup, setSelectedObj and indexOf end in IllegalStateException.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.text.SpannedString;

import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.views.popup.AdapterPopup;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.BubblePopupView;
import com.garvalio.views.popup.ListPickerPopup;
import com.garvalio.views.popup.ListPopup;
import com.garvalio.views.popup.ListPopupView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerListBoxContent<U> extends ListBoxContent<U> {

	private ListBoxRecyclerAdapter<? extends ListBoxObjectItem<U>, ? extends RecyclerView.ViewHolder> recyclerAdapter;

	public static <U> RecyclerListBoxContent create( ListBoxRecyclerAdapter<? extends ListBoxObjectItem<U>, ? extends RecyclerView.ViewHolder>  adapter, boolean busy,
                                                     ItemSelectionHandler<ListBoxObjectItem<U>> selectionhandler,
                                                     ListBox.ItemSelectionListener<ListBoxObjectItem<U>> callback ) {
		RecyclerListBoxContent<U> listBox = new RecyclerListBoxContent<U>();
		listBox.setRecyclerAdapter(adapter);
		listBox.setAlignment(BasePopup.ArrowPosition.ALIGN_FULL);
		listBox.setSelectionListener(callback);
		listBox.setSelectionHandler(selectionhandler);
		listBox.setBusy(busy);
		return listBox;

	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean selectObject(U value) {
		// Non-matching rows are unchecked, several equal values can stay checked, and
		// selectedIndex ends on the last match. A null value matches only rows whose value is
		// null.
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
		// Uses getItemCount, the RecyclerView count, not getEntryCount, so getItem must accept
		// every index below it.
		return recyclerAdapter.getItemCount();
	}

	private ListBoxObjectItem<U> itemAt(int i) {
		// Rows come from getItem, not getItemAt, typed as ListBoxObjectItem through the adapter's
		// wildcard.
		return recyclerAdapter.getItem(i);
	}

	@Override
	public void selectPositions(List<Integer> selectedIndeces) {
		// Adds checks only; other rows keep their state, and out-of-range indices are skipped.
		if (selectedIndeces != null && selectedIndeces.size() > 0) {
            int count = itemCount();
            for (Integer i : selectedIndeces) {
                if (i >= 0 && count > i) {
                    itemAt(i).setChecked(true);
                }
            }
        }
	}

	public ListPickerPopup makePopupList(Context context, int width, BasePopup.PopupCallback callback) {
		// Always throws, so createPopup, which calls it, ends with this exception.
		throw new IllegalStateException( "ListBoxContentRecyclerAdapter.makePopupListList not supported" );
	}

	public ListBoxRecyclerAdapter getRecyclerAdapter() {
		if( contentListener != null ) {
			// Fires each time the adapter is fetched, including while building the popup view.
			contentListener.onRender( this, this.recyclerAdapter );
		}
		return recyclerAdapter;
	}

	public void setRecyclerAdapter(ListBoxRecyclerAdapter<? extends ListBoxObjectItem<U>,? extends RecyclerView.ViewHolder>  recyclerAdapter) {
		this.recyclerAdapter = recyclerAdapter;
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
            // The first row with state 1 is checked and returned without unchecking others; null
            // if no row has that state.
            if (itemAt(i).getState() == 1) {
                itemAt(i).setChecked(true);
                return itemAt(i);
            }
        }
        return null;
    }

    @Override
    public ListBoxObjectItem<U> getCurrentItem() {
        int count = itemCount();
        for (int i = 0; i < count; i++) {
            if (itemAt(i).isChecked()) {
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
                // Only pos stays checked. The corner mark is set only for pos above 0, and an
                // out-of-range pos returns null with no checks touched.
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
        // Null, not an empty list, when nothing is checked.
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
        // Label of the row at selectedIndex; null when the adapter now reports that many rows or
        // fewer.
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
	public BubblePopupView createPopup(Context context, int width, BasePopup.PopupCallback callback) {
		
		this.makePopupList(context, width, callback);

		return null;
	}

	@Override
	public AdapterPopup createPopupView(Context context, ListPopup.DividerMode headerMode,
                                        ListBox.ValueProvider<ListBoxObjectItem<U>> provider,
                                        BasePopup.PopupCallback callback) {

		AdapterPopup popup = new ListPopupView(context, "List", getAlignment(), callback);
		// getPosition, from the base class, gives the popup its initial selection.
		popup.setListItemSource( context, getRecyclerAdapter(), getPosition(), headerMode);

		return popup;
	}

	@Override
	public void refresh() {
        if (itemCount() > 0) {
            // Checks row 0 without clearing others; an empty adapter is left alone.
            itemAt(0).setChecked( true );
        }
	}
}
