/*
 * Popup holding a WheelView picker over an adapter, with a highlight drawable drawn over the
 * wheel. setItems and setAdapterWithSelection hand the adapter and the selected position to the
 * wheel through refreshPicker, and a click on a wheel row reports its position to the callback
 * with dismiss true. Width comes from the widest item view when the width spec is AT_MOST or
 * UNSPECIFIED; height always takes the spec's size.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import com.garvalio.DrawableIds;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxItemAdapter;

/**
 * Popup that supports slot machine style vertical slide selectors.
 */
public class ListPickerPopup extends BubblePopupView {
    private Adapter adapter;
    /**
     * Stays -1 until a selection is set; setItems keeps the previous value when no item is
     * checked.
     */
    private int selectedPosition = -1;
    private int rowHeight;
    private Drawable pickerDrawable;
    private WheelView pickerList;
    private Paint paint2;

    public ListPickerPopup(Context context, String popupId, BasePopup.ArrowPosition pointer, int rowHeight, BasePopup.PopupCallback listener) {
        super(context, popupId, 0, pointer, listener);
        this.rowHeight = rowHeight;
        pickerDrawable = getResources().getDrawable(DrawableIds.listpicker);
        paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setTextSize(20);
        paint2.setColor(Color.BLACK);
        pickerList = new WheelView(context);
        pickerList.setOnItemClickListener(new WheelView.OnItemClickListener() {
            @Override
            public void onItemClick(WheelView listView, Object view, int pos) {
                notifySelected(ListPickerPopup.this, pos, true);
            }
        });
        addView(pickerList);

    }

    /**
     * Measures how much width the picker needs.
     */

    private int measureWidth(int wantWidth) {
        // Only the first 100 items are measured, which bounds the cost on long lists, and one view
        // is reused across getView calls; an empty adapter gives 0.
        int size = Math.min(adapter.getCount(), 100);
        int max = 0;
        View v = null;
        for (int i = 0; i < size; i++) {
            v = adapter.getView(i, v, this);
            max = Math.max(BubblePopupView.measureItemWidth(v, wantWidth), max);
        }
        return max;
    }

    private void refreshPicker() {
        pickerList.setAdapter(adapter, selectedPosition);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The highlight is drawn after the children so it sits over the wheel rows.
        super.dispatchDraw(canvas);
        pickerDrawable.draw(canvas);
    }

    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        pickerList.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        pickerList.layout(0, 0, width, height);
        // The highlight covers the fourth row band: with rowHeight 40 it spans y 120 to 160.
        pickerDrawable.setBounds(0, rowHeight * 3, width, rowHeight * 4);
        pickerList.setRowHeight(rowHeight);
    }


    @Override
    protected void onMeasure(int w, int h) {
        // Despite its name, wMode holds the width size; under EXACTLY it stays unchanged,
        // otherwise it becomes the widest measured item.
        int wMode = MeasureSpec.getSize(w);
        int mode = MeasureSpec.getMode(w);
        switch (mode) {
            case MeasureSpec.AT_MOST:
                wMode = measureWidth(wMode);
                break;
            case MeasureSpec.UNSPECIFIED:
                wMode = measureWidth(Integer.MAX_VALUE);
                break;
        }
        setMeasuredDimension(wMode, MeasureSpec.getSize(h));
    }


    public void setAdapterWithSelection(ListAdapter adapter, int selectedId) {
        this.adapter = adapter;
        // selectedId is used directly as a position in the adapter.
        selectedPosition =  selectedId;
        refreshPicker();
    }

    public void setItems(List<? extends ListBoxItem> listBoxItems) {
        // A null list is treated as empty, giving an empty wheel.
        if (listBoxItems == null) listBoxItems = new ArrayList<ListBoxItem>();
        adapter = new ListBoxItemAdapter(listBoxItems, this);
        for (int i = 0, size = listBoxItems.size(); i < size; i++) {
            ListBoxItem listBoxItem = listBoxItems.get(i);
            if (listBoxItem.isChecked()) {
                selectedPosition = i;
                break;
            }
        }
        refreshPicker();
    }
}
