/*
 * A TextView that behaves as a drop-down: a click opens a popup built by its ListBoxContent inside
 * the nearest PopupViewLayout, placed over the box's screen rectangle. A choice in the popup
 * passes through content.selectItem, an Observable. Only when that emits true is the popup
 * dismissed, the text set to the chosen label and the content's selection listener notified. In
 * searchable mode the popup is preselected from the current text and gets a floating button that
 * commits the multi-selection as joined labels. The content defaults to ListItemsListBoxContent,
 * and a corner mark is drawn in the lower right.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.views.Refreshable;
import com.garvalio.views.popup.AdapterPopup;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.ListPopup;
import com.garvalio.views.popup.Popup;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

public class ListBox<U> extends TextView implements View.OnClickListener, PopupViewLayout.PopupPositionListener, Refreshable {
    /**
     * Pixel insets read from dimension resources: the popup's left edge moves right by overlapX,
     * and its top and bottom move inward by overlapY.
     */
    private int overlapX;
    private int overlapY;
    private Drawable cornerMark;
    private boolean showCornerMark = true;
    private ValueProvider<ListBoxObjectItem<U>> valueSource;
    private ListBoxContent<U> content;
    private AdapterPopup popup;
    private boolean searchable;

    /**
     * Recomputes the same rectangle as showPopup, so a popup that is placed again stays lined up
     * with the box's current screen position.
     */
    @Override
    public void onPopupPlaced(PopupViewLayout popupViewLayout, BasePopup popup) {
        final Rect screenRect = SailUtils.getScreenRect(this);
        popupViewLayout.positionPopupAt(popup.getPopupId(), screenRect.left + overlapX, screenRect.right,
                screenRect.top + overlapY, screenRect.bottom - overlapY);
    }

    @Override
    public void refresh() {
        // Closes any open popup and shows a freshly built one, when a popup host exists.
        if (getPopupViewLayout() != null)
            showPopup.run();
    }

    public interface ValueProvider<T> {
        public List<T> getValues();
    }

    public interface ItemSelectionListener<T> {
        public void onItemSelected(View view, int position, T object);
        public boolean onItemSelectable(View view, int position, T object);
    }

    public interface ContentListener {
        public void onSelectionChanged(ListBoxContent content, List<? extends ListBoxItem> selections);
        public void onAdapterChanged(ListBoxContent content, ListAdapter adapter);
        public void onRender(ListBoxContent content, ListBoxRecyclerAdapter adapter);
    }

    /**
     * When the content skips its first item, popup positions are one lower than content indices:
     * popup row 0 selects item 1. The result is observed on the main thread because committing
     * touches views, and a false result leaves everything unchanged.
     */
    private BasePopup.PopupCallback selectListener = new BasePopup.PopupCallback() {
        @Override
        public void onSelected(Popup callback, int position, boolean add) {
            if (content != null) {
                final int f = content.clearsFirst() ? position + 1 : position;
                content.selectItem(ListBox.this, f).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        if (result) {
                            selectItem(callback, f);
                        }
                    }
                });
            } else {
                selectItem(callback, position);
            }
        }
    };

    /**
     * The popup is dismissed before the text changes. The listener is told only when the index
     * resolved to an item and content is still attached.
     */
    private void selectItem(Popup callback, int position) {
        final PopupViewLayout pvl = getPopupViewLayout();
        if (pvl != null)
            pvl.dismissPopup(callback.getPopupId());
        final ListBoxObjectItem<U> selection = selectIndex(position);
        final ListBoxContent<U> listBoxContent = getCurBoxContent();
        if(selection != null && listBoxContent != null) {
            listBoxContent.notifySelected(this, position, selection);
        }
    }

    /**
     * Reached from the searchable popup's floating button. It joins the sub labels of the
     * content's current items into the box text, or uses an empty string when there are none. It
     * then reports a selection whose value is null, so content must be attached.
     */
    private BasePopup.PopupCallback popupListener = new BasePopup.PopupCallback() {

        @Override
        public void onSelected(Popup callback, int position, boolean add) {
            final PopupViewLayout pvl = getPopupViewLayout();
            if (pvl != null)
                pvl.dismissPopup(callback.getPopupId());
            String labelText = "";
            final List items = content.getItems();
            if (items != null && items.size() > 0) {
                List<String> labels = new ArrayList(items.size());
                for (ListBoxObjectItem item: (List<ListBoxObjectItem>) items) {
                    labels.add(item.getSubLabel().toString());
                }
                labelText = SailUtils.joinStrings(labels);
            }
            final ListBoxObjectItem<U> nullItem = new ListBoxObjectItem<U>(
                    null, labelText, true, false);
            setText(labelText);
            getCurBoxContent().notifySelected(ListBox.this, position, nullItem);
        }
    };

    /**
     * Any previous popup is dismissed first, so the popup field tracks only one. Callers check for
     * a popup host beforehand, because pvl is dereferenced. In searchable mode the content must
     * produce a ListPopup, and its selection is synced from the displayed text before showing.
     */
    private Runnable showPopup = new Runnable() {
        @Override
        public void run() {
            final PopupViewLayout pvl = getPopupViewLayout();

            hidePopup();
            popup = content.createPopupView(getContext(), ListPopup.DividerMode.ADD_DIVIDER,
                    valueSource, selectListener);
            if (searchable) {
                content.selectFromText(getText().toString());
                ((ListPopup)popup).addFloatingButton(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupListener.onSelected(popup, 0, true);
                    }
                });
            }
            popup.setControlView(ListBox.this);
            final Rect screenRect = SailUtils.getScreenRect(ListBox.this);
            pvl.showPopup(popup, screenRect.left + overlapX, screenRect.right,
                    screenRect.top + overlapY, screenRect.bottom - overlapY, true);
        }
    };


    public ListBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private ListBoxContent<U> getCurBoxContent() {
        return content;
    }

    /**
     * Returns null when the box has no popup host, which makes clicks and refresh do nothing.
     */
    private PopupViewLayout getPopupViewLayout()
    {
         return PopupViewLayout.getPopupLayout(this);
    }

    /**
     * Shared by every constructor, so each box starts with a ListItemsListBoxContent and handles
     * its own clicks.
     */
    private void initView(Context context) {
        cornerMark = context.getResources().getDrawable(DrawableIds.lowercornermark);
        overlapX = context.getResources().getDimensionPixelSize(DimenIds.popupview_listbox_Xoverlap);
        overlapY = getResources().getDimensionPixelSize(DimenIds.popupview_listbox_Yoverlap);
        setOnClickListener(this);
        setFocusable(true);
        content = new ListItemsListBoxContent<U>();
    }

    public ListBox(Context context) {
        super(context);
        initView(context);
    }

    /**
     * The array must hold string references. Each item's value is its resource id and its label is
     * the resolved string, and only the first entry gets true for the third constructor flag. The
     * typed array is recycled before the list is applied.
     */
    public void setValues(int arrayId) {
        Resources resources = getResources();
        TypedArray ta = resources.obtainTypedArray(arrayId);
        final int numItems = ta.length();
        List items = new ArrayList<>();
        for(int i = 0; i < numItems; ++i) {
            Integer id = ta.getResourceId(i, -1);
            ListBoxObjectItem item = new ListBoxObjectItem<>(id, resources.getString(id), i == 0, -1, -1, -1);
            items.add(item);
        }
        ta.recycle();
        setValues(items);
    }

    public ListBox(Context context, boolean focusable) {
        super(context);
        initView(context);
        if (focusable) {
            setFocusableInTouchMode(true);
            // Gaining focus acts like a click, so moving focus onto the box opens its popup.
            setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus)
                        onClick(view);
                }
            });
        }
    }

    /**
     * A tracked popup implies a popup host exists, because it was shown through one.
     */
    public void hidePopup() {
        if (popup != null) {
            getPopupViewLayout().dismissPopup(popup.getPopupId());
            popup = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (getPopupViewLayout() != null) {
            // Clicks are ignored while the content reports itself busy.
            if(!content.isBusy())
                showPopup.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (showCornerMark)
            cornerMark.draw(canvas);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bounds are in local coordinates: a 200 by 48 box with a 16 by 16 mark gets bounds of
        // 184,32 to 200,48.
        final int yBottom = bottom - top;
        final int xRight = right - left;
        cornerMark.setBounds(xRight - cornerMark.getIntrinsicWidth(),
                yBottom - cornerMark.getIntrinsicHeight(),
                xRight, yBottom);
        super.onLayout(changed, left, top, right, bottom);
    }

    public List<? extends ListBoxItem> getSelections() {
        return content.getItems();
    }

    public int indexOf(String text) {
        return content.indexOf(text);
    }

    public List<Integer> indicesOf(List<String> strings) {
        return content.indicesOf(strings);
    }

    /**
     * The current content is cast to ListItemsListBoxContent, so this works only while that type
     * is attached. One selection shows its sub label, several show their labels joined, and no
     * selections leave the text as it was.
     */
    public <U> void setValues(List<ListBoxObjectItem<U>> values) {
        ListItemsListBoxContent<U> content = (ListItemsListBoxContent) getCurBoxContent();
        content.setItems(values);
        final List<? extends ListBoxItem> selections = getSelections();
        if (selections != null) {
            if (selections.size() == 1) {
                setText(selections.get(0).getSubLabel());
            } else if (selections.size() > 1) {
                List<String> labels = new ArrayList<>(selections.size());
                for (ListBoxItem item: selections) {
                    labels.add(item.getSubLabel().toString());
                }
                setText(SailUtils.joinStrings(labels));
            }
        }
    }

    public void setValuesAndListener(List<ListBoxObjectItem<U>> values,
                                     ItemSelectionListener<ListBoxObjectItem<U>> listener) {
        setValues(values);
        setOnItemSelectedListener(listener);
    }

    public void setShowCornerMark(boolean showMark) {
        this.showCornerMark = showMark;
    }

    public ListBoxObjectItem<U> getSelected() {
        return getCurBoxContent().getCurrentItem();
    }

    /**
     *  Selects the item at the given index.
     * @return the selected item
     */
    public ListBoxObjectItem<U> selectIndex(int index) {
        ListBoxContent<U> content = getCurBoxContent();
        // An index of -1, for example indexOf on an unknown label, no content, or no item at that
        // index all clear the text and return null.
        if (index != -1 && content != null) {
            ListBoxObjectItem<U> item = content.getItem(index);
            if (item != null) {
                setText(item.getLabel());
                return item;
            }
        }
        setText("");
        return null;
    }

    public List<ListBoxItem> selectIndices(List<Integer> indices) {
        // Null or empty input clears the text. Indices that resolve to no item are dropped, and
        // the text is cleared if none remain.
        if (indices  == null || indices.size() == 0 || content == null) {
            setText("");
            return null;
        }
        List<ListBoxItem> selected = new ArrayList<ListBoxItem>(indices.size());
        for (Integer index: indices) {
            ListBoxObjectItem<U> l = content.getItem(index);
            if (l != null)
                selected.add(l);
        }
        if (selected.size() == 1) {
            setText(selected.get(0).getLabel());
        } else if (selected.size() > 1) {
            ArrayList<String> labels = new ArrayList<String>();
            for (int i = 0, size = selected.size(); i < size; i++)
                labels.add(selected.get(i).getLabel().toString());
            setText(SailUtils.joinStrings(labels));
            content.selectPositions(indices);
        } else {
            setText("");
        }
        return selected;
    }

    /**
     * The source is kept so later popups are built from it, and its current values are loaded
     * right away.
     */
    public void setup(boolean searchable, ValueProvider<ListBoxObjectItem<U>> source) {
        this.searchable = searchable;
        this.valueSource = source;
        setValues(source.getValues());
    }

    public void setSelection(ListBoxItem selection) {
        // The match goes through the sub label text, and an unmatched label clears the box.
        selectIndex(indexOf(selection.getSubLabel().toString()));
    }

    public void setOnItemSelectedListener(ItemSelectionListener<ListBoxObjectItem<U>> listener) {
        content.setSelectionListener(listener);
    }

    public void setSelectedObj(U selection) {
        final SpannedString text = getCurBoxContent().setSelectedObj(selection);
        // A null result from the content leaves the displayed text unchanged.
        if (text != null)
            setText(text);
    }

    /**
     * The box holds no content until setListBoxContent or setContent is called. Only setContent
     * also applies the background, text color and text.
     */
    public ListBoxContent detachContent() {
        ListBoxContent<U> res = content;
        content = null;
        return res;
    }

    public void setListBoxContent(ListBoxContent newContent) {
        this.content = newContent;
    }

    public void setContent(ListBoxContent newContent) {
        this.content = newContent;
        newContent.bindTo(this);
    }
}
