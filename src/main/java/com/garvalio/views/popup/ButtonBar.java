/*
 * Row of cycling buttons: each column has one MenuButton and a list of MenuItems, and each click
 * advances that button to the next item in its column, wrapping to the first, then reports the new
 * item's id to the callback with its enabled flag as the dismiss argument. The buttons are
 * created, measured and laid out once in the constructor at a fixed size, side by side, and
 * onMeasure sizes the bar to that row plus padding. The add methods append items, and their select
 * flag shows the item on its column's button at once; selectItem and setButton show an existing
 * item by id.
 */
package com.garvalio.views.popup;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;

public class ButtonBar extends BubblePopupView {


    private int buttonWidth;
    private int buttonHeight;
    private int columns;
    private int topMargin;
    /**
     * One item list per column, indexed like buttons; the column argument of the add methods must
     * be below columns.
     */
    private ArrayList<MenuItem>[] columnItems;

    public ButtonBar(Activity activity, String popupId, int columns, BasePopup.ArrowPosition pointer, BasePopup.PopupCallback listener) {
        super(activity, popupId, columns, pointer, listener);
        Resources res = getContext().getResources();
        topMargin = res.getDimensionPixelSize(DimenIds.popupview_top_margin);
        buttonWidth = res.getDimensionPixelSize(DimenIds.popup_button_width);
        buttonHeight = res.getDimensionPixelSize(DimenIds.popup_button_height);
        this.columns = columns;
        if (columns > 0) {
            // Java cannot create generic arrays directly, hence the raw array.
            columnItems = new ArrayList[columns];
            buttons = new MenuButton[columns];
            for (int i = 0; i < this.columns; i++) {
                columnItems[i] = new ArrayList<MenuItem>();
                MenuButton button = new MenuButton(getContext(), topMargin);
                button.setBackgroundResource(DrawableIds.popup_btn_states);
                button.setOnClickListener(clickListener);
                addView(button);
                // Buttons are placed here rather than in onLayout, which only places children when
                // columns is 0. Example: with 3 columns of width 80 and left padding 10, buttons
                // start at x 10, 90 and 170.
                button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY));
                int left = getPaddingLeft() + (i * buttonWidth);
                button.layout(left, getPaddingTop(), left + buttonWidth, getPaddingTop() + buttonHeight);
                buttons[i] = button;
            }
        }
    }

    /**
     * Searches all columns for the id and returns the item after it in the same column, wrapping
     * at the end, or null when no item has that id. Example: a column with ids 4, 5, 6 and tag 6
     * gives the item with id 4; a column with a single item returns that item again.
     */
    private MenuItem findNextItem(int tag) {
        for (int i = 0; i < columns; i++) {
            for (int j = 0; j < columnItems[i].size(); j++) {
                if (columnItems[i].get(j).getId() == tag) {
                    j++;
                    if (j >= columnItems[i].size()) j = 0;
                    return columnItems[i].get(j);
                }
            }
        }
        return null;
    }

    private MenuButton[] buttons;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the id set by MenuButton.setItem, so it names the item currently shown on
            // that button.
            int tag = (Integer) view.getTag();
            MenuItem nextItem = findNextItem(tag);
            if (nextItem != null) ((MenuButton) view).setItem(nextItem);
            // The item's enabled flag is passed as the dismiss argument.
            notifySelected(ButtonBar.this, nextItem.getId(), nextItem.isEnabled());
        }
    };

    /**
     * Adds an item with a static icon and an icon to a column; clicking the button moves on to the next item.
     */
    public void addIconItem(Drawable staticIcon, Drawable icon, int id, int column, boolean select, boolean enabled) {
        MenuItem item = new MenuItem(staticIcon, id, icon, enabled);
        if (select) buttons[column].setItem(item);
        columnItems[column].add(item);
    }

    /**
     * Adds an item with a text label to a column; clicking the button moves on to the next item.
     */
    public void addLabelItem(String label, int icon, int id, int column, boolean b, boolean enabled) {
        MenuItem item = new MenuItem(label, id, icon, enabled);
        if (b) buttons[column].setItem(item);
        columnItems[column].add(item);
    }

    /**
     * Gets the button shown in the bar
     */
    public MenuButton getButton(int i) {
        return buttons[i];
    }

    /**
     * Selects the passed item in the button.
     *
     * @param id         the id previously passed to one of the add methods
     * @param buttonPane which pane to apply selection to
     */
    public void selectItem(int id, int buttonPane) {
        // Only the given column is searched; an id that is not found leaves the button unchanged.
        for (int i = 0; i < columnItems[buttonPane].size(); i++) {
            MenuItem next = columnItems[buttonPane].get(i);
            if (next.getId() == id) {
                buttons[buttonPane].setItem(next);
                return;
            }
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //no chrome. stack up the list vertically
        if (columns == 0) {
            int childCount = getChildCount();
            int y = getPaddingTop();
            int x = getPaddingLeft();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                child.layout(x, y, child.getMeasuredWidth() + x, child.getMeasuredHeight() + y);
                y = y + child.getMeasuredHeight();
            }
        }
    }

    @Override
    protected void onMeasure(int w, int h) {
        int width = 0, height = 0;
        //size to the row of buttons
        if (columns > 0) {
            height = buttonHeight + getPaddingTop() + getPaddingBottom();
            width = buttonWidth * columns + getPaddingLeft() + getPaddingRight();
        }
        setMeasuredDimension(width, height);
    }

    public void setButton(int id) {
        // Columns are searched in order and the search stops at the first match, so with a
        // duplicate id only the earliest column changes.
        for (int i = 0; i < columnItems.length; i++) {
            for (MenuItem item : columnItems[i]) {
                if (item.getId() == id) {
                    buttons[i].setItem(item);
                    return;
                }
            }
        }
    }

    public void addIdItem(int textId, int icon, int id, int column, boolean select, boolean enabled) {
        MenuItem item = new MenuItem(textId, id, icon, enabled);
        if (select) buttons[column].setItem(item);
        columnItems[column].add(item);
    }

    public void addIconResItem(int textId, Drawable icon, int id, int column, boolean select, boolean enabled) {
        MenuItem item = new MenuItem(textId, id, icon, enabled);
        if (select) buttons[column].setItem(item);
        columnItems[column].add(item);
    }

    public void addDrawableItem(Drawable staticDrawable, int iconRes, int id, int column, boolean select, boolean enabled) {
        MenuItem item = new MenuItem(staticDrawable, id, iconRes, enabled);
        if (select) buttons[column].setItem(item);
        columnItems[column].add(item);
    }
}
