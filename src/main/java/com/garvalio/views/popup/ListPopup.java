/*
 * Popup showing a ListView, created lazily by getOrCreateListView and filled either from
 * ListBoxItems or from any ListAdapter, with an optional floating button pinned to the top right.
 * The fill methods scroll the list so the checked or given position sits scrollDownPos below the
 * top. Measuring sizes the list first, to the widest of its first 100 item views unless the width
 * is exact, then adds the button's width beside it and takes the taller of list and button. On
 * dismissal a PickerAdapter in the list is released. Measure and layout read the list, so a fill
 * method must run before the popup is shown.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.PickerAdapter;
import com.garvalio.grouplist.SelectAdapter;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxItemAdapter;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;

public class ListPopup extends BubblePopupView implements AdapterPopup {

    protected ListView listView;
    private ImageButton floatingButton;
    /**
     * Pixel offset from the list's top at which the selected row is placed.
     */
    private int scrollDownPos;

    public ListPopup(Context context, String popupId, BasePopup.ArrowPosition pointer, BasePopup.PopupCallback listener) {
        super(context, popupId, 0, pointer, listener);
        scrollDownPos = context.getResources().getDimensionPixelSize(DimenIds.scrollDownPos);
    }

    /**
     * Scrolls the list so the given position sits near the top.
     */
    private void setSelection(int position) {
        listView.setSelectionFromTop(position, scrollDownPos);
    }

    public boolean hasListView() {
        return listView != null;
    }

    /**
     * Used for simple popups with a list.
     */
    public void setListItems(Context context, List<? extends ListBoxItem> listBoxItems, DividerMode mode) {
        if (listBoxItems == null) listBoxItems = new ArrayList<ListBoxItem>();
        // The divider mode only takes effect when this call creates the list; a later call with
        // another mode keeps the first list and its divider.
        ListView listView = getOrCreateListView(context, mode);
        ListBoxItemAdapter adapter = new ListBoxItemAdapter(listBoxItems, this);
        listView.setAdapter(adapter);
        // Only the first checked item is scrolled to; with none checked the list keeps its current
        // scroll.
        for (int i = 0, size = listBoxItems.size(); i < size; i++) {
            ListBoxItem listBoxItem = listBoxItems.get(i);
            if (listBoxItem.isChecked()) {
                setSelection(i);
                break;
            }
        }
    }

    /**
     * Used for any adapter. A negative selectorId selects nothing.
     */
    public void setAdapter2(Context context, ListAdapter adapter, int selectorId, DividerMode mode) {
        ListView listView = getOrCreateListView(context, mode);
        listView.setAdapter(adapter);
        if (selectorId >= 0) {
            setSelection(selectorId);
        }
        // A SelectAdapter reports clicks to this popup directly.
        if (adapter instanceof SelectAdapter) ((SelectAdapter) adapter).setClickListener(this);
    }


    /**
     * Adjust width of list based on floating button
     */
    @Override
    protected int getDrawWidth() {
        // The drawing width leaves out the floating button's column.
        if (floatingButton != null) return getWidth() - floatingButton.getMeasuredWidth();
        else return getWidth();
    }

    /**
     * Not supported by this popup.
     */
    public void setListItemSource(Context context, ListBoxRecyclerAdapter source, int currentPopupSelected, DividerMode mode) {
        // This popup only accepts ListAdapter and ListBoxItem sources; callers must use the other
        // fill methods.
        throw new IllegalStateException("Calling wrong addAdapter");
    }

    @Override
    public void onDismissed() {
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            // Only PickerAdapters are released; other adapters are left as they are.
            if (adapter instanceof PickerAdapter) ((PickerAdapter) adapter).release();
        }
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int right, int bottom) {
        int width = right - l;
        int y = getPaddingTop();
        if (floatingButton != null) {    //floating button always at top right
            // The button's right edge sits at the right padding and its top at the top padding.
            // Example: with width 300, right padding 8 and a 40-pixel button it spans x 252 to
            // 292.
            floatingButton.layout(width - (getPaddingRight() + floatingButton.getMeasuredWidth()), y, width - getPaddingRight(), y + floatingButton.getMeasuredHeight());
        }
        // The list starts at the left padding at its measured size; onMeasure adds the button's
        // width on top of the list's, so the two sit side by side.
        listView.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + listView.getMeasuredWidth(), getPaddingTop() + listView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int mw, int mh) {
        int width = 0, height = 0;
        int max = 0;
        // An exact width spec fixes the list width at the spec size minus horizontal padding;
        // otherwise the widest item view, measured against that available width, sets it.
        if (MeasureSpec.getMode(mw) == MeasureSpec.EXACTLY) max = MeasureSpec.getSize(mw) - (getPaddingLeft() + getPaddingRight());
        else {
            max = measureMaxWidth(MeasureSpec.getSize(mw) - (getPaddingLeft() + getPaddingRight()));
        }
        // List height is capped at the spec size minus vertical padding.
        listView.measure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(mh) - (getPaddingTop() + getPaddingBottom()), MeasureSpec.AT_MOST));
        width = getPaddingLeft() + listView.getMeasuredWidth() + getPaddingRight();
        height = getPaddingTop() + listView.getMeasuredHeight() + getPaddingBottom();
        int measureWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int measureHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int buttonX = 0;
        int buttonH = 0;
        if (floatingButton != null) {
            floatingButton.measure(measureWidth, measureHeight);
            buttonX = floatingButton.getMeasuredWidth();
            buttonH = floatingButton.getMeasuredHeight();
        }
        // Example: a 200-pixel list with padding 10 on each side and a 40-pixel button gives a
        // width of 260.
        setMeasuredDimension(width + buttonX, Math.max(height, buttonH));
    }

    public void addFloatingButton(View.OnClickListener onClickListener) {
        // Inflated with this view as parent for layout params but not attached, then added as a
        // child.
        floatingButton = (ImageButton) LayoutInflater.from(getContext()).inflate(ViewIds2.floating_button, this, false);
        floatingButton.setImageResource(DrawableIds.replace_btn);
        floatingButton.setOnClickListener(onClickListener);
        addView(floatingButton);
    }

    public enum DividerMode {ADD_DIVIDER, NO_DIVIDER}

    protected ListView getOrCreateListView(Context context, DividerMode mode) {
        if (listView == null) {
            listView = new ListView(context);
            // Item clicks on the list go to this popup.
            listView.setOnItemClickListener(this);
            if (mode == DividerMode.ADD_DIVIDER) {
                listView.setDivider(context.getResources().getDrawable(DrawableIds.solid_rect_blue));
                // Divider height is 2 pixels.
                listView.setDividerHeight(2);
            }
            addView(listView);
        }
        return listView;
    }

    /**
     * Returns the widest of the first 100 item views, measured against the given width.
     */
    public int measureMaxWidth(int wantWidth) {
        ListAdapter listAdapter = listView.getAdapter();
        // Measures at most the first 100 items, reusing one view across calls; an empty adapter
        // gives 0.
        int size = Math.min(listAdapter.getCount(), 100);
        int max = 0;
        View v = null;
        for (int i = 0; i < size; i++) {
            v = listAdapter.getView(i, v, listView);
            max = Math.max(BubblePopupView.measureItemWidth(v, wantWidth), max);
        }
        return max;
    }

    /**
     * Reads from the list's current adapter, so the list must already exist.
     */
    public Object getItemAt(int position) {
        return listView.getAdapter().getItem(position);
    }

}
