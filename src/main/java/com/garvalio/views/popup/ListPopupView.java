/*
 * Shows a RecyclerView list inside the bubble popup, with room beside the bubble for an optional
 * menu button. setListItemSource creates the list on first use and attaches the adapter, and this
 * must happen before measuring, because onMeasure and onLayout use the list. When the width is not
 * fixed, onMeasure sizes the list to its widest item by binding items into one view holder. The
 * popup registers itself as the adapter's click listener.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.adapters.RecyclerAdapterBase;
import com.garvalio.views.listBox.DividerDecoration;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;

import java.util.List;

public class ListPopupView extends BubblePopupView implements AdapterPopup
{
    private ImageButton menuButton;

    protected RecyclerView list;


    public ListPopupView(Context context, String popupId, ArrowPosition pointer, PopupCallback popupCallback)
    {
        // Width 0 makes the base class use popup_left_padding for the left side.
        super(context, popupId, 0, pointer, popupCallback);
        context.getResources().getDimensionPixelSize(DimenIds.scrollDownPos);
    }

    @Override
    protected int getDrawWidth()
    {
        // The bubble stops short of the menu button, leaving the button outside the drawn shape on
        // the right.
        if (menuButton != null)
        {
            return getWidth() - menuButton.getMeasuredWidth();
        }
        return getWidth();
    }
    @Override
    public void onDismissed()
    {
        // After dismissal, a RecyclerAdapterBase adapter is refreshed; other adapters are left as
        // they are.
        RecyclerView list = this.list;
        if (list !=  null)
        {
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter instanceof RecyclerAdapterBase)
            {
                ((RecyclerAdapterBase)adapter).refresh();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // right becomes the view width so coordinates are local; the button goes at the top right
        // inside the right padding and the list at the top-left padding corner.
        right = right - left;
        int floatTop = getPaddingTop();
        if (menuButton != null)
        {
            left = right - (menuButton.getMeasuredWidth()  + getPaddingRight());
            right -=  getPaddingRight();
            bottom = floatTop + menuButton.getMeasuredHeight();
            menuButton.layout(left, floatTop, right, bottom);
        }
        int l = getPaddingLeft();
        int t = getPaddingTop();
        int r = l + list.getMeasuredWidth();
        int b = t + list.getMeasuredHeight();
        list.layout(l, t, r, b);
    }

    @Override
    public void setListItems(Context context, List<? extends ListBoxItem> stringResources, ListPopup.DividerMode showDivider)
    {
        // Only a ListBoxRecyclerAdapter source is accepted, so this entry point and the next one
        // always throw.
        throw (new IllegalStateException("Calling wrong addStringValues"));
    }

    @Override
    public void setAdapter2(Context context, ListAdapter adapter, int checkedIndex, ListPopup.DividerMode showDivider)
    {
        throw (new IllegalStateException("Calling wrong addAdapter"));
    }

    @Override
    public void setListItemSource(Context context, ListBoxRecyclerAdapter adapter, int checkedIndex, ListPopup.DividerMode showDivider)
    {
        adapter.setOnItemClickListener(this);
        ensureList(context, showDivider).setAdapter(adapter);
        // A negative checkedIndex means no item is selected.
        if (checkedIndex >= 0)
           setSelection(checkedIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int listWidth;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = 0;
        // Example: AT_MOST 400 with 20 px padding on each side leaves 360 for measuring items; a
        // widest item of 250 makes the list exactly 250 wide and the popup 290 plus the button
        // width.
        if (widthMode == MeasureSpec.EXACTLY)
            maxWidth = widthSize - (getPaddingLeft() + getPaddingRight());
        else
            maxWidth = measureMaxItemWidth(widthSize - (getPaddingLeft() + getPaddingRight()));

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int availableHeight = heightSize - (getPaddingTop() + getPaddingBottom());

        int recyclerWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        // The list may be no taller than the space inside the vertical padding.
        int recyclerHeightSpec = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST);
        list.measure(recyclerWidthSpec, recyclerHeightSpec);
        listWidth = getPaddingLeft() + list.getMeasuredWidth() + getPaddingRight();
        int listHeight = getPaddingTop() + list.getMeasuredHeight() + getPaddingBottom();
        int viewWidth;
        int viewHeight;
        int maxViewWidth = 0;

        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int floatingWidth = 0;
        int floatingHeight = 0;
        if (menuButton != null)
        {
            menuButton.measure(unspecifiedSpec, unspecifiedSpec);
            floatingWidth = menuButton.getMeasuredWidth();
            floatingHeight = menuButton.getMeasuredHeight();
        }

        // The button sits beside the list, so the widths add up and the taller of the two sets the
        // height.
        viewWidth = listWidth + floatingWidth;
        viewHeight = Math.max(listHeight, floatingHeight);
        maxViewWidth = Math.max(maxViewWidth, viewWidth);

        setMeasuredDimension(maxViewWidth, viewHeight);
    }

    private void setSelection(int checkedIndex)
    {

    }

    /**
     * One view holder of type 0 is rebound for each of the first 100 positions at most, and each
     * is measured with measureItemWidth; the result is 0 for an empty adapter. An adapter must
     * already be set.
     */
    public int measureMaxItemWidth(int maxWidth)
    {
        int w = 0;
        RecyclerView.Adapter adapter = list.getAdapter();
        list.getLayoutManager();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        int count = Math.min(adapter.getItemCount(), 100);
        for (int pos = 0; pos < count; pos++)
        {
            adapter.onBindViewHolder(holder, pos);
            w = Math.max(measureItemWidth(holder.itemView, maxWidth), w);
        }

        return w;
    }

    /**
     * Creates the list only once; later calls return the existing list and ignore showDivider.
     */
    protected RecyclerView ensureList(Context context, ListPopup.DividerMode showDivider)
    {
        if (list == null)
        {
            list = new RecyclerView(context);
            list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            if (showDivider ==  ListPopup.DividerMode.ADD_DIVIDER)
                list.addItemDecoration(new DividerDecoration(context, DimenIds.lineWidth, ColorIds.list_line_color));
            addView(list);
        }
        return list;
    }
}
