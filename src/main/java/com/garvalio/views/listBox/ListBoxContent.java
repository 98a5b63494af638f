/*
 * An abstract model behind a ListBox. It holds the selection listener, an optional asynchronous
 * selection handler, a clear mode, a busy flag and the popup alignment, while subclasses supply
 * items, index lookup, selection storage and popup construction. Selection runs in two steps:
 * selectItem lets the listener veto and the handler decide, emitting a Boolean, and the ListBox
 * then calls notifySelected once it commits. bindTo pushes background, text color and text onto
 * any TextView.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.text.SpannedString;
import android.view.View;
import android.widget.TextView;

import com.garvalio.common.SailUtils;
import com.garvalio.views.popup.AdapterPopup;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.BubblePopupView;
import com.garvalio.views.popup.ListPopup;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public abstract class ListBoxContent<U>
{

    /**
     * keepsSelection feeds needsRefresh. skipsFirst feeds clearsFirst, which makes ListBox shift
     * popup positions up by one.
     */
    public enum SelectionClearMode {
        CLEARS(false, false),
        CLEARS_SKIP_FIRST(false, true),
        NO_CLEAR(true, false),
        NO_CLEAR_SKIP_FIRST(true, true);
        final boolean keepsSelection;
        final boolean skipsFirst;

        SelectionClearMode(boolean keepsSelection, boolean skipsFirst) {
            this.keepsSelection = keepsSelection;
            this.skipsFirst = skipsFirst;
        }
    }

    private BasePopup.ArrowPosition alignment = BasePopup.ArrowPosition.ALIGN_RIGHT_FULL;
    protected ListBox.ContentListener contentListener;
    protected boolean showCornerMark;
    protected int selectedIndex;
    private ListBox.ItemSelectionListener<ListBoxObjectItem<U>> selectionListener;
    protected SelectionClearMode clearMode = SelectionClearMode.CLEARS;

    public interface ItemSelectionHandler<T> {
        /**
         * Emits true when it is valid to move to the selected object.
         */
        public Observable<Boolean> select(View view, int position, T object);
    }

    private ItemSelectionHandler<ListBoxObjectItem<U>> selectionHandler;
    private boolean busy;

    public void setShowCornerMark(boolean showCornerMark) {
        this.showCornerMark = showCornerMark;
    }

    /**
     * A value of zero or less means no background is applied. The value comes from the current
     * item's indent, through getBackgroundRes.
     */
    public void applyBackground(View view) {
        final int res = getBackgroundRes();
        if (res > 0)
            view.setBackgroundResource(res);
    }

    /**
     * The current item's level is used as a color resource id, and only when the item says it has
     * one.
     */
    public void applyTextColor(TextView text) {
        final ListBoxItem currentItem = getCurrentItem();
        if (currentItem != null && currentItem.hasLevel()) {
            int textRes = currentItem.getLevel();
            text.setTextColor(text.getResources().getColor(textRes));
        }
    }

    public void setContentListener(ListBox.ContentListener contentListener) {
        this.contentListener = contentListener;
    }

    public void setSelectionListener(ListBox.ItemSelectionListener<ListBoxObjectItem<U>> selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectionHandler(ItemSelectionHandler<ListBoxObjectItem<U>> handler) {
        selectionHandler = handler;
    }

    public void setAlignment(BasePopup.ArrowPosition alignment) {
        this.alignment = alignment;
    }

    public abstract int indexOf(String item);

    public abstract void clearSelection();

    abstract SpannedString getSpannedText();

    public abstract List<ListBoxObjectItem<U>> getItems();

    public abstract ListBoxObjectItem<U> getFirstItem();

    public abstract ListBoxObjectItem<U> getCurrentItem();

    public abstract ListBoxObjectItem<U> getItem(int index);

    /**
     * The text is split as a comma list, the old selection is cleared, and the matching positions
     * are reselected. With "A,B,Z" where Z is absent, only A and B end up selected.
     */
    public void selectFromText(String text) {
        final List<String> split = SailUtils.splitCommaList(text);
        clearSelection();
        selectPositions(indicesOf(split));
    }

    public U getFirstValue() {
        final ListBoxObjectItem<U> first = getFirstItem();
        if (first != null)
            return first.getValue();
        return null;
    }

    public abstract void selectPositions(List<Integer> indices);

    /**
     * Fill the content of the listbox.
     */
    public void bindTo(TextView box) {
        applyBackground(box);
        applyTextColor(box);
        SpannedString text = getSpannedText();
        if (text != null) {
            // When there is no spanned text, a literal placeholder is shown instead.
            box.setText(text);
        }  else {
            box.setText("No Values");
        }
    }

    public void notifySelected(ListBox box, int index, ListBoxObjectItem<U> item) {
        if (selectionListener != null)
            selectionListener.onItemSelected(box, index, item);
    }

    public void reset() {
        // Busy state and clear mode are left as they are.
        selectedIndex = 0;
        showCornerMark = false;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Input order and duplicates are kept, and labels with no match (-1) are dropped.
     */
    public List<Integer> indicesOf(List<String> strings) {
        List<Integer> indices = new ArrayList();
        for (String text: strings) {
            int index = indexOf(text);
            if (index != -1)
                indices.add(index);
        }
        return indices;
    }

    public int getBackgroundRes() {
        final ListBoxItem currentItem = getCurrentItem();
        if (currentItem != null) {
            return currentItem.getIndent();
        }
        return 0;
    }

    public abstract boolean selectObject(U object);

    public abstract SpannedString setSelectedObj(U selection);

    /**
     * A veto from the listener ends the selection at once with false. Otherwise the handler
     * decides asynchronously, and with neither set the result is true immediately.
     */
    public Observable<Boolean> selectItem(ListBox box, int index) {
        ListBoxObjectItem<U> item = getItem(index);
        if (selectionListener != null) {
            // Return the result of the selection listener. If false, just return false to end
            // selection.
            if (!selectionListener.onItemSelectable(box, index, item))
                return Observable.just(false);
        }
        if (selectionHandler != null)
            return selectionHandler.select(box, index, item);
        else return Observable.just(true);
    }

    /**
     * Returns null when no listener is set. The returned listener always reports position 0 with
     * the current item.
     */
    public View.OnClickListener getClickListener() {
        if (selectionListener != null)
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectionListener.onItemSelected(v, 0, getCurrentItem());
                }
            };
        return null;
    }

    public abstract BubblePopupView createPopup(Context context, int flags, BasePopup.PopupCallback selectListener);
    public abstract AdapterPopup createPopupView(Context context, ListPopup.DividerMode mode,
                                                 ListBox.ValueProvider<ListBoxObjectItem<U>> valueSource,
                                                 BasePopup.PopupCallback selectListener);

    public BasePopup.ArrowPosition getAlignment() {
        return alignment;
    }

    public U getCurrentValue() {
        final ListBoxObjectItem<U> current = getCurrentItem();
        if (current != null)
            return current.getValue();
        return null;
    }

    /**
     * The base class always reports position 0.
     */
    public int getPosition() {
        return 0;
    }

    public boolean needsRefresh() {
        // True when the corner mark is shown, the clear mode keeps its selection, or the content
        // is busy.
        return showCornerMark || clearMode.keepsSelection || busy;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean clearsFirst() {
        return clearMode.skipsFirst;
    }

    public void setClearMode(SelectionClearMode mode) {
        this.clearMode = mode;
    }

    public abstract void refresh();
}
